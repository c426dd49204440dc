/*
 * Shows each received push payload in an OK-only dialog over the activity given at construction.
 */
package com.evtavik.kkcontact.receivers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evtavik.kkcontact.R;

/**
 * 在界面上显示推送的透传消息: PushKKReceiver 收到透传数据后以 "KK_PUSH_RECEIVER_ACTION" 广播,
 * 数据文本在 "payload" 中.
 */
public class KKActivityBroadcaseReceiver extends BroadcastReceiver {

	private Activity mActivity;

	public KKActivityBroadcaseReceiver(Activity activity) {
		this.mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String payload = intent.getStringExtra("payload");
		Log.i(getClass().getSimpleName(), "push payload:" + payload);
		// The payload is logged before this check. Nothing is shown when it is missing or the
		// activity is finishing, since a dialog needs a live activity window.
		if (payload == null || mActivity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(mActivity)
			.setTitle(R.string.app_name)
			.setMessage(payload)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
