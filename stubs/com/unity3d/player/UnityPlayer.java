// Stand-in for the Unity engine's player, the host this plug-in runs in: a plain view, and
// UnitySendMessage writes one log line (tag "Unity") per message so a run can read what reached the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Activity activity) {
        super(activity);
    }

    /**
     * Only logs; Unity calls the method on the named object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "\t" + method + "\t" + message);
    }
}
