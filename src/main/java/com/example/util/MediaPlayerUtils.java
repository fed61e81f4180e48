/*
 * Wraps one shared MediaPlayer that plays either the device's scanned audio files or a list of
 * HotTopSongs entries, switching between the two modes through isLocality. Local tracks go through
 * setPath, which prepares synchronously, while list entries go through onPlay and setPathRorUrl,
 * which prepare asynchronously and start from the onPrepared callback. The player's callbacks pass
 * events on to the registered listener lists, send broadcasts so screens can refresh, and on
 * completion pick the next track by the play mode held in flag. start, pause, stop, seekTo and the
 * time getters act only once isOnPrepared is true.
 */
package com.example.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.example.bean.Mp3;
import com.example.gson.HotTopSongs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MediaPlayerUtils {
    private Context context;
    /**
     * Single instance created by getInstances; it keeps the Context of its first caller for
     * scanning and broadcasts.
     */
    private static MediaPlayerUtils instance;
    private MediaPlayer mp;
    private List<Mp3> infos;// 本地音乐列表
    private List<HotTopSongs> list;// 热歌歌单列表
    private HotTopSongs song;// 单个歌曲的信息
    private int presentSong = 0;// 本地音乐当前歌曲序号的位置
    private int position = 0;// 歌单列表序号位置
    private Random mRandom;

    private int flag = 0;

    /**
     * Cleared at the start of every source change and set after a synchronous prepare or in
     * onPrepared; it guards each call that needs a prepared player.
     */
    private boolean isOnPrepared;// 判断是否准备好
    /**
     * setPath sets it and setPathRorUrl clears it; next, previous and completion force it back to
     * true when no list is set.
     */
    private boolean isLocality = true;// 判断是否是本地歌曲
    /**
     * Must be true for onCompletion to advance in list mode; set when buffering reaches 100, when
     * onPlay finds a saved file, or by setOnBufferingUpdateCompletion.
     */
    private boolean isOnBufferingUpdateCompletion;// 判断是否缓存完毕

    /**
     * Extra listeners, called in the order they were added from inside this object's own
     * MediaPlayer callbacks.
     */
    private List<MediaPlayer.OnPreparedListener> mOnPreparedListeners;
    private List<MediaPlayer.OnCompletionListener> mOnCompletionListeners;
    private List<MediaPlayer.OnBufferingUpdateListener> mOnBufferingUpdateListeners;

    /**
     * 判断是否在播放音乐的布尔值
     */
    public boolean isPlay;

    private MediaPlayerUtils(Context context) {
        this.context = context;
        mp = new MediaPlayer();
        // The local list is loaded once here; notifyMp3Changed reloads it later.
        infos = Mp3Manage.getMp3(this.context);
        mRandom = new Random();

        mOnPreparedListeners = new ArrayList<>();
        mOnBufferingUpdateListeners = new ArrayList<>();
        mOnCompletionListeners = new ArrayList<>();

        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // These listeners run before isOnPrepared is set, so inside them this object's
                // start, seekTo and getDuration still act as if unprepared.
                for (MediaPlayer.OnPreparedListener listener : mOnPreparedListeners) {
                    listener.onPrepared(mp);
                }

                Log.v("MediaplayerUtils", "准备完毕");
                isOnPrepared = true;

                // Only list mode starts on its own; a local track prepared by setPath waits for an
                // explicit start call.
                if (!isLocality) {
                    start();
                }
                // ACTION tells screens that a new source is ready.
                MediaPlayerUtils.this.context.sendBroadcast(new Intent(ACTION));
            }
        });
        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                Log.v("MediaplayerUtils", "percent=" + percent);
                // Only the 100 percent report marks buffering complete; lower values just pass
                // through to the listeners.
                if (percent == 100) {
                    isOnBufferingUpdateCompletion = true;
                }
                for (MediaPlayer.OnBufferingUpdateListener listener : mOnBufferingUpdateListeners) {
                    listener.onBufferingUpdate(mp, percent);
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // reset returns the player to idle so a new data source can be set; returning
                // false makes MediaPlayer go on to call the completion listener.
                mp.reset();
                return false;
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {

                // In list mode a completion before buffering has finished is ignored, so nothing
                // advances and no listener is told.
                if (isLocality || isOnBufferingUpdateCompletion) {

                    // With no list set, the random choice below falls back to the local files.
                    if (list == null) {
                        isLocality = true;
                    }

                    for (MediaPlayer.OnCompletionListener listener : mOnCompletionListeners) {
                        listener.onCompletion(mp);
                    }

                    if (flag == 0) {
                        nextMusic();

                    } else if (flag == 1) {
                        if (isLocality) {
                            // nextInt(size) gives 0 to size-1, so with 5 local files any index
                            // from 0 to 4 can come up, the current one included.
                            presentSong = mRandom.nextInt(infos.size());
                            setPath(infos.get(presentSong).path);
                            start();
                        } else {
                            position = mRandom.nextInt(list.size());
                            // onPlay prepares asynchronously, so playback itself starts later in
                            // onPrepared.
                            onPlay(list.get(position));
                            // 发广播，通知界面可以更改了
                            MediaPlayerUtils.this.context
                                    .sendBroadcast(new Intent(ACTION));
                        }
                    } else if (flag == 2) {
                        // Single loop: the finished source is still prepared, so start plays it
                        // again from the beginning.
                        start();
                    }
                }
            }
        });

    }

    /**
     * synchronized so concurrent first calls create only one instance; the context passed by later
     * calls is ignored.
     */
    public static synchronized MediaPlayerUtils getInstances(Context context) {
        if (instance == null) {
            instance = new MediaPlayerUtils(context);
        }
        return instance;
    }

    // 开始播放热歌榜列表的音频
    public void onPlay(HotTopSongs info) {
        // Kept so getHotTopSong reports the entry last passed here.
        song = info;
        // 先判断是否存在sd卡上
        String path = Environment
                .getExternalStorageDirectory()
                + "/ccm/song/" + info.songname + "-[" + info.singername
                + "].mp3";
        // A copy saved as songname-[singername].mp3 in ccm/song, e.g. A-[B].mp3, is played from
        // disk and marked fully buffered so completion can advance at once.
        if (new File(path).exists()) {
            setPathRorUrl(path);
            isOnBufferingUpdateCompletion = true;
        } else {
            // Otherwise the url field is preferred and downUrl is the fallback; when both are
            // empty nothing is set and the current source stays.
            String url = info.url;
            if (TextUtils.isEmpty(url)) {
                url = info.downUrl;
            }
            if (!TextUtils.isEmpty(url)) {
                setPathRorUrl(url);
            }
        }
    }

    /**
     * Lets a caller mark the current list-mode source as fully buffered so that onCompletion will
     * advance.
     */
    public void setOnBufferingUpdateCompletion() {
        isOnBufferingUpdateCompletion = true;
    }

    public void notifyMp3Changed() {
        infos = Mp3Manage.getMp3(context);
    }

    /**
     * In local mode the index wraps from the last file to 0, e.g. with 3 files index 2 goes to 0,
     * and the track starts at once; an empty local list does nothing.
     */
    public void nextMusic() {

        // 判断是下一首歌曲
        if (list == null) {
            isLocality = true;
        }
        if (isLocality) {
            if (infos.size() != 0) {
                if (presentSong < infos.size() - 1) {
                    presentSong++;
                    setPath(infos.get(presentSong).path);
                    start();
                } else {
                    presentSong = 0;
                    setPath(infos.get(presentSong).path);
                    start();
                }
            }

        } else {
            // List mode stops the player, has onPlay load the entry and broadcasts ACTION_CHENGE;
            // playback starts later in onPrepared.
            if (list.size() != 0) {// 判断是否不为0
                if (position < list.size() - 1) {
                    position++;
                } else {
                    position = 0;
                }
                if (isPlaying()) {
                    stop();
                }
                onPlay(list.get(position));
                // 发送广播 切换界面
                context.sendBroadcast(new Intent(ACTION_CHENGE));
            }

        }

    }

    public void lastMusic() {
        if (list == null) {
            isLocality = true;
        }
        if (isLocality) {
            // Wraps backwards: from index 0 to the last entry. An empty list keeps index 0.
            if (presentSong == 0) {
                presentSong = Math.max(infos.size() - 1, 0);
            } else {
                presentSong--;
            }
            if (infos.size() != 0) {
                setPath(infos.get(presentSong).path);
                start();
            }
        } else {
            // From index 0 the list position wraps to the last entry, e.g. 10 entries give 9.
            if (position == 0) {
                position = list.size() - 1;
            } else {
                position--;
            }
            if (isPlaying()) {
                stop();
            }
            onPlay(list.get(position));
            // 发送广播 切换界面
            context.sendBroadcast(new Intent(ACTION_CHENGE));
        }
    }

    /**
     * ACTION follows a finished prepare or a random list pick on completion; ACTION_CHENGE follows
     * a next or previous move in list mode.
     */
    public static final String ACTION = "com.example.utils.mediaplayerutils";
    public static final String ACTION_CHENGE = ACTION + ".chenge";

    // 设置播放路径方法
    private void setPath(String path) {
        // Stop and reset bring the player back to idle, which setDataSource needs whatever state
        // it was in.
        if (mp.isPlaying()) {
            mp.stop();
        }
        mp.reset();
        try {

            // Any call here switches the object into local mode.
            if (!isLocality) {
                isLocality = true;
            }
            isOnBufferingUpdateCompletion = false;
            isOnPrepared = false;
            mp.setDataSource(path);
            // prepare blocks until the file is ready, so on return both flags can be set; if it
            // throws they stay false and start does nothing.
            mp.prepare();
            isOnBufferingUpdateCompletion = true;
            isOnPrepared = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 播放本地、热歌列表音乐
    public void setPathRorUrl(String pathorurl) {
        if (mp.isPlaying()) {
            mp.stop();
        }
        mp.reset();
        Log.v("MediaplayerUtils", pathorurl);
        try {
            // Any call here switches into list mode, which makes onPrepared start playback by
            // itself.
            if (isLocality) {
                isLocality = false;
            }
            isOnBufferingUpdateCompletion = false;
            isOnPrepared = false;
            if (!TextUtils.isEmpty(pathorurl)) {
                mp.setDataSource(pathorurl);
            }
            // prepareAsync returns at once; isOnPrepared stays false until onPrepared runs.
            mp.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isOnPrepared() {
        return isOnPrepared;
    }

    /**
     * Sets the list index used by palyBaiduMusic, nextMusic and lastMusic; it is not checked
     * against the list size.
     */
    public void setPositon(int position) {
        this.position = position;
    }

    /**
     * Setting null sends next, previous and completion back to local mode.
     */
    public void setList(List<HotTopSongs> list) {
        this.list = list;
    }

    // 播放歌单当前位置的歌曲
    public void palyBaiduMusic() {
        if (isPlaying()) {
            stop();
        }
        // Needs setList to have been called first; loads list.get(position) through onPlay.
        onPlay(list.get(position));
    }

    // 设置现在播放的是哪首歌
    public void whichSong(int position) {
        presentSong = position;
        // Prepares the chosen local file but does not start it; a following start call plays it.
        setPath(infos.get(presentSong).path);
    }

    // flag 0代表按顺序播放，1代表随机播放，2代表单曲循环
    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }

    public void setPresent(int present) {
        // Changes only the index; the source loaded in the player stays until the next setPath.
        this.presentSong = present;
    }

    public int getPresentSong() {
        return presentSong;
    }

    // 根据序号获得音乐的方法
    public Mp3 getCurrentSong() {
        // Returns the local entry at presentSong whichever mode is active.
        return infos.get(presentSong);
    }

    public Mp3 getSong(int position) {
        return infos.get(position);
    }

    // 获取热歌榜信息的方法
    public HotTopSongs getHotTopSong() {
        return song;
    }

    // 获取本地音乐的集合
    public List<Mp3> getMp3List() {
        return infos;
    }

    public boolean isLocality() {
        return isLocality;
    }

    // 获得播放暂停 停止 重置方法
    public void start() {
        if (isOnPrepared) {
            mp.start();
        }
    }

    public void pause() {
        if (isOnPrepared) {
            mp.pause();
        }
    }

    public void stop() {
        if (isOnPrepared) {
            mp.stop();
        }
    }

    public void reset() {
        mp.reset();
    }

    public boolean isPlaying() {
        // Asks the MediaPlayer directly, without the isOnPrepared guard.
        return mp.isPlaying();
    }

    // 获得歌曲时长和当前播放位置的方法
    public int getCurrentPosition() {
        // Before preparing finishes these report 0, so a progress display stays at the start.
        return isOnPrepared ? mp.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isOnPrepared ? mp.getDuration() : 0;
    }

    // 获得跳转播放方法
    public void seekTo(int time) {
        if (isOnPrepared) {
            mp.seekTo(time);
        }
    }

    public void addOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListeners.add(listener);
    }

    public void addmOnCompletionListeners(MediaPlayer.OnCompletionListener listener) {
        // Completion listeners run only when onCompletion passes its buffering check, and before
        // the next track is chosen.
        mOnCompletionListeners.add(listener);
    }

    public void addOnBufferingUpdateListener(
            MediaPlayer.OnBufferingUpdateListener listener) {
        // These receive every buffering percentage, after the 100 percent check.
        mOnBufferingUpdateListeners.add(listener);
    }

}
