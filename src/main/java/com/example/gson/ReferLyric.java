/*
 * Lyric lookup result: a return code and lyric text in two forms.
 */
package com.example.gson;

/**歌词信息
 * info
 *
 */
public class ReferLyric {
	public int ret_code;
	public String lyric_txt;
    public String lyric;
}
