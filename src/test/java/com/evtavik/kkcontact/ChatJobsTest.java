/*
 * Exercises the app's chat features end to end under Robolectric, with an XMPP server on the host,
 * a second Smack client acting as the other party, and the app's SQLite store. Each test boots the
 * host, creates two random users, and usually starts MainActivity plus its ChatService through
 * openMain before connecting the peer. Messages flow from ChatActivity through the service to the
 * peer's packet collector, and from the peer back into the service, the database, the open chat,
 * the badge and notifications. The helpers read results back from views, stored rows and
 * Robolectric shadows. The rules tests seed c_message directly through store to check counting,
 * previews and broadcast handling without a live peer.
 */
package com.evtavik.kkcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavik.kkcontact.data.CSQLite;
import com.evtavik.kkcontact.fragments.ChatListFragment;
import com.evtavik.kkcontact.image.ImagePagerActivity;
import com.evtavik.kkcontact.model.ContactBean;
import com.evtavik.kkcontact.services.ChatService;
import com.evtavik.kkcontact.stub.Host;
import com.evtavik.kkcontact.stub.HostRunner;
import com.evtavik.kkcontact.stub.StubServer;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/** Issue 6: chat over XMPP against the stand-in ejabberd (stubs/xmpp/ejabberd.sh must be running). */
@RunWith(HostRunner.class)
public class ChatJobsTest {

	/**
	 * The account the app logs in as; its "phone" is the my_id every stored row is written and
	 * queried under.
	 */
	private JSONObject me;
	private JSONObject peer;
	/**
	 * The peer's own Smack connection; it stays null in tests that never call connectPeer, which
	 * quit relies on.
	 */
	private XMPPConnection peerConn;
	/**
	 * Collects only chat-type messages reaching the peer; peerHears polls it.
	 */
	private PacketCollector peerInbox;
	/**
	 * Set by openMain; the service and its private XMPP connection, reached by reflection so tests
	 * can watch or break the login.
	 */
	private ChatService service;
	private XMPPConnection conn;

	@Before
	public void boot() throws Exception {
		Host.boot();
		Random random = new Random();
		// Each run uses fresh random numbers so accounts from earlier runs don't collide; nextInt
		// giving 42 formats as "13900000042", always eleven characters.
		peer = Host.storeUser(String.format("139%08d", random.nextInt(100_000_000)), "secret");
		me = Host.storeUser(String.format("138%08d", random.nextInt(100_000_000)), "secret");
	}

	@After
	public void quit() throws Exception {
		// Only tests that called connectPeer have a peer connection to close.
		if (peerConn != null) {
			peerConn.disconnect();
		}
	}

	@Test
	public void sendReachesThePeerShowsAsSentBubbleAndIsStored() throws Exception {
		openMain();
		connectPeer();
		ChatActivity chat = openChat(peer).get();
		// A blank entry must be refused with a toast and not sent.
		clickSend(chat, "  ");
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		clickSend(chat, "明天见");
		assertEquals("明天见", peerHears().getBody());
		assertEquals("明天见", bubbleText(chat, 0));
		// One stored row, is_send 1, proves the sent text was saved as outgoing.
		assertEquals("1|明天见", messages(peer));
	}

