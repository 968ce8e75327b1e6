/*
 * Wraps the channel SDK's initialisation and toast display around one activity held by a
 * singleton. init must run before initSDK or showToastTips, and APP_ID and APP_KEY must be set
 * before initSDK.
 */
package com.jaltalin.guopan;

import android.app.Activity;
import android.widget.Toast;

import com.flamingo.sdk.access.GPApiFactory;
import com.flamingo.sdk.access.GPSDKInitResult;
import com.flamingo.sdk.access.IGPSDKInitObsv;
import com.jaltalin.thirdsdk.ThirdSdkManager;

public class gpSDKHelp {

    private static gpSDKHelp instance;

    /**
     * False until the SDK reports init error code 0.
     */
    public boolean IsInitSuc = false;
    public String APP_ID;
    public String APP_KEY;

    private Activity activity;

    public static gpSDKHelp sharedInstance() {
        if (instance == null) {
            instance = new gpSDKHelp();
        }
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    /**
     * Initialises the channel SDK with APP_ID and APP_KEY; the result code reaches the game through
     * ThirdSdkManager.onInitResult.
     */
    public void initSDK() {
        GPApiFactory.getGPApi().initSdk(activity, APP_ID, APP_KEY, new IGPSDKInitObsv() {
            @Override
            public void onInitFinish(GPSDKInitResult result) {
                // Any nonzero code leaves the flag false, and the raw code is forwarded either
                // way.
                IsInitSuc = result.mInitErrCode == 0;
                ThirdSdkManager.onInitResult(result.mInitErrCode);
            }
        });
    }

    public void showToastTips(final String msg) {
        // Toasts must be shown from the UI thread, so any thread may call this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
