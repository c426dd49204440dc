// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi) and WeChat itself: a sign-in
// request is answered as WeChat does once the user agrees, by starting the app's
// wxapi.WXEntryActivity with a SendAuth.Resp holding the code "wxcode-<account>".
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

	/** The WeChat account signed in on this phone (tests set it). */
	public static String account = "wxuser";
	/** Set by a test: the user cancels the next sign-in (ERR_USER_CANCEL). */
	public static boolean cancelNextAuth = false;
	/** Set by a test: WeChat refuses the next sign-in (ERR_AUTH_DENIED). */
	public static boolean denyNextAuth = false;

	/**
	 * The appId and checkSignature are ignored here, while the SDK uses them to register and
	 * check.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(context);
	}

	private static class WXApi implements IWXAPI {
		private Context mContext;

		WXApi(Context context) {
			mContext = context;
		}

		@Override
		public boolean registerApp(String appId) {
			// This WeChat knows every app.
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			// Only sign-in is answered, and other requests give false; the SDK passes them on to
			// WeChat.
			if (!(req instanceof SendAuth.Req)) {
				return false;
			}
			SendAuth.Resp resp = new SendAuth.Resp();
			if (cancelNextAuth) {
				cancelNextAuth = false;
				resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
			} else if (denyNextAuth) {
				denyNextAuth = false;
				resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
			} else {
				resp.errCode = BaseResp.ErrCode.ERR_OK;
				resp.code = "wxcode-" + account;
			}
			resp.state = ((SendAuth.Req) req).state;
			Bundle extras = new Bundle();
			resp.toBundle(extras);

			Intent intent = new Intent();
			intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".wxapi.WXEntryActivity");
			intent.putExtras(extras);
			if (!(mContext instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			mContext.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			Bundle extras = intent.getExtras();
			if (extras == null || !extras.containsKey(BaseResp.EXTRA_TYPE)) {
				return false;
			}
			// Every answer goes to onResp as a SendAuth.Resp, while the SDK also calls onReq for
			// WeChat's requests.
			handler.onResp(new SendAuth.Resp(extras));
			return true;
		}
	}
}
