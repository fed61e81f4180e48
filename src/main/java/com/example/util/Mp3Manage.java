/*
 * Scans the device's external audio through MediaStore and turns each row into an Mp3 with title,
 * artist, album, path, a formatted duration and size, and an album-art Uri. Rows are read in
 * TITLE_KEY order and only those flagged as music are kept, so the returned list is in that order.
 * toTime, FormetFileSize and getMusicBitemp are the formatting helpers the scan calls for each
 * row.
 */
package com.example.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.example.bean.Mp3;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Mp3Manage {
    /**
     * Mp3Manage：扫描本地音乐的方法，返回扫描到的本地音乐集合
     */
    public static List<Mp3> getMp3(Context context) {
        ContentResolver mResolver = context.getContentResolver();
        List<Mp3> infos = new ArrayList<Mp3>();
        // A null projection asks for all columns; sorting by TITLE_KEY gives the title order the
        // list keeps.
        Cursor cursor = mResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                null, MediaStore.Audio.Media.TITLE_KEY);

        while (cursor.moveToNext()) {
            Mp3 info = new Mp3();
            // 歌曲名
            info.name = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.Media.TITLE));
            // 时间
            long s = cursor.getLong(cursor
                    .getColumnIndex(MediaStore.Audio.Media.DURATION));
            info.time = toTime(s);
            // 歌手
            info.artist = cursor
                    .getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.ARTIST));
            // 文件大小
            long fileSizes = cursor.getLong(cursor
                    .getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
            info.size = FormetFileSize(fileSizes);
            // 文件路径
            info.path = cursor
                    .getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.DATA));
            // 专辑
            info.album = cursor
                    .getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.ALBUM));
            
            long songid = cursor.getLong(cursor
                    .getColumnIndex(MediaStore.Audio.Media._ID));
            
            long albumid = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            
            info.uri=getMusicBitemp(songid, albumid);
            
            int isMusic = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
            // An Mp3 is built for every row, but only rows with a non-zero IS_MUSIC flag are
            // added.
            if (isMusic != 0) {//判断是否为音乐
                infos.add(info);
            }
        }// while循环结束
        cursor.close();
        return infos;
    }// get Mp3 方法结束
    // 转换播放时长方法
    @SuppressLint("DefaultLocale")
    public static String toTime(long time) {

        // Milliseconds to "mm:ss": 245000 ms gives 245 s, minute 4, second 5, "04:05". An hour or
        // more is shown as "h:mm:ss": 3900000 ms gives "1:05:00".
        time /= 1000;
        int minute = (int)time / 60;
        int second = (int)time % 60;
        int hour = minute / 60;
        minute %= 60;//取余
        return hour > 0 ? String.format("%d:%02d:%02d", hour, minute, second)
                : String.format("%02d:%02d", minute, second);
    }
    // 转换文件大小
    private static String FormetFileSize(long fileS) {
        // The pattern always gives two decimals and drops a zero integer part: 1536 bytes give
        // 1.50K, 512 give 512.00B and 0 gives .00B.
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString="";
        // Thresholds are 1024, 1024 squared and 1024 cubed, so 5242880 bytes divide to 5.00M.
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "K";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "G";
        }
        return fileSizeString;
    }
    // 转换uri的方法，返回歌曲albumuri的方法
    private static Uri getMusicBitemp(long songid,long albumid){
        Uri uri=null;
        Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
        // Only when both ids are negative is there nothing to build a Uri from.
        if (albumid < 0 && songid < 0) {
            throw new IllegalArgumentException("Must specify an album or a song id");
        }
        // A negative album id falls back to the song's own albumart path; otherwise the album id
        // is appended to the albumart base, e.g. id 7 ends the Uri with albumart/7.
        if (albumid < 0) {
            uri = Uri.parse("content://media/external/audio/media/" + songid + "/albumart");
        } else {
            uri = ContentUris.withAppendedId(albumArtUri, albumid);
        }
        return uri;
    }
}
