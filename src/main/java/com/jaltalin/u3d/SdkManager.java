/*
 * Acts as the static bridge between the Unity game, the native SDKs (third-party, statistics,
 * sharing) and the hosting activity. init stores the activity and registers a delegate whose init,
 * login and logout results go to the Unity object "SdkManagerRoot" through SendMessageToUnity.
 * Until Unity calls initSdk, those messages and the lifecycle notices are cached with one entry
 * per function name, and initSdk flushes them. The activity forwards each lifecycle and input
 * callback here, and they are relayed to SCStatistics, ThirdSdkManager and Unity. init must run
 * first because most methods use unityActivity. Many ThirdSdkManager calls catch
 * NoSuchMethodError, so a third-party layer without that method leaves the default result.
 */
package com.jaltalin.u3d;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.jaltalin.H5Web.Html5Activity;
import com.jaltalin.SCStsSdk.SCStatistics;
import com.jaltalin.SCStsSdk.SCStsDelegate;
import com.jaltalin.base.DynamicPermissionEmitter;
import com.jaltalin.base.OpenUDID_manager;
import com.jaltalin.base.SCBase;
import com.jaltalin.base.scUpdateApk;
import com.jaltalin.base.scWebwiew;
import com.jaltalin.share.SCShare;
import com.jaltalin.thirdsdk.ThirSdkDelegate;
import com.jaltalin.thirdsdk.ThirdSdkManager;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkManager {

	/**
	 * Set in init by casting the passed context, so init only works when it is given a
	 * FragmentActivity.
	 */
	private static FragmentActivity unityActivity = null;
	private static Context unityContext = null;
	/**
	 * Filled on the first getOpenUDID call and then reused for the life of the process.
	 */
	private static String openUDID;

    /**
     * Stays false until initSdk, so messages are cached until then.
     */
    private static boolean canSendUnityMsg;

    /**
     * Keyed by Unity function name; because it is a HashMap, the flush order is not the order in
     * which the messages arrived.
     */
    private static HashMap<String,String> cacheSendMsg = new HashMap<String,String>();

	// Unity未就绪时缓存消息，同名消息只保留最新一条
	private static void SendMessageToUnity(String func,String msg){
        // Example: onPause before initSdk stores ("onPause", ""); a second onPause replaces that
        // entry, so Unity receives onPause only once at the flush.
        if(canSendUnityMsg){
            UnityPlayer.UnitySendMessage("SdkManagerRoot",func, msg);
        }else{
            if (cacheSendMsg.containsKey(func))
                cacheSendMsg.remove(func);
            cacheSendMsg.put(func,msg);
        }
	}

	// 初始化
	public static void init(Context context) {
        // The application context is kept for toasts and the background check; the activity is
        // kept for dialogs and starting activities.
        unityContext = context.getApplicationContext();
        unityActivity = (FragmentActivity)context;
        ThirdSdkManager.init(unityActivity,new ThirSdkDelegate() {
            public void onInitResult(int state) {
                SendMessageToUnity("onInitResult",state+"");
            }

            public void onLoginResult(int state, String uid, String token) {
                // Login results are joined with "|split|", e.g. state 0, uid "u1" and token "t1"
                // become "0|split|u1|split|t1".
                SendMessageToUnity("onLoginResult",state +"|split|"+uid+"|split|"+token);
            }

            public void onLogoutResult(int state) {
                SendMessageToUnity("onLogoutResult",state+"");
            }
        });

		// getOpenUDID falls back to SCBase.getUniqueID whenever OpenUDID_manager reports that it
		// is not initialized.
		OpenUDID_manager.sync(unityActivity);
		SCShare.initActivity(unityActivity);
		DynamicPermissionEmitter.getInstance().init(unityActivity);
	}

	// 初始化数据统计
	public static void initStatistics(String appKey,String serverId, String chineseName, String appUrl, String wwwUrl) {
		// This needs unityActivity, so it must be called after init. Init result code 0 is logged
		// as success; every other code is logged as an error.
		SCStatistics.sharedInstance().init(unityActivity,appKey,serverId,chineseName,appUrl,wwwUrl,new SCStsDelegate() {
            @Override
            public void SCStsInitResult(int code) {
            	switch (code) {
				case 1:
					System.out.println("gb________ scsts init error" );
					break;
				case 0:
					System.out.println("scsts init success " );
					break;
				default:
					System.out.println("gb________ scsts init error" );
					break;
				}
            }

            @Override
            public void SCStsSendResult(int code) {
            }
        });
	}

    private static String exitTitle = "提示";
    /**
     * While this stays empty, OnBackProcess shows no exit dialog, so the default text disables the
     * dialog until SetExitShowText supplies one.
     */
    private static String exitTxt = "";
    private static String exitSureButtonTxt = "确定";
    private static String exitCancelButtonTxt = "取消";
    // 设置退出游戏对话框的显示文本
    public static void SetExitShowText(String title, String showText,
                                       String sureButtonTxt, String cancelButtonTxt) {
        exitTitle = title;
        exitTxt = showText;
        exitSureButtonTxt = sureButtonTxt;
        exitCancelButtonTxt = cancelButtonTxt;
    }

	public static void ShowToastMsg(String showMsg) {
		final String showMsgStr = showMsg;
		// Posted to the UI thread so the toast can be shown when the call comes from another
		// thread.
		unityActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(unityContext, showMsgStr, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	// 参数1为对话框的title，参数2为对话框内容，参数3为按键文字与对应引发事件的JSON，第一个为确定键，其余为取消键
	public static void ShowSystemMessage(String title, String msg, String button) {
		final String titleStr = title;
		final String msgStr = msg;
		final String buttonStr = button;
		unityActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							unityActivity);
					builder.setMessage(msgStr);
					builder.setTitle(titleStr);
					
					// Keys are Unity callback names and values are button labels. The first key
					// read becomes the positive button; every later key calls setNegativeButton
					// again, which replaces the previous one. Example: {"onOk":"OK"} shows "OK",
					// and tapping it sends SystemMessageCall with "onOk".
					JSONObject json = new JSONObject(buttonStr);
				
					Iterator<String> iterator = json.keys();
					String key = null;
					String value = null;
					boolean flag = true;
					while(iterator.hasNext()){
					   key = iterator.next();
					   value = json.getString(key);
					   if(flag){
						   flag = false;
						   final String funcName = key;
						   builder.setPositiveButton(value,
									new android.content.DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
											SendMessageToUnity("SystemMessageCall", funcName);
										}
									});
					   }
					   else
					   {
						  final String funcName2 = key;
						  builder.setNegativeButton(value, new DialogInterface.OnClickListener()  
	                        {  
	                            public void onClick(DialogInterface dialog, int which)  
	                            {  
	                                dialog.dismiss();  
	                                SendMessageToUnity("SystemMessageCall", funcName2);
	                            }  
	                        });
					   }
					}
					
					builder.create().show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				

			}
		});
	}

	/**
	 * 用户自定义数据统计，useThirdSdk为true时通过第三方SDK提交
	 */
	public static void scStatistics(String event,String eventValue,boolean isOpen,boolean useThirdSdk) {
		if(useThirdSdk)
		{
			ThirdSdkManager.Statistics(event,eventValue, isOpen);
		}else
		{
			SCStatistics.sharedInstance().submitStatistics(event,eventValue, isOpen);
		}
	}

	/**
	 * 获取设备型号
	 */
	public static String getDeviceModel() {
		return SCBase.getDeviceModel(unityActivity);
	}

	/**
	 *  获取设备运行内存、存储内存、SDCard空间、CPU名称、频率及使用率
	 */
	public static String getPerformsInfo(){
		// Each array supplies two values. The result joins ten fields with "|split|" in this
		// order: ram[0], ram[1], rom[0], rom[1], sdCardRom[0], sdCardRom[1], CPU name, current
		// frequency, cpuRate[0], cpuRate[1].
		long[] ram = SCBase.getRamMemorySize(unityActivity);
		long[] rom = SCBase.getRomMemorySize();
		long[] sdCardRom = SCBase.getSDCardMemorySize();
		//CPU
		float[] cpuRate = SCBase.getCpuRate();
		String cpuName = SCBase.getCpuName();
		String curCpuFreq = SCBase.getCurCpuFreq();
		return ram[0] + "|split|" + ram[1] + "|split|" + rom[0] + "|split|" + rom[1] + "|split|" + sdCardRom[0] + "|split|" + sdCardRom[1]
				 + "|split|" + cpuName + "|split|" + curCpuFreq+ "|split|" + cpuRate[0] + "|split|"+ cpuRate[1];
	}
	/**
	 * 获取唯一识别码，用于判断唯一用户
	 */
	public static String getOpenUDID()
	{
		// The source is chosen once, on the first call; later calls return the cached value even
		// if OpenUDID_manager becomes initialized.
		if(openUDID == null)
		{
			if(OpenUDID_manager.isInitialized()){
				openUDID = OpenUDID_manager.getOpenUDID();
				Log.i("Jaltalin", "OpenUDID_manager:"+openUDID);
			}else{
				openUDID = SCBase.getUniqueID(unityActivity);
				// The fallback ID is saved under "openudid" in the private "openudid_prefs" file;
				// commit writes it synchronously.
				SharedPreferences sharedPreferences = unityActivity.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("openudid", openUDID);
				editor.commit();
				Log.i("Jaltalin", "getUniqueID:"+openUDID);
			}
		}
		
		return openUDID;
	}

	/**
	 * 安装APK热更新
	 */
	public static void InstallApk(String downUrl)
	{
		scUpdateApk.upDateApk(unityActivity, downUrl);
	}

	/**
	 * 打开链接
	 * @param url
	 */
	public static void OpenUrl(String url) {
		scWebwiew.scOpenWebwiew(unityActivity,url);
	}

	/**
	 * 使用Web Activity打开H5
	 * @param url
	 */
	public static void OpenUrlWithWebview(String url)
	{
		// Html5Activity receives a nested bundle under "bundle" that holds the url and
		// backClose=true.
		Intent intent = new Intent(unityActivity, Html5Activity.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putBoolean("backClose", true);
		intent.putExtra("bundle", bundle);
		unityActivity.startActivity(intent);
	}

	//system call back begin
	private static int RESULT_LOAD_IMAGE = 0x1716;

	public static void SelectPicture()
	{
		Intent i = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		unityActivity.startActivityForResult(
				i, RESULT_LOAD_IMAGE);
	}

	public static boolean IsRunBackground(){

		return SCBase.isBackground(unityContext);

	}


    public static String CallPlatformMethod(String methodName,String param){
        String ret = "";
        try
        {
            // Returns "" when the third-party layer has no such method.
            ret = ThirdSdkManager.CallPlatformMethod(methodName, param);
        }
        catch(NoSuchMethodError error){}
        return ret;
    }

	public static void onCreate() {
        ThirdSdkManager.onCreate();
	}

	public static void onStart() {
        ThirdSdkManager.onStart();
        SendMessageToUnity("onStart","");
        // setScreenUnlock is called with 1 here and with 0 in onStop, so the two calls pair up
        // around the visible period.
        SCBase.setScreenUnlock(unityActivity,1);
	}

	public static void onPause() {
        // Statistics go first, then Unity, then the third-party SDK; onResume uses the same order.
        SCStatistics.sharedInstance().onPause();
        SendMessageToUnity("onPause","");
        ThirdSdkManager.onPause();
	}
	public static void onResume() {
        SCStatistics.sharedInstance().onResume();
        SendMessageToUnity("onResume","");
        ThirdSdkManager.onResume();
	}

	public static void onStop() {
        SendMessageToUnity("onStop","");
        ThirdSdkManager.onStop();
        SCBase.setScreenUnlock(unityActivity,0);
	}

	public static void onRestart() {
        SendMessageToUnity("onRestart","");
        ThirdSdkManager.onRestart();
	}

	public static void onDestroy() {
        SendMessageToUnity("onDestroy","");
		ThirdSdkManager.onDestroy();
	}

	public static void onSaveInstanceState(Bundle outState) {
        try
        {
            ThirdSdkManager.onSaveInstanceState(outState);
        }
        catch(NoSuchMethodError error){}
	}

	/**
	 * Returns false when the method is missing, so the activity falls back to its default back
	 * handling.
	 */
	public static boolean onBackPressed() {
        boolean ret = false;
        try
        {
            ret = ThirdSdkManager.onBackPressed();
        }
        catch(NoSuchMethodError error){}
        return ret;
	}

	public static void onWindowFocusChanged(boolean hasFocus) {
        try
        {
            ThirdSdkManager.onWindowFocusChanged(hasFocus);
        }
        catch(NoSuchMethodError error){}
	}

	public static boolean onKeyUp(int keyCode,KeyEvent event){
        boolean ret = false;
        try
        {
            ret = ThirdSdkManager.onKeyUp(keyCode,event);
        }
        catch(NoSuchMethodError error){}
        return ret;
	}

	public static boolean onKeyDown(int keyCode,KeyEvent event){
        boolean ret = false;
        try
        {
            ret = ThirdSdkManager.onKeyDown(keyCode,event);
        }
        catch(NoSuchMethodError error){}
        return ret;
    }

	public static void onNewIntent(Intent intent) {
        ThirdSdkManager.onNewIntent(intent);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick with data is handled. The MediaStore DATA column value (a file
		// path) is sent to Unity as SelectPictureCall, and every result, picks included, is still
		// passed to ThirdSdkManager afterwards.
		if(requestCode == RESULT_LOAD_IMAGE && resultCode == unityActivity.RESULT_OK && null != data )
		{
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor	= unityActivity.getContentResolver().query(selectedImage,filePathColumn, null, null, null);
			// A null or empty cursor sends nothing; finally closes the cursor in both cases.
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int columIndex	= cursor.getColumnIndex(filePathColumn[0]);
						String pictureStr = cursor.getString(columIndex);
						SendMessageToUnity("SelectPictureCall",pictureStr);
					}
				} finally {
					cursor.close();
				}
			}
		}
        ThirdSdkManager.onActivityResult(requestCode,resultCode,data);
	}

	public static void onConfigurationChanged(Configuration newConfig) {
        ThirdSdkManager.onConfigurationChanged(newConfig);
	}

    public static void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        try
        {
            ThirdSdkManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        catch (NoSuchMethodError e){}
    }

	//system call back end
	public static void OnBackProcess(){
        // The third-party SDK gets the first chance to handle back; the exit dialog appears only
        // when it returns false and exitTxt is non-empty.
        if (!ThirdSdkManager.OnBackProcess())
        {
            if(!exitTxt.isEmpty())
            unityActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(unityActivity);
                    builder.setMessage(exitTxt);
                    builder.setTitle(exitTitle);
                    builder.setPositiveButton(exitSureButtonTxt, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            unityActivity.finish(); 
                            System.gc();
                            // After finishing the activity the process is killed, so no part of
                            // the game stays running in the background.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });

                    builder.setNegativeButton(exitCancelButtonTxt, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });
        }
	}
	
	public static void LoginSuccess()
	{
        ThirdSdkManager.LoginSuccess();
	}




	public static void initSdk()
	{
		// The flag is set before the loop, so each cached message goes straight to Unity and the
		// map is not modified while it is being iterated.
		canSendUnityMsg = true;
		for (Map.Entry<String,String> entry : cacheSendMsg.entrySet())
			SendMessageToUnity(entry.getKey(),entry.getValue());
        ThirdSdkManager.initSdk();
	}
	
	public static void login()
	{
        ThirdSdkManager.login();
	}
	
	public static void switchAccount()
	{
        ThirdSdkManager.switchAccount();
	}
	
	public static void logout()
	{
		ThirdSdkManager.logout();
	}
	
	public static void charge(float chargePrice, String itemId)
	{
        ThirdSdkManager.charge(chargePrice,itemId);
	}

	public static void initShare(String parm){
		try {
			Log.i("scfenxiang", "sdkmanage initShare");
			// Expects the keys initType (a numeric string), APPID and extData. A missing key is
			// caught as a JSONException; a non-numeric initType throws NumberFormatException out
			// of this method.
			JSONObject dataJson = new JSONObject(parm);
			String appType = dataJson.getString("initType");
			String appID = dataJson.getString("APPID");
			String extData = dataJson.getString("extData");
			SCShare.initShare(Integer.parseInt(appType), appID,extData);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void doShare(String parm){
		
		try {
			Log.i("scfenxiang", "sdkmanage doShare");
			// Expects shareType and wxShareType as numeric strings plus imgUrl, url, title,
			// Content and appName; missing keys abort the share with only a stack trace.
			JSONObject dataJson = new JSONObject(parm);
			String appType = dataJson.getString("shareType");
			String imgUrl = dataJson.getString("imgUrl");
			String url = dataJson.getString("url");
			String title = dataJson.getString("title");
			String newContent = dataJson.getString("Content");
			String gameName = dataJson.getString("appName");
			String wxShareType = dataJson.getString("wxShareType");
			Log.i("scfenxiang", "imgUrl,"+imgUrl);
			SCShare.doShare(Integer.parseInt(appType), imgUrl, url, title, newContent,gameName,Integer.parseInt(wxShareType));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
}
