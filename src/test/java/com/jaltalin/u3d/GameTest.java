/*
 * Robolectric tests that drive the game through UnityHost's launch and the SdkManager entry points
 * the scripts call, then read what reached the scripts through messages. Helpers start the game,
 * drain the main looper, pick the latest payload for a script method, and poll for results
 * produced on background threads. SDK classes such as GPApiFactory expose static fields that the
 * tests reset and inspect.
 */
package com.jaltalin.u3d;

import static com.jaltalin.u3d.UnityHost.PERMISSIONS;
import static com.jaltalin.u3d.UnityHost.launch;
import static com.jaltalin.u3d.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.flamingo.sdk.access.GPApiFactory;
import com.jaltalin.H5Web.Html5Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** One test for each thing the game does, each through the real launch. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /** The game started with both permissions, and its scripts' initSdk called. */
    static JaltalinU3dActivity start() {
        JaltalinU3dActivity activity = launch(PERMISSIONS);
        // The scripts call initSdk after launch, so tests must do so too before any SDK call.
        SdkManager.initSdk();
        // Drains the main looper so anything posted by init has run before the test looks.
        idle();
        return activity;
    }

    static void idle() {
        // Runs every task already queued on the main looper; work on other threads is not waited
        // for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Messages have the form "method\tpayload". The loop keeps the latest match, so
     * "onInitResult\t0" yields "0", and no match yields null.
     */
    static String last(String method) {
        String found = null;
        for (String message : messages()) {
            if (message.startsWith(method + "\t")) {
                found = message.substring(method.length() + 1);
            }
        }
        return found;
    }

    /** Runs the main looper until check answers non-null, for work done off the UI thread. */
    static <T> T await(Callable<T> check) throws Exception {
        // Polls up to 200 times with 25 ms sleeps, about five seconds, draining the looper each
        // time so hand-offs to the UI thread run.
        for (int i = 0; i < 200; i++) {
            idle();
            T value = check.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void launchStartsTheGameWhoseInitReachesTheScripts() {
        // setup drives the launcher through create, start and resume.
        PermissionActivity launcher = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(JaltalinU3dActivity.class.getName(), next.getComponent().getClassName());
        // The game must start in a fresh task that replaces the launcher's.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(launcher.isFinishing());
        start();
        assertEquals("0", last("onInitResult"));
    }

    @Test
    public void grantedPermissionRequestInitsTheSdk() {
        // Cleared first, so the observer being set afterwards proves that initSdk reached the SDK.
        GPApiFactory.innerEventObserver = null;
        launch();
        // Without the permission answer, nothing has initialised the SDK yet.
        assertNull(GPApiFactory.innerEventObserver);
        UnityHost.answerPermissions(true);
        SdkManager.initSdk();
        assertNotNull(GPApiFactory.innerEventObserver);
        assertEquals("0", last("onInitResult"));
    }

    @Test
    public void loginSendsUinTypeAndToken() {
        start();
        SdkManager.login();
        // Expected payload: the state, then the uin with "_gp" appended, then the token, joined by
        // "|split|".
        assertEquals("0|split|" + GPApiFactory.getGPApi().getLoginUin() + "_gp|split|" + GPApiFactory.getGPApi().getLoginToken(),
                last("onLoginResult"));
    }

    @Test
    public void logoutSwitchAccountAndSdkLogoutSignInAnew() {
        start();
        SdkManager.login();
        String first = last("onLoginResult");
        SdkManager.logout();
        assertEquals("0", last("onLogoutResult"));
        String second = last("onLoginResult");
        // Logout must sign in anew, giving a different login payload; switchAccount must do the
        // same.
        assertFalse(second.equals(first));
        SdkManager.switchAccount();
        String third = last("onLoginResult");
        assertFalse(third.equals(second));
        ShadowLog.reset();
        // A logout raised by the SDK itself must also report, and sign in again.
        GPApiFactory.innerEventObserver.onSdkLogout();
        idle();
        assertEquals("0", last("onLogoutResult"));
        assertFalse(last("onLoginResult").equals(third));
    }

    @Test
    public void chargeHandsTheSdkThePaymentAndStaysUnpaid() throws Exception {
        start();
        SdkManager.charge(6.99f, RulesTest.CHARGE);
        idle();
        // GPApiFactory records the last payment; its reserved field must equal the serial number
        // and inflate to the order string.
        assertEquals("6", GPApiFactory.lastPayment.mItemId);
        assertEquals("60 gems", GPApiFactory.lastPayment.mItemName);
        assertEquals(GPApiFactory.lastPayment.mSerialNumber, GPApiFactory.lastPayment.mReserved);
        assertTrue(RulesTest.inflate(GPApiFactory.lastPayment.mReserved).startsWith("42_1_acc9_gp_gem60_12_"));
        assertEquals("用户取消！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerInfoCreatesOrUploads() {
        start();
        // Both are reset so each assertion sees only the call made after it.
        GPApiFactory.createdPlayerInfo = GPApiFactory.uploadedPlayerInfo = null;
        // The third argument picks create when true and upload when false.
        SdkManager.scStatistics("playerInfo", RulesTest.playerInfo(1), true, true);
        assertEquals("Hero", GPApiFactory.createdPlayerInfo.mPlayerNickName);
        assertNull(GPApiFactory.uploadedPlayerInfo);
        SdkManager.scStatistics("playerInfo", RulesTest.playerInfo(6), false, true);
        assertEquals("7", GPApiFactory.uploadedPlayerInfo.mGameLevel);
    }

    @Test
    public void statisticsReachTheServer() throws Exception {
        // A separate JVM runs the stub server, which prints its address first and then one line of
        // path and body for each request.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StatsServer.java", "0").start();
        try {
            final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
            // The greedy pattern strips everything up to the last colon, leaving the port.
            String port = out.readLine().replaceAll(".*:", "");
            start();
            SdkManager.initStatistics("key1", "s1", "名", "http://127.0.0.1:" + port + "/sts", "http://www");
            // readLine blocks until the background post arrives, so no await is needed; values
            // arrive URL-encoded as UTF-8.
            assertEquals("/sts appKey=key1&serverId=s1&chineseName=%E5%90%8D&wwwUrl=http%3A%2F%2Fwww", out.readLine());
            SdkManager.scStatistics("level", "5", true, false);
            assertEquals("/sts appKey=key1&serverId=s1&event=level&value=5&isOpen=true", out.readLine());
            // Pausing the activity ends the session, which posts a duration event.
            UnityHost.controller.pause();
            assertTrue(out.readLine().startsWith("/sts appKey=key1&serverId=s1&event=duration&value="));
        } finally {
            // Destroyed in finally so the server never outlives a failing test.
            server.destroy();
        }
    }

    @Test
    public void backKeyExitsThroughTheSdk() {
        JaltalinU3dActivity activity = start();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back must end with the activity finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toastAndSystemMessageAnswerTheScripts() {
        start();
        SdkManager.ShowToastMsg("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // The JSON's yes and no give the button labels; pressing the negative one must send "no".
        SdkManager.ShowSystemMessage("T", "M", "{\"yes\":\"OK\",\"no\":\"Cancel\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("M", shadowOf(dialog).getMessage());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("no", last("SystemMessageCall"));
    }

    @Test
    public void deviceQueriesAnswer() {
        start();
        assertEquals(Build.MODEL, SdkManager.getDeviceModel());
        // The -1 limit keeps trailing empty fields, so exactly ten fields must come back even when
        // some are empty.
        assertEquals(10, SdkManager.getPerformsInfo().split("\\|split\\|", -1).length);
        String id = SdkManager.getOpenUDID();
        // A second call must give the same id, not a fresh random one.
        assertEquals(id, SdkManager.getOpenUDID());
        assertFalse(SdkManager.IsRunBackground());
    }

    @Test
    public void installApkDownloadsAndStartsTheInstaller() throws Exception {
        start();
        // A three-byte local file is served through its file URI, which URL.openStream reads
        // directly.
        File source = File.createTempFile("game", ".apk");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        SdkManager.InstallApk(source.toURI().toString());
        // The copy runs on its own thread and the installer is started from the UI thread, so the
        // looper is polled until the intent appears.
        Intent install = await(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        });
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved file's length proves the whole body was copied.
        assertEquals(3, new File(install.getData().getPath()).length());
    }

    @Test
    public void urlsOpenInAWebViewDialogOrActivity() {
        start();
        SdkManager.OpenUrl("http://example.test/a");
        // The dialog's content frame holds the WebView as its first child.
        ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        WebView web = (WebView) content.getChildAt(0);
        assertEquals("http://example.test/a", shadowOf(web).getLastLoadedUrl());
        SdkManager.OpenUrlWithWebview("http://example.test/b");
        // OpenUrlWithWebview starts Html5Activity instead, passing the address in the bundle.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Html5Activity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://example.test/b", page.getBundleExtra("bundle").getString("url"));
    }

    @Test
    public void pickedPictureReachesTheScripts() {
        // Registers the gallery provider under the "media" authority so MediaStore image URIs
        // resolve to it.
        Robolectric.setupContentProvider(UnityHost.Gallery.class, "media");
        JaltalinU3dActivity activity = start();
        SdkManager.SelectPicture();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Sets what the provider answers for the picked row.
        UnityHost.pickedPath = "/sdcard/a.png";
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        assertEquals("/sdcard/a.png", last("SelectPictureCall"));
        // A row that is gone and a provider that is gone send nothing and throw nothing.
        int sent = messages().size();
        // Null makes the provider answer as if the row were gone.
        UnityHost.pickedPath = null;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2")));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gone/1")));
        assertEquals(sent, messages().size());
    }

    @Test
    public void shareHandsTheSdkTheAppIdAndMessage() {
        start();
        // The fields arrive as one JSON string; APPID reaches registerApp, and title and url reach
        // the logged sendReq line.
        SdkManager.initShare("{\"initType\":\"1\",\"APPID\":\"wx123\",\"extData\":\"\"}");
        SdkManager.doShare("{\"shareType\":\"1\",\"imgUrl\":\"\",\"url\":\"http://g\",\"title\":\"Come\",\"Content\":\"c\","
                + "\"appName\":\"g\",\"wxShareType\":\"1\"}");
        String log = "";
        // Only the log shows that the SDK calls happened, so its lines are joined and searched.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("scfenxiang")) {
            log += item.msg + "\n";
        }
        assertTrue(log, log.contains("registerApp wx123: "));
        assertTrue(log, log.contains("sendReq Come http://g: "));
    }

    @Test
    public void bugAlertSavesScreenshotAndMessage() {
        JaltalinU3dActivity activity = start();
        activity.unityBugAlert("boom");
        // The bug report lands in the external cache directory as a .png and .txt pair.
        File[] saved = activity.getExternalCacheDir().listFiles();
        String names = java.util.Arrays.toString(saved);
        assertTrue(names, names.contains(".png") && names.contains(".txt"));
        // The device line must end with the app's version, which is 1.0 under test.
        assertTrue(activity.getDeviceInfo().matches("Device:.+ OS Version:.+ AppVersion:1.0"));
    }

    @Test
    public void lifecycleReachesTheGame() {
        JaltalinU3dActivity activity = start();
        int flags = activity.getWindow().getAttributes().flags;
        // Starting the game turns keep-screen-on on.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Runs the full lifecycle so each callback's message reaches the scripts.
        UnityHost.controller.pause().stop().restart().start().resume().pause().stop().destroy();
        for (String method : new String[]{"onPause", "onStop", "onRestart", "onStart", "onResume", "onDestroy"}) {
            assertNotNull(method, last(method));
        }
        flags = activity.getWindow().getAttributes().flags;
        // By the end of the chain the flag must be cleared again.
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // An unknown method name answers an empty string.
        assertEquals("", SdkManager.CallPlatformMethod("any", "x"));
    }
}
