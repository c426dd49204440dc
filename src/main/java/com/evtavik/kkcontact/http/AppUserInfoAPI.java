/*
 * Talks to the app server for third-party sign-in and keeps the signed-in user in the private
 * preferences file under "login_app_user". registerUserInAppServer sends the third-party profile
 * as GET query parameters and returns the parsed reply. handleRegisterSuccess then saves that
 * reply together with the access token and opens phone binding or the main screen.
 * UpdateAppUserProfile merges a refreshed AppUserInfo into the stored JSON. All of them share the
 * same file and keys that AppUserLogout removes.
 */
package com.evtavik.kkcontact.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.evtavik.kkcontact.MainActivity;
import com.evtavik.kkcontact.PhoneNoRegisteActivity;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.LoveRecordVo;
import com.evtavik.kkcontact.model.UserInfoOfThirdParty;
import com.evtavik.kkcontact.util.DeviceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用服务器的用户接口: 第三方登录注册, 保存登录用户.
 */
public class AppUserInfoAPI {

	private static final String API_HOST = "https://www.contacts-app.example/";

	/**
	 * Used to build the device mark, open preferences and start activities; if it is an Activity,
	 * it is finished after navigation.
	 */
	private Context mContext;

	public AppUserInfoAPI(Context context) {
		this.mContext = context;
	}

	/**
	 * Decodes the body as UTF-8 and joins its lines into one JSON object; an array or non-JSON
	 * reply throws JSONException.
	 */
	public static JSONObject parseResponseStream(InputStream in) throws IOException, JSONException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder sb = new StringBuilder();

		String line = reader.readLine();
		while (line != null) {
			sb.append(line);
			line = reader.readLine();
		}
		return new JSONObject(sb.toString());
	}

	/**
	 * 把用户信息保存为 "login_app_user" (KKContactApplication.getLoginAppUserInfo 读取的json).
	 */
	public static void UpdateAppUserProfile(Context context, AppUserInfo appUser) {
		// This is the same file and key written by handleRegisterSuccess and cleared by
		// AppUserLogout, so this write replaces what they stored.
		SharedPreferences sharedPref = context.getSharedPreferences("kk_contact_private_data", Context.MODE_PRIVATE);
		String appUserJSON = sharedPref.getString("login_app_user", null);
		try {
			// 在原来保存的json上更新, 服务器返回的用户没有 access_token_json 时保留原来的
			JSONObject json = appUserJSON != null ? new JSONObject(appUserJSON) : new JSONObject();
			json.put("id", appUser.getId());
			json.put("sex", appUser.getSex());
			json.put("phone", appUser.getPhone());
			json.put("nickname", appUser.getNickName());
			json.put("avatar", appUser.getAvatar());
			json.put("balance", appUser.getBalance());
			json.put("thumbnail", appUser.getThumbnail());
			json.put("province", appUser.getProvince());
			json.put("city", appUser.getCity());
			json.put("district", appUser.getDistrict());
			json.put("openid", appUser.getOpenId());
			json.put("from", appUser.getFrom());
			if (appUser.getAccessTokenJson() != null) {
				json.put("access_token_json", appUser.getAccessTokenJson());
			}
			json.put("loves_left_count", appUser.getLoveLeft());
			json.put("contacts_count", appUser.getContactsCount());
			json.put("release_count", appUser.getReleaseCount());
			json.put("sold_count", appUser.getSoldCount());
			json.put("bought_count", appUser.getBoughtCount());
			json.put("fee", appUser.getFee());
			// The love list is rebuilt on every update, so entries missing from appUser are
			// dropped; a null list is stored as an empty array.
			JSONArray loves = new JSONArray();
			if (appUser.getLoveContacts() != null) {
				for (LoveRecordVo vo : appUser.getLoveContacts()) {
					JSONObject love = new JSONObject();
					love.put("phone", vo.getPhoneNumber());
					love.put("is_mutual", vo.getHasMatch());
					loves.put(love);
				}
			}
			json.put("loves", loves);

			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("login_app_user", json.toString());
			// commit writes synchronously, so the calling thread waits until the file is written.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 用第三方的用户信息在应用服务器注册(同一openid返回同一用户), 返回服务器的json.
	 */
	public JSONObject registerUserInAppServer(UserInfoOfThirdParty user) throws IOException, JSONException {
		StringBuffer url = new StringBuffer(API_HOST);
		url.append("api/users/oauth_register?");
		// Each third-party field is URL-encoded so that spaces and non-ASCII nicknames survive in
		// the query; the device mark is appended unencoded.
		url.append("from=").append(URLEncoder.encode(user.getFrom(), "UTF-8"));
		url.append("&openid=").append(URLEncoder.encode(user.getOpenid(), "UTF-8"));
		url.append("&nickname=").append(URLEncoder.encode(user.getNickName(), "UTF-8"));
		url.append("&sex=").append(URLEncoder.encode(user.getSex(), "UTF-8"));
		url.append("&avatar=").append(URLEncoder.encode(user.getHeadimageUrl(), "UTF-8"));
		url.append("&uuid=").append(DeviceUtil.getDeviceMark(mContext));

		HttpClient httpClient = new HttpClient();
		HttpMethod method = new GetMethod(url.toString());
		httpClient.executeMethod(method);
		// Returns the server reply unchanged; callers decide whether it means success.
		return parseResponseStream(method.getResponseBodyAsStream());
	}

	/**
	 * 保存注册成功的用户(带access_token_json, 另外单独保留一份); 还没有绑定手机号时去绑定, 否则进入主界面.
	 */
	public void handleRegisterSuccess(JSONObject userJson, String accessTokenJson) throws JSONException {
		// The token is added to the reply before saving, so the stored user carries it.
		userJson.put("access_token_json", accessTokenJson);
		SharedPreferences sharedPref = mContext.getSharedPreferences("kk_contact_private_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("login_app_user", userJson.toString());
		// 服务器返回的用户没有 access_token_json, 各界面用它覆盖保存的用户后, 注销时用这里保留的
		editor.putString("access_token_json", accessTokenJson);
		// 各登录任务在后台线程调用: apply() 立即可读, 不等待写盘
		editor.apply();
		Log.i(getClass().getSimpleName(), "app user saved, id:" + userJson.optString("id"));

		Intent intent = new Intent();
		// A missing, null or empty phone routes to phone binding, and the user JSON and token are
		// passed along.
		if (userJson.isNull("phone") || TextUtils.isEmpty(userJson.optString("phone"))) {
			intent.putExtra("app_user_json", userJson.toString());
			intent.putExtra("access_token_json", accessTokenJson);
			intent.setClass(mContext, PhoneNoRegisteActivity.class);
		} else {
			intent.setClass(mContext, MainActivity.class);
			// If MainActivity already exists in the task, CLEAR_TOP finishes the activities above
			// it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		mContext.startActivity(intent);
		if (mContext instanceof Activity) {
			((Activity) mContext).finish();
		}
	}
}
