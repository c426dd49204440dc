// Stand-in for the QQ SDK's IUiListener (com.tencent.tauth): the outcome of a QQ call.
package com.tencent.tauth;

public interface IUiListener {

	/** response: the JSONObject QQ answers with. */
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
