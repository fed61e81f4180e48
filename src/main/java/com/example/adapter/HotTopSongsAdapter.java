/*
 * Feeds a ListView with hot-chart songs from a list the constructor stores without copying, so
 * getInfos returns that same list and later edits to it show once the view refreshes. Each row
 * uses the platform's two-line item layout: the song name on top, and the singer plus the length
 * from toTime below.
 */
package com.example.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.gson.HotTopSongs;

import java.util.List;

/**
 * 热歌榜列表的适配器：每行显示歌名、歌手和时长
 */
public class HotTopSongsAdapter extends BaseAdapter {

	private Context mContext;
	private List<HotTopSongs> infos;

	public HotTopSongsAdapter(Context context, List<HotTopSongs> infos) {
		this.mContext = context;
		this.infos = infos;
	}

	public List<HotTopSongs> getInfos() {
		return infos;
	}

	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public Object getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflate only when the list view offers no recycled row; a recycled row keeps its two
			// text views and just gets new text.
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		HotTopSongs song = infos.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(song.songname);
		((TextView) convertView.findViewById(android.R.id.text2)).setText(song.singername + "  " + toTime(song.seconds));
		return convertView;
	}

	/**
	 * 秒数转换为 "mm:ss"，如 245 秒为 "04:05"
	 */
	@SuppressLint("DefaultLocale")
	public static String toTime(int seconds) {
		// Minutes are not capped at 59, so 3725 seconds gives "62:05".
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
}
