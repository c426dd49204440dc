/*
 * Cleanup item for a contact that is deleted outright. cleanupOperation builds a delete intent for
 * this contact's id and hands it to ContactDeleteService, whose result handler passes success on
 * to the caller's handler.
 */
package com.evtavik.kkcontact.model;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.evtavik.kkcontact.R;
import com.evtavik.kkcontact.util.ContactDeleteService;

public class EmptyCleanupContactBean extends CleanupContactBean {

	@Override
	public String getTypeDescription(Context context) {
		return context.getString(R.string.contact_clean_emptybean_type_desc);
	}

	@Override
	public String getOperateDesc(Context context) {
		return context.getString(R.string.contact_cleanup_delete);
	}

	@Override
	public void configBeanInfo(Context context, TextView tv) {
		tv.setVisibility(View.GONE);
	}

	@Override
	public void cleanupOperation(final Context context,
			final Handler doneHandler) {

		// Targets the contact id set earlier through setContactId.
		Intent deleteIntent = ContactDeleteService.createDeleteContactIntent(
				context, this.getContactId());
		ContactDeleteService deleteService = new ContactDeleteService();
		// The inner Handler is created on the calling thread, so that thread must have a Looper.
		deleteService.deleteContact(context.getContentResolver(),
				deleteIntent, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Only DONE notifies doneHandler, with 0. On FAILED only a toast is shown
						// and the caller is never told.
						switch (msg.what) {
						case ContactDeleteService.DONE:
							doneHandler.sendEmptyMessage(0);
							break;
						case ContactDeleteService.FAILED:
							showToast(context, R.string.contactSavedErrorToast);
							break;
						default:
							break;
						}
					}
				});
	}

}
