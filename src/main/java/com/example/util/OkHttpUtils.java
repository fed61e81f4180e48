/*
 * Runs HTTP GETs on OkHttp's background threads through one static client, and hands every outcome
 * back on the main thread through this instance's Handler. Both public methods build the request
 * in enqueue after toApi may rewrite its host. A body comes back either as text or, for downloads,
 * streamed to a file whose path is returned. Transport failures and non-2xx answers reach onError.
 */
package com.example.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求的工具类：GET 请求和文件下载，结果在主线程回调
 */
public class OkHttpUtils {

	private static final OkHttpClient mOkHttpClient = new OkHttpClient();
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * The system property music.api (such as http://127.0.0.1:8080), when set, replaces the scheme,
	 * host and port of every request; path and query stay.
	 */
	private static String toApi(String url) {
		String api = System.getProperty("music.api");
		HttpUrl httpUrl = HttpUrl.parse(url);
		if (TextUtils.isEmpty(api) || httpUrl == null) {
			return url;
		}
		HttpUrl apiUrl = HttpUrl.parse(api);
		// Only the scheme, host and port come from the API URL, so the request's path and query
		// survive unchanged.
		return httpUrl.newBuilder().scheme(apiUrl.scheme()).host(apiUrl.host())
				.port(apiUrl.port()).build().toString();
	}

	/**
	 * 异步 GET 请求，把响应体作为字符串交回
	 */
	public void toGetAsy(String url, final ResultCallback callback) {
		enqueue(url, callback, null);
	}

	/**
	 * 下载文件到 <外部存储>/ccm/dirName/fileName，交回保存的路径
	 */
	public void downloadAsy(String url, String dirName, String fileName, final ResultCallback callback) {
		File dir = new File(Environment.getExternalStorageDirectory() + "/ccm/" + dirName);
		// mkdirs also creates missing parent folders and does nothing when the folder exists; an
		// existing file of the same name is overwritten.
		dir.mkdirs();
		enqueue(url, callback, new File(dir, fileName));
	}

	private void enqueue(String url, final ResultCallback callback, final File file) {
		Request request = new Request.Builder().url(toApi(url)).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				sendError(callback, e);
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					if (!response.isSuccessful()) {
						// A 404 or 500 becomes an IOException, so it reaches onError through the
						// same catch as read failures.
						throw new IOException("HTTP " + response.code());
					}
					final String result;
					if (file == null) {
						result = response.body().string();
					} else {
						InputStream is = response.body().byteStream();
						FileOutputStream fos = new FileOutputStream(file);
						// Copies in 2 KB chunks, so a large file never has to fit in memory.
						byte[] buf = new byte[2048];
						int len;
						while ((len = is.read(buf)) != -1) {
							fos.write(buf, 0, len);
						}
						fos.close();
						result = file.getPath();
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(result);
						}
					});
				} catch (IOException e) {
					sendError(callback, e);
				} finally {
					// Closing in finally frees the connection whichever branch ran.
					response.close();
				}
			}
		});
	}

	private void sendError(final ResultCallback callback, final Exception e) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onError(e);
			}
		});
	}

	public interface ResultCallback {
		void onResponse(String response);

		void onError(Exception e);
	}
}
