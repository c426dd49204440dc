/*
 * Robolectric tests, run with HostRunner, of the address-book jobs: uploading contacts, the sorted
 * and filtered contact list, contact detail, the love rank and hidden love editing, downloading
 * contacts back, duplicate cleanup and ContactSaveService joins. Contacts are written through
 * ContactsProviderStub and the ContentResolver. The app is driven through its activities or by
 * running its tasks directly. Results are read from list adapters, toasts, started intents, the
 * contacts provider and the server's JSON API, which the tests call over plain HTTP built on API.
 */
package com.evtavik.kkcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavik.kkcontact.http.ContactDownloadGender;
import com.evtavik.kkcontact.image.ImagePagerActivity;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.ContactBean;
import com.evtavik.kkcontact.model.DisplayNameDuplicatedCleanupContactBean;
import com.evtavik.kkcontact.model.EmptyCleanupContactBean;
import com.evtavik.kkcontact.model.PhoneNoDuplicatedCleanupContactBean;
import com.evtavik.kkcontact.receivers.ContactUploadServiceReceiver;
import com.evtavik.kkcontact.asynTask.ContactListAsyncTask;
import com.evtavik.kkcontact.asynTask.ContactDownloadAsync;
import com.evtavik.kkcontact.services.ContactSaveService;
import com.evtavik.kkcontact.services.DuplicatedContactAsync;
import com.evtavik.kkcontact.stub.ContactsProviderStub;
import com.evtavik.kkcontact.stub.Host;
import com.evtavik.kkcontact.stub.HostRunner;
import com.evtavik.kkcontact.util.ContactJoinSaveService;
import com.evtavik.kkcontact.util.Constants;
import com.evtavik.kkcontact.view.EmptyLinearLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: the address-book jobs against the contacts provider stand-in and the stand-in server. */
@RunWith(HostRunner.class)
public class AddressBookJobsTest {

	/**
	 * Base of every server call the tests make themselves; a path such as users/show is appended
	 * together with its query.
	 */
	private static final String API = "https://www.contacts-server.example/api/";

	private android.app.Application app;
	/**
	 * Resolver of the test application; every contact is written and read through it.
	 */
	private ContentResolver cr;

	@Before
	public void boot() throws Exception {
		Host.boot();
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		Constants.setContactListChanged(true); // as on a fresh start of the app
	}

	// ------------------------------------------------------------------ 1. upload

	@Test
	public void mainStartUploadsTheAddressBookAndSettingsUploadsOnDemand() throws Exception {
		// Two numbers for 张三 and one for 李四 give the count of 3 seen both on the stored user and
		// on the server.
		JSONObject me = Host.storeUser("15007000001", "secret");
		long zhang = ContactsProviderStub.addContact(cr, "张三", "13800000001", "010-62345678");
		data(zhang, Email.CONTENT_ITEM_TYPE, "zhang@example.com", "1");
		// Columns run data1, data2 and so on: the type 1 goes in data2, the street in data4 and
		// the city in data7.
		data(zhang, StructuredPostal.CONTENT_ITEM_TYPE, null, "1", null, "中关村大街1号", null, null, "北京");
		photo(zhang);
		ContactsProviderStub.addContact(cr, "李四", "13900000001");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Host.idleUntil(() -> storedContactsCount() == 3, 8000));
		assertEquals(3, serverUser(me).getInt("contacts_count"));
		// The server splits the name, so 张三 is found by the first name 三.
		JSONObject onServer = serverContact(me, "三");
		assertEquals(2, onServer.getJSONArray("phone").length());
		assertEquals("zhang@example.com", onServer.getJSONArray("email").getJSONObject(0).getString("value"));
		assertEquals("中关村大街1号", onServer.getJSONArray("address").getJSONObject(0).getJSONObject("value").getString("Street"));
		assertTrue(onServer.getString("photo").startsWith("http"));

