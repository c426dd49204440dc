// Stand-in for the QQ SDK's UserInfo (com.tencent.connect): the profile of the QQ account a session
// belongs to (openid "qq-<account>"), answered here; QQ's own endpoint is not part of this world.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserInfo {

	/** Set by a test: the next profile request fails with a UiError. */
	public static boolean failNextUserInfo = false;

	private QQToken mToken;

	public UserInfo(Context context, QQToken token) {
		mToken = token;
	}

	/**
	 * Answers at once from the openid, with no network request, unlike the QQ SDK, which fetches
	 * the profile from QQ.
	 */
	public void getUserInfo(IUiListener listener) {
		if (failNextUserInfo) {
			failNextUserInfo = false;
			listener.onError(new UiError(-1, "getUserInfo failed", "QQ could not read the profile"));
			return;
		}
		String account = mToken.getOpenId().substring("qq-".length());
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("ret", 0);
		values.put("nickname", account);
		values.put("gender", "男");
		values.put("figureurl_qq_2", "http://www.market.example/images/qq-" + account + ".png");
		listener.onComplete(new JSONObject(values));
	}
}
