/*
 * Signs the user out in this order: it restores the saved access token if the user object lacks
 * one, and lets the QQ or Weibo call end the third-party session. It then deletes the stored user
 * and token, stops ChatService and opens LoginActivity in a new task. The preferences are cleared
 * only after the third-party call, because that call needs the token read from them.
 */
package com.evtavik.kkcontact.http;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.evtavik.kkcontact.LoginActivity;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.qqapi.QQLogoutCall;
import com.evtavik.kkcontact.services.ChatService;
import com.evtavik.kkcontact.wbapi.WeiboLogoutCall;

/**
 * 注销登录用户: 注销第三方登录, 删除保存的用户(和登录时保留的 access_token_json), 停止聊天服务, 回到登录界面.
 */
public class AppUserLogout {

	/**
	 * 第三方(qq/weibo)的注销.
	 */
	public interface LogoutCall {
		/**
		 * Receives the user with its access token already filled in from preferences when it was
		 * missing.
		 */
		void logout(Context mContext, AppUserInfo appuser);
	}

	public static void logout(Context context, AppUserInfo appUser) {
		SharedPreferences sharedPref = context.getSharedPreferences("kk_contact_private_data", Context.MODE_PRIVATE);
		if (TextUtils.isEmpty(appUser.getAccessTokenJson())) {
			// 从服务器刷新的用户没有 access_token_json: 用登录时保留的
			appUser.setAccessTokenJson(sharedPref.getString("access_token_json", null));
		}
		LogoutCall call = null;
		if ("qq".equals(appUser.getFrom())) {
			call = new QQLogoutCall();
		} else if ("weibo".equals(appUser.getFrom())) {
			call = new WeiboLogoutCall();
		}
		// Users from any other source skip the third-party step and are only cleared locally.
		if (call != null) {
			call.logout(context, appUser);
		}
		Log.i(AppUserLogout.class.getSimpleName(), "logout user:" + appUser.getId());

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("login_app_user");
		editor.remove("access_token_json");
		editor.commit();

		context.stopService(new Intent(context, ChatService.class));

		Intent intent = new Intent(context, LoginActivity.class);
		// NEW_TASK lets a non-activity context start it, and CLEAR_TASK removes the screens of the
		// signed-out session.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
}
