/*
 * Plain holder for one hot-chart song; seconds is the track length that toTime formats.
 */
package com.example.gson;

/**热歌榜歌曲的详细信息
 * info
 */
public class HotTopSongs {
	public int songid;
	public String songname;
	public String singername;
	public String albumpic_big;
	public String albumpic_small;
	public String url;
	public String downUrl;//下载地址
	public int seconds;
}
