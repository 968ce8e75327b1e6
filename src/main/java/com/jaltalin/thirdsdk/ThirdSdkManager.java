/*
 * Bridges the game to a login and payment SDK reached through GPApiFactory, with gpSDKHelp
 * handling SDK initialization and toast messages. init stores the game activity and result
 * delegate and reads app id, key and login type from manifest meta-data. onCreate then obtains the
 * SDK API asynchronously and starts SDK initialization. login, logout, switchAccount, charge and
 * Statistics call the SDK and pass results to the delegate through the onLoginResult,
 * onLogoutResult and onPayResult forwarders. Lifecycle methods pass the stored activity on to the
 * SDK, so init must run before onCreate or any other SDK call.
 */
package com.jaltalin.thirdsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.flamingo.sdk.access.Callback;
import com.flamingo.sdk.access.GPApiFactory;
import com.flamingo.sdk.access.GPExitResult;
import com.flamingo.sdk.access.GPPayResult;
import com.flamingo.sdk.access.GPSDKGamePayment;
import com.flamingo.sdk.access.GPSDKPlayerInfo;
import com.flamingo.sdk.access.GPUploadPlayerInfoResult;
import com.flamingo.sdk.access.GPUserResult;
import com.flamingo.sdk.access.IGPApi;
import com.flamingo.sdk.access.IGPExitObsv;
import com.flamingo.sdk.access.IGPPayObsv;
import com.flamingo.sdk.access.IGPSDKInnerEventObserver;
import com.flamingo.sdk.access.IGPUploadPlayerInfoObsv;
import com.flamingo.sdk.access.IGPUserObsv;
import com.jaltalin.base.SCStringCrypto;
import com.jaltalin.guopan.gpSDKHelp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so one activity, one delegate and one login type are shared
 * process-wide; a second init call replaces both references.
 */
public class ThirdSdkManager {

    /**
     * Assigned only in init; every SDK call and UI-thread post below dereferences it, so it must
     * be set before they run.
     */
    private static Activity gameActivety;
    /**
     * May be null before init; the on*Result forwarders check it for null before calling it.
     */
    private static ThirSdkDelegate thirSdkDelegate;
    /**
     * Filled by the onCreate callback. Only the inner-event observer registration reads it; other
     * calls fetch the API again from GPApiFactory.getGPApi().
     */
    private static IGPApi mIGPApi;
    /**
     * The logintype meta-data value with its first character removed in init; it is appended to
     * login uids and embedded in the payment reserved string.
     */
    private static String m_loginType;

    /**
     * If the helper reports the SDK as not yet initialized, this only starts initialization and
     * returns without any delegate callback, so the caller has to call login again later.
     */
    public static void login() {
        
        if (!gpSDKHelp.sharedInstance().IsInitSuc)
        {
            gpSDKHelp.sharedInstance().initSDK();
            return;
        }


        GPApiFactory.getGPApi().login(gameActivety.getApplication(),new IGPUserObsv()
        {
            @Override
            public void onFinish(GPUserResult result) {


                // Only codes 0 and 1 are handled; any other error code shows nothing and never
                // reaches the delegate.
                switch (result.mErrCode)
                {
                    case 0:

                        // The uid passed on is the numeric login uin, an underscore and the login
                        // type; for example uin 12345 with login type "2" gives "12345_2".
                        String uin = String.valueOf(GPApiFactory.getGPApi().getLoginUin());
                        uin += "_"  + m_loginType;

                        onLoginResult(0, uin, GPApiFactory.getGPApi().getLoginToken());
                        break;
                    case 1:

                        gpSDKHelp.sharedInstance().showToastTips("登录失败");

                        onLoginResult(1,"","");
                        break;
                }
            }
        });

    }

    /**
     * Reports logout success to the delegate right after the SDK logout call, without waiting for
     * a result, then starts a fresh login. The delegate therefore sees the logout before the new
     * login result.
     */
    public static void logout(){
        if (!gpSDKHelp.sharedInstance().IsInitSuc)
        {
            gpSDKHelp.sharedInstance().initSDK();
            return;
        }
        GPApiFactory.getGPApi().logout();

        onLogoutResult(0);

        login();

    }

