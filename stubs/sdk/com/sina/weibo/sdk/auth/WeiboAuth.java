// Stand-in for the Weibo SDK's WeiboAuth and its AuthInfo (com.sina.weibo.sdk.auth) and the Weibo
// sign-in page: authorize answers as after the user agrees, with the token "wbtoken-<account>" of the
// account signed in here.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboAuth {

	/** The Weibo account that signs in (tests set it). */
	public static String account = "wbuser";
	/** Set by a test: the user cancels the next authorization. */
	public static boolean cancelNextAuth = false;
	/** Set by a test: the next authorization fails with a WeiboException. */
	public static boolean failNextAuth = false;

	/** How long a token Weibo hands out lasts, in seconds (30 days). */
	private static final String EXPIRES_IN = "2592000";

	private AuthInfo mAuthInfo;

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		this(context, new AuthInfo(appKey, redirectUrl, scope));
	}

	public WeiboAuth(Context context, AuthInfo authInfo) {
		mAuthInfo = authInfo;
	}

	public AuthInfo getAuthInfo() {
		return mAuthInfo;
	}

	/**
	 * Answers at once through the listener without any sign-in page, unlike the Weibo SDK, which
	 * first shows its authorization dialog.
	 */
	public void authorize(WeiboAuthListener listener) {
		if (failNextAuth) {
			failNextAuth = false;
			listener.onWeiboException(new WeiboException("authorization failed"));
			return;
		}
		if (cancelNextAuth) {
			cancelNextAuth = false;
			listener.onCancel();
			return;
		}
		Bundle values = new Bundle();
		values.putString("access_token", "wbtoken-" + account);
		values.putString("uid", account);
		values.putString("expires_in", EXPIRES_IN);
		listener.onComplete(values);
	}

	/** The app's registration with Weibo. */
	public static class AuthInfo {
		private String mAppKey;
		private String mRedirectUrl;
		private String mScope;

		public AuthInfo(String appKey, String redirectUrl, String scope) {
			mAppKey = appKey;
			mRedirectUrl = redirectUrl;
			mScope = scope;
		}
	}
}
