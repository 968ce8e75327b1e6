/*
 * Holds the activity and the WeChat API object in static fields. initActivity, then initShare,
 * must run before doShare. doShare builds a web-page message with an optional thumbnail and sends
 * it to a chat or to moments.
 */
package com.jaltalin.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares a web page to WeChat through its Open SDK.
 */
public class SCShare {

    private static Activity activity;
    private static IWXAPI api;

    public static void initActivity(Activity activity) {
        SCShare.activity = activity;
    }

    public static void initShare(int type, String appId, String extData) {
        api = WXAPIFactory.createWXAPI(activity, appId, true);
        // The registration result is only logged under "scfenxiang"; no caller sees it.
        Log.i("scfenxiang", "registerApp " + appId + ": " + api.registerApp(appId));
    }

    /** wxShareType 0 sends to a chat, 1 to moments. */
    public static void doShare(int shareType, String imgUrl, String url, String title, String content,
                               String appName, int wxShareType) {
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(page);
        message.title = title;
        message.description = content;
        // decodeFile answers null for an empty, missing or unreadable path, and the message then
        // goes without a thumbnail.
        Bitmap picture = BitmapFactory.decodeFile(imgUrl);
        if (picture != null) {
            // Scaled to 120 by 120 regardless of the picture's aspect ratio.
            message.setThumbImage(Bitmap.createScaledBitmap(picture, 120, 120, true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond time keeps transactions distinct between shares.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        // Any value other than 1 falls back to a chat.
        req.scene = wxShareType == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        Log.i("scfenxiang", "sendReq " + title + " " + url + ": " + api.sendReq(req));
    }
}
