/*
 * Downloads a file with OkHttp into dirName plus fileName, resuming from a partial copy kept
 * beside it with a .wc suffix. The .wc length becomes the start of a Range request, the body is
 * appended to it, and once the byte count matches the expected total the .wc file is renamed to
 * the final name. Network work runs on OkHttp's callback thread and reports only through mHandler
 * messages (0 success, 1 error, 2 progress). Each downloadAsy call replaces mCall and mOnDownload,
 * so stop and the callbacks concern the latest request.
 */
package com.example.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载歌曲的工具类
 *
 * @options 提供下载文件的方法
 */
@SuppressLint("HandlerLeak")
public class OkhttpDownload {

    private final String TAG = "OkhttpDownload";
    private OkHttpClient mOkHttpClient;
    private Call mCall;
    private OnDownload mOnDownload;
    /**
     * Written by the download thread and read when a progress message is handled, so a callback
     * reports the latest value rather than the one at send time.
     */
    private int progress = 0;

    public OkhttpDownload() {
        // The 15 second timeouts and retry on connection failure apply to every request from this
        // client.
        mOkHttpClient = new OkHttpClient.Builder()
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .cookieJar(new CookieJar() {// cookie拦截器
                    // Cookies are kept per exact HttpUrl, so they are sent back only to the same
                    // URL; a new response replaces the earlier list for that URL.
                    private final HashMap<HttpUrl, List<Cookie>> cookieStore = new HashMap<>();

                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        cookieStore.put(url, cookies);
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        List<Cookie> cookies = cookieStore.get(url);
                        return cookies != null ? cookies : new ArrayList<Cookie>();
                    }
                })
                .build();
    }

    /**
     * 停止下载的方法
     */
    public void stop() {
        if (mCall != null) {
            Log.v(TAG, "isCanceled:" + mCall.isCanceled());
            Log.v(TAG, "isExecuted:" + mCall.isExecuted());
        }
        // A cancelled call ends in onFailure or in an IOException while reading, and both are
        // reported to onError.
        if (mCall != null && !mCall.isCanceled()) {
            mCall.cancel();
        }
    }

    /**
     * 下载文件的方法
     * @param url      需要下载文件的地址
     * @param dirName  保存文件的文件夹
     * @param fileName 保存文件的文件名
     */
    public void downloadAsy(final String url, String dirName, String fileName, OnDownload onDownload) {
        mOnDownload = onDownload;
        // Resume offset; it stays 0 when there is no partial file.
        long _points = 0;
        // dirName is joined without a separator, so it must end with one, e.g. /x/ and a.mp3 give
        // /x/a.mp3.
        final String filePath = dirName + fileName;
        File dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // 先查看本地文件是否存在，若存在，则表示已经下载
        if (new File(filePath).exists()) {
            progress = 100;
            mHandler.sendEmptyMessage(2);

        } else {
            // 再查看wc 文件是否存在，若存在，则表示下载断点，获取文件的长度，即断点位置
            final File file = new File(filePath + ".wc");
            if (file.exists()) {
                _points = file.length();
            }

            // The offset is copied into a final local so the callback, which runs later on another
            // thread, can read it.
            final long startP = _points;
            // bytes=N- asks for everything from byte N on, e.g. a 1000-byte .wc file gives
            // bytes=1000-.
            Request request = new Request.Builder().url(url)
                    .header("Range", "bytes=" + _points + "-").build();
            mCall = mOkHttpClient.newCall(request);
            mCall.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    InputStream is = null;
                    byte[] buf = new byte[2048];
                    int len = 0;
                    FileOutputStream fos = null;
                    long readLength = startP;
                    long allLength = 0;

                    try {
                        // An error status such as 404 or 416 carries no part of the file.
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        // A server that ignores Range answers 200 with the whole file, which then
                        // replaces the bytes already on disk.
                        if (response.code() != 206) {
                            readLength = 0;
                        }
                        ResponseBody body = response.body();
                        long contentLength = body.contentLength();
                        // The expected total is what is already on disk plus this body, e.g. 1000
                        // bytes on disk and a 3000-byte 206 reply give 4000.
                        allLength = contentLength + readLength;
                        Log.v(TAG, "contentLength:" + contentLength);
                        Log.v(TAG, "readLength:" + readLength);
                        is = body.byteStream();
                        // Append mode keeps the bytes from earlier attempts; a whole file starts
                        // the .wc file afresh.
                        fos = new FileOutputStream(file, readLength > 0);
                        // read returns -1 at the end of the body; each chunk of up to 2048 bytes
                        // is written before the count and progress move on.
                        while ((len = is.read(buf)) != -1) {

                            fos.write(buf, 0, len);
                            readLength += len;
                            // After another 1000 bytes in the example, readLength is 2000 and
                            // progress is 50. With no known length (-1) there is no progress.
                            if (contentLength != -1) {
                                progress = (int) (readLength * 100.f / allLength);
                            }

                            // A progress message is sent for every chunk, even when the percentage
                            // did not change.
                            mHandler.sendEmptyMessage(2);
                        }

                        fos.flush();
                        // With no known length the whole body has arrived once the stream ends.
                        if (contentLength == -1) {
                            allLength = readLength;
                        }
                        // Only a complete byte count renames the .wc file and reports success with
                        // the final path.
                        if (readLength == allLength) {
                            file.renameTo(new File(filePath));

                            Message success = Message.obtain();
                            success.what = 0;
                            success.obj = filePath;
                            mHandler.sendMessage(success);
                        }
                    } catch (IOException e) {
                        Message error = Message.obtain();
                        error.what = 1;
                        error.obj = e;
                        mHandler.sendMessage(error);
                    } finally {

                        // Streams are closed in finally whether the read finished, failed or was
                        // cancelled; a failure to close the output is reported as an error too.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                Message error = Message.obtain();
                                error.what = 1;
                                error.obj = e;
                                mHandler.sendMessage(error);
                            }
                        }

                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {

                    // Connection failures and calls cancelled before a response end up here.
                    Message error = Message.obtain();
                    error.what = 1;
                    error.obj = e;
                    mHandler.sendMessage(error);
                }
            });
        }

    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object, which
     * must have one, and every OnDownload callback runs on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 0 carries the saved path, 1 the exception, and 2 nothing but a cue to read
            // progress.
            switch (msg.what) {
                case 0:
                    // Callbacks are skipped when no OnDownload was given.
                    if (mOnDownload != null) {
                        mOnDownload.onResponse((String) msg.obj);// 完成后的回调
                    }
                    break;
                case 1:
                    if (mOnDownload != null) {
                        mOnDownload.onError((Exception) msg.obj);
                    }
                    break;

                case 2:
                    if (mOnDownload != null) {
                        mOnDownload.onProgress(progress);
                    }
                    break;
            }
        }
    };

    /**
     * 定义接口回调
     */
    public interface OnDownload {
        /**
         * onResponse gets the final file path, onError the failure, and onProgress a value from 0
         * to 100.
         */
        void onResponse(String path);

        void onError(Exception error);

        void onProgress(int progress);
    }

}
