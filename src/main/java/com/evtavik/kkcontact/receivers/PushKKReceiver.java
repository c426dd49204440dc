/*
 * Handles push SDK intents by switching on the integer "action" extra. One branch relays the
 * payload bytes as text in a "KK_PUSH_RECEIVER_ACTION" broadcast. The other reports the client id
 * to a remote HTTP API at most once per local calendar day. The day check uses the "update_date"
 * value in the "kk_contact_private_data" preferences. UpdateClientid builds a GET query from
 * device, locale, carrier, app version and network descriptors; getNetWorkType and
 * getMobileNetworkType supply the network label.
 */
package com.evtavik.kkcontact.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evtavik.kkcontact.util.DeviceUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONObject;

/**
 * 个推CID接收器
 */
public class PushKKReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.i("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));
		// A missing "action" extra reads as 0 and falls to the default branch, doing nothing.
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				// Decodes the bytes with the platform default charset.
				String data = new String(payload);
				Log.i("GetuiSdkDemo", "Got Payload:" + data);				
				// 交给界面显示(MainActivity 注册的 KKActivityBroadcaseReceiver)
				Intent pushIntent = new Intent("KK_PUSH_RECEIVER_ACTION");
				pushIntent.putExtra("payload", data);
				// Delivered to every receiver registered for that action string, with the text
				// under "payload".
				context.sendBroadcast(pushIntent);
			}
			break;
		case 10002:
			// 获取ClientID(CID)
			// 第三方应用需要将CID上传到第三方服务器，并且将当前用户帐号和CID进行关联，以便日后通过用户帐号查找CID进行消息推送
			

			String cid = bundle.getString("clientid");	
			
			SharedPreferences sharedPref = context.getSharedPreferences("kk_contact_private_data", Context.MODE_PRIVATE);
			// Formatted to whole days, so every client id received on the same local day produces
			// the same string.
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");      
			 // new Date()为获取当前系统时间
			String date = sDateFormat.format(new Date());      	
		    String update_date = sharedPref.getString("update_date", null);
		    
		    // On first run update_date is null, so equals is false and the id is sent.
		    if(!date.equals(update_date)){	    	
		    	// The date is saved right after the task starts, whatever the request's outcome,
		    	// so another attempt waits until the date string changes.
		    	new UpdateClientid(context).execute(cid);;
		    	SharedPreferences.Editor edit = sharedPref.edit();
		    	edit.putString("update_date", date);
		    	// commit writes synchronously, so a second broadcast arriving just after sees the
		    	// new date.
		    	edit.commit();
		    }
			 
			break;
		default:
			break;
		}
	}
	
	private class UpdateClientid extends AsyncTask<String, Void, JSONObject>{
		private Context context;
		public UpdateClientid(Context mContext) {
			context = mContext;
		}

		/**
		 * Suppresses the deprecation warning for PackageInfo.versionCode.
		 */
		@SuppressWarnings("deprecation")
		@Override
		protected JSONObject doInBackground(String... params) {
			String model = Build.MODEL;
			
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			
			PackageManager pack = context.getPackageManager();
			String versionName = null;
			int versionCode = 0;
			// If the package lookup fails, versionName stays null and versionCode stays 0.
			try {
				PackageInfo packageInfo = pack.getPackageInfo(context.getPackageName(), 0);
				versionCode = packageInfo.versionCode;
				versionName = packageInfo.versionName;
			} catch (Exception e) {
			}

			Log.i("synccloud.example", "Got ClientkkID:"+"phone:"+tm.getLine1Number());
				
			String api_host = "http://www.synccloud.example/";
			StringBuffer url = new StringBuffer(api_host);
			url.append("api/users/update_clientid?");
			url.append("uuid=").append(DeviceUtil.getDeviceMark(context));
			url.append("&device_token=").append(params[0]);
			url.append("&name=").append("synccloud");//设备通用名称
			// Uri.encode percent-encodes each free-text value so spaces or symbols don't break the
			// query string.
			url.append("&model=").append(Uri.encode(model));
			url.append("&localized_model=").append(Uri.encode(model));//设备型号；
			url.append("&system_name=").append("Android");//系统名称;
			url.append("&system_version=").append(Uri.encode(Build.VERSION.RELEASE));//系统版本;
			url.append("&machine=").append("Android");//设备的系统型号;
			url.append("&country=").append(Uri.encode(Locale.getDefault().getCountry()));//国家;
			url.append("&lang=").append(Uri.encode(Locale.getDefault().getLanguage()));//语言;
			url.append("&carrier=").append(Uri.encode(tm.getSimOperatorName()));//运营商;
			url.append("&app_version=").append(Uri.encode(versionName));//应用版本
			url.append("&access=").append(Uri.encode(getNetWorkType(context)));//网络描述;
			
			// The request is executed only for its effect; the response body is never read, and
			// the task always returns null.
			HttpClient httpClient = new HttpClient();
		    HttpMethod method = new GetMethod(url.toString());   
		   
		    try {
				httpClient.executeMethod(method);
			} catch (IOException e) {
				e.printStackTrace();
			}  
			return null;
		}
		
	}
	/** 获得网络连接模式 */
	public static String getNetWorkType(Context mContext)
	{
		// 获得连接管理器
		String mNetWorkType = null;
		// Returns "WiFi" for a Wi-Fi connection, a radio label for a mobile connection, "Unknown"
		// when not connected, and null for any other connected type.
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
		{
			String type = networkInfo.getTypeName();
			if (type.equalsIgnoreCase("WIFI"))
			{
				mNetWorkType = "WiFi";
			}
			else if (type.equalsIgnoreCase("MOBILE"))
			{
				mNetWorkType = getMobileNetworkType(mContext);
			}
		}
		else
		{
			mNetWorkType = "Unknown";
		}
		return mNetWorkType;
	}

	/**
	 * Maps the telephony network-type constant to a short label; unlisted constants, including
	 * newer ones, fall to the default and give "Unknown".
	 */
	private static String getMobileNetworkType(Context context)
	{
		String mobileNetWorkType = null;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Reports the current data radio type, not signal strength or bandwidth.
		int networkType = telephonyManager.getNetworkType();
		switch (networkType)
		{
			case TelephonyManager.NETWORK_TYPE_GPRS:
				mobileNetWorkType = "GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				mobileNetWorkType = "EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				mobileNetWorkType = "HSDPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				mobileNetWorkType = "HSUPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				mobileNetWorkType = "HSPA";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				mobileNetWorkType = "UMTS";
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				mobileNetWorkType = "CDMA";
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				mobileNetWorkType = "1xRTT";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				mobileNetWorkType = "EVDO_0";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				mobileNetWorkType = "EVDO_A";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				mobileNetWorkType = "EVDO_B";
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				mobileNetWorkType = "LTE";
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				mobileNetWorkType = "EHRPD";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				mobileNetWorkType = "HSPAP";
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				mobileNetWorkType = "IDEN";
				break;
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				mobileNetWorkType = "Unknown";
				break;
			default:
				mobileNetWorkType = "Unknown";
				break;
		}
		return mobileNetWorkType;
	}
}
