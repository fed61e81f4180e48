/*
 * Holds one song's playback data in two nested groups: bitrate describes a playable file through
 * its link, size, bitrate, duration and extension, and songinfo holds its metadata such as ids,
 * title, author, album, picture links and lyric link. Every field is public and there is no logic.
 */
package com.example.bean;

/**显示歌曲百度
 * 
 *实体类 */
public class SongPaly {

	public SongBitrate   bitrate;
	public SongInfo songinfo;
	
	//songinfo信息
	public static class SongInfo{
		public String album_id;
		public String piao_id;
		public String song_id;
		public String artist_id;
		public String all_artist_id;
		public String title;
		public String author;
		public String copy_type;
		public String ting_uid;
		public String album_no;
		public String publishtime;
		public String album_title;
		public String pic_big;
		public String pic_small;
		public String pic_huge;
		public String pic_premium;
		public String pic_radio;
		public String lrclink;
		public String si_presale_flag;
		public String toneid;
		public int    havehigh;
		public int    charge;
		public int    has_mv;
		public String song_source;
		public String korean_bb_song;
		public String resource_type;
		public String resource_type_ext;
		public String mv_provider;
		public String play_type;
		public String bitrate_fee;
		public int    is_first_publish;
		public String relate_status;
		public int    learn;
		public String all_rate;
		public int    has_mv_mobile;
		public int    special_type;
	}
	
	//bitrate信息
	public static class SongBitrate{
		public String show_link;
		public int    free;
		public int   song_file_id;
		public int   file_size;
		public int   file_bitrate;
		public int   file_duration;
		public  String file_link;
		public String file_extension;
		public  int original;
		public String replay_gain;
		
	}
}