    /**
     * The logout is reported before reLogin is requested, so the game can drop its session first;
     * the reLogin result is handled exactly as in login.
     */
    public static void switchAccount(){

        if (!gpSDKHelp.sharedInstance().IsInitSuc)
        {
            gpSDKHelp.sharedInstance().initSDK();
            return;
        }

        onLogoutResult(0);

        GPApiFactory.getGPApi().reLogin(gameActivety.getApplication(),new IGPUserObsv() {
            @Override
            public void onFinish(GPUserResult result) {
                switch (result.mErrCode)
                {
                    case 0:
                        String uin = String.valueOf(GPApiFactory.getGPApi().getLoginUin());
                        uin += "_"  + m_loginType;
                        onLoginResult(0, uin, GPApiFactory.getGPApi().getLoginToken());
                        break;
                    case 1:

                        gpSDKHelp.sharedInstance().showToastTips("登录失败");

                        onLoginResult(1,"","");
                        break;
                }
            }
        });
    }

    /**
     * Acts only when the key is "playerInfo"; other keys are ignored. Each getString/getInt throws
     * JSONException if its key is absent, so every key read here must be present. A missing key
     * jumps to the catch block and nothing is uploaded.
     */
    public static void Statistics(String statisticsKey, String statisticsData, boolean isCreateRole) {
        if (statisticsKey.equals("playerInfo"))
        {
            try {
                Log.i("msgHead", "begin" );
                JSONObject msgData = new JSONObject(statisticsData);

                String serverName = msgData.getString("serverName");
                int statisticsType = msgData.getInt("statisticType");
                String serverId = msgData.getString("serverId");
                //流程序货币数量
                String ingot = msgData.getString("ingot");
                //角色的VIP_LEVEL
                String vipLevel = msgData.getString("vipLevel");
                //角色创建时间
                String roleCTime = msgData.getString("roleCTime");
                //角色ID
                String roleId = msgData.getString("playerId");
                //角色名
                String roleName = msgData.getString("playerName");

                String factionName = msgData.getString("factionName");
                //角色等级
                String level = msgData.getString("playerLevel");
                String todayTime = msgData.getString("curTime"); // 当前时间戳

                String factionId = msgData.getString("factionId");
                String factionLevel = msgData.getString("factionName");
                //公会ID
                String factionid = msgData.getString("factionId");
                String factionPosName = msgData.getString("factionPosName");


                // Only level, player id, player name, server id and server name are copied into
                // the SDK record.
                GPSDKPlayerInfo playerInfo = new GPSDKPlayerInfo();
                playerInfo.mGameLevel = level;
                playerInfo.mPlayerId = roleId;
                playerInfo.mPlayerNickName = roleName;
                playerInfo.mServerId = serverId;
                playerInfo.mServerName = serverName;

                Log.i("msgHead", "End=" + statisticsType);

                // 1: role created, 6: player info update
                if (1 == statisticsType)
                {
                    Log.i("msgHead", "statisticType1");

                    // The upload result for a newly created role is not inspected.
                    GPApiFactory.getGPApi().createPlayerInfo(playerInfo, new IGPUploadPlayerInfoObsv() {
                        @Override
                        public void onUploadFinish(GPUploadPlayerInfoResult result) {

                        }
                    });

                }
                else if (6 == statisticsType)
                {
                    Log.i("msgHead", "statisticType2");

                    // Statistic types other than 1 and 6 are parsed but send nothing to the SDK.
                    GPApiFactory.getGPApi().uploadPlayerInfo(playerInfo, new IGPUploadPlayerInfoObsv() {
                        @Override
                        public void onUploadFinish(GPUploadPlayerInfoResult result) {
                            if (result.mResultCode == 0)
                            {
                                Log.i("msgHead", "上报数据回调:成功");

                            }
                            else {
                                Log.i("msgHead", "上报数据回调:失败");
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the order JSON, builds a single-item payment and starts an SDK purchase; a missing
     * key throws JSONException, which is printed, and no purchase starts.
     */
    public static void charge(final float price, String chargeInfo) {

        try {
            JSONObject msgData = new JSONObject(chargeInfo);

            String roleId = msgData.getString("userId"); //角色ID
            String roleName = msgData.getString("userName");  //角色名
            String roleLevel = msgData.getString("userLevel");  //角色等级
            String serverName = msgData.getString("serverName"); //游戏服名
            String serverId = msgData.getString("serverId");  //游戏服ID
            String gameId = msgData.getString("gameID");


            String accountId = msgData.getString("accountId"); //用户ID串
            String mProduct = msgData.getString("itemName");  //商品名
            String mDes = msgData.getString("itemDes");  //商品描述
            String tid = msgData.getString("giftId");  //商品ID


            //游戏ID_服务器ID_账号ID_登录类型_商品ID_角色等级_时间
            final String reserved = SCStringCrypto.Compress(gameId + "_" + serverId + "_" + accountId + "_" + m_loginType + "_"
                    + tid + "_" + roleLevel + "_" + System.currentTimeMillis());

            GPSDKGamePayment gamePayment = new GPSDKGamePayment();

            gamePayment.mItemName = mProduct;
            gamePayment.mPaymentDes = mDes;
            gamePayment.mItemPrice = price;
            gamePayment.mItemCount = 1;
            gamePayment.mCurrentActivity = gameActivety;
            // The same compressed string is used as both the serial number and the reserved field,
            // and it is also handed back through onPayResult on success.
            gamePayment.mSerialNumber = reserved;
            // The cast binds before the string concatenation, so the fractional part is dropped: a
            // price of 6.99 gives item id "6".
            gamePayment.mItemId = (int) price + "";
            gamePayment.mReserved = reserved;


            GPApiFactory.getGPApi().buy(gamePayment, new IGPPayObsv() {
                @Override
                public void onPayFinish(GPPayResult result) {

                    // A null result is ignored without any toast or callback.
                    if (null == result)
                    {
                        return;
                    }

                    // Every code shows a toast, but only code 0 also reports the purchase onward.
                    switch (result.mErrCode)
                    {
                        case 1000:
                            gpSDKHelp.sharedInstance().showToastTips("其他错误！");
                            break;
                        case -2:
                            gpSDKHelp.sharedInstance().showToastTips("参数错误！");
                            break;
                        case 4:
                            gpSDKHelp.sharedInstance().showToastTips("用户取消！");
                            break;
                        case 1:
                            gpSDKHelp.sharedInstance().showToastTips("用户被限制！");
                            break;
                        case 2:
                            gpSDKHelp.sharedInstance().showToastTips("余额不足！");
                            break;
                        case -1:
                            gpSDKHelp.sharedInstance().showToastTips("无登陆！");
                            break;
                        case 3:
                            gpSDKHelp.sharedInstance().showToastTips("该订单已经完成！");
                            break;
                        case 6:
                            gpSDKHelp.sharedInstance().showToastTips("后台正在轮循购买！");
                            break;
                        case 9:
                            gpSDKHelp.sharedInstance().showToastTips("登录态失效！");
                            break;
                        case 5:
                            gpSDKHelp.sharedInstance().showToastTips("服务器错误！");
                            break;
                        case 7:
                            gpSDKHelp.sharedInstance().showToastTips("后台购买成功！");
                            break;
                        case 8:
                            gpSDKHelp.sharedInstance().showToastTips("后台购买超时！");
                            break;
                        case 0:
                            gpSDKHelp.sharedInstance().showToastTips("购买成功，钻石将稍后到账！");
                            // Passes the original float price and the reserved string, not the SDK
                            // result, to onPayResult.
                            onPayResult(0, price, reserved);
                            break;
                        default:
                            // Codes not listed above show the result's toString in the message.
                            gpSDKHelp.sharedInstance().showToastTips("未知错误" + result.toString() + "！");
                            break;
                    }
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void initSdk() {
    }

    /**
     * The activity and delegate are stored before the meta-data is read, so they stay set even if
     * reading fails.
     */
    public static void init(Activity context, ThirSdkDelegate thirSdkDelegate) {
        ThirdSdkManager.gameActivety = context;
        ThirdSdkManager.thirSdkDelegate = thirSdkDelegate;


        ApplicationInfo appInfo = null;
        try {
            // GET_META_DATA is needed for appInfo.metaData to be filled in.
            appInfo = gameActivety.getPackageManager().getApplicationInfo(gameActivety.getPackageName(), PackageManager.GET_META_DATA);

            // meta-data values carry a one-character prefix
            String appId = appInfo.metaData.getString("com.jaltalin.sdk.guopan.appid");
            // Drops the first character of the stored value, so "a123" becomes "123". A missing
            // key gives null here and a NullPointerException. The catch below only prints that
            // exception, and APP_ID, APP_KEY and the helper init are then skipped.
            appId = appId.substring(1);

            String appKey = appInfo.metaData.getString("com.jaltalin.sdk.guopan.appkey");
            appKey = appKey.substring(1);

            m_loginType = appInfo.metaData.getString("com.jaltalin.sdk.guopan.logintype");
            m_loginType = m_loginType.substring(1);

            // APP_ID and APP_KEY are assigned before the helper's init is called.
            gpSDKHelp.sharedInstance().APP_ID = appId;
            gpSDKHelp.sharedInstance().APP_KEY = appKey;

            gpSDKHelp.sharedInstance().init(gameActivety);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The API arrives in a callback rather than as a return value, so everything that needs it
     * runs inside onCallBack: SDK logging is turned off, the activity's onCreate is forwarded,
     * helper initialization starts, and the inner-event observer is registered.
     */
    public static void onCreate() {

        GPApiFactory.getGPApiForMarshmellow(gameActivety,new Callback() {
            @Override
            public void onCallBack(IGPApi api) {

                mIGPApi = api;

                GPApiFactory.getGPApi().setLogOpen(false);
                GPApiFactory.getGPApi().onCreate(gameActivety);

                gpSDKHelp.sharedInstance().initSDK();

                // A logout started from inside the SDK UI is reported as logout code 0 and
                // followed by a new login, both posted to the UI thread. An SDK-side account
                // switch is ignored.
                mIGPApi.setSDKInnerEventObserver(new IGPSDKInnerEventObserver() {
                    @Override
                    public void onSdkSwitchAccount() {

                    }

                    @Override
                    public void onSdkLogout() {

                        gameActivety.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onLogoutResult(0);
                                login();
                            }
                        });
                    }
                });

            }
        });
    }

    public static boolean onBackPressed() {
        return false;
    }

    public static void onConfigurationChanged(Configuration newConfig) {
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * This and the following lifecycle forwarders use the activity stored in init rather than
     * taking one as a parameter.
     */
    public static void onPause() {
        GPApiFactory.getGPApi().onPause(gameActivety);
    }

    public static void onResume() {
        GPApiFactory.getGPApi().onResume(gameActivety);
    }

    public static void onStop() {

        GPApiFactory.getGPApi().onStop(gameActivety);
    }

    public static void onDestroy() {
        GPApiFactory.getGPApi().onDestroy(gameActivety);
    }

    /**
     * Only the stored activity is passed on; the newIntent argument is not forwarded.
     */
    public static void onNewIntent(Intent newIntent) {

        GPApiFactory.getGPApi().onNewIntent(gameActivety);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent Data) {

        GPApiFactory.getGPApi().onActivityResult(gameActivety, requestCode, resultCode, Data);
    }

    /**
     * Returns true at once while the SDK exit dialog runs asynchronously. Only result code 1
     * finishes the activity and kills the process, so any other result leaves the game running.
     */
    public static boolean OnBackProcess() {
        GPApiFactory.getGPApi().exit(new IGPExitObsv() {
            @Override
            public void onExitFinish(GPExitResult result) {
                // 1: player confirmed exit
                if (result.mResultCode == 1) {
                    gameActivety.finish();
                    System.gc();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
        return true;
    }

    public static void onSaveInstanceState(Bundle outState) {
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public static boolean onKeyDown(int keyCode, KeyEvent event) {

        return false;
    }

    public static boolean onKeyUp(int keyCode, KeyEvent event) {

        return false;
    }

    public static void onPayResult(int code, float price, String tid) {
    }

    public static void onStart() {


        GPApiFactory.getGPApi().onStart(gameActivety);

    }

    public static void onRestart() {



        GPApiFactory.getGPApi().onRestart(gameActivety);
    }

    /**
     * These forwarders drop the event silently when no delegate has been set.
     */
    public static void onInitResult(int code) {
        if (thirSdkDelegate != null) {
            thirSdkDelegate.onInitResult(code);
        }
    }

    public static void onLoginResult(int code, String uid, String token) {
        if (thirSdkDelegate != null) {
            thirSdkDelegate.onLoginResult(code, uid, token);
        }
    }



    public static void onLogoutResult(int code) {


        if (thirSdkDelegate != null) {
            thirSdkDelegate.onLogoutResult(code);
        }
    }

    /**
     * Posts to the UI thread because a Toast has to be shown from a thread with a Looper; it works
     * from SDK callback threads too.
     */
    private static void showInToast(final String msg) {
        gameActivety.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(gameActivety, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns an empty string for every method name and parameter.
     */
    public static String CallPlatformMethod(String methodName, String param) {
        return "";
    }

    public static void LoginSuccess() {

    }
}
