/*
 * Turns JSON text from the music API into bean lists or a play-info object, using one Gson held by
 * a lazily created singleton. Every decoder prints the stack trace and returns null when parsing
 * fails.
 */
package com.example.util;

import com.example.bean.Song;
import com.example.bean.SongList;
import com.example.bean.SongPaly;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 解析百度音乐接口返回的 json；无法解析时返回 null
 */
public class BaiduDecode {

	private static BaiduDecode instance;
	private Gson gson = new Gson();

	public static synchronized BaiduDecode getInstance() {
		if (instance == null) {
			instance = new BaiduDecode();
		}
		return instance;
	}

	/** 搜索结果中 "song" 数组的歌曲 */
	public List<Song> decodeSearchJSON(String json) {
		// The anonymous TypeToken subclass keeps the element type that erasure would drop, so Gson
		// builds Song objects rather than maps.
		return decodeList(json, "song", new TypeToken<List<Song>>() {
		});
	}

	/** 排行榜中 "song_list" 数组的歌曲 */
	public List<SongList> decodeBillListJSON(String json) {
		return decodeList(json, "song_list", new TypeToken<List<SongList>>() {
		});
	}

	/** 播放信息："songinfo" 和 "bitrate" */
	public SongPaly decodePlayJSON(String json) {
		try {
			return gson.fromJson(json, SongPaly.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private <T> List<T> decodeList(String json, String key, TypeToken<List<T>> type) {
		try {
			// The root must be a JSON object; when the key is absent, get yields null and Gson
			// returns null for it.
			return gson.fromJson(JsonParser.parseString(json).getAsJsonObject().get(key), type.getType());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
