/*
 * Logs the user out of Weibo, using the token JSON stored on the app user. It does nothing when no
 * token was saved.
 */
package com.evtavik.kkcontact.wbapi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evtavik.kkcontact.http.AppUserLogout;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.openapi.LogoutAPI;

public class WeiboLogoutCall implements AppUserLogout.LogoutCall {

	@Override
	public void logout(Context mContext, AppUserInfo appuser) {
		// An empty or null stored token skips the remote logout entirely; the result goes to
		// KKWeiBoLogoutRequestListener.
		if(!TextUtils.isEmpty(appuser.getAccessTokenJson())){
			Log.i(getClass().getSimpleName(), "logout with saved access token");
			Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(appuser.getAccessTokenJson());
			LogoutAPI mLogoutAPI = new LogoutAPI(accessToken);
			mLogoutAPI.logout(new KKWeiBoLogoutRequestListener());
		}
	}
}
