package com.bytedance.sdk.Utils.networknew;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.Utils.networknew.bean.Callback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A small HTTP client: MyHttpTool.build().url(u).post().addParamStr(p).enqueue(cb) sends the
 * request on a background thread and hands the reply body (HTTP 200) or the failure to the
 * callback on the main thread.
 */
public class MyHttpTool {

    private String url;
    private String method = "GET";
    private String params;

    public static MyHttpTool build() {
        return new MyHttpTool();
    }

    public MyHttpTool url(String url) {
        this.url = url;
        return this;
    }

    public MyHttpTool post() {
        method = "POST";
        return this;
    }

    public MyHttpTool addParamStr(String params) {
        this.params = params;
        return this;
    }

    /** Sends the request and ignores its result. */
    public void enqueue() {
        enqueue(null);
    }

    public void enqueue(final Callback<String> callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String result = execute();
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSucceed(result);
                            }
                        });
                    }
                } catch (final Exception e) {
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailed(e);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    private String execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            if ("POST".equals(method) && params != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(params.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
