/*
 * Each callback only writes to LogUtil under the class's simple name, at debug level for a text
 * answer and at error level for binary answers and failures; nothing is returned or rethrown.
 */
package com.evtavik.kkcontact.wbapi;

import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Hears Weibo's answer to the token revoke that WeiboLogoutCall sends. The app's own logout goes on
 * whatever Weibo answers, so the outcome is only logged.
 */
public class KKWeiBoLogoutRequestListener implements RequestListener {

	@Override
	public void onComplete(String response) {
		LogUtil.d(getClass().getSimpleName(), "weibo logout:" + response);
	}

	@Override
	public void onComplete4binary(ByteArrayOutputStream responseOS) {
		// toString decodes the bytes with the platform default charset.
		LogUtil.e(getClass().getSimpleName(), "onComplete4binary:" + responseOS.toString());
	}

	@Override
	public void onIOException(IOException e) {
		LogUtil.e(getClass().getSimpleName(), "onIOException:" + e.getMessage());
	}

	@Override
	public void onError(WeiboException e) {
		// A null message is logged as the text null.
		LogUtil.e(getClass().getSimpleName(), "onError:" + e.getMessage());
	}
}
