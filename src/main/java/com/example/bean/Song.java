/*
 * Holds one song entry's ids, names, fee marker and MV flag as public fields.
 */
package com.example.bean;

public class Song {
	public String songname;
	public String songid;
	public String control;
	public String artistname;
	public String encrypted_songid;
	public String yyr_artist;
	public String bitrate_fee;
	public int has_mv;
}