		// Added after the first upload, so only the on-demand upload from settings can bring the
		// count to 4.
		ContactsProviderStub.addContact(cr, "王五", "13700000001");
		main.findViewById(R.id.setting_tab).performClick();
		// Waits for the settings view to appear; if the button never appears, the click below
		// still fails.
		Host.idleUntil(() -> main.findViewById(R.id.contact_async_btn) != null, 2000);
		main.findViewById(R.id.contact_async_btn).performClick();
		assertTrue(Host.idleUntil(() -> "通讯录上传完成".equals(ShadowToast.getTextOfLatestToast()), 8000));
		assertEquals(4, serverUser(me).getInt("contacts_count"));
	}

	@Test
	public void uploadRunsOnlyWhenTheCountsDiffer() throws Exception {
		JSONObject me = Host.storeUser("15007000002", "secret");
		ContactsProviderStub.addContact(cr, "张三", "13800000001");
		AppUserInfo user = ((KKContactApplication) app).getLoginAppUserInfo();
		// A stored count equal to the phone's single number means no upload.
		user.setContactsCount(1);
		new ContactUploadServiceReceiver().uploadTask(app, user);
		// A condition that is never true just idles for 500 ms, giving an unwanted upload the time
		// to show up.
		Host.idleUntil(() -> false, 500);
		assertEquals(0, serverUser(me).getInt("contacts_count"));

		// A count of 0 differs from the phone's 1, so this time the upload runs.
		user.setContactsCount(0);
		new ContactUploadServiceReceiver().uploadTask(app, user);
		assertTrue(Host.idleUntil(() -> storedContactsCount() == 1, 8000));
		assertEquals(1, serverUser(me).getInt("contacts_count"));
	}

	// ------------------------------------------------------------------ 2. contact list

	@Test
	public void contactListIsSortedInSectionsWithAlphabetBarFriendsFilterAndDetail() throws Exception {
		// The friend gets an avatar on the server, so its row can differ from the default one.
		JSONObject friend = Host.storeUser("15007000011", "secret");
		avatar(friend);
		JSONObject me = Host.storeUser("15007000010", "secret");
		String[] names = { "张三", "李四", "王五", "赵六", "钱七", "孙八", "周九", "吴十", "郑一", "陈二", "艾丽", "白云",
				"曹操", "邓超" };
		// Numbers 13900000010 to 13900000023, one per name.
		for (int i = 0; i < names.length; i++) {
			ContactsProviderStub.addContact(cr, names[i], "139000000" + (10 + i));
		}
		ContactsProviderStub.addContact(cr, "冯好友", "15007000011");
		// A contact with no number; it is not among the 15 rows.
		ContactsProviderStub.addContact(cr, "没有号码");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 15 numbers: the 14 names plus the friend.
		assertTrue(Host.idleUntil(() -> storedContactsCount() == 15, 8000));
		main.findViewById(R.id.contacts_tab).performClick();
		Host.idleUntil(() -> main.findViewById(R.id.friend_btn) != null, 2000);
		main.findViewById(R.id.friend_btn).performClick();
		ContactListActivity list = (ContactListActivity) Host.awaitNext(2000);
		ListView rows = list.findViewById(R.id.contact_list);
		assertTrue(Host.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 15, 8000));

		// Sorted by the pinyin of the names, e.g. 艾 (ai) before 白 (bai) before 曹 (cao).
		assertEquals("[艾丽, 白云, 曹操, 陈二, 邓超, 冯好友, 李四, 钱七, 孙八, 王五, 吴十, 张三, 赵六, 郑一, 周九]",
				names(rows.getAdapter()).toString());
		// Only the first row of each initial shows its letter. 曹操 shows C, while 陈二, under the
		// same C, shows -.
		assertEquals("A B C - D F L Q S W - Z - - -", sections(rows));

		// the alphabet bar: touching "L" scrolls the list to 李四
		View bar = list.findViewById(R.id.fast_scroller);
		// 12.5/27 of the height is the middle of the thirteenth of 27 equal slots, the slot that
		// must read L.
		float y = bar.getHeight() * (12.5f / 27);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		assertEquals("L", ((TextView) list.findViewById(R.id.fast_position)).getText().toString());
		// Row 6 is 李四, the first row under L.
		assertTrue(Host.idleUntil(() -> rows.getFirstVisiblePosition() == 6, 2000));

		// the friend (a registered user) shows the avatar from the server, the others the default
		ImageView friendAvatar = row(rows, 5).findViewById(R.id.qcb);
		// Row 5 is 冯好友, the registered friend. The wait ends once its drawable comes from
		// somewhere other than the touxiang resource.
		assertTrue(Host.idleUntil(() -> friendAvatar.getDrawable() != null
				&& shadowOf(friendAvatar.getDrawable()).getCreatedFromResId() != R.drawable.touxiang, 8000));
		// Row 6, 李四, is not a user and keeps touxiang.
		assertEquals(R.drawable.touxiang,
				shadowOf(((ImageView) row(rows, 6).findViewById(R.id.qcb)).getDrawable()).getCreatedFromResId());

		EditText filter = list.findViewById(R.id.filter_edit);
		filter.setText("李");
		// Checked right after setText with no wait, so the filtering must run on the same thread.
		assertEquals("[李四]", names(rows.getAdapter()).toString());
		filter.setText("");
		assertEquals(15, rows.getAdapter().getCount());

		// Clicking the friend's row passes its ContactBean as the contact extra, and the bean's
		// user JSON carries the friend's server id.
		rows.performItemClick(row(rows, 5), 5, 5);
		Activity detail = Host.startNext();
		assertTrue(String.valueOf(detail), detail instanceof DetailActivity);
		ContactBean shown = (ContactBean) detail.getIntent().getSerializableExtra("contact");
		assertEquals("冯好友", shown.getDisplayName());
		assertEquals(friend.getInt("id"), new JSONObject(shown.getUser()).getInt("id"));
	}

	@Test
	public void theFilterMatchesNameNumberEmailCompanyAndAddress() throws Exception {
		Host.storeUser("15007000012", "secret");
		long zhang = ContactsProviderStub.addContact(cr, "张三", "13800000001");
		data(zhang, Email.CONTENT_ITEM_TYPE, "sanzhang@mail.example", "1");
		// Each contact carries one extra field the filter must search: an email, an organization
		// in data1, and a postal address.
		long li = ContactsProviderStub.addContact(cr, "李四", "13900000002");
		data(li, Organization.CONTENT_ITEM_TYPE, "华为技术", "1");
		long wang = ContactsProviderStub.addContact(cr, "王五", "13700000003");
		data(wang, StructuredPostal.CONTENT_ITEM_TYPE, null, "1", null, "南京路8号", null, null, "上海");
		ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		ListView rows = list.findViewById(R.id.contact_list);
		assertTrue(Host.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3, 8000));

		EditText filter = list.findViewById(R.id.filter_edit);
		// ls matches 李四 by the initials of its pinyin, 0000003 matches the end of 13700000003, and
		// 赵 matches nothing.
		String[][] cases = { { "张", "[张三]" }, { "ls", "[李四]" }, { "0000003", "[王五]" }, { "sanzhang@", "[张三]" },
				{ "华为", "[李四]" }, { "南京路", "[王五]" }, { "上海", "[王五]" }, { "赵", "[]" } };
		for (String[] c : cases) {
			filter.setText(c[0]);
			assertEquals(c[0], c[1], names(rows.getAdapter()).toString());
		}
		filter.setText("");
		// With the filter empty, all three come back in pinyin order.
		assertEquals("[李四, 王五, 张三]", names(rows.getAdapter()).toString());
	}

	@Test
	public void theListLoadsWhenTheFriendsRequestFails() throws Exception {
		Host.storeUser("15007000013", "secret");
		ContactsProviderStub.addContact(cr, "张三", "13800000001");
		SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
		SSLContext trustsNothing = SSLContext.getInstance("TLS");
		// With an empty trust-manager array no server certificate can be accepted, so HTTPS
		// requests through HttpsURLConnection fail at the handshake.
		trustsNothing.init(null, new TrustManager[0], null);
		HttpsURLConnection.setDefaultSSLSocketFactory(trustsNothing.getSocketFactory()); // the network fails
		try {
			ListView rows = Robolectric.buildActivity(ContactListActivity.class).setup().get().findViewById(R.id.contact_list);
			assertTrue(Host.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 8000));
		} finally {
			// The default factory is static for the whole JVM, so it is put back even when the
			// assertion fails.
			HttpsURLConnection.setDefaultSSLSocketFactory(tls);
		}
	}

	// ------------------------------------------------------------------ 3. contact detail

	@Test
	public void detailShowsFriendNonUserAndOwnEntry() throws Exception {
		JSONObject friend = Host.storeUser("15007000021", "secret");
		avatar(friend);
		api("users/update_location?" + Host.auth(friend) + "&location_id=110105");
		// One goods item for the friend, so the detail's goods list holds exactly one row.
		api("goods/update?" + Host.auth(friend) + "&name=" + Host.enc("旧书") + "&price=10&express=0&type=0&cate_id=4&detail=x"
				+ "&longitude=116.4&latitude=39.9&location_id=110105&img=&thumbnail=&images=" + Host.enc("[]"));
		JSONObject me = Host.storeUser("15007000020", "secret");
		ContactsProviderStub.addContact(cr, "好友", "15007000021");
		ContactsProviderStub.addContact(cr, "我自己", "15007000020");
		long xiao = ContactsProviderStub.addContact(cr, "小李", "13800007777");
		photo(xiao);
		upload();
		ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		ListView rows = list.findViewById(R.id.contact_list);
		// Pinyin order: 好友 (hao) at 0, 我自己 (wo) at 1, 小李 (xiao) at 2.
		assertTrue(Host.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3, 8000));

		DetailActivity friendDetail = open(rows, 0); // 好友
		assertEquals("好友", Host.text(friendDetail, R.id.nickname));
		assertEquals(serverUser(friend).getString("location"), Host.text(friendDetail, R.id.detail));
		ListView goods = friendDetail.findViewById(R.id.good_list);
		assertTrue(Host.idleUntil(() -> goods.getAdapter().getCount() == 1, 8000));
		assertEquals(View.VISIBLE, friendDetail.findViewById(R.id.chat_btn).getVisibility());
		friendDetail.findViewById(R.id.avatar).performClick();
		Intent pager = shadowOf(app).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		// For a user, the viewer opens the server avatar URL.
		assertEquals(serverUser(friend).getString("avatar"), pager.getStringArrayExtra("image_urls")[0]);
		friendDetail.findViewById(R.id.chat_btn).performClick();
		Activity chat = Host.startNext();
		assertTrue(chat instanceof ChatActivity);
		assertEquals("好友", Host.text(chat, R.id.nickname));

		DetailActivity other = open(rows, 2); // 小李, not a user
		assertEquals("小李", Host.text(other, R.id.nickname));
		// A non-user's detail line is filled in later, so the test waits for it.
		assertTrue(Host.idleUntil(() -> Host.text(other, R.id.detail).contains("中国移动"), 8000));
		other.findViewById(R.id.avatar).performClick();
		pager = shadowOf(app).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		// Without a server avatar, the viewer gets the contact's own content URI instead.
		assertEquals("content://com.android.contacts/contacts/" + xiao, pager.getStringArrayExtra("image_urls")[0]);

		DetailActivity own = open(rows, 1); // 我自己
		// The signed-in user's own entry hides the chat button.
		assertEquals(View.GONE, own.findViewById(R.id.chat_btn).getVisibility());
	}

	// ------------------------------------------------------------------ 4. love rank, hidden love editing

	@Test
	public void loveRankNamesTheNumbersFromTheAddressBook() throws Exception {
		JSONObject friend = Host.storeUser("15007000031", "secret");
		JSONObject me = Host.storeUser("15007000030", "secret");
		ContactsProviderStub.addContact(cr, "好友", "15007000031");
		// The number is stored with spaces, yet 13800001234 loved on the server must still match
		// it.
		ContactsProviderStub.addContact(cr, "小张", "138 0000 1234");
		ContactsProviderStub.addContact(cr, "我", "15007000030");
		upload();
		love(friend, "13800001234");
		love(me, "13800001234");
		// The friend loves the signed-in user's number, giving 我 one like. 好友 gets none and so has
		// no rank row.
		love(friend, "15007000030");
		ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		ListView rows = list.findViewById(R.id.contact_list);
		assertTrue(Host.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3, 8000));

		list.findViewById(R.id.icon_rang).performClick();
		RankActivity rank = (RankActivity) Host.startNext();
		ListView ranks = rank.findViewById(R.id.rang_contact_list);
		assertTrue(Host.idleUntil(() -> ranks.getAdapter().getCount() == 2, 8000));
		// Most likes first: 小张 has 2 and 我 has 1.
		assertEquals("小张 2人喜欢", rankRow(ranks, 0));
		assertEquals("我 1人喜欢", rankRow(ranks, 1));
	}

	@Test
	public void hiddenLoveEditingStillWorksThroughItsHandlers() throws Exception {
		JSONObject me = Host.storeUser("15007000040", "secret");
		ContactsProviderStub.addContact(cr, "小王", "13800001236");
		ContactsProviderStub.addContact(cr, "小张", "13800001235");
		ActivityController<ContactListActivity> controller = Robolectric.buildActivity(ContactListActivity.class).setup();
		ContactListActivity list = controller.get();
		ListView rows = list.findViewById(R.id.contact_list);
		assertTrue(Host.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2, 8000));
		View editButton = list.findViewById(R.id.love_contact_edit_mode_btn);
		// A new user starts with 3 loves left.
		assertEquals(3, me.getInt("loves_left_count"));
		// The edit button is hidden, but performClick below still runs its handler.
		assertEquals(View.GONE, editButton.getVisibility());

		editButton.performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.icon_submit_love_contact).getVisibility());
		// Row 1 is 小张, which comes after 小王 in pinyin order.
		CheckBox pick = row(rows, 1).findViewById(R.id.love_contact_checkbox); // 小张
		assertEquals(View.VISIBLE, pick.getVisibility());
		pick.setChecked(true);
		list.findViewById(R.id.icon_submit_love_contact).performClick();
		assertTrue(Host.idleUntil(() -> "设置暗恋成功".equals(ShadowToast.getTextOfLatestToast()), 8000));
		assertEquals(View.GONE, list.findViewById(R.id.icon_submit_love_contact).getVisibility());
		JSONObject after = serverUser(me);
		// One love used: 3 becomes 2, both on the server and in the app's stored user.
		assertEquals(2, after.getInt("loves_left_count"));
		assertEquals("+8613800001235", after.getJSONArray("loves").getJSONObject(0).getString("phone"));
		assertEquals(2, ((KKContactApplication) app).getLoginAppUserInfo().getLoveLeft());
	}

	// ------------------------------------------------------------------ 5. download

	@Test
	public void settingsDownloadWritesTheMissingContactsPageByPage() throws Exception {
		Host.storeUser("15007000050", "secret");
		List<Long> ids = new ArrayList<Long>();
		// Contacts 联系人A to 联系人L, with numbers 13905000010 to 13905000021.
		for (int i = 0; i < 12; i++) {
			ids.add(ContactsProviderStub.addContact(cr, "联系人" + (char) ('A' + i), "139050000" + (10 + i)));
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Host.idleUntil(() -> storedContactsCount() == 12, 8000));
		for (long id : ids.subList(1, 12)) { // lost on the phone since the upload
			// Deletes B to L, leaving only 联系人A on the phone.
			cr.delete(android.content.ContentUris.withAppendedId(Contacts.CONTENT_URI, id), null, null);
		}
		// Cleared, so the last assertion shows that the download sets the flag again.
		Constants.setContactListChanged(false);

		main.findViewById(R.id.setting_tab).performClick();
		Host.idleUntil(() -> main.findViewById(R.id.contact_download_btn) != null, 2000);
		main.findViewById(R.id.contact_download_btn).performClick();
		assertTrue(Host.idleUntil(() -> "通讯录下载完成，已合并到本机通讯录".equals(ShadowToast.getTextOfLatestToast()), 8000));
		TextView progress = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		// The progress dialog keeps its last message: 11 added out of the 12 on the server.
		assertEquals("正在下载通讯录，已新增11个，共12个", progress.getText().toString());
		List<String> names = contactNames();
		assertEquals(12, names.size());
		// Sorted by name, A to L, with the deleted contacts written back.
		assertEquals("联系人A", names.get(0));
		assertEquals("联系人L", names.get(11));
		assertTrue(Constants.getContactListChanged());
	}

	@Test
	public void downloadCountsTheContactsOfItsLastPage() throws Exception {
		Host.storeUser("15007000051", "secret");
		long zhang = ContactsProviderStub.addContact(cr, "张三", "13800000051");
		upload();
		cr.delete(android.content.ContentUris.withAppendedId(Contacts.CONTENT_URI, zhang), null, null);
		// A single page that is also the last page: its one missing contact is counted, giving 1.
		assertEquals(1, download(((KKContactApplication) app).getLoginAppUserInfo()));
	}

	@Test
	public void downloadWithAnExpiredSessionFails() throws Exception {
		Host.storeUser("15007000052", "secret");
		AppUserInfo user = ((KKContactApplication) app).getLoginAppUserInfo();
		// A token the server does not accept makes the task return -1.
		user.setOpenId("expired");
		assertEquals(-1, download(user));
	}

	@Test
	public void downloadDoesNotDoubleContactsAlreadyThere() throws Exception {
		ContactsProviderStub.addContact(cr, "张三", "138 0000 0001");
		// No user is signed in here. asyncWithLocal is called directly: it returns true when it
		// writes a contact and false when one already matches.
		ContactDownloadGender gender = new ContactDownloadGender(app);
		JSONObject zhang = downloaded("三", "张", "+8613800000001");
		JSONObject li = downloaded("四", "李", "13800000002");
		JSONObject wang = downloaded("五", "王", null);
		assertFalse(gender.asyncWithLocal(zhang)); // same number, other form
		assertTrue(gender.asyncWithLocal(li));
		// The second call for the same contact finds the one just written.
		assertFalse(gender.asyncWithLocal(li));
		assertTrue(gender.asyncWithLocal(wang)); // no number: by name
		assertFalse(gender.asyncWithLocal(wang));
		// Only 李四 and 王五 were written; 张三 stayed a single contact.
		assertEquals("[李四, 王五, 张三]", contactNames().toString());
	}

	// ------------------------------------------------------------------ 6. cleanup

	@Test
	public void cleanupMergesAndDeletesAndTheContactListReloads() throws Exception {
		Host.storeUser("15007000060", "secret");
		ContactsProviderStub.addContact(cr, "张三", "13800000001");
		// The same number as 张三 in another form, so the two are number duplicates.
		ContactsProviderStub.addContact(cr, "三儿", "+86 138-0000-0001");
		ContactsProviderStub.addContact(cr, "李四", "13900000001");
		// The same name as the 李四 above with another number, which makes a name duplicate.
		ContactsProviderStub.addContact(cr, "李四", "13900000002");
		// No name and no number: the empty case that the cleanup deletes.
		ContactsProviderStub.addContact(cr, null);
		ContactsProviderStub.addContact(cr, "王五", "13700000000");
		ActivityController<ContactListActivity> contactList = Robolectric.buildActivity(ContactListActivity.class).setup();
		ListView rows = contactList.get().findViewById(R.id.contact_list);
		// The list shows 5 rows; the empty contact gets none.
		assertTrue(Host.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 5, 8000));
		// Paused and stopped so it can be restarted later, like a return visit.
		contactList.pause().stop();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView cleanup = openCleanup(main);
		assertTrue(Host.idleUntil(() -> cleanup.getVisibility() == View.VISIBLE, 8000));
		// Three groups: the number duplicates, the name duplicates and the empty contact.
		assertEquals(3, beansLeft(cleanup));
		// Always handles the top row, since each action removes its group; left counts down 3, 2,
		// 1.
		for (int left = 3; left > 0; left--) {
			Object bean = cleanup.getAdapter().getItem(0);
			View row = cleanup.getAdapter().getView(0, null, cleanup);
			TextView operation = row.findViewById(R.id.cleanup_operate_btn);
			assertEquals(bean instanceof EmptyCleanupContactBean ? "删除" : "合并", operation.getText().toString());
			// A delete shows no toast, so earlier toasts are cleared before each click.
			ShadowToast.reset();
			operation.performClick();
			final int expected = left - 1;
			assertTrue(Host.idleUntil(() -> beansLeft(cleanup) == expected, 2000));
			assertEquals(bean instanceof EmptyCleanupContactBean ? null : "联系人已合并", ShadowToast.getTextOfLatestToast());
		}
		assertEquals("通讯录很干净，无需整理", emptyLabel(cleanup));
		// 三儿 is gone after the merge and the empty contact is deleted, which leaves three.
		assertEquals("[李四, 王五, 张三]", contactNames().toString()); // merged, the empty one deleted
		assertTrue(Constants.getContactListChanged());

		// The cleanup has set the changed flag, and on the return visit the list loads again with
		// the cleaned contacts.
		contactList.restart().resume(); // the next visit reloads
		assertTrue(Host.idleUntil(() -> rows.getAdapter().getCount() == 3, 8000));
		assertEquals("[李四, 王五, 张三]", names(rows.getAdapter()).toString());

		ListView again = openCleanup(main); // nothing left to clean
		assertTrue(Host.idleUntil(() -> again.getVisibility() == View.VISIBLE, 8000));
		assertEquals("通讯录很干净，无需整理", emptyLabel(again));
	}

	@Test
	public void duplicatesAreFoundByNumberInAnyFormAndByName() throws Exception {
		ContactsProviderStub.addContact(cr, "张三", "138 0013 8000");
		ContactsProviderStub.addContact(cr, "三儿", "+86 138-0013-8000");
		ContactsProviderStub.addContact(cr, "李四", "13900000001");
		ContactsProviderStub.addContact(cr, "李四", "13900000002");
		ContactsProviderStub.addContact(cr, null);
		ContactsProviderStub.addContact(cr, "王五", "13700000000");
		// A one-slot array lets the callback pass its result out of the anonymous class.
		final Collection<?>[] found = new Collection<?>[1];
		new DuplicatedContactAsync(cr, new DuplicatedContactAsync.FinderProgressHandler() {
			public void updateProgress(int value) {
			}

			public void finished(Collection beans) {
				found[0] = beans;
			}
		}).execute();
		// The test waits for finished rather than for the task, because the result arrives through
		// the callback.
		assertTrue(Host.idleUntil(() -> found[0] != null, 8000));
		List<String> kinds = new ArrayList<String>();
		for (Object o : found[0]) {
			if (o instanceof DisplayNameDuplicatedCleanupContactBean) {
				DisplayNameDuplicatedCleanupContactBean bean = (DisplayNameDuplicatedCleanupContactBean) o;
				kinds.add("name " + bean.getDisplayName() + " x" + bean.getDuplicatedBeans().size());
			} else if (o instanceof PhoneNoDuplicatedCleanupContactBean) {
				PhoneNoDuplicatedCleanupContactBean bean = (PhoneNoDuplicatedCleanupContactBean) o;
				kinds.add("number " + bean.getDuplicatedPhoneNum() + " x" + bean.getDuplicatedBeans().size());
			} else {
				kinds.add(o.getClass().getSimpleName());
			}
		}
		// Sorted, so the check does not depend on the order in which the finder reports.
		java.util.Collections.sort(kinds);
		// Both forms of 138 0013 8000 are reported as +8613800138000.
		assertEquals("[EmptyCleanupContactBean, name 李四 x2, number +8613800138000 x2]", kinds.toString());
	}

	// ------------------------------------------------------------------ 7. ContactSaveService

	@Test
	public void contactSaveServiceJoinsAndStartsTheCallback() throws Exception {
		long first = ContactsProviderStub.addContact(cr, "张三", "13800000001");
		long second = ContactsProviderStub.addContact(cr, "张三丰", "13800000001");
		Intent callback = new Intent(app, ContactCleanupActivity.class);
		// After the join only the first contact's name, 张三, remains.
		Intent join = ContactJoinSaveService.createJoinContactsIntent(app, (int) first, (int) second, true, callback);
		// handleIntent runs the service's work at once on this thread.
		Robolectric.buildIntentService(ContactSaveService.class, join).create().handleIntent();
		// Idles for 100 ms, so the toast posted by the service gets shown.
		Host.idleUntil(() -> false, 100);
		assertEquals("联系人已合并", ShadowToast.getTextOfLatestToast());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactCleanupActivity.class.getName(), started.getComponent().getClassName());
		// Started from a service, outside any activity, the callback needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("[张三]", contactNames().toString());
	}

	// ------------------------------------------------------------------ helpers

	private ListView openCleanup(MainActivity main) throws Exception {
		// The cleanup screen is reached from settings, through contact_margin_btn.
		main.findViewById(R.id.setting_tab).performClick();
		Host.idleUntil(() -> main.findViewById(R.id.contact_margin_btn) != null, 2000);
		main.findViewById(R.id.contact_margin_btn).performClick();
		Activity next = Host.awaitNext(2000);
		assertTrue(String.valueOf(next), next instanceof ContactCleanupActivity);
		return next.findViewById(R.id.cleanup_contacts);
	}

	private static int beansLeft(ListView cleanup) {
		int count = cleanup.getAdapter().getCount();
		// A single row that is an EmptyLinearLayout is the empty-list placeholder and counts as 0.
		// Any other count is taken as it is, so one real group still counts as 1.
		return count == 1 && cleanup.getAdapter().getView(0, null, cleanup) instanceof EmptyLinearLayout ? 0 : count;
	}

	private static String emptyLabel(ListView cleanup) {
		assertEquals(1, cleanup.getAdapter().getCount());
		View row = cleanup.getAdapter().getView(0, null, cleanup);
		// The placeholder's label is its first child.
		return ((TextView) ((android.view.ViewGroup) row).getChildAt(0)).getText().toString();
	}

	private DetailActivity open(ListView rows, int position) throws Exception {
		// performItemClick fires the list's item listener, and the activity it started is then
		// fetched with Host.startNext.
		rows.performItemClick(row(rows, position), position, position);
		return (DetailActivity) Host.startNext();
	}

	private static View row(ListView rows, int position) {
		// A fresh row from the adapter, with no recycled view, so rows off screen can be read too.
		return rows.getAdapter().getView(position, null, rows);
	}

	private static String rankRow(ListView ranks, int position) {
		View row = ranks.getAdapter().getView(position, null, ranks);
		// Name and like count joined by a space, e.g. 小张 2人喜欢.
		return ((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.number)).getText();
	}

	private static List<String> names(ListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((ContactBean) adapter.getItem(i)).getDisplayName());
		}
		return names;
	}

	/** The section letter each row shows, "-" where it shows none. */
	private static String sections(ListView rows) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			TextView alpha = row(rows, i).findViewById(R.id.alpha);
			sb.append(i == 0 ? "" : " ").append(alpha.getVisibility() == View.VISIBLE ? alpha.getText() : "-");
		}
		return sb.toString();
	}

	private List<String> contactNames() {
		List<String> names = new ArrayList<String>();
		// Sorted by the localized sort key, the order in which the expected name lists are
		// written.
		Cursor c = cr.query(Contacts.CONTENT_URI, new String[] { Contacts.DISPLAY_NAME }, null, null,
				Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc");
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		return names;
	}

	private int storedContactsCount() {
		// The count the app keeps on its signed-in user after an upload; tests wait on it to know
		// that the upload is over.
		return ((KKContactApplication) app).getLoginAppUserInfo().getContactsCount();
	}

	/** What ContactDownloadAsync returns: the number of contacts it added, -1 on an error. */
	private int download(AppUserInfo user) throws Exception {
		// get waits up to 8 s and throws TimeoutException after that.
		return new ContactDownloadAsync(app, new android.os.Handler()).execute(user).get(8, TimeUnit.SECONDS);
	}

	/** The signed-in user's address book, uploaded as the app does it. */
	private void upload() throws Exception {
		// A message with what 1 marks success. The slot starts at 0, so any other message keeps
		// the wait going.
		final int[] result = { 0 };
		new ContactListAsyncTask(app, ((KKContactApplication) app).getLoginAppUserInfo(), new android.os.Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				result[0] = msg.what;
			}
		}).execute();
		assertTrue(Host.idleUntil(() -> result[0] == 1, 8000));
	}

	/** Adds a data row to the contact's raw contact: values for data1, data2, ... (null to skip). */
	private void data(long contactId, String mimeType, String... columns) {
		ContentValues values = new ContentValues();
		// Data rows hang on a raw contact, so the contact id is first turned into its raw contact
		// id.
		values.put(Data.RAW_CONTACT_ID, rawOf(contactId));
		values.put(Data.MIMETYPE, mimeType);
		for (int i = 0; i < columns.length; i++) {
			if (columns[i] != null) {
				// Index 0 goes to data1 and index 1 to data2, so a null still keeps its place in
				// the numbering.
				values.put("data" + (i + 1), columns[i]);
			}
		}
		cr.insert(Data.CONTENT_URI, values);
	}

	private void photo(long contactId) throws Exception {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawOf(contactId));
		values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		// The PNG bytes go in as the photo blob.
		values.put(Photo.PHOTO, png());
		cr.insert(Data.CONTENT_URI, values);
	}

	private long rawOf(long contactId) {
		// The first raw contact of the given contact.
		Cursor c = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, RawContacts.CONTACT_ID + "=?",
				new String[] { String.valueOf(contactId) }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	private static byte[] png() throws Exception {
		// An 8×8 image with one pixel set, encoded as PNG in memory.
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, 0xff0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A contact as the server hands it back (the JSON ContactUploadAdapter builds). */
	private static JSONObject downloaded(String first, String last, String phone) throws Exception {
		JSONObject json = new JSONObject().put("first_name", first).put("last_name", last);
		if (phone != null) {
			// phone is a list of label/value objects; when phone is null the key is left out, so
			// only the name can match.
			json.put("phone", new JSONArray().put(new JSONObject().put("label", "mobile").put("value", phone)));
		}
		return json;
	}

	private static JSONObject serverUser(JSONObject user) throws Exception {
		// users/show answers with the user under the user key.
		return api("users/show?" + Host.auth(user)).getJSONObject("user");
	}

	/** The uploaded contact with that first name, as the server gives it back. */
	private static JSONObject serverContact(JSONObject user, String firstName) throws Exception {
		// Reads page 1 only, which holds the few contacts these tests upload.
		JSONArray all = api("contact_download?app_user_id=" + user.getInt("id") + "&token=" + Host.enc(user.getString("openid"))
				+ "&page=1").getJSONArray("contact_array");
		for (int i = 0; i < all.length(); i++) {
			if (firstName.equals(all.getJSONObject(i).optString("first_name"))) {
				return all.getJSONObject(i);
			}
		}
		throw new AssertionError(firstName + " not on the server: " + all);
	}

	private static void love(JSONObject user, String phone) throws Exception {
		JSONObject answer = api("love/update?userid=" + user.getInt("id") + "&token=" + Host.enc(user.getString("openid"))
				+ "&phone=" + Host.enc(user.getString("phone")) + "&love_phone=" + Host.enc(phone) + "&add=1");
		// Status 1 means accepted, and the whole answer becomes the failure message.
		assertEquals(answer.toString(), 1, answer.getInt("status"));
	}

	/** Gives the user an avatar, as ProfileActivity uploads it. */
	private static void avatar(JSONObject user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(API + "users/edit_avatar?" + Host.auth(user)).openConnection();
		c.setDoOutput(true);
		// The body is built by hand as multipart/form-data with the boundary XyZ: the opening
		// boundary, the part headers, a blank line, the PNG, then the closing --XyZ--.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		// Closing the stream ends the request body before Host.read takes the answer.
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"a.png\"\r\n"
					+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
			out.write(png());
			out.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		}
		assertEquals(1, new JSONObject(Host.read(c)).getInt("status"));
	}

	private static JSONObject api(String pathAndQuery) throws Exception {
		// A GET through Host.get, parsed as a JSON object.
		return new JSONObject(Host.get(API + pathAndQuery));
	}
}
