/*
 * Downloads a file from a URL on a new thread into update.apk in the external cache directory,
 * then moves to the UI thread to open it with the package installer.
 */
package com.jaltalin.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class scUpdateApk {

    /**
     * Downloads the APK off the UI thread into the external cache dir, then starts the installer.
     */
    public static void upDateApk(final Activity activity, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The fixed name means each download overwrites the previous one.
                final File apk = new File(activity.getExternalCacheDir(), "update.apk");
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the copy.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (Exception e) {
                    Log.e("Jaltalin", "download failed: " + url, e);
                    // On any failure the installer is never started and the caller is not told.
                    return;
                }
                // The streams are closed before this runs, so the installer sees the complete
                // file; startActivity is made from the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                });
            }
        }).start();
    }
}
