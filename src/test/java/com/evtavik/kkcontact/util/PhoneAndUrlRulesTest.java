/*
 * Tests PhoneNumberFormatter and CRequest. PhoneNumberFormatter checks Chinese mobile numbers and
 * converts them between the stored +86 form and the bare eleven digits. CRequest splits a URL into
 * its page and its decoded query parameters.
 */
package com.evtavik.kkcontact.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class PhoneAndUrlRulesTest {

	@Test
	public void chineseMobileNumbersInEachForm() {
		assertTrue(PhoneNumberFormatter.isCellPhoneInChina("13800138000"));
		assertTrue(PhoneNumberFormatter.isCellPhoneInChina("+86 138-0013-8000"));
		// Rejected because the second digit is 2, while the next two cases fail on having only ten
		// digits and on being a landline.
		assertFalse(PhoneNumberFormatter.isCellPhoneInChina("12800138000"));
		assertFalse(PhoneNumberFormatter.isCellPhoneInChina("1380013800"));
		assertFalse(PhoneNumberFormatter.isCellPhoneInChina("010-62345678"));
	}

	@Test
	public void serverFormAndDisplayFormTurnIntoEachOther() {
		assertEquals("+8613800138000", PhoneNumberFormatter.formatPhoneNum("138 0013 8000"));
		// A leading 00 international prefix becomes +, so all three inputs end in one stored form.
		assertEquals("+8613800138000", PhoneNumberFormatter.formatPhoneNum("008613800138000"));
		assertEquals("+8613800138000", PhoneNumberFormatter.formatPhoneNum("+8613800138000"));
		// displayPhoneNumber works in both directions: it strips +86 from the stored form and adds
		// it to bare eleven digits.
		assertEquals("13800138000", PhoneNumberFormatter.displayPhoneNumber("+8613800138000"));
		assertEquals("+8613800138000", PhoneNumberFormatter.displayPhoneNumber("13800138000"));
		// ProfileActivity shows the stored form back as the eleven digits
		assertEquals("13800138000", PhoneNumberFormatter.formatPhoneNum("13800138000").substring(3, 14));
	}

	@Test
	public void queryStringParsing() {
		// The query mixes a percent-encoded value, a + standing for a space, a value that itself
		// contains '=' and a key with an empty value.
		String url = "http://m.chatapp.example/notification?title=%E8%AE%A2%E5%8D%95&time=2026-12-15+10%3A00&detail=a=b&empty=";
		assertEquals("http://m.chatapp.example/notification", CRequest.UrlPage(url));
		Map<String, String> params = CRequest.URLRequest(url);
		assertEquals("订单", params.get("title"));
		assertEquals("2026-12-15 10:00", params.get("time"));
		// Only the first '=' in a pair separates key from value.
		assertEquals("a=b", params.get("detail"));
		// A key with nothing after '=' maps to an empty string rather than being dropped.
		assertEquals("", params.get("empty"));
		assertEquals("http://x.example/a", CRequest.UrlPage("http://x.example/a"));
		// Without a query the whole URL is the page and the map is empty.
		assertTrue(CRequest.URLRequest("http://x.example/a").isEmpty());
	}
}