	@Test
	public void receiveIsStoredShownInTheOpenChatCountedInTheBadgeAndNotifiedInTheBackground() throws Exception {
		ActivityController<MainActivity> main = openMain();
		connectPeer();
		// The app must count as in front while the chat is open, so the incoming message is shown
		// rather than notified.
		inFront(true);
		main.pause();
		ActivityController<ChatActivity> chat = openChat(peer);
		peerSays("你好");
		assertTrue(Host.idleUntil(() -> "你好".equals(bubbleText(chat.get(), 0)), 5000));
		// Received while its chat was open, so it is stored as incoming (is_send 0).
		assertEquals("0|你好", messages(peer));
		chat.pause().stop().destroy();
		main.resume();
		TextView badge = main.get().findViewById(R.id.total_num);
		peerSays("人呢");
		// With the chat closed and MainActivity resumed, the next message must raise the badge to
		// 1.
		assertTrue(Host.idleUntil(() -> "1".equals(badge.getText().toString()), 5000));
		assertEquals(View.VISIBLE, badge.getVisibility());
		main.pause();
		// An empty task list makes the app look backgrounded, which is the case that must produce
		// a notification.
		inFront(false);
		peerSays("在吗");
		ShadowNotificationManager notices = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
		assertTrue(Host.idleUntil(() -> notices.size() == 1, 5000));
		assertEquals("在吗", notices.getAllNotifications().get(0).tickerText);
		main.resume();
		// The badge counts both messages received after the chat closed; the first one was read in
		// the open chat.
		assertEquals("2", badge.getText().toString());
	}

