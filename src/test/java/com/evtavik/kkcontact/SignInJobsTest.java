/*
 * Runs the sign-in flows (WeChat, QQ and Weibo), phone binding, the settings tab, logout and the
 * guide pages from their screens. Each sign-in service's SDK classes expose static fields: the
 * account name a sign-in will return, and switches that make the next sign-in cancel or fail. boot
 * sets all of these fresh before every test, and a test flips a switch just before the tap it
 * wants to fail. The signed-in user is read with Host.storedUser and is kept in Host.prefs under
 * login_app_user; tests edit that entry directly to sign out or to put a user in place.
 */
package com.evtavik.kkcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evtavik.kkcontact.services.ChatService;
import com.evtavik.kkcontact.stub.Host;
import com.evtavik.kkcontact.stub.HostRunner;
import com.evtavik.kkcontact.stub.StubServer;
import com.evtavik.kkcontact.util.Constants;
import com.evtavik.kkcontact.wbapi.WBEntryActivity;
import com.evtavik.kkcontact.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** The sign-in jobs of issue 8 (WeChat, QQ, Weibo, binding a phone, settings, logout, guide), from their screens. */
@RunWith(HostRunner.class)
public class SignInJobsTest {

	/**
	 * Set in boot; used to build screens and to read the activities and services the code under
	 * test starts or stops.
	 */
	private Application app;
	/** The server lives as long as the JVM, so every test signs in with accounts of its own. */
	private String account;

	@Before
	public void boot() throws Exception {
		Host.boot();
		app = RuntimeEnvironment.getApplication();
		// Each SDK derives its ids from this name with a prefix of its own (wx-, qq-, wbtoken-),
		// and the tests rebuild those ids to check what was stored.
		account = "u" + System.nanoTime();
		WXAPIFactory.account = account;
		Tencent.account = account;
		WeiboAuth.account = account;
		// Every switch is cleared here, so a failure forced by one test cannot carry into the
		// next.
		WXAPIFactory.cancelNextAuth = WXAPIFactory.denyNextAuth = false;
		Tencent.cancelNextLogin = Tencent.failNextLogin = UserInfo.failNextUserInfo = false;
		WeiboAuth.cancelNextAuth = WeiboAuth.failNextAuth = false;
		// Ends any QQ session left valid by an earlier test; a valid session changes what a tap on
		// the QQ button does, as qqSignInAgainWhileTheQqSessionIsStillValid shows.
		Tencent.createInstance(Constants.QQ_APP_ID, app).logout(app);
	}

	// ---------------------------------------------------------------- WeChat

	@Test
	public void weChatSignInRegistersTheUserAndAsksForAPhone() throws Exception {
		Host.loginScreen().findViewById(R.id.weixin_login_btn).performClick();
		// The WeChat answer arrives as WXEntryActivity, which registers the user and then gives
		// way to the phone screen.
		Activity weChatAnswer = Host.startNext();
		assertTrue(String.valueOf(weChatAnswer), weChatAnswer instanceof WXEntryActivity);

		assertTrue(Host.awaitNext(5000) instanceof PhoneNoRegisteActivity);
		assertTrue(weChatAnswer.isFinishing());
		JSONObject user = Host.storedUser();
		assertEquals("weixin", user.getString("from"));
		assertEquals(account, user.getString("nickname"));
		// The tokens are kept as a JSON string inside the stored user, so they are parsed a second
		// time.
		assertEquals("wx-" + account, new JSONObject(user.getString("access_token_json")).getString("openid"));
	}

	@Test
	public void weChatCancelShowsItsToastAndARefusalClosesQuietly() throws Exception {
		LoginActivity login = Host.loginScreen();
		WXAPIFactory.cancelNextAuth = true;
		login.findViewById(R.id.weixin_login_btn).performClick();
		Activity cancelled = Host.startNext();
		assertEquals("操作已取消", ShadowToast.getTextOfLatestToast());
		assertTrue(cancelled.isFinishing());

		// Reset, so the null check below proves the refusal showed no toast at all.
		ShadowToast.reset();
		WXAPIFactory.denyNextAuth = true;
		login.findViewById(R.id.weixin_login_btn).performClick();
		Activity denied = Host.startNext();
		assertTrue(denied.isFinishing());
		assertNull(ShadowToast.getLatestToast());
		assertNull(Host.storedUser());
	}

	// ---------------------------------------------------------------- QQ

