// Stand-in for the QQ SDK's Tencent (com.tencent.tauth) and the QQ sign-in page: login answers as
// after the user agrees, with the openid "qq-<account>" and token "qqtoken-<account>" of the account
// signed in here, and keeps that session until logout. As in the SDK, createInstance hands out one
// instance, so every caller sees the same session.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Tencent {

	/** The QQ account that signs in (tests set it). */
	public static String account = "qquser";
	/** Set by a test: the user cancels the next login. */
	public static boolean cancelNextLogin = false;
	/** Set by a test: the next login fails with a UiError. */
	public static boolean failNextLogin = false;

	/** How long a token QQ hands out lasts, in seconds (90 days). */
	private static final int EXPIRES_IN = 7776000;

	private static Tencent sInstance;

	private QQToken mToken = new QQToken();

	/**
	 * The appId and context are ignored here.
	 */
	public static synchronized Tencent createInstance(String appId, Context context) {
		if (sInstance == null) {
			sInstance = new Tencent();
		}
		return sInstance;
	}

	/**
	 * The scope and activity are ignored, while the SDK opens QQ or a web page for the user.
	 */
	public void login(Activity activity, String scope, IUiListener listener) {
		if (failNextLogin) {
			failNextLogin = false;
			listener.onError(new UiError(-1, "login failed", "QQ could not sign in"));
			return;
		}
		if (cancelNextLogin) {
			cancelNextLogin = false;
			listener.onCancel();
			return;
		}
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("ret", 0);
		values.put("openid", "qq-" + account);
		values.put("access_token", "qqtoken-" + account);
		values.put("expires_in", EXPIRES_IN);
		setAccessToken("qqtoken-" + account, String.valueOf(EXPIRES_IN));
		setOpenId("qq-" + account);
		listener.onComplete(new JSONObject(values));
	}

	/** login answers at once, not through an activity result, so no result is QQ's: false. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void logout(Context context) {
		mToken = new QQToken();
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		mToken.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openId) {
		mToken.setOpenId(openId);
	}

	public String getOpenId() {
		return mToken.getOpenId();
	}

	public boolean isSessionValid() {
		return mToken.isSessionValid();
	}

	public QQToken getQQToken() {
		return mToken;
	}
}
