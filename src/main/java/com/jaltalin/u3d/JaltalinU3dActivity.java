/*
 * Hosts the Unity player and forwards its lifecycle, input and result callbacks to the static
 * SdkManager, which relays them to the third-party SDK and to Unity. onCreate starts crash
 * reporting, makes the navigation bar transparent and asks for external-storage write and
 * phone-state permissions. SdkManager.init and SdkManager.onCreate run only from the permission
 * callback, and only when both permissions are granted; otherwise a dialog explains the need and
 * closes the activity. The remaining public methods report Unity errors with a screenshot and
 * build a device and version summary string.
 */
package com.jaltalin.u3d;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;

import com.jaltalin.base.DynamicPermissionEmitter;
import com.jaltalin.base.DynamicPermissionEntity;
import com.jaltalin.base.SCCrashHandler1;
import com.jaltalin.unityPlayer.UnityPlayerActivity;
import com.tencent.bugly.crashreport.CrashReport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class JaltalinU3dActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Crash reporting is set up before super.onCreate, so the Unity player setup that follows
        // already runs with it active.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        super.onCreate(savedInstanceState);
        // Window.setNavigationBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        // SDK setup is not done here; it waits for the asynchronous permission result below.
        requesDangerousPermissions();
    }

    private void requesDangerousPermissions() {
        DynamicPermissionEmitter.getInstance().init(this);
        DynamicPermissionEmitter.getInstance().emitterPermission(new DynamicPermissionEmitter.ApplyPermissionsCallback() {

            @Override
            public void applyPermissionResult(Map<String, DynamicPermissionEntity> permissions) {
                // The result map is keyed by permission name, the same constants passed as varargs
                // at the end of emitterPermission.
                DynamicPermissionEntity writeClientPermission = permissions.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                DynamicPermissionEntity readPhonePermission = permissions.get(Manifest.permission.READ_PHONE_STATE);

                // Both permissions must be granted; init has to come before onCreate because init
                // is what hands the activity to ThirdSdkManager.
                if(writeClientPermission.isGranted() && readPhonePermission.isGranted()){
                    SdkManager.init(JaltalinU3dActivity.this);
                    SdkManager.onCreate();
                }
                else
                {
                    // The dialog is posted with runOnUiThread because an AlertDialog has to be
                    // built and shown on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        JaltalinU3dActivity.this);
                                builder.setMessage("游戏需要电话权限跟写入SDK权限！");
                                builder.setTitle("提示").setPositiveButton("确定",
                                        new android.content.DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Confirming ends the activity, so the game never
                                                // runs without both permissions.
                                                JaltalinU3dActivity.this.finish();
                                            }
                                        });
                                builder.create().show();
                            } catch (Exception e) {
                                // If building or showing the dialog throws, the trace is printed
                                // and no dialog appears.
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }

        },Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);


    }

    @Override
    protected void onStart() {
        // Most callbacks notify SdkManager first and then run the framework's default handling.
        SdkManager.onStart();
        super.onStart();
    }

    @Override
    protected void onPause() {
        SdkManager.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        SdkManager.onResume();
        super.onResume();
    }

    @Override
    protected void onStop() {
        SdkManager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        SdkManager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        SdkManager.onRestart();
        super.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SdkManager.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {

        // A true result means the SDK consumed the back press, so the default handling (finishing
        // the activity) is skipped.
        if (SdkManager.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes are the exception: the framework handles them first, then the SDK.
        super.onWindowFocusChanged(hasFocus);
        SdkManager.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        SdkManager.onNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SdkManager.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
				SdkManager.onRequestPermissionsResult(requestCode,permissions,grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The result of super.onKeyUp is ignored; the caller sees only the SDK's answer.
        super.onKeyUp(keyCode, event);
        return SdkManager.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key press first runs OnBackProcess, which lets the SDK handle it or shows the
        // exit dialog. super.onKeyDown is never called, so the return value comes only from
        // SdkManager.onKeyDown.
        if (keyCode == event.KEYCODE_BACK) {
            SdkManager.OnBackProcess();
        }
        return SdkManager.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added leaves the options menu empty.
        return true;
    }



	/**
	 * Writes a single info log line; the argument is not read.
	 */
	public void registerException(String str) {

		Log.i("Jaltalin", "registerException");
	}

    public void unityBugAlert(String msg){
    	Log.i("Jaltalin", "unityBugAlert");
    	Log.e("Jaltalin", "msg:"+msg);
        // The timestamp uses the device's default locale and time zone.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Takes a screenshot of this activity and passes it to SCCrashHandler1.saveBug with the
        // message, the application context, the external cache directory path and the timestamp.
        SCCrashHandler1.saveBug(SCCrashHandler1.takeScreenShot(this),msg,this.getApplicationContext(),getExternalCacheDir().toString(),time);
    }
    
    public String getDeviceInfo(){
    	// Produces "Device:<model> OS Version:<release> AppVersion:<versionName>"; the version
    	// part is empty when the lookup fails.
    	String version = "Device:" +Build.MODEL +" OS Version:" +Build.VERSION.RELEASE+" AppVersion:"+getAppVersionName(this);
    	return version;
    }
    
    /**
     * Returns "" when versionName is null or empty, and also when the package lookup throws, since
     * version keeps its initial value.
     */
    private String getAppVersionName(Context ctx) {  
	      String version = "";  
	      try  
	      {  
	        PackageManager pm = ctx.getPackageManager();  
	        // Flag 0 asks for the basic PackageInfo, which is enough to read versionName.
	        PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);  
	        version = pi.versionName;  
	        if (TextUtils.isEmpty(version))  
	        {  
	          return "";  
	        }  
	      } catch (Exception e)  
	      {  
	        e.printStackTrace();  
	      }  
	      return version;  
    }  
}
