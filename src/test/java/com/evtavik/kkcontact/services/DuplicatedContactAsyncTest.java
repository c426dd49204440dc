package com.evtavik.kkcontact.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.Contacts;

import com.evtavik.kkcontact.model.CleanupContactBean;
import com.evtavik.kkcontact.model.DisplayNameDuplicatedCleanupContactBean;
import com.evtavik.kkcontact.model.EmptyCleanupContactBean;
import com.evtavik.kkcontact.model.PhoneNoDuplicatedCleanupContactBean;
import com.evtavik.kkcontact.stub.ContactsProviderStub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cleanup scan over the contacts provider stand-in: finds contacts sharing a number (in any
 * written form), contacts sharing a name and empty contacts, and each item's cleanup merges or
 * deletes them.
 */
@RunWith(RobolectricTestRunner.class)
public class DuplicatedContactAsyncTest {

	private Collection<?> found;

	@Test
	public void findsAndCleansDuplicatedAndEmptyContacts() throws Exception {
		Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver cr = context.getContentResolver();
		ContactsProviderStub.addContact(cr, "张三", "138 0013 8000");
		ContactsProviderStub.addContact(cr, "三儿", "+86 138-0013-8000");
		ContactsProviderStub.addContact(cr, "李四", "13900000001");
		ContactsProviderStub.addContact(cr, "李四", "13900000002");
		ContactsProviderStub.addContact(cr, null);
		ContactsProviderStub.addContact(cr, "王五", "13700000000");

		new DuplicatedContactAsync(cr, new DuplicatedContactAsync.FinderProgressHandler() {
			public void updateProgress(int value) {
			}

			public void finished(Collection beans) {
				found = beans;
			}
		}).execute();
		for (int i = 0; i < 250 && found == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull(found);
		assertEquals(3, found.size());

		List<CleanupContactBean> beans = new ArrayList<CleanupContactBean>();
		for (Object o : found) {
			CleanupContactBean bean = (CleanupContactBean) o;
			beans.add(bean);
			if (bean instanceof DisplayNameDuplicatedCleanupContactBean) {
				assertEquals("李四", bean.getDisplayName());
				assertEquals(2, ((DisplayNameDuplicatedCleanupContactBean) bean).getDuplicatedBeans().size());
			} else if (bean instanceof PhoneNoDuplicatedCleanupContactBean) {
				assertEquals("+8613800138000", ((PhoneNoDuplicatedCleanupContactBean) bean).getDuplicatedPhoneNum());
				assertEquals(2, ((PhoneNoDuplicatedCleanupContactBean) bean).getDuplicatedBeans().size());
			} else {
				assertEquals(EmptyCleanupContactBean.class, bean.getClass());
			}
		}

		final int[] done = { 0 };
		Handler doneHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				done[0]++;
			}
		};
		for (CleanupContactBean bean : beans) {
			bean.cleanupOperation(context, doneHandler);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, done[0]);

		// merged: 张三 (+三儿), 李四 (both), 王五; the empty one deleted
		Cursor cursor = cr.query(Contacts.CONTENT_URI, new String[] { Contacts.DISPLAY_NAME }, null, null,
				Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc");
		List<String> names = new ArrayList<String>();
		while (cursor.moveToNext()) {
			names.add(cursor.getString(0));
		}
		cursor.close();
		assertEquals("[李四, 王五, 张三]", names.toString());
	}
}
