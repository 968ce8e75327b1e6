/*
 * Drives SdkManager through one case per test under Robolectric, starting the game with GameTest's
 * start or UnityHost's launch and reading results through GameTest's last and UnityHost's
 * messages. Each test first puts shared static state in place: SdkManager fields are overwritten
 * by reflection with setStatic, GPApiFactory's setNextLoginCode and setNextPayCode choose what the
 * next login or purchase answers, and GPApiFactory's public statics record what reached the SDK.
 * What the game received comes back from the "Unity" log lines that UnityPlayer.UnitySendMessage
 * writes. Order inside a test matters: codes and statics are set before the SdkManager call, and
 * idle() runs before asserting on toasts, dialogs or callbacks.
 */
package com.jaltalin.u3d;

import static com.jaltalin.u3d.GameTest.idle;
import static com.jaltalin.u3d.GameTest.last;
import static com.jaltalin.u3d.GameTest.start;
import static com.jaltalin.u3d.UnityHost.PERMISSIONS;
import static com.jaltalin.u3d.UnityHost.launch;
import static com.jaltalin.u3d.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.flamingo.sdk.access.GPApiFactory;
import com.jaltalin.H5Web.Html5Activity;
import com.jaltalin.SCStsSdk.SCStatistics;
import com.jaltalin.SCStsSdk.SCStsDelegate;
import com.jaltalin.guopan.gpSDKHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterOutputStream;

