/*
 * Plain holder for one local audio file's tags, size, duration text, path and Uri.
 */
package com.example.bean;

import android.net.Uri;

public class Mp3 {

	public String name;
	public String artist;
	public String time;
	public String size;
	public String path;
	public String album;
	public Uri uri;
}
