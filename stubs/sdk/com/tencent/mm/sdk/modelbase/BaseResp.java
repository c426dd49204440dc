// Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.sdk.modelbase): WeChat's answer to a request,
// carried in the extras of the intent WeChat starts the app's wxapi.WXEntryActivity with.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

	/** Extras key of the answer's kind (getType()). */
	public static final String EXTRA_TYPE = "wx_resp_type";
	private static final String EXTRA_ERRCODE = "wx_resp_errcode";

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;

	public abstract int getType();

	/**
	 * Keeps only the type and errCode, while WeChat's also carries errStr and transaction.
	 */
	public void toBundle(Bundle bundle) {
		bundle.putInt(EXTRA_TYPE, getType());
		bundle.putInt(EXTRA_ERRCODE, errCode);
	}

	protected void fromBundle(Bundle bundle) {
		errCode = bundle.getInt(EXTRA_ERRCODE);
	}
}
