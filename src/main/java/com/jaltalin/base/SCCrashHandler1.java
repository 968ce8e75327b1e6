/*
 * Captures the activity's current window as a bitmap and saves it, with a text message, as a pair
 * of files sharing one time stamp.
 */
package com.jaltalin.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SCCrashHandler1 {

    /** Draws the window's decor view into a bitmap. */
    public static Bitmap takeScreenShot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a width or height of zero makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Writes the picture as "<time>.png" and the message as "<time>.txt" into dir. */
    public static void saveBug(Bitmap bitmap, String msg, Context context, String dir, String time) {
        try (FileOutputStream png = new FileOutputStream(new File(dir, time + ".png"));
             FileOutputStream txt = new FileOutputStream(new File(dir, time + ".txt"))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            txt.write(msg.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Errors are only logged; if the .txt cannot be opened, the .png may be left behind
            // empty.
            Log.e("Jaltalin", "saveBug", e);
        }
    }
}
