/*
 * Checks a server-reported version against the installed version name and, when the server's is
 * higher, offers a download in a dialog. Declining does nothing. Accepting shows a progress dialog
 * and fetches the package on a background thread into a file under ImageUtil.PATH_file. It then
 * returns to the main thread through mHandler to dismiss the progress and either start the
 * installer or toast a failure. With auto false, an equal or older server version gives an
 * up-to-date toast instead of silence.
 */
package com.fentalia.meikangpatient.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fentalia.meikangpatient.utils.ImageUtil;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：服务器上的版本比已安装的新时，询问是否下载；下载完成后打开安装界面。
 */
public class UpdateAPP {
    private Context mContext;
    /**
     * Bound to the main looper so the download thread can hand its result back to the thread where
     * dialogs, toasts and startActivity are used.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public UpdateAPP(Context context) {
        mContext = context;
    }

    /**
     * @param version 服务器上的最新版本
     * @param url     安装包地址
     * @param auto    自动检查时，已是最新版本不提示
     */
    public void checkAndUpdateauto(final String version, final String url, boolean auto) {
        // Example: server 2.1.0 against installed 2.0.1 differs by 1 in the second part, so the
        // result is positive and the dialog shows. Equal versions give 0 and fall to the else
        // branch.
        if (compareVersion(version, Util.getVersionName(mContext)) > 0) {
            new AlertDialog.Builder(mContext)
                    .setTitle("版本更新")
                    .setMessage("发现新版本" + version + "，是否下载更新？")
                    .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            download(url);
                        }
                    })
                    .setNegativeButton("以后再说", null)
                    .show();
        } else if (!auto) {
            MyToast.show(mContext, "当前已是最新版本", Toast.LENGTH_SHORT);
        }
    }

    /**
     * 按点分隔的各段数字比较，如2.10.0比2.9.1新。
     */
    private static int compareVersion(String a, String b) {
        String[] aParts = a.split("\\.");
        String[] bParts = b.split("\\.");
        for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
            // A missing part counts as 0, so 2.1 and 2.1.0 compare equal. A part that is not a
            // number after trimming makes parseInt throw NumberFormatException.
            int diff = (i < aParts.length ? Integer.parseInt(aParts[i].trim()) : 0) - (i < bParts.length ? Integer.parseInt(bParts[i].trim()) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private void download(final String url) {
        final ProgressDialog progressDialog = ProgressDialog.show(mContext, "版本更新", "正在下载…");
        // The local name is everything after the last slash of the url, so a path ending in
        // /update.apk is saved as update.apk.
        final File apk = new File(ImageUtil.PATH_file, url.substring(url.lastIndexOf('/') + 1));
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                try {
                    apk.getParentFile().mkdirs();
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Any status other than 200 leaves done false, so the user sees the failure
                    // toast. Exceptions from connecting, reading or writing lead to the same toast
                    // through the catch.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(apk);
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        out.close();
                        in.close();
                        done = true;
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied into a final local because done is reassigned and the inner Runnable can
                // only capture effectively final values.
                final boolean downloaded = done;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (downloaded) {
                            install(apk);
                        } else {
                            MyToast.show(mContext, "下载失败，请检查网络设置！", Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        }).start();
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
