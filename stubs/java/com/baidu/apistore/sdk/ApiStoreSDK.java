// Stand-in for Baidu ApiStore's SDK: sends the parameters form-encoded (UTF-8) to the URL with
// HttpURLConnection on a background thread, and reports on the main thread: onSuccess with the
// body for a 2xx status, else onError, then onComplete.
package com.baidu.apistore.sdk;

import android.os.Handler;
import android.os.Looper;

import com.baidu.apistore.sdk.network.Parameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class ApiStoreSDK {
    private static int connectTimeout = 10000;

    public static void setConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    public static void execute(final String url, final String method, final Parameters params, final ApiCallBack cb) {
        final int timeout = connectTimeout;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = -1;
                String body = null;
                Exception error = null;
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> p : params.entrySet()) {
                        if (form.length() > 0) form.append('&');
                        form.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(p.getValue(), "UTF-8"));
                    }
                    boolean post = "POST".equalsIgnoreCase(method);
                    String target = post || form.length() == 0 ? url : url + "?" + form;
                    HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    conn.setRequestMethod(method.toUpperCase());
                    if (post) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(form.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    status = conn.getResponseCode();
                    body = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
                    conn.disconnect();
                } catch (IOException e) {
                    error = e;
                }
                final int replyStatus = status;
                final String replyBody = body;
                final Exception failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null && replyStatus / 100 == 2)
                            cb.onSuccess(replyStatus, replyBody);
                        else
                            cb.onError(replyStatus, replyBody, failure);
                        cb.onComplete();
                    }
                });
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, n);
        in.close();
        return bytes.toString("UTF-8");
    }
}
