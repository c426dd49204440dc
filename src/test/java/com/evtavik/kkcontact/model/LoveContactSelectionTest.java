/*
 * Tests how AppUserInfo keeps its temporary love-contact selection. The selection is capped by
 * setLoveLeft, and two forms of one number count as one entry. Removing an entry frees its slot.
 * Numbers already stored as server love records are kept apart from new ones.
 */
package com.evtavik.kkcontact.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class LoveContactSelectionTest {

	private final AppUserInfo user = new AppUserInfo();

	@After
	public void clearSelection() {
		user.getTmpLoveContactSet().clear();
	}

	@Test
	public void theSelectionStopsAtTheLovesLeft() throws Exception {
		user.setLoveLeft(2);
		user.addTempLoveContact(1, "13800000001");
		// This call repeats the first argument with the same number written with +86 and spaces,
		// yet the count stays at 1, so the two forms count as one selection.
		user.addTempLoveContact(1, "+86 138 0000 0001");
		assertEquals(1, user.getLoveContactLeftCount());
		user.addTempLoveContact(2, "13800000002");
		assertEquals(0, user.getLoveContactLeftCount());
		try {
			// With no loves left the add must throw, and the assertion after it checks that the
			// refused number was not kept.
			user.addTempLoveContact(3, "13800000003");
			fail("a third love with two left");
		} catch (Exception expected) {
		}
		assertFalse(user.inTmpLoveContacts(3, "13800000003"));
		user.removeTempLoveContact(1, "13800000001");
		// Removing one entry frees its slot, so the add that failed before now succeeds.
		user.addTempLoveContact(3, "13800000003");
		assertTrue(user.inTmpLoveContacts(3, "13800000003"));
		assertFalse(user.inTmpLoveContacts(1, "13800000001"));
	}

	@Test
	public void onlyLovesNotYetOnTheServerAreNew() throws Exception {
		user.setLoveLeft(3);
		user.setLoveContacts(new LoveRecordVo[] {
				new LoveRecordVo(new JSONObject().put("phone", "+8613800000001").put("is_mutual", true)) });
		assertTrue(user.inDBLoveContacts("138-0000-0001"));
		assertFalse(user.inDBLoveContacts("13800000002"));
		assertTrue(user.tmpLoveContactSetEmpty());
		user.addTempLoveContact(1, "13800000001");
		// The only selection is already a server love, matched across number forms, so nothing
		// counts as new.
		assertNull(user.getNewTmpLoveContact());
		user.addTempLoveContact(2, "13800000002");
		// The new entry comes back in the +86 server form, not in the form it was added in.
		assertEquals("+8613800000002", user.getNewTmpLoveContact());
	}
}
