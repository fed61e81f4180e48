/*
 * Shows local songs in a ListView, one platform two-line row each, with the name above and the
 * artist and time below. The list is stored as passed in, so removeMp3 edits the caller's list
 * too.
 */
package com.example.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.bean.Mp3;

import java.util.List;

/**
 * 本地音乐列表的适配器：每行显示歌名、歌手和时长
 */
public class MyListenerAdapter extends BaseAdapter {

	private Context mContext;
	private List<Mp3> infos;

	public MyListenerAdapter(Context context, List<Mp3> infos) {
		this.mContext = context;
		this.infos = infos;
	}

	// 删除一行并刷新列表
	public void removeMp3(int position) {
		// An index outside the list throws IndexOutOfBoundsException; notifyDataSetChanged then
		// makes the list view rebuild its rows from the shortened list.
		infos.remove(position);
		notifyDataSetChanged();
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
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Mp3 mp3 = infos.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(mp3.name);
		((TextView) convertView.findViewById(android.R.id.text2)).setText(mp3.artist + "  " + mp3.time);
		return convertView;
	}
}