/** The rules under the game's features: branches and error paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Purchase order passed to SdkManager.charge as its JSON argument; every value, even userLevel
     * and gameID, is a JSON string.
     */
    static final String CHARGE = "{\"userId\":\"r1\",\"userName\":\"Hero\",\"userLevel\":\"12\",\"serverName\":\"S1\",\"serverId\":\"1\","
            + "\"gameID\":\"42\",\"accountId\":\"acc9\",\"itemName\":\"60 gems\",\"itemDes\":\"d\",\"giftId\":\"gem60\"}";

    /**
     * Reverses the packing the pay test expects in mReserved: URL-safe Base64 is decoded, the
     * bytes are inflated as zlib data by InflaterOutputStream's default Inflater, and the result
     * is read as UTF-8.
     */
    static String inflate(String reserved) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InflaterOutputStream out = new InflaterOutputStream(bytes)) {
            // Text that is not URL-safe Base64, or bytes that are not zlib data, throw here and
            // fail the test instead of yielding a partial string.
            out.write(Base64.decode(reserved, Base64.URL_SAFE));
        }
        // Read only after the try block, because closing the stream finishes inflation and writes
        // the last bytes; reading inside it could give truncated text.
        return bytes.toString("UTF-8");
    }

    /**
     * Builds a complete player-info JSON with statisticType as a number and every other value a
     * string; the upload test breaks it by renaming one key.
     */
    static String playerInfo(int type) {
        return "{\"serverName\":\"S1\",\"statisticType\":" + type + ",\"serverId\":\"1\",\"ingot\":\"0\",\"vipLevel\":\"0\","
                + "\"roleCTime\":\"0\",\"playerId\":\"r1\",\"playerName\":\"Hero\",\"factionName\":\"\",\"playerLevel\":\"7\","
                + "\"curTime\":\"0\",\"factionId\":\"\",\"factionPosName\":\"\"}";
    }

    /**
     * Writes a static field by name even when it is private, so the receiver is null;
     * getDeclaredField sees only fields the class declares itself and throws NoSuchFieldException
     * otherwise.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Before initSdk nothing reaches the game; afterwards one message per method arrives, so
     * pause, resume, pause yields one onPause and one onResume although onPause was triggered
     * twice, followed by onInitResult "0".
     */
    @Test
    public void messagesWaitForInitSdkAndKeepOnlyTheLatestOfEachName() throws Exception {
        // canSendUnityMsg false and an empty cacheSendMsg put SdkManager in its pre-init state,
        // whatever an earlier test left there.
        setStatic(SdkManager.class, "canSendUnityMsg", false);
        setStatic(SdkManager.class, "cacheSendMsg", new HashMap<String, String>());
        launch(PERMISSIONS);
        UnityHost.controller.pause().resume().pause();
        assertTrue(messages().isEmpty());
        SdkManager.initSdk();
        // "onPause\t" is the method, a tab and an empty message, since messages() drops the game
        // object; a count of 1 shows the second onPause added nothing.
        assertEquals(1, Collections.frequency(messages(), "onPause\t"));
        assertEquals(1, Collections.frequency(messages(), "onResume\t"));
        assertEquals("0", last("onInitResult"));
    }

    /**
     * With IsInitSuc false, login must not answer the game and must run the init instead, which
     * the test sees as IsInitSuc turning true.
     */
    @Test
    public void loginBeforeTheSdkInitOnlyStartsTheInit() {
        start();
        gpSDKHelp.sharedInstance().IsInitSuc = false;
        SdkManager.login();
        assertNull(last("onLoginResult"));
        assertTrue(gpSDKHelp.sharedInstance().IsInitSuc);
    }

    /**
     * Login code 1 must toast and answer the code followed by two empty ids joined by "|split|":
     * "1" + "|split|" + "" + "|split|" + "" gives "1|split||split|".
     */
    @Test
    public void failedLoginToastsAndSendsEmptyIds() {
        start();
        GPApiFactory.setNextLoginCode(1);
        SdkManager.login();
        idle();
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertEquals("1|split||split|", last("onLoginResult"));
    }

    /**
     * Pay code 0 must give the success toast and an mReserved that inflates to seven "_"-separated
     * parts; an unrecognized code such as 99 must give a toast starting with the unknown-error
     * text.
     */
    @Test
    public void payCodesToastAndReservedFieldHoldsSevenParts() throws Exception {
        start();
        GPApiFactory.setNextPayCode(0);
        SdkManager.charge(6, CHARGE);
        idle();
        assertEquals("购买成功，钻石将稍后到账！", ShadowToast.getTextOfLatestToast());
        // split drops trailing empty strings, so a reserved text ending in "_" with an empty
        // seventh part would count only 6.
        assertEquals(7, inflate(GPApiFactory.lastPayment.mReserved).split("_").length);
        // GPApiFactory puts its next pay code back to 4 after every buy, so the second charge
        // needs its own setNextPayCode call.
        GPApiFactory.setNextPayCode(99);
        SdkManager.charge(6, CHARGE);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("未知错误"));
    }

    /**
     * Clearing uploadedPlayerInfo first means a null afterwards shows uploadPlayerInfo was never
     * called in this test.
     */
    @Test
    public void playerInfoLackingAFieldUploadsNothing() {
        start();
        GPApiFactory.uploadedPlayerInfo = null;
        // Only the key is renamed and its value kept, so the JSON stays valid but lacks vipLevel.
        SdkManager.scStatistics("playerInfo", playerInfo(6).replace("\"vipLevel\"", "\"vip\""), false, true);
        assertNull(GPApiFactory.uploadedPlayerInfo);
    }

    @Test
    public void malformedSystemMessageShowsNoDialog() {
        start();
        // reset clears dialogs from earlier tests, so a null afterwards proves "{oops", which is
        // not valid JSON, created none.
        ShadowAlertDialog.reset();
        SdkManager.ShowSystemMessage("T", "M", "{oops");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * launch() with nothing granted leaves a permission request pending; denying it must show the
     * dialog, and its positive button must finish the activity.
     */
    @Test
    public void deniedPermissionsDialogFinishesTheActivity() {
        JaltalinU3dActivity activity = launch();
        UnityHost.answerPermissions(false);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("游戏需要电话权限跟写入SDK权限！", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Stores the id under openudid_prefs and openudid and clears the cached static, so getOpenUDID
     * must read the preference rather than make a new id; commit writes before start runs.
     */
    @Test
    public void openUdidSurvivesARestart() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).edit()
                .putString("openudid", "kept-id").commit();
        setStatic(SdkManager.class, "openUDID", null);
        start();
        assertEquals("kept-id", SdkManager.getOpenUDID());
    }

    /**
     * With backClose true, back finishes at once; with false, back calls goBack while the WebView
     * can go back, one press giving one goBack, and finishes once it cannot.
     */
    @Test
    public void html5BackClosesOrGoesBack() {
        Html5Activity page = html5(true);
        page.onBackPressed();
        assertTrue(page.isFinishing());
        page = html5(false);
        // Takes the WebView to be the first child of the content frame.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).setCanGoBack(true);
        page.onBackPressed();
        assertFalse(page.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    /**
     * The extras travel nested in a Bundle under "bundle", not as direct intent extras; setup()
     * runs create, start and resume before returning.
     */
    private static Html5Activity html5(boolean backClose) {
        Bundle bundle = new Bundle();
        bundle.putString("url", "http://example.test/");
        bundle.putBoolean("backClose", backClose);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Html5Activity.class).putExtra("bundle", bundle);
        return Robolectric.buildActivity(Html5Activity.class, intent).setup().get();
    }

    @Test
    public void unreachableStatisticsServerAnswersOne() throws Exception {
        int port;
        // Binding port 0 gets a free port and closing the socket releases it, so nothing listens
        // there and the request cannot connect; init must then report 1.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Room for one code from each callback; add throws IllegalStateException on a third.
        final BlockingQueue<Integer> codes = new ArrayBlockingQueue<Integer>(2);
        SCStatistics.sharedInstance().init(null, "k", "s", "n", "http://127.0.0.1:" + port + "/", "", new SCStsDelegate() {
            public void SCStsInitResult(int code) {
                codes.add(code);
            }

            public void SCStsSendResult(int code) {
                codes.add(code);
            }
        });
        // poll waits up to ten seconds; the first code to arrive, from either callback, must be 1,
        // and a timeout yields null and fails.
        assertEquals(Integer.valueOf(1), codes.poll(10, TimeUnit.SECONDS));
    }
}
