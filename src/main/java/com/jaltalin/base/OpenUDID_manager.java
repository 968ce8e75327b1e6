/*
 * Keeps one device id in private preferences and caches it in a static field; sync must run before
 * getOpenUDID returns non-null.
 */
package com.jaltalin.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The device's id for this game, kept under "openudid" in the prefs "openudid_prefs".
 */
public class OpenUDID_manager {

    private static String openUDID;

    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
        String id = prefs.getString("openudid", null);
        // Only the first sync stores an id, so the random UUID fallback stays fixed across
        // launches.
        if (id == null) {
            id = SCBase.getUniqueID(context);
            prefs.edit().putString("openudid", id).commit();
        }
        openUDID = id;
    }

    public static boolean isInitialized() {
        return openUDID != null;
    }

    public static String getOpenUDID() {
        return openUDID;
    }
}
