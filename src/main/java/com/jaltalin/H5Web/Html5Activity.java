/*
 * Hosts one web page full-screen in a WebView with JavaScript on. onCreate reads the address and
 * back flag before loading, and onBackPressed checks that flag first, so history is never walked
 * when the flag is set.
 */
package com.jaltalin.H5Web;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the extra "bundle" ("url", "backClose"). Back closes the page when backClose is
 * true; else it goes back in the page's history while it can.
 */
public class Html5Activity extends Activity {

    private WebView mWebView;
    private boolean mBackClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // The intent must carry the "bundle" extra; a missing "backClose" key reads as false, so
        // back then walks the page history.
        mBackClose = bundle.getBoolean("backClose");
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this WebView, not in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        mWebView.loadUrl(bundle.getString("url"));
    }

    @Override
    public void onBackPressed() {
        if (!mBackClose && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