	@Test
	public void qqSignInRegistersTheUserAndAsksForAPhone() throws Exception {
		LoginActivity login = Host.loginScreen();
		login.findViewById(R.id.qq_login_btn).performClick();
		// QQ signs in without an entry screen, and its success toast is shown at once, before the
		// server registration completes.
		assertEquals("QQ登录成功", ShadowToast.getTextOfLatestToast());

		assertTrue(Host.awaitNext(5000) instanceof PhoneNoRegisteActivity);
		assertTrue(login.isFinishing());
		JSONObject user = Host.storedUser();
		assertEquals("qq", user.getString("from"));
		assertEquals(account, user.getString("nickname"));
		assertEquals("qq-" + account, new JSONObject(user.getString("access_token_json")).getString("openid"));
	}

	@Test
	public void qqSignInAgainWhileTheQqSessionIsStillValid() throws Exception {
		LoginActivity login = Host.loginScreen();
		// The QQ sign-in itself succeeds, but fetching the profile fails, which leaves the QQ
		// session valid.
		UserInfo.failNextUserInfo = true;
		assertEquals("登录QQ失败 ", Host.toastOnClick(login.findViewById(R.id.qq_login_btn)));
		login.findViewById(R.id.qq_login_btn).performClick();
		// The second tap reuses that still-valid session and completes the sign-in.
		assertTrue("a second tap signs in", Host.awaitNext(5000) instanceof PhoneNoRegisteActivity);
	}

	@Test
	public void qqCancelAndErrorsShowTheirToastsAndKeepTheButtonsClickable() throws Exception {
		LoginActivity login = Host.loginScreen();
		Tencent.cancelNextLogin = true;
		// Each forced failure shows its own toast, and the screen stays open with all three
		// buttons still clickable and no user stored.
		assertEquals("Request Canceled", Host.toastOnClick(login.findViewById(R.id.qq_login_btn)));
		Tencent.failNextLogin = true;
		assertEquals("onError:QQ could not sign in", Host.toastOnClick(login.findViewById(R.id.qq_login_btn)));

		// signed in at QQ, but its profile fails: failCallback
		UserInfo.failNextUserInfo = true;
		assertEquals("登录QQ失败 ", Host.toastOnClick(login.findViewById(R.id.qq_login_btn)));
		assertTrue(login.findViewById(R.id.qq_login_btn).isClickable());
		assertTrue(login.findViewById(R.id.weixin_login_btn).isClickable());
		assertTrue(login.findViewById(R.id.weibo_login_btn).isClickable());
		assertNull(Host.storedUser());
		assertFalse(login.isFinishing());
	}

	// ---------------------------------------------------------------- Weibo

	@Test
	public void weiboSignInRegistersTheUserAndAsksForAPhone() throws Exception {
		LoginActivity login = Host.loginScreen();
		login.findViewById(R.id.weibo_login_btn).performClick();

		assertTrue(Host.awaitNext(5000) instanceof PhoneNoRegisteActivity);
		assertTrue(login.isFinishing());
		JSONObject user = Host.storedUser();
		assertEquals("weibo", user.getString("from"));
		assertEquals(account, user.getString("nickname"));
		assertEquals("wbtoken-" + account, new JSONObject(user.getString("access_token_json")).getString("access_token"));
	}

	@Test
	public void weiboCancelAndErrorShowTheirToasts() throws Exception {
		LoginActivity login = Host.loginScreen();
		WeiboAuth.cancelNextAuth = true;
		// A cancelled Weibo sign-in shows the same toast as a failed check, while a real error
		// shows the exception's message.
		assertEquals("登录验证失败", Host.toastOnClick(login.findViewById(R.id.weibo_login_btn)));
		WeiboAuth.failNextAuth = true;
		assertEquals("Auth Exception:authorization failed", Host.toastOnClick(login.findViewById(R.id.weibo_login_btn)));
		assertNull(Host.storedUser());
	}

	@Test
	public void weiboEntryExchangesAnAuthCodeAndARefusedCodeReturnsToLogin() throws Exception {
		Activity entry = Robolectric.buildActivity(WBEntryActivity.class,
				new Intent(app, WBEntryActivity.class).putExtra("auth_code", "wbcode-" + account)).setup().get();
		assertTrue(Host.awaitNext(5000) instanceof PhoneNoRegisteActivity);
		assertTrue(entry.isFinishing());
		assertEquals("weibo", Host.storedUser().getString("from"));

		entry = Robolectric.buildActivity(WBEntryActivity.class,
				new Intent(app, WBEntryActivity.class).putExtra("auth_code", "refused")).setup().get();
		assertTrue(Host.awaitNext(5000) instanceof LoginActivity);
		assertEquals("Fail to get Access Token From Weibo", ShadowToast.getTextOfLatestToast());
		assertTrue(entry.isFinishing());
	}

	// ---------------------------------------------------------------- binding a phone

