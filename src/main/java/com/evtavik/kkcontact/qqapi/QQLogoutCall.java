/*
 * Logs the user out of QQ by rebuilding a Tencent session from the token JSON saved on the app
 * user and calling the SDK's logout on it.
 */
package com.evtavik.kkcontact.qqapi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evtavik.kkcontact.http.AppUserLogout;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.util.Constants;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLogoutCall implements AppUserLogout.LogoutCall {

	@Override
	public void logout(Context mContext, AppUserInfo appuser) {
		
		// With no saved token JSON there is nothing to rebuild, so no QQ logout call is made.
		if(!TextUtils.isEmpty(appuser.getAccessTokenJson())){
			Log.i(getClass().getSimpleName(), "logout with saved access token json");
			// Malformed JSON or a missing key throws JSONException, which is swallowed, so logout
			// is skipped silently.
			try {
				JSONObject jsonObject = new JSONObject(appuser.getAccessTokenJson());
				String access_token = jsonObject.getString("access_token");
				String expires_in = jsonObject.getString("expires_in");
				String openid = jsonObject.getString("openid");
				
				Tencent mTencent = Tencent.createInstance(Constants.QQ_APP_ID, mContext);
				mTencent.setAccessToken(access_token, expires_in);
				mTencent.setOpenId(openid);
				mTencent.logout(mContext);
			} catch (JSONException e) {
				
			}		
		}
	}	
}
