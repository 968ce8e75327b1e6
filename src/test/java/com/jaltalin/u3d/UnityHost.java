/*
 * Plays Android and Unity's scripts against the real activities, one tab-separated script line at
 * a time. launch builds PermissionActivity, then JaltalinU3dActivity from the intent it started,
 * and keeps the controller in a static that answerPermissions, run and RulesTest reuse. run reads
 * the file named by the system property script, turns each device act into a Robolectric action
 * and any other step into a reflective SdkManager call. After every step report idles the main
 * looper and prints what changed: new game messages, the return value, the newest toast, a newly
 * shown dialog and started activities. Gallery answers the image picker's query with the path of
 * the last pick step.
 */
package com.jaltalin.u3d;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the host's part (Android, and Unity's scripts) from a script of tab-separated steps:
 * mvn -q test -Dtest=UnityHost -Dscript=examples/game.tsv
 * A step is an SdkManager static and its arguments, or a device user's act: grant, deny,
 * click positive|negative, back, pick PATH, pause, resume, wait MS.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    /**
     * Passing these to launch grants both before the activity starts; launch() with none leaves it
     * to ask, which the deny test and the grant and deny steps answer.
     */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /**
     * Set by every launch and used by every later step, so only the latest launched activity is
     * driven; null until the first launch.
     */
    static ActivityController<JaltalinU3dActivity> controller;
    /**
     * Static because Robolectric creates the Gallery provider itself, which cannot reach this test
     * instance; null until a pick step and never cleared after one.
     */
    static String pickedPath;

    /**
     * seenMessages and seenToasts count what report already printed, seenDialog is the last dialog
     * printed, and lastStarted is the latest started intent, which pick answers.
     */
    private int seenMessages;
    private int seenToasts;
    private AlertDialog seenDialog;
    private Intent lastStarted;

    /** Starts PermissionActivity with the given permissions granted, then the activity it starts. */
    static JaltalinU3dActivity launch(String... granted) {
        // Granted on the application before the activities are built, so their permission checks
        // see them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        Activity launcher = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // The main activity is built from the intent PermissionActivity started, so any extras it
        // set carry over.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(JaltalinU3dActivity.class, next).setup();
        return controller.get();
    }

    /** Answers the pending permission request. */
    static void answerPermissions(boolean grant) {
        JaltalinU3dActivity activity = controller.get();
        // Needs a pending request: with none this is null and the next line throws.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer; two denied permissions give {DENIED,
        // DENIED}.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // On grant the application also holds the permissions, so later permission checks
            // agree with the results passed to the callback.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** What reached the game, "method\tmessage" each. */
    static List<String> messages() {
        List<String> messages = new ArrayList<String>();
        // The log accumulates for the whole test, so each call returns every message from the
        // start.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Drops everything up to the first tab, the game object: "obj\tonPause\t" becomes
            // "onPause\t"; a line with no tab gives indexOf -1 and substring(0) keeps it whole.
            messages.add(item.msg.substring(item.msg.indexOf('\t') + 1));
        }
        return messages;
    }

    /**
     * Invokes the first public SdkManager method with this name and argument count, e.g. "charge",
     * "6", "{...}" calls charge(6, "{...}"), and returns its result, null for void. When overloads
     * share a count, getMethods order, which is unspecified, picks one.
     */
    static Object call(String name, String... args) throws Exception {
        for (Method method : SdkManager.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.length) {
                continue;
            }
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                // Bad numbers throw NumberFormatException; Boolean.parseBoolean is true only for
                // "true" in any case, so "yes" passes false; other parameter types get the String
                // itself.
                values[i] = types[i] == float.class ? Float.parseFloat(args[i])
                        : types[i] == int.class ? Integer.parseInt(args[i])
                        : types[i] == boolean.class ? (Object) Boolean.parseBoolean(args[i]) : args[i];
            }
            // The null receiver needs a static method; naming an instance method makes invoke
            // throw NullPointerException.
            return method.invoke(null, values);
        }
        // Also reached when the name exists only with other argument counts.
        throw new IllegalArgumentException("no SdkManager." + name + " with " + args.length + " arguments");
    }

    /**
     * Needs -Dscript; without it Paths.get gets null and throws before any step. Blank and "#"
     * lines are skipped; every other line is echoed with tabs as spaces, performed, then reported.
     */
    @Test
    public void run() throws Exception {
        // MediaStore image URIs use the media authority, so queries on the URI pick delivers reach
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
        launch();
        // Prints what launching produced before the first step.
        report(null);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.replace('\t', ' '));
            // split drops trailing empty fields: "login\t" gives ["login"], so an empty last
            // argument is lost and call looks for one parameter fewer.
            String[] step = line.split("\t");
            Object returned = null;
            switch (step[0]) {
                case "grant": case "deny": answerPermissions(step[0].equals("grant")); break;
                // Presses a button of the latest dialog, which throws if none was ever shown; any
                // word but "positive" presses negative.
                case "click": ShadowAlertDialog.getLatestAlertDialog().getButton(step[1].equals("positive")
                        ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick(); break;
                case "back":
                    // A back press takes a down and an up event, both sent to the activity.
                    controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); break;
                case "pick":
                    // Set before the result is delivered, so a Gallery query made while handling
                    // it returns this path; the result answers lastStarted, and Gallery ignores
                    // the row id in the URI.
                    pickedPath = step[1];
                    shadowOf(controller.get()).receiveResult(lastStarted, Activity.RESULT_OK,
                            new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"))); break;
                case "pause": controller.pause(); break;
                case "resume": controller.resume(); break;
                // Real sleep that lets background work run; the report after it idles the main
                // looper.
                case "wait": Thread.sleep(Long.parseLong(step[1])); break;
                default:
                    // Any other first field names an SdkManager static, and the remaining fields
                    // are its text arguments.
                    String[] args = Arrays.copyOfRange(step, 1, step.length);
                    returned = call(step[0], args);
            }
            report(returned);
        }
    }

    private void report(Object returned) {
        // Idling first runs pending main-thread work, so the step's messages, toasts and dialogs
        // are in place before reading.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = messages();
        // seenMessages carries over between calls, so only messages new since the last report
        // print.
        for (; seenMessages < messages.size(); seenMessages++) {
            System.out.println("  game <- " + messages.get(seenMessages).replace('\t', ' '));
        }
        if (returned != null) {
            System.out.println("  returns " + returned);
        }
        // Only the newest toast prints, even when a step showed several.
        if (ShadowToast.shownToastCount() > seenToasts) {
            seenToasts = ShadowToast.shownToastCount();
            System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog prints once and only while showing; one dismissed before this report never
        // prints.
        if (dialog != null && dialog != seenDialog && dialog.isShowing()) {
            seenDialog = dialog;
            System.out.println("  dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() + " ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
        // getNextStartedActivity removes each intent it returns, so the loop drains the queue,
        // each start prints once, and lastStarted ends as the last one.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            lastStarted = intent;
            System.out.println("  started " + intent);
        }
    }

    /** The gallery: its one row's path is the one the script picked; no row when none was. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores uri, selection and order, returning pickedPath as the single row under the
         * caller's projection, or no rows before any pick; MatrixCursor needs one value per
         * column, so a projection of other than one column makes addRow throw.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (pickedPath != null) {
                cursor.addRow(new Object[]{pickedPath});
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
