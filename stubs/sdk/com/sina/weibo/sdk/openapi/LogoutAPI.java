// Stand-in for the Weibo SDK's LogoutAPI (com.sina.weibo.sdk.openapi): revokes a Weibo access token at
// https://api.weibo.com/oauth2/revokeoauth2.
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;

public class LogoutAPI {

	private static final String REVOKE_OAUTH_URL = "https://api.weibo.com/oauth2/revokeoauth2";

	private Oauth2AccessToken mAccessToken;

	public LogoutAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public void logout(RequestListener listener) {
		WeiboParameters params = new WeiboParameters();
		params.add("access_token", mAccessToken.getToken());
		AsyncWeiboRunner.request(REVOKE_OAUTH_URL, params, "GET", listener);
	}
}
