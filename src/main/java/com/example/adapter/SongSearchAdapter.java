/*
 * Lists search results in a ListView using the platform two-line row, with the song name on top
 * and the singer below. The list is kept as passed in, without a copy, and the row count and items
 * come straight from it.
 */
package com.example.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.gson.SearchSong;

import java.util.List;

/**
 * 搜索结果的适配器：每行显示歌名和歌手
 */
public class SongSearchAdapter extends BaseAdapter {

	private Context mContext;
	private List<SearchSong> infos;

	public SongSearchAdapter(Context context, List<SearchSong> infos) {
		this.mContext = context;
		this.infos = infos;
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
			// A recycled row from the list view is reused as is, and only its two texts are
			// overwritten.
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		SearchSong song = infos.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(song.songname);
		((TextView) convertView.findViewById(android.R.id.text2)).setText(song.singername);
		return convertView;
	}
}
