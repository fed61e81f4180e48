/*
 * Turns JSON replies into Gson beans: the songlist array of a hot-list object into HotTopSongs, a
 * search reply into SearchSong entries, and a lyric reply into one ReferLyric. Each method catches
 * any exception, prints it and returns null, so callers must check for null before using the
 * result.
 */
package com.example.util;

import com.example.gson.HotTopSongs;
import com.example.gson.ReferLyric;
import com.example.gson.SearchSong;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONObject;

public class JsonUtil {

    /**
     * 解析热歌榜得到歌曲列表的方法
     *
     * @param pagebean 传入的json数据
     * @return 热歌bean
     */
    public static List<HotTopSongs> hangdleHotList(JSONObject pagebean) {
        List<HotTopSongs> list = null;
        try {
            // getJSONArray throws when songlist is missing or is not an array, and that ends as a
            // null result; the array is turned back into text so Gson can read it.
            String songslist = pagebean.getJSONArray("songlist").toString();
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the List element type, which a plain
            // List.class would lose.
            list = gson.fromJson(songslist, new TypeToken<List<HotTopSongs>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 解析搜索所得到的歌曲列表
     *
     * @param response 返回json数据
     * @return 歌曲列表bean
     */
    public static List<SearchSong> hangdleSearchSong(String response) {
        List<SearchSong> list = null;
        try {
            Gson gson = new Gson();
            // The whole response must be a JSON array at its top level for this to yield a list.
            list = gson.fromJson(response, new TypeToken<List<SearchSong>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 获取歌曲歌词和图片的方法
     *
     * @param response 返回的json数据
     * @return 歌词bean
     */
    public static ReferLyric hangdleReferLyric(String response) {
        ReferLyric refer = null;
        try {
            Gson gson = new Gson();
            refer = gson.fromJson(response, ReferLyric.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return refer;
    }
}
