/*
 * Performs HTTP downloads for a native counterpart, whose handle is allocated when the object is
 * created and passed with every native call. get(url) and post go through request, which enqueues
 * an asynchronous call and reports the outcome to native code by URL through downloadFinished or
 * downloadFailed. Responses are cached on disk. finalize releases the handle with delete, while
 * destroy is a separate native call the owner makes explicitly.
 */
package com.caldatia.floorplannerviewer.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpDownloader {
    private static final String TAG = "OkHttpDownloader";

    /**
     * Set during construction by the native allocator; each native callback passes it so the
     * native side can find its own object.
     */
    private final long ptr = alloc();

    private OkHttpClient httpClient;

    public OkHttpDownloader(Context context) {
        // The cache lives in an "fpcache" subdirectory of the app cache dir and is capped at 50
        // MiB (50*1024*1024 bytes).
        File cacheDirectory = new File(context.getCacheDir(), "fpcache");
        cacheDirectory.mkdir();
        Cache cache = new Cache(cacheDirectory, 50*1024*1024);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cache(cache);
        httpClient = builder.build();
    }

    @Override
    protected void finalize() throws Throwable {
        delete(ptr);
    }

    public void destroy() {
        destroy(ptr);
    }

    private void request(final String url, final Request request) {
        httpClient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "onFailure: " + url);
                downloadFailed(ptr, url);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The whole body is read into memory before being handed over. A connection
                    // lost while reading counts as a failed download.
                    try {
                        downloadFinished(ptr, url, response.body().bytes());
                    } catch (IOException e) {
                        onFailure(call, e);
                    }
                } else {
                    // Closing the unread response releases its connection; the failure report
                    // carries only the URL, not the status code.
                    response.close();
                    downloadFailed(ptr, url);
                }
            }
        });
    }

    /**
     * The caller's callback goes straight to OkHttp, so native code hears only about a malformed
     * URL, not the request's outcome.
     */
    public void get(String url, Callback callback) {
        try {
            Request.Builder builder = new Request.Builder();
            builder = builder.url(url);
            Request request = builder.build();
            httpClient.newCall(request).enqueue(callback);
        } catch (IllegalArgumentException e) {
            downloadFailed(ptr, url);
        }
    }

    public void get(String url) {
        try {
            Request.Builder builder = new Request.Builder();
            builder = builder.url(url);
            Request request = builder.build();
            request(url, request);
        } catch (IllegalArgumentException e) {
            downloadFailed(ptr, url);
        }
    }

    public void post(String url, byte[] body) {
        try {
            Request.Builder builder = new Request.Builder();
            builder = builder.url(url);
            // A null media type sends the bytes without a Content-Type header.
            builder = builder.post(RequestBody.create(null, body));
            Request request = builder.build();
            request(url, request);
        } catch (IllegalArgumentException e) {
            downloadFailed(ptr, url);
        }
    }

    private native long alloc();
    private native void delete(long ptr);
    private native void destroy(long ptr);
    private native void downloadFailed(long ptr, String url);
    private native void downloadFinished(long ptr, String url, byte[] data);
}
