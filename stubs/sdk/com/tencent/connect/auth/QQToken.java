// Stand-in for the QQ SDK's QQToken (com.tencent.connect.auth): a QQ session, its access token and
// openid.
package com.tencent.connect.auth;

import android.text.TextUtils;

public class QQToken {

	private String mAccessToken;
	private String mOpenId;
	/** When the token runs out, in milliseconds. */
	private long mExpireTime;

	/** expiresIn: seconds from now. */
	public void setAccessToken(String accessToken, String expiresIn) {
		mAccessToken = accessToken;
		mExpireTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mAccessToken) && System.currentTimeMillis() < mExpireTime;
	}
}