	@Test
	public void aNewUserBindsAPhoneAndSigningInAgainFindsTheSameUser() throws Exception {
		Host.loginScreen().findViewById(R.id.weixin_login_btn).performClick();
		Host.startNext();
		Activity phoneScreen = Host.awaitNext(5000);
		assertTrue(String.valueOf(phoneScreen), phoneScreen instanceof PhoneNoRegisteActivity);
		int id = Host.storedUser().getInt("id");

		// The prefix plus the first 8 digits of nanoTime give an 11-digit number that is new for
		// each run.
		String phone = "139" + String.valueOf(System.nanoTime()).substring(0, 8);
		Host.fill(phoneScreen, R.id.phone_num, phone);
		assertEquals("验证码已发送，请查收短信", Host.toastOnClick(phoneScreen.findViewById(R.id.send_code_btn)));
		// StubServer.lastCode gives the code sent to that number, so the test can type it as a
		// user would.
		Host.fill(phoneScreen, R.id.verify_code, StubServer.lastCode(phone));
		phoneScreen.findViewById(R.id.verify_code_btn).performClick();
		assertTrue(Host.awaitNext(5000) instanceof MainActivity);
		// The phone is stored with +86 in front, and the id stays the same, so binding updates the
		// user instead of creating a new one.
		assertEquals("+86" + phone, Host.storedUser().getString("phone"));
		assertEquals(id, Host.storedUser().getInt("id"));

		// signed out on this phone, in again with the same WeChat account: the user has a phone now
		Host.prefs().edit().remove("login_app_user").commit();
		Host.loginScreen().findViewById(R.id.weixin_login_btn).performClick();
		Host.startNext();
		// Because that user now has a phone, the sign-in goes straight to MainActivity and skips
		// the phone screen.
		assertTrue(Host.awaitNext(5000) instanceof MainActivity);
		assertEquals(id, Host.storedUser().getInt("id"));
		assertEquals("+86" + phone, Host.storedUser().getString("phone"));
	}

	// ---------------------------------------------------------------- settings tab

	@Test
	public void settingsTabShowsTheUserAndOpensEachEntry() throws Exception {
		// a QQ user with an avatar and one good on sale, stored as the app stores a signed-in user
		JSONObject user = new JSONObject(Host.get("https://www.contacts-app.example/api/users/oauth_register?from=qq&openid=qq-"
				+ account + "&nickname=" + account + "&sex=1&avatar=http://www.market.example/images/qq-" + account
				+ ".png&uuid=t")).getJSONObject("user");
		// Uses the token the registration returned to add one good, then reads the user again so
		// the stored copy includes the new release count.
		String auth = "user_id=" + user.getInt("id") + "&token=" + user.getString("openid");
		new JSONObject(Host.get("https://www.contacts-app.example/api/goods/update?" + auth
				+ "&name=lamp&price=10&express=0&detail=d&cate_id=1"));
		user = new JSONObject(Host.get("https://www.contacts-app.example/api/users/show?" + auth)).getJSONObject("user");
		Host.prefs().edit().putString("login_app_user", user.toString()).commit();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.setting_tab).performClick();
		Host.idleUntil(() -> main.findViewById(R.id.nickname) != null, 2000);
		assertEquals(account, Host.text(main, R.id.nickname));
		assertEquals("1", Host.text(main, R.id.release_count));
		assertEquals("0", Host.text(main, R.id.sold_count));
		assertEquals("0", Host.text(main, R.id.bought_count));
		ImageView avatar = (ImageView) main.findViewById(R.id.app_user_avatar);
		assertTrue("avatar loaded", Host.idleUntil(
				() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.touxiang, 5000));

