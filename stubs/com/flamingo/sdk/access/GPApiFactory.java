// Stand-in for the channel's sign-in and billing SDK (com.flamingo.sdk.access), which is not served: only what ThirdSdkManager calls.
// A local account signs in without a server; a purchase answers unpaid (4, user cancelled) unless a test's own call set the next code.
package com.flamingo.sdk.access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.UUID;

public class GPApiFactory {

    /** What reached the SDK, for a test to read. */
    public static GPSDKGamePayment lastPayment;
    public static GPSDKPlayerInfo createdPlayerInfo;
    public static GPSDKPlayerInfo uploadedPlayerInfo;
    public static IGPSDKInnerEventObserver innerEventObserver;

    private static int nextLoginCode = 0;
    private static int nextPayCode = 4;
    private static long lastUin = 10000;
    private static long loginUin;
    private static String loginToken = "";

    /** Sets the code the next login or reLogin answers. */
    public static void setNextLoginCode(int code) {
        nextLoginCode = code;
    }

    /** Sets the code the next purchase answers. */
    public static void setNextPayCode(int code) {
        nextPayCode = code;
    }

    private static final IGPApi API = new IGPApi() {
        public void initSdk(Context context, String appId, String appKey, IGPSDKInitObsv obsv) {
            GPSDKInitResult result = new GPSDKInitResult();
            result.mInitErrCode = TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) ? 1 : 0;
            obsv.onInitFinish(result);
        }

        public void login(Context context, IGPUserObsv obsv) {
            GPUserResult result = new GPUserResult();
            result.mErrCode = nextLoginCode;
            nextLoginCode = 0;
            if (result.mErrCode == 0) {
                loginUin = ++lastUin;
                loginToken = UUID.randomUUID().toString().replace("-", "");
            }
            obsv.onFinish(result);
        }

        public void reLogin(Context context, IGPUserObsv obsv) {
            logout();
            login(context, obsv);
        }

        public void logout() {
            loginUin = 0;
            loginToken = "";
        }

        public long getLoginUin() {
            return loginUin;
        }

        public String getLoginToken() {
            return loginToken;
        }

        public void buy(GPSDKGamePayment payment, IGPPayObsv obsv) {
            lastPayment = payment;
            GPPayResult result = new GPPayResult();
            result.mErrCode = nextPayCode;
            nextPayCode = 4;
            obsv.onPayFinish(result);
        }

        public void createPlayerInfo(GPSDKPlayerInfo playerInfo, IGPUploadPlayerInfoObsv obsv) {
            createdPlayerInfo = playerInfo;
            obsv.onUploadFinish(new GPUploadPlayerInfoResult());
        }

        public void uploadPlayerInfo(GPSDKPlayerInfo playerInfo, IGPUploadPlayerInfoObsv obsv) {
            uploadedPlayerInfo = playerInfo;
            obsv.onUploadFinish(new GPUploadPlayerInfoResult());
        }

        public void exit(IGPExitObsv obsv) {
            GPExitResult result = new GPExitResult();
            result.mResultCode = 1;
            obsv.onExitFinish(result);
        }

        public void setLogOpen(boolean open) {
        }

        public void setSDKInnerEventObserver(IGPSDKInnerEventObserver observer) {
            innerEventObserver = observer;
        }

        public void onCreate(Activity activity) {
        }

        public void onStart(Activity activity) {
        }

        public void onRestart(Activity activity) {
        }

        public void onResume(Activity activity) {
        }

        public void onPause(Activity activity) {
        }

        public void onStop(Activity activity) {
        }

        public void onDestroy(Activity activity) {
        }

        public void onNewIntent(Activity activity) {
        }

        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        }
    };

    public static IGPApi getGPApi() {
        return API;
    }

    public static void getGPApiForMarshmellow(Activity activity, Callback callback) {
        callback.onCallBack(API);
    }
}
