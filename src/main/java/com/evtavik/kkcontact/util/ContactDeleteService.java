/*
 * Deletes a whole contact in two steps. createDeleteContactIntent packs the contact's content URI
 * into an intent aimed at ContactSaveService. deleteContact later reads that URI back, deletes
 * through the ContentResolver and reports DONE or FAILED to the given handler as an empty message.
 */
package com.evtavik.kkcontact.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import com.evtavik.kkcontact.services.ContactSaveService;

/**
 * 删除联系人(连同它的 raw contact 和数据). handler 收到: 2 完成, -1 失败.
 */
public class ContactDeleteService {

	public static final String ACTION_DELETE_CONTACT = "ACTION_DELETE_CONTACT";
	public static final String EXTRA_CONTACT_URI = "EXTRA_CONTACT_URI";

	public static final int DONE = 2;
	public static final int FAILED = -1;

	public static Intent createDeleteContactIntent(Context context, int contactId) {
		Intent serviceIntent = new Intent(context, ContactSaveService.class);
		serviceIntent.setAction(ACTION_DELETE_CONTACT);
		serviceIntent.putExtra(EXTRA_CONTACT_URI, ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId));
		return serviceIntent;
	}

	public void deleteContact(ContentResolver cr, Intent intent, Handler handler) {
		Uri contactUri = intent.getParcelableExtra(EXTRA_CONTACT_URI);
		// Stays 0 when the intent carries no URI, so a missing extra is reported as FAILED instead
		// of being passed over without notice.
		int deleted = 0;
		if (contactUri != null) {
			deleted = cr.delete(contactUri, null, null);
		}
		Log.i(getClass().getSimpleName(), "deleted " + deleted + ": " + contactUri);
		handler.sendEmptyMessage(deleted > 0 ? DONE : FAILED);
	}
}