		// Cleared so each assertOpens reads only the screen its own tap started.
		shadowOf(app).clearNextStartedActivities();
		assertOpens(parent(avatar), ProfileActivity.class, -1);
		// The count rows map to good types 2 (released), 4 (sold) and 3 (bought), and the
		// favourites button maps to type 5.
		assertOpens(parent(main.findViewById(R.id.release_count)), GoodListActivity.class, 2);
		assertOpens(parent(main.findViewById(R.id.sold_count)), GoodListActivity.class, 4);
		assertOpens(parent(main.findViewById(R.id.bought_count)), GoodListActivity.class, 3);
		assertOpens(main.findViewById(R.id.favorite_btn), GoodListActivity.class, 5);
		assertOpens(row(main, R.string.setting_cash_label), CashActivity.class, -1);
		assertOpens(main.findViewById(R.id.contact_margin_btn), ContactCleanupActivity.class, -1);
		// The two contact entries start no screen; they answer with toasts.
		assertEquals(main.getString(R.string.contact_async_success_msg),
				Host.toastOnClick(main.findViewById(R.id.contact_async_btn)));
		assertEquals(main.getString(R.string.contact_download_and_merge_msg),
				Host.toastOnClick(main.findViewById(R.id.contact_download_btn)));
	}

	// ---------------------------------------------------------------- logout

	@Test
	public void logoutDropsTheUserStopsChatAndLeadsToLogin() throws Exception {
		Host.storeUser("137" + String.valueOf(System.nanoTime()).substring(0, 8), "pw");
		logoutFromSettings();

		assertNull(Host.storedUser());
		// Logout must stop the chat service as well as drop the stored user.
		assertEquals(ChatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(Host.startNext() instanceof LoginActivity);
		shadowOf(app).clearNextStartedActivities();
		// With no stored user, the welcome screen must lead to the login screen too.
		Robolectric.buildActivity(WelcomActivity.class).setup();
		assertTrue(Host.awaitNext(3000) instanceof LoginActivity);
	}

	@Test
	public void logoutOfQqAndWeiboUsersEndsTheirSessionWithTheService() throws Exception {
		Host.loginScreen().findViewById(R.id.qq_login_btn).performClick();
		Host.awaitNext(5000);
		Tencent qq = Tencent.createInstance(Constants.QQ_APP_ID, app);
		// The QQ sign-in leaves a valid session; logout must end it there as well.
		assertTrue(qq.isSessionValid());
		logoutFromSettings();
		assertFalse(qq.isSessionValid());
		assertNull(Host.storedUser());

		Host.loginScreen().findViewById(R.id.weibo_login_btn).performClick();
		Host.awaitNext(5000);
		String show = "https://api.weibo.com/2/users/show.json?access_token=wbtoken-" + account + "&uid=" + account;
		assertEquals(200, status(show));
		logoutFromSettings();
		// The Weibo token is revoked by a request made after logout, so its show call is polled
		// until the service answers 400.
		assertTrue("token revoked", Host.idleUntil(() -> status(show) == 400, 5000));
		assertNull(Host.storedUser());
	}

	// ---------------------------------------------------------------- guide

	@Test
	public void guidePagesSwipeWithTheirIndicatorAndTheLastPageCloses() throws Exception {
		// Building the login screen starts the guide, with three dots and the first dot focused.
		Robolectric.buildActivity(LoginActivity.class).setup();
		Activity guide = Host.startNext();
		assertTrue(String.valueOf(guide), guide instanceof GuideActivity);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewPager);
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.guide_indicator);
		assertEquals(3, dots.getChildCount());
		assertEquals(0, focusedDot(dots));

		swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, focusedDot(dots));
		swipeLeft(pager);
		assertEquals(2, focusedDot(dots));
		assertFalse(guide.isFinishing());

		swipeLeft(pager);
		// A swipe past the last page closes the guide.
		assertTrue(guide.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	private void logoutFromSettings() throws Exception {
		// Waits for the settings tab to supply its logout button, then clears the started
		// activities and services so the caller reads only what logout starts and stops.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.setting_tab).performClick();
		Host.idleUntil(() -> main.findViewById(R.id.logout_btn) != null, 2000);
		shadowOf(app).clearNextStartedActivities();
		shadowOf(app).clearStartedServices();
		main.findViewById(R.id.logout_btn).performClick();
	}

	private void assertOpens(View entry, Class<?> screen, int goodType) {
		entry.performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		// Comparing with null when nothing started gives an assertion failure instead of a
		// NullPointerException.
		assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
		// -1 means the screen takes no good_type, so none is checked.
		if (goodType >= 0) {
			assertEquals(goodType, next.getIntExtra("good_type", -1));
		}
	}

	private static View parent(View view) {
		return (View) view.getParent();
	}

	/** The entry that shows that label (the cash entry has no id). */
	private static View row(Activity activity, int label) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
		// Takes the first view showing the label; a missing label fails here with an index error.
		return found.get(0);
	}

	private static int focusedDot(LinearLayout dots) {
		int focused = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			Drawable d = ((ImageView) dots.getChildAt(i)).getDrawable();
			if (shadowOf(d).getCreatedFromResId() == R.drawable.guide_dot_focus) {
				// More than one focused dot fails the test; no focused dot returns -1.
				assertEquals("one focused dot", -1, focused);
				focused = i;
			}
		}
		return focused;
	}

	private static void swipeLeft(ViewPager pager) throws Exception {
		pager.beginFakeDrag();
		// A drag of 60% of the width to the left, so the pager settles on the next page.
		pager.fakeDragBy(-pager.getWidth() * 0.6f);
		pager.endFakeDrag();
		// Robolectric draws no frames: run the two that end the pager's settle animation
		Host.idleUntil(() -> false, 400);
		pager.computeScroll();
		pager.computeScroll();
		Host.idleUntil(() -> false, 50);
	}

	private static int status(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			int code = connection.getResponseCode();
			connection.disconnect();
			return code;
		} catch (Exception e) {
			// The exception is wrapped so status can be called inside the idleUntil lambda, which
			// cannot throw checked exceptions.
			throw new AssertionError(e);
		}
	}
}
