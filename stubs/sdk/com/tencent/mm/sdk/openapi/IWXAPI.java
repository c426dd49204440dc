// Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk.openapi): the app's line to WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Has only three of the SDK interface's methods.
 */
public interface IWXAPI {

	boolean registerApp(String appId);

	/** Sends a request to WeChat; WeChat answers by starting the app's wxapi.WXEntryActivity. */
	boolean sendReq(BaseReq req);

	/** Hands WeChat's answer in the intent to the handler; false when the intent holds none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
