/*
 * Details of one search hit: singer, song and album ids and names, cover picture links, media ids,
 * an m4a link and a download address.
 */
package com.example.gson;

/**搜索歌曲的详细信息
 * info
 */
public class SearchSong {
	public int singerid;
	public int songid;
    public  String songname;
    public  String songmid;
    public  String albumname;
    public  String albumid;
    public  String singername;
    public  String albumpic_small;
    public  String albumpic_big;
    public  String albummid;
    public  String strMediaMid;

    public  String m4a;
    public  String media_mid;
    public  String downUrl;//下载地址
}
