package com.example.bean;

/**
 * One bill-list entry; field names are used as they stand in lower snake case.
 */
public class SongList {
	public String song_id;
	public String title;
	public String author;
	public String album_title;
}