	@Test
	public void chatListRowsWelcomeLongPressDeleteAndFriendButton() throws Exception {
		MainActivity main = openMain().get();
		connectPeer();
		main.findViewById(R.id.contacts_tab).performClick();
		// The condition never holds, so this just lets the main looper run for the whole timeout
		// while the list loads.
		Host.idleUntil(() -> false, 200);
		// Before any peer message the list has only the welcome row, with one unread.
		assertEquals(List.of("|T|欢迎你来到KK闲置宝。如果你在使用过程中...|1"), rows(main));
		peerSays("一");
		peerSays("二");
		// Two messages from the peer give a row showing the last text and an unread count of 2.
		String peerRow = peer.getString("nickname") + "|T|二|2";
		assertTrue(rows(main).toString(), Host.idleUntil(() -> rows(main).contains(peerRow), 5000));
		ListView list = main.findViewById(R.id.msgList);
		int at = rows(main).indexOf(peerRow);
		SQLiteDatabase db = new CSQLite(main, "c_message").getWritableDatabase();
		// A row for the same peer under a different my_id, to prove deletion is limited to the
		// logged-in account.
		db.execSQL("insert into c_message(my_id, to_id, body) values('13700000000', ?, '别的账号')", new Object[] {peer.getString("phone")});
		// The long-click listener is called directly with the row's position, then the dialog's
		// first item is chosen and confirmed.
		list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.idleUntil(() -> rows(main).size() == 1, 1000));
		assertEquals("", messages(peer));
		// Only the other account's row for this peer is left.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "c_message", "to_id=?", new String[] {peer.getString("phone")}));
		main.findViewById(R.id.friend_btn).performClick();
		assertEquals(ContactListActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pictureIsUploadedSentAsLinkShownAsPictureListedAsPlaceholderAndOpens() throws Exception {
		MainActivity main = openMain().get();
		connectPeer();
		ChatActivity chat = openChat(peer).get();
		chat.findViewById(R.id.plus_btn).performClick();
		((ViewGroup) chat.findViewById(R.id.more_body)).getChildAt(1).performClick();
		Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
		// An 8x8 PNG in the cache stands for the picked image; it is returned to the chat as the
		// picker's result.
		File picture = new File(chat.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The app uploads the image and sends the peer a link, not the image bytes.
		String link = peerHears().getBody();
		assertTrue(link, link.startsWith("http://chat.chatapp.example/img/"));
		assertEquals("1|" + link, messages(peer));
		peerSays(link);
		// Two children: the app's own sent picture and the same link echoed back by the peer, both
		// drawn as ImageViews.
		assertTrue(Host.idleUntil(() -> msgBox(chat).getChildCount() == 2, 5000));
		for (int i = 0; i < 2; i++) {
			assertTrue(msgBox(chat).getChildAt(i).findViewById(R.id.msgText) instanceof ImageView);
		}
		msgBox(chat).getChildAt(1).findViewById(R.id.msgText).performClick();
		Intent pager = shadowOf(chat).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		// Tapping a picture opens the pager with that link as its first URL.
		assertEquals(link, pager.getStringArrayExtra("image_urls")[0]);
		main.findViewById(R.id.contacts_tab).performClick();
		Host.idleUntil(() -> false, 200);
		// In the chat list a picture link is shown as a placeholder, with nothing unread since the
		// chat was open.
		assertTrue(rows(main).toString(), rows(main).get(0).endsWith("|T|[图片]|0"));
	}

	@Test
	public void contactWhoIsNoUserGetsTheTextBySms() throws Exception {
		ContactBean contact = new ContactBean();
		contact.setDisplayName("老王");
		contact.setPhoneNum(String.format("137%08d", new Random().nextInt(100_000_000)));
		ChatActivity chat = openChat(contact).get();
		TextView name = chat.findViewById(R.id.nickname);
		// The contact is not a registered user, so the title shows the display name once the
		// lookup is done.
		assertTrue(Host.idleUntil(() -> "老王".equals(name.getText().toString()), 5000));
		clickSend(chat, "周末吃饭");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(contact.getFormattedNumber(), sms.getDestinationAddress());
		// Text to a non-user goes by SMS with a suffix appended, while the bubble keeps the plain
		// text.
		assertEquals("周末吃饭【KK闲置宝】", sms.getText());
		assertEquals("周末吃饭", bubbleText(chat, 0));
	}

	@Test
	public void notificationLinkShowsAsNoticeListsItsTitleAndRefreshesTheStoredUser() throws Exception {
		MainActivity main = openMain().get();
		connectPeer();
		main.findViewById(R.id.contacts_tab).performClick();
		ChatActivity chat = openChat(peer).get();
		// The server's balance for this account is changed first, so the notice's arrival can be
		// seen to refresh the stored user from it.
		StubServer.setBalance(me.getString("phone"), 88);
		peerSays("http://m.chatapp.example/notification?title=" + URLEncoder.encode("提现成功", "UTF-8")
				+ "&time=12-01%2009:30&detail=" + URLEncoder.encode("88元已到账", "UTF-8"));
		assertTrue(Host.idleUntil(() -> msgBox(chat).getChildCount() == 1, 5000));
		View notice = msgBox(chat).getChildAt(0);
		assertEquals("提现成功", ((TextView) notice.findViewById(R.id.title)).getText().toString());
		// The notice's query parameters are URL-decoded, so "%20" becomes a space in the time.
		assertEquals("12-01 09:30", ((TextView) notice.findViewById(R.id.time)).getText().toString());
		assertEquals("88元已到账", ((TextView) notice.findViewById(R.id.detail)).getText().toString());
		assertTrue(rows(main).toString(), Host.idleUntil(() -> rows(main).stream().anyMatch(r -> r.contains("|提现成功|")), 5000));
		KKContactApplication app = (KKContactApplication) main.getApplication();
		// The app's logged-in user must pick up the new balance of 88 after the notice arrives.
		assertTrue(Host.idleUntil(() -> app.getLoginAppUserInfo().getBalance() == 88, 5000));
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void unreadCountsReceivedUnreadMessagesAndOpeningAChatReadsThem() throws Exception {
		// Four messages with one peer: one old read incoming, one sent, two unread incoming; plus
		// one unread from another peer.
		store("+8613900000001", 0, 1, "旧的", "2024-05-01 09:00:00");
		store("+8613900000001", 1, 1, "我说的", "2024-05-01 09:01:00");
		store("+8613900000001", 0, 0, "未读一", "2024-05-01 09:02:00");
		store("+8613900000001", 0, 0, "未读二", "2024-05-01 09:03:00");
		store("+8613900000002", 0, 0, "另一个", "2024-05-01 08:00:00");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		TextView badge = main.get().findViewById(R.id.total_num);
		// Badge 3 is the two unread from the first peer plus one from the second; sent and read
		// rows are not counted.
		assertEquals("3", badge.getText().toString());
		main.get().findViewById(R.id.contacts_tab).performClick();
		Host.idleUntil(() -> false, 200);
		// Rows are ordered by latest message, newest first, with each row's unread count.
		assertEquals(List.of("|05-01 09:03|未读二|2", "|05-01 08:00|另一个|1"), rows(main.get()));
		main.pause();
		// Opening and closing the first peer's chat must mark its messages read.
		openChat(new JSONObject().put("phone", "+8613900000001")).pause().stop().destroy();
		main.resume();
		// Only the second peer's unread message still counts.
		assertEquals("1", badge.getText().toString());
		assertEquals("|05-01 09:03|未读二|0", rows(main.get()).get(0));
	}

	@Test
	public void chatListPreviewKeepsTwentyCharactersAndNamesPicturesAndNotices() throws Exception {
		store("+8613900000001", 0, 1, "12345678901234567890", "2024-05-01 09:04:00");
		store("+8613900000002", 0, 1, "一二三四五六七八九十一二三四五六七八九十一", "2024-05-01 09:03:00");
		store("+8613900000003", 1, 1, "http://chat.chatapp.example/img/7.jpg", "2024-05-01 09:02:00");
		store("+8613900000004", 0, 1, "http://m.chatapp.example/notification?title=%E5%B7%B2%E5%8F%91%E8%B4%A7"
				+ "&time=05-01&detail=x", "2024-05-01 09:01:00");
		store("+8613900000005", 0, 1, "http://m.chatapp.example/notification?time=05-01", "2024-05-01 09:00:00");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.contacts_tab).performClick();
		Host.idleUntil(() -> false, 200);
		// Twenty characters are kept whole; twenty-one are cut to twenty plus "...". A picture
		// link shows the placeholder, a notice shows its decoded title, and a notice without a
		// title shows an empty preview.
		assertEquals(List.of("|05-01 09:04|12345678901234567890|0", "|05-01 09:03|一二三四五六七八九十一二三四五六七八九十...|0",
				"|05-01 09:02|[图片]|0", "|05-01 09:01|已发货|0", "|05-01 09:00||0"), rows(main));
	}

	@Test
	public void contactOnceStoredAsNoUserWhoHasRegisteredGetsTheTextOnlineNotBySms() throws Exception {
		// The helper's database also holds c_user; the row stored there marks the peer as not
		// online.
		SQLiteDatabase db = new CSQLite(RuntimeEnvironment.getApplication(), "c_message").getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("my_id", me.getString("phone"));
		values.put("to_id", peer.getString("phone"));
		values.put("display_name", "小李");
		values.put("online", 0);
		db.insert("c_user", null, values);
		ContactBean contact = new ContactBean();
		// The contact carries the peer's number without its first three characters, and the send
		// is still expected to go to the peer's full phone.
		contact.setPhoneNum(peer.getString("phone").substring(3));
		ChatActivity chat = openChat(contact).get();
		// Opening the chat must find that the contact is now registered and update the stored
		// online flag to 1.
		assertTrue(Host.idleUntil(() -> online(db) == 1, 5000));
		Object lastSms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		clickSend(chat, "在吗");
		// The online send goes out as this package's send broadcast, with the peer as to_id.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.evtavik.kkcontact.action.send".equals(i.getAction())).findFirst().get();
		assertEquals(peer.getString("phone"), sent.getStringExtra("to_id"));
		assertEquals(chat.getPackageName(), sent.getPackage());
		// The same SMS params object as before the send means no SMS went out.
		assertSame(lastSms, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void anotherAppsBroadcastPutsNothingIntoTheChat() throws Exception {
		ChatActivity chat = openChat(peer).get();
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.app";
		shadowOf(chat.getPackageManager()).installPackage(other);
		// A broadcast from another package's context, carrying a fake incoming message for this
		// peer.
		chat.createPackageContext("com.other.app", 0).sendBroadcast(new Intent("com.evtavik.kkcontact.action.accept")
				.putExtra("to_id", peer.getString("phone")).putExtra("content", "假消息"));
		Host.idleUntil(() -> false, 200);
		// The chat must ignore it and show no bubble.
		assertEquals(0, msgBox(chat).getChildCount());
	}

	@Test
	public void chatListLetsGoOfItsReceiverWithItsScreen() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.contacts_tab).performClick();
		main.pause().stop().destroy();
		// Once its screen is destroyed, the chat list's receiver must no longer be registered.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(w -> w.broadcastReceiver instanceof ChatListFragment.AcceptReceiver));
	}

	@Test
	public void failedSendIsShownAndADestroyedServiceLeavesTheServerForGood() throws Exception {
		openMain();
		ChatActivity chat = openChat(peer).get();
		Field field = ChatService.class.getDeclaredField("connecting");
		field.setAccessible(true);
		// The service's private reconnect flag, set by hand below so that the send meets a closed
		// connection.
		AtomicBoolean connecting = (AtomicBoolean) field.get(service);
		connecting.set(true); // a reconnect is still under way
		conn.disconnect();
		clickSend(chat, "在吗");
		// The send to a dropped connection must surface as a failure toast.
		assertTrue(Host.idleUntil(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()), 2000));
		connecting.set(false);
		// Clearing the flag lets the service log in again within the wait.
		assertTrue(Host.idleUntil(() -> conn.isAuthenticated(), 10000));
		service.onDestroy();
		// After onDestroy the connection must close and must stay closed for the next 4000, with
		// no reconnect.
		assertTrue(Host.idleUntil(() -> !conn.isConnected(), 5000));
		assertFalse(Host.idleUntil(() -> conn.isConnected(), 4000));
	}

	// ---------------------------------------------------------------- helpers

	/** MainActivity, and the ChatService it starts, started as Android would; waits for the service's login. */
	private ActivityController<MainActivity> openMain() throws Exception {
		// setup drives the activity through create, start and resume; the service it asked for is
		// then started by hand.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		service = Robolectric.buildService(ChatService.class, intent).create().startCommand(0, 1).get();
		Field field = ChatService.class.getDeclaredField("conn");
		field.setAccessible(true);
		conn = (XMPPConnection) field.get(service);
		assertTrue("ChatService logged in", Host.idleUntil(
				() -> conn.isAuthenticated() && !ChatManager.getInstanceFor(conn).getChatListeners().isEmpty(), 10000));
		return main;
	}

	/** The other party: a plain Smack client, registered in-band as ChatService does (phone, openid). */
	private void connectPeer() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("msgsrv.example", 5222);
		// The peer connects in plain text on port 5222, with TLS turned off.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		peerConn = new XMPPTCPConnection(config);
		peerConn.connect();
		AccountManager.getInstance(peerConn).createAccount(peer.getString("phone"), peer.getString("openid"));
		peerConn.login(peer.getString("phone") + "@msgsrv.example", peer.getString("openid"));
		// Created after login, the collector only holds chat messages received from now on.
		peerInbox = peerConn.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
	}

