/*
 * Sends game statistics to one server as form-encoded HTTP POSTs, each on its own new thread. init
 * stores the key, server id, URL and delegate, then posts a registration. submitStatistics and
 * onPause post events only once a URL is stored. Every post builds its body on the caller's
 * thread, copies the URL and delegate, and reports 0 or 1 to the delegate from the background
 * thread.
 */
package com.jaltalin.SCStsSdk;

import android.app.Activity;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts the game's statistics, form-encoded and off the UI thread, to the server given at init.
 * Before init nothing is sent.
 */
public class SCStatistics {

    private static SCStatistics instance;

    private String appKey;
    private String serverId;
    private String appUrl;
    private SCStsDelegate delegate;
    private long sessionStart;

    public static SCStatistics sharedInstance() {
        if (instance == null) {
            instance = new SCStatistics();
        }
        return instance;
    }

    public void init(Activity activity, String appKey, String serverId, String chineseName, String appUrl,
                     String wwwUrl, SCStsDelegate delegate) {
        this.appKey = appKey;
        this.serverId = serverId;
        this.appUrl = appUrl;
        this.delegate = delegate;
        post(true, "appKey", appKey, "serverId", serverId, "chineseName", chineseName, "wwwUrl", wwwUrl);
    }

    public void submitStatistics(String event, String value, boolean isOpen) {
        // Events sent before init are dropped, with no delegate call.
        if (appUrl == null) {
            return;
        }
        post(false, "appKey", appKey, "serverId", serverId, "event", event, "value", value, "isOpen", String.valueOf(isOpen));
    }

    /** Marks the start of a session. */
    public void onResume() {
        sessionStart = System.currentTimeMillis();
    }

    /** Posts the session's length in seconds as the event "duration". */
    public void onPause() {
        // Zero means no session is open, so a pause without a prior resume sends nothing, and
        // resetting to zero stops a second pause from sending again. Example: resumed at 10000 ms
        // and paused at 75500 ms sends value 65, since the integer division drops the leftover 500
        // ms.
        if (sessionStart > 0) {
            submitStatistics("duration", String.valueOf((System.currentTimeMillis() - sessionStart) / 1000), false);
            sessionStart = 0;
        }
    }

    /**
     * pairs alternates name and value and must have an even length, or the loop reads past its
     * end. Names are written as given and only values are URL-encoded, so "b c" becomes "b+c" and
     * a null value becomes the text "null".
     */
    private void post(final boolean isInit, String... pairs) {
        final StringBuilder form = new StringBuilder();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // Copied into finals so a later init cannot change where a post already under way is sent
        // or who hears its answer.
        final String url = appUrl;
        final SCStsDelegate answer = delegate;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays 1 unless the server answers 200, so any exception, including a bad or null
                // URL, reports failure.
                int code = 1;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.toString().getBytes("UTF-8"));
                    }
                    code = connection.getResponseCode() == 200 ? 0 : 1;
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e("SCStatistics", "post failed: " + url, e);
                }
                if (isInit) {
                    answer.SCStsInitResult(code);
                } else {
                    answer.SCStsSendResult(code);
                }
            }
        }).start();
    }
}
