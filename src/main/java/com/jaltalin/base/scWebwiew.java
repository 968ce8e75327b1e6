/*
 * Opens a URL in a WebView that fills a full-screen dialog without a title bar.
 */
package com.jaltalin.base;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

public class scWebwiew {

    /** Shows url in a WebView inside a full-screen dialog. */
    public static void scOpenWebwiew(final Activity activity, final String url) {
        // Posting to the UI thread lets callers on any thread use this, since views and dialogs
        // must be built there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
                WebView webView = new WebView(activity);
                dialog.setContentView(webView);
                webView.loadUrl(url);
                dialog.show();
            }
        });
    }
}
