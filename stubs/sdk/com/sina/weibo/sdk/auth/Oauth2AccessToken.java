// Stand-in for the Weibo SDK's Oauth2AccessToken (com.sina.weibo.sdk.auth): a Weibo access token, read
// from the authorization's Bundle or from token JSON (access_token, uid, expires_in, refresh_token).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Oauth2AccessToken {

	private String mUid;
	private String mAccessToken;
	private String mRefreshToken;
	/** When the token runs out, in milliseconds; 0 when unknown. */
	private long mExpiresTime;

	private Oauth2AccessToken(String uid, String accessToken, String refreshToken, String expiresIn) {
		mUid = uid;
		mAccessToken = accessToken;
		mRefreshToken = refreshToken;
		if (!TextUtils.isEmpty(expiresIn)) {
			mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		}
	}

	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		return new Oauth2AccessToken(bundle.getString("uid", ""), bundle.getString("access_token", ""),
				bundle.getString("refresh_token", ""), bundle.getString("expires_in"));
	}

	/** null when the text is not JSON. */
	public static Oauth2AccessToken parseAccessToken(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			return new Oauth2AccessToken(obj.optString("uid"), obj.optString("access_token"),
					obj.optString("refresh_token"), obj.optString("expires_in"));
		} catch (JSONException e) {
			return null;
		}
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mAccessToken) && System.currentTimeMillis() < mExpiresTime;
	}

	public String getUid() {
		return mUid;
	}

	public String getToken() {
		return mAccessToken;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}
}
