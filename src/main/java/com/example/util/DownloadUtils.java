/*
 * Manages song files under the external ccm folders. It lists saved songs, downloads an MP3 with a
 * JSON record beside it, fetches lyric files, and tells the media scanner about added or removed
 * files. Every file name built from song data is checked with isInsideDir, and a name that
 * resolves outside its folder is dropped. download writes the .txt record first and then starts an
 * OkhttpDownload kept in a field, so stop() acts on the latest one. When the download completes,
 * the file is scanned and the caller's OnProgress is notified.
 */
package com.example.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.example.bean.Mp3;
import com.example.bean.SongPaly;
import com.example.gson.HotTopSongs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadUtils {
	private final String TAG = "DownloadUtils";
	private Context mContext;
	private Mp3 mp3;
	private OkhttpDownload mOkhttpDownload;

	public DownloadUtils(Context context) {
		mContext = context;
		mOkhttpDownload = new OkhttpDownload();

		mAllFile = new AllFile();
		mp3 = new Mp3();
	}

	/**
	 * Clears and refills the same AllFile object on each call, so a result returned earlier
	 * changes too.
	 */
	public AllFile getAllFile() {
		mAllFile.clear();
		File file = new File(dirName);
		findPath(file);
		return mAllFile;
	}

	public void stop() {
		mOkhttpDownload.stop();
	}

	private final String dirName = Environment
			.getExternalStorageDirectory() + "/ccm/song/";
	private AllFile mAllFile;

	/**
	 * Groups found files by type: .txt records, .wc files and .mp3 songs.
	 */
	public static class AllFile {
		public List<File> fileTxts;
		public List<File> fileWcs;
		public List<File> files;
		public AllFile(){
			fileTxts = new ArrayList<File>();
			fileWcs = new ArrayList<File>();
			files = new ArrayList<File>();
		}
		public int size(){
			// Counts songs and .wc files only; records in fileTxts are not included.
			return files.size() + fileWcs.size();
		}
		public void clear(){
			fileTxts.clear();
			fileWcs.clear();
			files.clear();
		}
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (File file : files) {
				sb.append(file.getName() + "\n");
			}
			for (File file : fileTxts) {
				sb.append(file.getName() + "\n");
			}
			for (File file : fileWcs) {
				sb.append(file.getName() + "\n");
			}
			return sb.toString();
		}
	}

	private void findPath(File file) {

		File[] the_Files = file.listFiles();
		// listFiles returns null for a missing or unreadable folder, which is then skipped.
		if (the_Files != null) {
			for (File tempF : the_Files) {
				// A name containing ".txt" anywhere is tested before the suffix checks, so
				// "a.txt.mp3" lands in fileTxts. Other file types are ignored.
				if (tempF.isDirectory())
					findPath(tempF);
				else if (tempF.getName().indexOf(".txt") != -1) {
					mAllFile.fileTxts.add(tempF);
				} else if (tempF.getName().endsWith(".wc")) {
					mAllFile.fileWcs.add(tempF);
				} else if (tempF.getName().endsWith(".mp3")) {
					mAllFile.files.add(tempF);
				}
			}
		}
	}

	public void downloadLrc(SongPaly songPaly, final OnLoadLrc onLoadLrc) {
		OkHttpUtils ok = new OkHttpUtils();
		// The lyric name is "title-author.lrc". If it would resolve outside lrcDir, nothing
		// happens and the callback is never called.
		String lrcName = songPaly.songinfo.title + "-"
				+ songPaly.songinfo.author + ".lrc";
		String lrcDir = Environment
				.getExternalStorageDirectory() + "/ccm/lrc/";
		if (!isInsideDir(lrcDir, lrcName)) {
			return;
		}
		String fileName = lrcDir + lrcName;
		File file = new File(fileName);
		// A file already on disk is returned at once. Otherwise a download starts only when
		// lrclink is set, and a failed download calls nothing back.
		if (file.exists()) {
			Log.e("MainActivity", "文件存在");
			onLoadLrc.onLoadLrc(file);
		} else if (!TextUtils.isEmpty(songPaly.songinfo.lrclink)) {
			ok.downloadAsy(songPaly.songinfo.lrclink, "lrc", lrcName,
					new OkHttpUtils.ResultCallback() {
						@Override
						public void onResponse(String str) {
							Log.e("DownloadUtils", str);
							onLoadLrc.onLoadLrc(new File(str));
						}

						@Override
						public void onError(Exception e) {
						}
					});
		}

	}

	public static interface OnLoadLrc {
		public void onLoadLrc(File file);
	}
	public static interface OnProgress {
		public void onProgress(int progress);

		public void onResponse(String path);

		public void onError(Exception e);
	}
	public void download(HotTopSongs song, final OnProgress onProgress) {
		String dirName = Environment
				.getExternalStorageDirectory() + "/ccm/song/";
		if (song != null) {
			String fileName = song.songname + "-" + "["
					+ song.singername + "].mp3";
			String recordName = song.songname + "-" + "["
					+ song.singername + "].txt";
			// Both names must stay inside dirName. Otherwise the caller gets an IOException and
			// nothing is written.
			if (!isInsideDir(dirName, fileName)
					|| !isInsideDir(dirName, recordName)) {
				if (onProgress != null) {
					onProgress.onError(new IOException("invalid file name"));
				}
				return;
			}
			// The record is written before the download starts, so it exists even if the download
			// fails.
			String content = getMusicInfo(song);
			writeFile(content, dirName, recordName);// 记录歌曲信息
			mOkhttpDownload = new OkhttpDownload();
			mOkhttpDownload.downloadAsy(song.url, dirName, fileName,
					new OkhttpDownload.OnDownload() {

						@Override
						public void onResponse(String response) {
							// Makes the finished file known to the media scanner before reporting
							// its path.
							updeteMedia(response);
							if (onProgress != null) {
								onProgress.onResponse(response);
							}
						}

						@Override
						public void onProgress(int progress) {
							if (onProgress != null) {
								onProgress.onProgress(progress);
							}
						}

						@Override
						public void onError(Exception e) {
							if (onProgress != null) {
								onProgress.onError(e);
							}
						}
					});

		}
	}

	private String getMusicInfo(HotTopSongs song) {
		JSONObject json = new JSONObject();
		// A null song yields "{}".
		if (song != null) {
			try {
				json.put("songname", song.songname);
				json.put("singername", song.singername);
				json.put("songid", song.songid);
				json.put("albumpic_big", song.albumpic_big);
				json.put("albumpic_small", song.albumpic_small);
				json.put("url", song.url);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json.toString();
	}

	private static boolean isInsideDir(String dirName, String name) {
		try {
			// Both paths are made canonical, so "../" parts and links are resolved. Appending the
			// separator keeps "/ccm/song2/x" from matching the base "/ccm/song". For example, the
			// name "../a.mp3" resolves to ".../ccm/a.mp3" and fails. If canonicalizing throws, the
			// answer is false.
			String base = new File(dirName).getCanonicalPath();
			String path = new File(dirName + name).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return path.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 将内容写入 dirName + recordName，文件已存在时不覆盖
	 */
	public void writeFile(final String content, final String dirName,
			final String recordName) {

		if (!isInsideDir(dirName, recordName)) {
			return;
		}
		// mkdirs also creates any missing parent folders.
		File dir = new File(dirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dirName + recordName);
		FileOutputStream out = null;
		if (!file.exists()) {
			try {
				out = new FileOutputStream(file);
				// getBytes encodes with the platform default charset.
				out.write(content.getBytes());
				out.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e2) {
					}
				}
			}

		}
	}

	public String readFile(File file) throws IOException {
		if (file.exists()) {

			BufferedReader bf = new BufferedReader(new FileReader(file));
			String content = "";
			StringBuilder sb = new StringBuilder();
			// Each line is trimmed and ended with "\r\n". A missing file returns null instead of
			// throwing.
			while (content != null) {
				content = bf.readLine();
				if (content == null) {
					break;
				}
				sb.append(content.trim() + "\r\n");
			}
			bf.close();
			return sb.toString();
		}
		return null;

	}

	public void updeteMedia(String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(path)));
		mContext.sendBroadcast(intent);
		Log.e(TAG, "更新成功");
	}

	public void deleteMedia(String path) {
		File file = new File(path);
		// Deletes the file first, then scans the same path so the media store can drop the entry.
		file.delete();
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(path)));
		mContext.sendBroadcast(intent);
		Log.e(TAG, "删除成功");
	}

}
