/*
 * Calls the Baidu music REST endpoint for song play info, chart lists and search suggestions, and
 * turns each reply into beans through BaiduDecode. Each request builds its URL with getStringUrl,
 * sends it asynchronously through a fresh OkHttpUtils, and hands the decoded result to the
 * caller's callback. On a network error the callback gets null. Replies to search and to the
 * non-AAC play method arrive wrapped in a callback call and are unwrapped before decoding.
 */
package com.example.util;

import android.net.Uri;

import com.example.bean.Song;
import com.example.bean.SongList;
import com.example.bean.SongPaly;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaiduMusicUtils
{
	/**  百度音乐网站搜索 */
	private final String BAIDU_URL = "http://tingapi.ting.baidu.com/v1/restserver/ting";
	/**  分割符号 */
	private final String DIVISION = "&";
	/**  百度搜索 */
	private final String METHOD_SEARCH = "baidu.ting.search.catalogSug";
	/**  百度排行榜列表 */
	private final String METHOD_BILLLIST = "baidu.ting.billboard.billList";
	/**  百度播放歌曲 */
	private final String METHOD_PLAY = "baidu.ting.song.play";
	/**  百度播放ACC */
	private final String METHOD_PLAYAAC = "baidu.ting.song.playAAC";
	/**  百度返回格式 */
	private final String FORMAT_JSON = "format=json";
	private BaiduDecode mBaiduDecode;
	
	public BaiduMusicUtils()
	{
		// One decoder instance is reused by every response callback.
		mBaiduDecode = BaiduDecode.getInstance();
		
	}

	public void play(String songid, final boolean isACC, final OnPlay onPlay)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("songid", songid);
		String url;
		// isACC selects the method here, and below it also decides whether the reply needs
		// unwrapping.
		if (isACC)
		{
			url = getStringUrl(METHOD_PLAYAAC, map);
		}
		else
		{
			url = getStringUrl(METHOD_PLAY, map);
		}
		OkHttpUtils mOkHttpUtils = new OkHttpUtils();
		mOkHttpUtils.toGetAsy(url, new OkHttpUtils.ResultCallback()
		{
			@Override
			public void onResponse(String response)
			{
				String json;
				if (isACC)
				{
					json = response;
				}
				else
				{
					// Keeps the text between the first "(" and the last ");", so "cb({...});"
					// becomes "{...}".
					int start = response.indexOf("(")+1;
					int end = response.lastIndexOf(");");
					json = response.substring(start, end);
				}
				SongPaly songPaly = mBaiduDecode
						.decodePlayJSON(json);
				onPlay.onPlay(songPaly);
			}
			
			// On failure the callback gets null, as for a body that does not decode.
			@Override
			public void onError(Exception e)
			{
				onPlay.onPlay(null);
			}
		});
	}
	
	public void getBillList(String type,String size,String offset,final OnBillList onBillList)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", type);
		map.put("size", size);
		map.put("offset", offset);
		String url = getStringUrl(METHOD_BILLLIST, map);
		OkHttpUtils mOkHttpUtils = new OkHttpUtils();
		mOkHttpUtils.toGetAsy(url, new OkHttpUtils.ResultCallback()
		{	
			@Override
			public void onResponse(String response)
			{
				// Chart replies are decoded as received, without unwrapping.
				List<SongList> infos = mBaiduDecode.decodeBillListJSON(response);
				onBillList.onBillList(infos);
			}
			
			@Override
			public void onError(Exception e)
			{
				onBillList.onBillList(null);
			}
		});
	}
	public void search(String query,final OnSearch onSearch)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("query", query);
		String url = getStringUrl(METHOD_SEARCH, map);
		OkHttpUtils mOkHttpUtils = new OkHttpUtils();
		mOkHttpUtils.toGetAsy(url, new OkHttpUtils.ResultCallback()
		{	
			@Override
			public void onResponse(String response)
			{
				// Same unwrapping as the non-AAC play reply.
				int start = response.indexOf("(")+1;
				int end = response.lastIndexOf(");");
				String json = response.substring(start, end);
				List<Song> infos = mBaiduDecode.decodeSearchJSON(json);
				onSearch.onSearch(infos);
			}
			
			@Override
			public void onError(Exception e)
			{
				onSearch.onSearch(null);
			}
		});
	}
	
	/**
	 * Builds a query with fixed parameters first, then one "key=value&" per map entry in HashMap
	 * order, then the "_" parameter. Values are URL-encoded. For example, search("a b") ends in
	 * "callback=&query=a%20b&_=…".
	 */
	private String getStringUrl(final String method,
			final Map<String, String> map)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(BAIDU_URL);
		sb.append("?");
		sb.append("from=webapp_music");
		sb.append(DIVISION);
		sb.append("method=" + method);
		sb.append(DIVISION);
		sb.append(FORMAT_JSON);
		sb.append(DIVISION);
		sb.append("callback=");
		sb.append(DIVISION);
		// A null or empty map adds no parameters, which leaves "callback=&_=…".
		if (map!=null&&map.size() > 0)
		{
			for (String key : map.keySet())
			{
				sb.append(key);
				sb.append("=");
				sb.append(Uri.encode(map.get(key)));
				sb.append(DIVISION);
			}
		}
		// Every URL ends with the same constant "_" parameter.
		sb.append("_=" + 1413017198449l);
		return sb.toString();
	}

	/**播放音乐回调*/
	public interface OnPlay
	{
		void onPlay(SongPaly object);
	}

	/**排行榜回调*/
	public interface OnBillList
	{
		void onBillList(List<SongList> object);
	}

	/**搜索回调*/
	public interface OnSearch
	{
		void onSearch(List<Song> object);
	}

}
