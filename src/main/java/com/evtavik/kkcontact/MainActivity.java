package com.evtavik.kkcontact;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavik.kkcontact.data.CSQLite;
import com.evtavik.kkcontact.fragments.ChatListFragment;
import com.evtavik.kkcontact.fragments.DisplayCallFragment;
import com.evtavik.kkcontact.fragments.HomeFragment;
import com.evtavik.kkcontact.fragments.SettingFragment;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.receivers.ContactUploadServiceReceiver;
import com.evtavik.kkcontact.receivers.KKActivityBroadcaseReceiver;
import com.evtavik.kkcontact.services.ChatService;
import com.evtavik.kkcontact.util.UpdateManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
	private SQLiteDatabase db;
	private String username;
	private AcceptReceiver acceptReceiver;
	private ViewGroup[] tabArray;
	private Fragment[] fragmentArray;
	private BroadcastReceiver broadcastReceiver;

	private LocationManager locationManager;//定位服务管理类  
	private String locationProvider;//定位类型，GPS或网络定位 

	private static boolean isExit = false;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		this.tabArray = new ViewGroup[3];
		this.tabArray[0] = (ViewGroup) this.findViewById(R.id.phone_calls_tab);
		this.tabArray[1] = (ViewGroup) this.findViewById(R.id.contacts_tab);
		this.tabArray[2] = (ViewGroup) this.findViewById(R.id.setting_tab);

		this.fragmentArray = new Fragment[3];

		for(View tab : this.tabArray) {
			tab.setOnClickListener(this);
		}
		Intent intent = getIntent();
		int action = intent.getIntExtra("action", 0);
		System.out.print(intent);
		if(action>0){
			this.tabClick(action, true);
			Log.i(this.getClass().getSimpleName(), "action="+action);
		}else{
			this.tabClick(0, true);
			Log.i(this.getClass().getSimpleName(), "action0=0");
		}

		Log.i(this.getClass().getSimpleName(), "onCreate");
		// 判断kk是否在最前端
		if (isTopActivity(this)) {
			Log.i(this.getClass().getSimpleName(), "kk true");
		} else {
			Log.i(this.getClass().getSimpleName(), "kk false");
		}

		Intent broadCastIntent = new Intent(this,ContactUploadServiceReceiver.class);
		AppUserInfo appUserInfo = ((KKContactApplication) getApplication()).getLoginAppUserInfo();
		broadCastIntent.putExtra("appUserInfo",appUserInfo);
		this.sendBroadcast(broadCastIntent);

		this.broadcastReceiver = new KKActivityBroadcaseReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("KK_PUSH_RECEIVER_ACTION");
		registerReceiver(broadcastReceiver, filter);

		CSQLite dbHelper = new CSQLite(this, "c_message");
		db = dbHelper.getReadableDatabase();
		msgToolstip();

		username=appUserInfo.getPhone();//登陆者的电话号码

		//聊天服务
		final Intent startIntent = new Intent();
		startIntent.setClass(this, ChatService.class);
		startIntent.putExtra("username", username);
		startIntent.putExtra("password", appUserInfo.getOpenId());
		startService(startIntent);
		//检测更新
		UpdateManager updateManager =new UpdateManager(this);
		updateManager.checkUpdate();
		
		//查询登陆者信息
		RequestQueue requestQueue = Volley.newRequestQueue(this);
		StringBuffer url = new StringBuffer("https://contacts-api.example/");
		url.append("api/users/show");//查询登陆者信息
		url.append("?user_id=").append(appUserInfo.getId());
		url.append("&token=").append(appUserInfo.getOpenId());
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET, url.toString(), null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject userInfoJson) {
						System.out.println("response="+userInfoJson);
						if (userInfoJson.optInt("status")!=0)
						{
							SharedPreferences sharedPref = MainActivity.this.getSharedPreferences(
									"kk_contact_private_data",Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putString("login_app_user", userInfoJson.optJSONObject("user").toString());
							editor.commit();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						System.out.println("sorry,Error");
					}
				});
		requestQueue.add(jsonObjectRequest);

		//定位
		//获取地理位置管理器  
		locationManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);  
		//获取所有可用的位置提供器  
		List<String> providers = locationManager.getProviders(true);  
		if(providers.contains(LocationManager.GPS_PROVIDER)){  
			//如果是GPS  
			locationProvider = LocationManager.GPS_PROVIDER;  
		}else if(providers.contains(LocationManager.NETWORK_PROVIDER)){  
			//如果是Network  
			locationProvider = LocationManager.NETWORK_PROVIDER;  
		}else{  
			Toast.makeText(this, "没有可用的位置提供器", Toast.LENGTH_SHORT).show();  
			return;  
		}  
		Location location = locationManager.getLastKnownLocation(locationProvider);  
		if(location != null){  
			//不为空,上传经纬度  
			updateLocation(location);
		}  
		//监视地理位置变化
		locationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);
	}

	public void msgToolstip(){
		Cursor res = db.query("c_message", new String[] { "body" }, "my_id=? and is_read=0", new String[] { String.valueOf(username) }, null, null, null);
		int total = res.getCount();
		res.close();
		TextView input = (TextView) this.findViewById(R.id.total_num);
		if(total>0){
			input.setVisibility(View.VISIBLE);
			input.setText(String.valueOf(total));
		}else{
			input.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.acceptReceiver = new AcceptReceiver();
		IntentFilter intentFilter  = new IntentFilter();
		intentFilter.addAction("com.evtavik.kkcontact.action.accept");
		this.registerReceiver(acceptReceiver, intentFilter, Manifest.permission.CHAT, null);
		msgToolstip();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(this.acceptReceiver != null) {
			this.unregisterReceiver(this.acceptReceiver);
			this.acceptReceiver = null;
		}
	}
	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(this.getClass().getSimpleName(), "onDestroy");
		if(this.broadcastReceiver != null) {
			this.unregisterReceiver(this.broadcastReceiver);
			this.broadcastReceiver = null;
		}
		db.close();

		//取消定位
		if(locationManager!=null){  
			locationManager.removeUpdates(locationListener);  
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(this.getClass().getSimpleName(), "onStop");
		// 判断kk是否在最前端
		if (isTopActivity(this)) {
			Log.i(this.getClass().getSimpleName(), "kk true");
		} else {
			Log.i(this.getClass().getSimpleName(), "kk false");
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		} else {
			result =  super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void exit() {
		if(!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0,2000);
		}else {
			finish();
			System.exit(0);
		}
	}

	//定位回调接口  
	LocationListener locationListener = new LocationListener(){  

		@Override  
		public void onStatusChanged(String provider, int status, Bundle arg2) {  

		}  

		@Override  
		public void onProviderEnabled(String provider) {  

		}  

		@Override  
		public void onProviderDisabled(String provider) {  

		}  

		@Override  
		public void onLocationChanged(Location location) {  
			//如果位置发生变化,重新上传  
			updateLocation(location);  
		}  
	};  

	private void updateLocation(Location location) {
		StringBuilder sb = new StringBuilder();  
		sb.append("维度：");
		sb.append(location.getLatitude());
		sb.append("\n经度：");
		sb.append(location.getLongitude());

		RequestQueue requestQueue = Volley.newRequestQueue(this);
		AppUserInfo appUserInfo = ((KKContactApplication) this.getApplication()).getLoginAppUserInfo();
		StringBuffer url = new StringBuffer("https://contacts-api.example/");
		url.append("api/users/update_coordinates?");
		url.append("user_id=").append(appUserInfo.getId());
		url.append("&token=").append(appUserInfo.getOpenId());
		url.append("&longitude="+location.getLongitude());
		url.append("&latitude="+location.getLatitude());
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET, url.toString(), null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject userInfoJson) {
						System.out.println("response="+userInfoJson);
						if (userInfoJson.optInt("status")!=0)
						{

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						System.out.println("sorry,Error");
					}
				});
		requestQueue.add(jsonObjectRequest);
	}  
	/*
	 * 我的资料
	 */
	public void profile(View view)
	{
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, ProfileActivity.class);
		MainActivity.this.startActivity(intent);
	}
	/*
	 * 我的宝贝
	 */
	public void showMine(View view)
	{
		AppUserInfo appUserInfo = ((KKContactApplication) this.getApplication()).getLoginAppUserInfo();
		Intent intent = new Intent();
		intent.putExtra("good_type", 2);
		intent.setClass(MainActivity.this, GoodListActivity.class);
		MainActivity.this.startActivity(intent);
	}
	/*
	 * 已出售
	 */
	public void showSold(View view)
	{
		AppUserInfo appUserInfo = ((KKContactApplication) this.getApplication()).getLoginAppUserInfo();
		Intent intent = new Intent();
		intent.putExtra("good_type", 4);
		intent.setClass(MainActivity.this, GoodListActivity.class);
		MainActivity.this.startActivity(intent);
	}

	/*
	 * 已购买
	 */
	public void showBought(View view)
	{
		AppUserInfo appUserInfo = ((KKContactApplication) this.getApplication()).getLoginAppUserInfo();
		Intent intent = new Intent();
		intent.putExtra("good_type", 3);
		intent.setClass(MainActivity.this, GoodListActivity.class);
		MainActivity.this.startActivity(intent);
	}

	public void cash(View view)
	{
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, CashActivity.class);
		MainActivity.this.startActivity(intent);
	}

	/*
	 * 搜索好物
	 */
	public void search(View view)
	{
		Intent intent = new Intent();
		intent.putExtra("good_type", 6);
		intent.setClass(MainActivity.this, GoodListActivity.class);
		MainActivity.this.startActivity(intent);
	}

	/**
	 * 判断 是否在最前端 返回 true or false
	 */
	public static boolean isTopActivity(Context context) {
		String packageName = "com.evtavik.kkcontact";// 这写自己的包名
		android.app.ActivityManager activityManager = (android.app.ActivityManager) context
				.getSystemService(ACTIVITY_SERVICE);

		List<android.app.ActivityManager.RunningTaskInfo> tasksInfo = activityManager
				.getRunningTasks(1);
		if (tasksInfo.size() > 0) {
			System.out.println("---------------包名-----------"
					+ tasksInfo.get(0).topActivity.getPackageName());
			if (packageName.equals(tasksInfo.get(0).topActivity.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	protected void tabClick(int index, boolean onCreate) {
		this.clearSelectedTab();
		this.updateTabSelectState(this.tabArray[index], index, true);

		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		this.hideFragments(transaction, onCreate);

		Fragment fragment = this.fragmentArray[index];
		if(fragment == null) {
			switch (index) {
			case 0: fragment = new HomeFragment(); break;
			case 1: fragment = new ChatListFragment(); break;
			case 2: fragment = new SettingFragment(); break;
			}

			if(fragment != null) {
				this.fragmentArray[index] = fragment;

				Bundle arg = new Bundle();
				arg.putInt("index", index);
				fragment.setArguments(arg);

				transaction.add(R.id.container, fragment);
			}
		}else {
			transaction.show(fragment);
			if(fragment instanceof DisplayCallFragment) {
				((DisplayCallFragment)fragment).displayCallback();
			}
		}
		transaction.commit();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.phone_calls_tab: 	this.tabClick(0, false); break;
		case R.id.contacts_tab: 	this.tabClick(1, false); break;
		case R.id.setting_tab: 		this.tabClick(2, false); break;
		}
	}

	private void hideFragments(FragmentTransaction transaction, boolean first) {
		FragmentManager fm = this.getSupportFragmentManager();
		List<Fragment> fragments = fm.getFragments();

		if(first && fragments != null) {
			int fragmentsize = fragments.size();
			for (int i = 0; i < fragmentsize; i++) {
				Fragment fragment = fragments.get(i);

				Bundle args = fragment.getArguments();
				if(args != null && args.containsKey("index")) {
					int index = args.getInt("index");
					if(index < this.fragmentArray.length) {
						this.fragmentArray[index] = fragment;
					}
				} else {
					transaction.hide(fragment);
				}
			}
		}

		for (Fragment fragment : this.fragmentArray) {
			if(fragment != null)
				transaction.hide(fragment);
		}
	}

	private void clearSelectedTab() {
		int index = 0;
		for (ViewGroup tab : this.tabArray) {
			this.updateTabSelectState(tab, index++, false);
		}
	}

	private void updateTabSelectState(ViewGroup viewGroup, int index, Boolean selected) {
		ViewGroup linear = (ViewGroup) viewGroup.getChildAt(0);

		int childCount = linear.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = linear.getChildAt(i);

			if(child instanceof TextView) {
				TextView ct = (TextView) this.findViewById(R.id.total_num);
				if (child != ct) {
					if (selected) {
						((TextView) child).setTextColor(this.getResources().getColor(R.color.main_tab_text_select_color));
					} else {
						((TextView) child).setTextColor(this.getResources().getColor(R.color.main_tab_text_default_color));
					}
				}
			} else if(child instanceof ImageView) {
				ImageView imageView = (ImageView) child;
				int[] drawArray = this.defaultTabDraw;
				if(selected) {
					drawArray = this.selectTabDraw;
				}
				imageView.setImageResource(drawArray[index]);
			}
		}
	}

	@SuppressWarnings("deprecation")
	protected JSONObject parseResponseStream(InputStream in) throws IOException, JSONException{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder builder = new StringBuilder();
		for (String s = reader.readLine(); s != null; s = reader.readLine()) {
			builder.append(s);
		}
		return new JSONObject(builder.toString());
	}

	private class UserAsync extends AsyncTask<AppUserInfo, Void, JSONObject> {

		@SuppressWarnings("deprecation")
		@Override
		protected JSONObject doInBackground(AppUserInfo... params) {
			final AppUserInfo user = params[0];
			StringBuffer url = new StringBuffer("https://contacts-api.example/");
			url.append("api/users/show?");
			url.append("user_id=").append(user.getId());
			url.append("&token=").append(user.getOpenId());

			try {
				HttpClient httpClient = new HttpClient();
				HttpMethod method = new GetMethod(url.toString());
				httpClient.executeMethod(method );
				InputStream in = method.getResponseBodyAsStream();

				return parseResponseStream(in);

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;

		}

		@Override
		protected void onPostExecute(JSONObject result) {

			if (result!= null && 1 ==(result.optInt("status")))
			{
				JSONObject userInfoJson =result.optJSONObject("user");
				Log.i(this.getClass().getSimpleName(), "useInfoJson:"+userInfoJson);
				if (userInfoJson != null)
				{
					SharedPreferences sharedPref = MainActivity.this.getSharedPreferences(
							"kk_contact_private_data",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("login_app_user", userInfoJson.toString());
					editor.commit();
				}
			}

		};
	}

	int[] defaultTabDraw = new int[]{
			R.drawable.icon_tab_calllog,
			R.drawable.icon_tab_chat,
			R.drawable.icon_tab_setting,
	};

	int[] selectTabDraw = new int[]{
			R.drawable.icon_tab_calllog_selected,
			R.drawable.icon_tab_chat_selected,
			R.drawable.icon_tab_setting_selected,
	};

	public class AcceptReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			msgToolstip();
		}

	}

}