	/** Whether the app is in front, as ActivityManager tells ChatService. */
	private void inFront(boolean front) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(service, MainActivity.class);
		// ChatService asks ActivityManager for running tasks; one task topped by MainActivity
		// means in front, none means background.
		shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(front ? List.of(task) : List.of());
	}

	private void peerSays(String text) throws Exception {
		// Each call opens a new chat to the app user's JID with no listener; replies are read
		// through peerInbox.
		ChatManager.getInstanceFor(peerConn).createChat(me.getString("phone") + "@msgsrv.example", null)
				.sendMessage(text);
	}

	private Message peerHears() throws Exception {
		Message[] got = new Message[1];
		// A one-slot array lets the lambda keep the polled message; pollResult returns null while
		// the collector is empty, so polling repeats until the wait ends.
		assertTrue("the peer got a message", Host.idleUntil(() -> (got[0] = (Message) peerInbox.pollResult()) != null, 10000));
		// The sender must be the app's account; startsWith allows a resource after the bare JID.
		assertTrue(got[0].getFrom().startsWith(me.getString("phone") + "@msgsrv.example"));
		return got[0];
	}

	private static ActivityController<ChatActivity> openChat(JSONObject user) {
		ContactBean contact = new ContactBean();
		// The user JSON is handed to the contact as a string, as ChatActivity receives it in the
		// "contact" extra.
		contact.setUser(user.toString());
		return openChat(contact);
	}

	private static ActivityController<ChatActivity> openChat(ContactBean contact) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		intent.putExtra("contact", contact);
		// setup runs the chat through create, start and resume, so it is visible and sending.
		return Robolectric.buildActivity(ChatActivity.class, intent).setup();
	}

	private static void clickSend(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.send_txt)).setText(text);
		chat.findViewById(R.id.send_button).performClick();
	}

	private static LinearLayout msgBox(ChatActivity chat) {
		return chat.findViewById(R.id.msgBox);
	}

	private static String bubbleText(ChatActivity chat, int index) {
		View bubble = msgBox(chat).getChildAt(index);
		// Returns null when no bubble exists at that index yet, so waits can poll before it
		// appears.
		return bubble == null ? null : ((TextView) bubble.findViewById(R.id.msgText)).getText().toString();
	}

	/** The chat list's rows as shown, "name|time|body|unread" (unread "" when its tooltip is hidden); T for a time of this minute or the last. */
	private static List<String> rows(MainActivity main) {
		ListView list = main.findViewById(R.id.msgList);
		SimpleDateFormat minute = new SimpleDateFormat("MM-dd HH:mm");
		// A time in the current or previous minute becomes "T", so rows written just now compare
		// the same across a minute boundary.
		List<String> now = List.of(minute.format(new Date()), minute.format(new Date(System.currentTimeMillis() - 60000)));
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row each time.
			View row = list.getAdapter().getView(i, null, list);
			TextView tooltip = row.findViewById(R.id.tooltip);
			String time = ((TextView) row.findViewById(R.id.time)).getText().toString();
			rows.add(((TextView) row.findViewById(R.id.name)).getText() + "|" + (now.contains(time) ? "T" : time)
					+ "|" + ((TextView) row.findViewById(R.id.body)).getText() + "|"
					+ (tooltip.getVisibility() == View.VISIBLE ? tooltip.getText() : "0"));
		}
		return rows;
	}

	/** A stored message from an earlier session. */
	private void store(String toId, int isSend, int isRead, String body, String datetime) throws Exception {
		ContentValues values = new ContentValues();
		values.put("my_id", me.getString("phone"));
		values.put("to_id", toId);
		values.put("is_send", isSend);
		values.put("is_read", isRead);
		values.put("body", body);
		values.put("datetime", datetime);
		// Each call opens the helper again and inserts one row under the app account's my_id.
		new CSQLite(RuntimeEnvironment.getApplication(), "c_message").getWritableDatabase().insert("c_message", null, values);
	}

	private int online(SQLiteDatabase db) {
		try (Cursor c = db.rawQuery("select online from c_user", null)) {
			// Returns -1 when c_user has no row, otherwise the online flag of the first row.
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	/** The stored conversation with that user, "is_send|body" per message. */
	private String messages(JSONObject user) throws Exception {
		SQLiteDatabase db = new CSQLite(RuntimeEnvironment.getApplication(), "c_message").getReadableDatabase();
		StringBuilder text = new StringBuilder();
		// Only this account's rows with that user, oldest first by id.
		try (Cursor c = db.query("c_message", new String[] {"is_send", "body"}, "my_id=? and to_id=?",
				new String[] {me.getString("phone"), user.getString("phone")}, null, null, "id asc")) {
			while (c.moveToNext()) {
				// Rows are joined with commas, e.g. "1|a,0|b"; with no rows the result is "",
				// which the delete test checks.
				text.append(text.length() > 0 ? "," : "").append(c.getInt(0)).append('|').append(c.getString(1));
			}
		}
		return text.toString();
	}
}
