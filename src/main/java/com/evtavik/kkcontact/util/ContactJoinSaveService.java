/*
 * Joins two contacts by writing aggregation exceptions. The intent from createJoinContactsIntent
 * carries both contact ids, a name flag and a callback intent to ContactSaveService, which calls
 * joinContacts. joinContacts gathers every raw contact of both ids and asks the provider to keep
 * each ordered pair together. It can also mark one raw contact of the first contact as
 * name-verified, and it applies all of this in one batch. Results go to the handler as empty
 * messages: JOINED then DONE on success, FAILED or BATCH_FAILED otherwise.
 */
package com.evtavik.kkcontact.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.evtavik.kkcontact.services.ContactSaveService;

import java.util.ArrayList;

/**
 * 合并两个联系人: 把两个联系人的所有 raw contact 两两设为 TYPE_KEEP_TOGETHER.
 * handler 收到: 1 已合并, 2 完成, -1 / -2 失败.
 */
public class ContactJoinSaveService {

	public static final String ACTION_JOIN_CONTACTS = "ACTION_JOIN_CONTACTS";
	public static final String EXTRA_CONTACT_ID1 = "EXTRA_CONTACT_ID1";
	public static final String EXTRA_CONTACT_ID2 = "EXTRA_CONTACT_ID2";
	public static final String EXTRA_CONTACT_WRITABLE = "EXTRA_CONTACT_WRITABLE";
	public static final String EXTRA_CALLBACK_INTENT = "EXTRA_CALLBACK_INTENT";

	// RawContacts 的 "name_verified" 列: 为1时合并后的联系人用这个 raw contact 的名字
	private static final String NAME_VERIFIED = "name_verified";

	public static final int JOINED = 1;
	public static final int DONE = 2;
	public static final int FAILED = -1;
	public static final int BATCH_FAILED = -2;

	/**
	 * 合并联系人的intent(ContactSaveService 执行).
	 * @param contactWritable 为true时保留第一个联系人的名字
	 */
	public static Intent createJoinContactsIntent(Context context, int contactId1, int contactId2,
			boolean contactWritable, Intent callbackIntent) {
		Intent serviceIntent = new Intent(context, ContactSaveService.class);
		serviceIntent.setAction(ACTION_JOIN_CONTACTS);
		serviceIntent.putExtra(EXTRA_CONTACT_ID1, contactId1);
		serviceIntent.putExtra(EXTRA_CONTACT_ID2, contactId2);
		serviceIntent.putExtra(EXTRA_CONTACT_WRITABLE, contactWritable);
		serviceIntent.putExtra(EXTRA_CALLBACK_INTENT, callbackIntent);
		return serviceIntent;
	}

	public void joinContacts(ContentResolver cr, Intent intent, Handler handler) {
		// -1 is the default when an id extra is absent, and the check below treats it as an
		// invalid request.
		int contactId1 = intent.getIntExtra(EXTRA_CONTACT_ID1, -1);
		int contactId2 = intent.getIntExtra(EXTRA_CONTACT_ID2, -1);
		boolean writable = intent.getBooleanExtra(EXTRA_CONTACT_WRITABLE, false);
		if (contactId1 == -1 || contactId2 == -1) {
			Log.e(getClass().getSimpleName(), "Invalid arguments for joinContacts request");
			handler.sendEmptyMessage(FAILED);
			return;
		}

		// 两个联系人的所有 raw contact
		Cursor c = cr.query(RawContacts.CONTENT_URI,
				new String[] { RawContacts._ID, RawContacts.CONTACT_ID },
				RawContacts.CONTACT_ID + "=? OR " + RawContacts.CONTACT_ID + "=?",
				new String[] { String.valueOf(contactId1), String.valueOf(contactId2) }, null);
		// Sized from the row count, so it holds the raw contacts of both contacts in cursor order;
		// for example, raws 10 and 11 of the first contact and raw 20 of the second give three
		// ids.
		long[] rawContactIds = new long[c.getCount()];
		long verifiedNameRawContactId = -1;
		for (int i = 0; i < rawContactIds.length; i++) {
			c.moveToPosition(i);
			rawContactIds[i] = c.getLong(0);
			// Picks only the first raw contact found that belongs to contactId1, and only when the
			// caller asked to keep the first contact's name.
			if (writable && verifiedNameRawContactId == -1 && c.getLong(1) == contactId1) {
				verifiedNameRawContactId = rawContactIds[i];
			}
		}
		c.close();
		// No raw contacts for either id leaves nothing to join, so FAILED is sent before any
		// write.
		if (rawContactIds.length == 0) {
			handler.sendEmptyMessage(FAILED);
			return;
		}

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// Builds one update per ordered pair with i != j, so n raw contacts give n*(n-1)
		// operations; three ids yield six, covering both directions of every pair.
		for (int i = 0; i < rawContactIds.length; i++) {
			for (int j = 0; j < rawContactIds.length; j++) {
				if (i != j) {
					operations.add(ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI)
							.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
							.withValue(AggregationExceptions.RAW_CONTACT_ID1, rawContactIds[i])
							.withValue(AggregationExceptions.RAW_CONTACT_ID2, rawContactIds[j])
							.build());
				}
			}
		}
		// 合并后保留第一个联系人的名字
		if (verifiedNameRawContactId != -1) {
			operations.add(ContentProviderOperation.newUpdate(
					ContentUris.withAppendedId(RawContacts.CONTENT_URI, verifiedNameRawContactId))
					.withValue(NAME_VERIFIED, 1)
					.build());
		}

		try {
			// Sends all operations in one batch call to the contacts authority. A RemoteException
			// maps to FAILED and an OperationApplicationException maps to BATCH_FAILED. Either way
			// the method returns before the success messages.
			cr.applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (RemoteException e) {
			Log.e(getClass().getSimpleName(), "Failed to apply aggregation exception batch", e);
			handler.sendEmptyMessage(FAILED);
			return;
		} catch (OperationApplicationException e) {
			Log.e(getClass().getSimpleName(), "Failed to apply aggregation exception batch", e);
			handler.sendEmptyMessage(BATCH_FAILED);
			return;
		}
		handler.sendEmptyMessage(JOINED);
		handler.sendEmptyMessage(DONE);
	}
}
