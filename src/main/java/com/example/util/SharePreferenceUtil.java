/*
 * Keeps the music player's state in one private preferences file through a single lazily created
 * instance. Each setter writes one key through the shared Editor and commits it at once, and each
 * getter reads the same key back. A key that was never written reads as 0, an empty string or
 * false.
 */
package com.example.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 本地存储SharedPreference工具类
 */
@SuppressLint("CommitPrefEdits")
public class SharePreferenceUtil {

	/**
	 * 配置文件名
	 */
	public static final String SP_FILE_NAME = "music_SAVE";

	/**
	 * The Editor is made once in the constructor and reused by every setter; each setter commits
	 * right after its put.
	 */
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private static SharePreferenceUtil manager = null;

	/**
	 * 
	 * 线程安全的业务对象实例获取方法
	 */
	public static synchronized SharePreferenceUtil getInstance(Context context) {
		// Only the first call's context opens the file; the context passed on later calls is
		// ignored.
		if (manager == null) {
			manager = new SharePreferenceUtil(context);
		}
		return manager;
	}

	/**
	 * 配置工具类的构造方法
	 */
	private SharePreferenceUtil(Context context) {
		// MODE_PRIVATE keeps the file readable only by this app.
		sp = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	public void setPlayMusicSeekBar(int seekbar) {
		editor.putInt("play_music_seekbar", seekbar);
		// commit writes synchronously, so a getter called right after returns the new value.
		editor.commit();
	}

	public int getPlayMusicSeekBar() {
		return sp.getInt("play_music_seekbar", 0);
	}

	public void setPlayMusicChangeTime(int changeTime) {
		editor.putInt("play_music_change_time", changeTime);
		editor.commit();
	}

	public int getPlayMusicChangeTime() {
		return sp.getInt("play_music_change_time", 0);
	}

	public void setPlayMusicTotalTime(String totalTime) {
		editor.putString("play_music_total_time", totalTime);
		editor.commit();
	}

	public String getPlayMusicTotalTime() {
		return sp.getString("play_music_total_time", "");
	}

	public void setPlayMusicName(String name) {
		editor.putString("play_music_name", name);
		editor.commit();
	}

	public String getPlayMusicName() {
		return sp.getString("play_music_name", "");
	}

	public void setPlayMusicArtist(String artist) {
		editor.putString("play_music_artist", artist);
		editor.commit();
	}

	public String getPlayMusicArtist() {
		return sp.getString("play_music_artist", "");
	}

	/**
	 * MODE (单曲重复，顺序播放, 随机播放)
	 * 
	 * @param order
	 */
	public void setPlayMusicOrder(int order) {
		editor.putInt("play_music_order", order);
		editor.commit();
	}

	public int getPlayMusicOrder() {
		// 0 is returned until an order has been saved.
		return sp.getInt("play_music_order", 0);
	}

	/**
	 * 正在播放的歌曲
	 * 
	 * @param whichSong
	 */
	public void setWhichSong(int whichSong) {
		editor.putInt("which_song", whichSong);
		editor.commit();
		// Logs only after the commit has finished.
		Log.v("SharePreferenceUtil", "保存OK" + whichSong);
	}

	public int getWhichSong() {
		return sp.getInt("which_song", 0);
	}

	/**
	 * 是否开始播放
	 * 
	 * @param isStart
	 */
	public void setIsStart(boolean isStart) {
		editor.putBoolean("isStart", isStart);
		editor.commit();
	}

	public boolean getIsStart() {
		return sp.getBoolean("isStart", false);
	}

}
