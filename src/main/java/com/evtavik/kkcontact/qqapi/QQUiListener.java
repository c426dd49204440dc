/*
 * Base QQ SDK listener that toasts on cancel, error or an empty response, and forwards only
 * non-empty JSON responses to doComplete for subclasses to handle.
 */
package com.evtavik.kkcontact.qqapi;

import android.content.Context;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQUiListener implements IUiListener {
	protected Context mContext;
	public QQUiListener(Context mContext) {
		this.mContext = mContext;
	}
	@Override
	public void onCancel() {
		Toast.makeText(mContext, "Request Canceled", Toast.LENGTH_LONG).show();
		
	}
	@Override
	public void onComplete(Object response) {
		if(null == response){
			Toast.makeText(mContext, "返回为空,登录失败", Toast.LENGTH_LONG).show();;
			return;
		}			
		// The cast assumes the SDK delivers a JSONObject; any other type throws ClassCastException
		// here.
		JSONObject jsonResponse = (JSONObject) response;
		if(null!= jsonResponse&&jsonResponse.length() == 0){
			Toast.makeText(mContext, "返回为空,登录失败", Toast.LENGTH_LONG).show();
			return;
		}
		doComplete((JSONObject)response);
		
	}
	/**
	 * Called only with a non-null JSONObject that has at least one key.
	 */
	protected void doComplete(JSONObject values){
		
	}
	@Override
	public void onError(UiError e) {
		Toast.makeText(mContext, "onError:" + e.errorDetail, Toast.LENGTH_LONG).show();
		
	}

}
