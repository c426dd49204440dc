// Stand-in for the Getui push SDK's PushManager (com.igexin.sdk): on initialize it hands the app's
// push receiver this install's client id, as Getui does once it has registered the device. A pushed
// payload comes only when a test asks for one (sendPayload).
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class PushManager {

	/** The action Getui broadcasts to this app (its manifest entry for receivers.PushKKReceiver). */
	private static final String ACTION = "com.igexin.sdk.action.kkcontact";
	private static final int ACTION_GET_MSG_DATA = 10001;
	private static final int ACTION_GET_CLIENTID = 10002;

	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	/** Registers this install and broadcasts its client id (action 10002, "clientid"). */
	public void initialize(Context context) {
		Bundle extras = new Bundle();
		extras.putInt("action", ACTION_GET_CLIENTID);
		extras.putString("clientid", getClientid(context));
		broadcast(context, extras);
	}

	/** Test hook: delivers a pushed message (action 10001, "payload") as Getui would. */
	public void sendPayload(Context context, byte[] payload) {
		Bundle extras = new Bundle();
		extras.putInt("action", ACTION_GET_MSG_DATA);
		extras.putByteArray("payload", payload);
		broadcast(context, extras);
	}

	/** The client id is made once per install and kept in the app's own preferences. */
	private String getClientid(Context context) {
		SharedPreferences pref = context.getSharedPreferences("igexin_push", Context.MODE_PRIVATE);
		String clientid = pref.getString("clientid", null);
		if (clientid == null) {
			// The client id is a random UUID made on the device and kept in preferences, unlike
			// Getui, whose service assigns the id when it registers the device.
			clientid = UUID.randomUUID().toString().replace("-", "");
			pref.edit().putString("clientid", clientid).commit();
		}
		return clientid;
	}

	private void broadcast(Context context, Bundle extras) {
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtras(extras);
		context.sendBroadcast(intent);
	}
}
