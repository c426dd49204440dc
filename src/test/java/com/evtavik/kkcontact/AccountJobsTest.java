/*
 * Robolectric tests, run with HostRunner, that drive the account screens the way a user would:
 * registering, logging in, resetting a password with an SMS code, the main screen's user refresh
 * and location report, the update offer, the push client id upload and pushed messages. Each test
 * starts from Host.boot and fills forms with Host.fill. The app is judged by its toasts, by the
 * next started activity, by the user from Host.storedUser and by what StubServer recorded.
 * Background work is awaited with Host.idleUntil or with awaitAsyncTasks.
 */
package com.evtavik.kkcontact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.evtavik.kkcontact.stub.Host;
import com.evtavik.kkcontact.stub.HostRunner;
import com.evtavik.kkcontact.stub.StubServer;
import com.evtavik.kkcontact.util.DeviceUtil;
import com.igexin.sdk.PushManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/** The account jobs of issue 3, run from their screens against the stand-in server. */
@RunWith(HostRunner.class)
public class AccountJobsTest {

	private Application app;

	@Before
	public void boot() throws Exception {
		Host.boot();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void registerStoresTheUserAndOpensMain() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		Host.fill(register, R.id.phone_num, "13900030001");
		Host.fill(register, R.id.password, "pw1");
		register.findViewById(R.id.register_btn).performClick();

		assertTrue(Host.awaitNext(5000) instanceof MainActivity);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertEquals("+8613900030001", Host.storedUser().getString("phone"));
	}

	@Test
	public void registerFormsAndASecondRegistrationOfOnePhone() throws Exception {
		// The checks fire one at a time in form order: empty phone, then a number the app refuses
		// (12345678901), then empty password, and only then the server's already-registered
		// answer. Each step is asserted by the toast that click shows.
		registered("13900030002", "pw2");
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		assertEquals("请输入手机号码", Host.toastOnClick(register.findViewById(R.id.register_btn)));
		Host.fill(register, R.id.phone_num, "12345678901");
		assertEquals("请输入正确的手机号码", Host.toastOnClick(register.findViewById(R.id.register_btn)));
		Host.fill(register, R.id.phone_num, "13900030002");
		assertEquals("请输入密码", Host.toastOnClick(register.findViewById(R.id.register_btn)));

		Host.fill(register, R.id.password, "other");
		assertEquals("该手机号码已注册，请直接登录", Host.toastOnClick(register.findViewById(R.id.register_btn)));
		// A refused registration starts no activity. Because registered removed the signed-in
		// user, it also leaves no user stored.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(Host.storedUser());
	}

	@Test
	public void loginWithTheRightPasswordOpensMain() throws Exception {
		registered("13900030003", "pw3");
		assertTrue(login("13900030003", "pw3") instanceof MainActivity);
		// After login the stored phone is again in +86 form.
		assertEquals("+8613900030003", Host.storedUser().getString("phone"));
	}

	@Test
	public void loginFormsAndAWrongPassword() throws Exception {
		registered("13900030004", "pw4");
		LoginActivity login = Host.loginScreen();
		assertEquals("请输入手机号码", Host.toastOnClick(login.findViewById(R.id.login_btn)));
		Host.fill(login, R.id.phone_num, "13900030004");
		assertEquals("请输入密码", Host.toastOnClick(login.findViewById(R.id.login_btn)));

		// A wrong password keeps the login screen, so the login helper returns null.
		assertNull(login("13900030004", "wrong"));
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(Host.storedUser());
	}

	@Test
	public void resetAForgottenPasswordWithTheSmsCode() throws Exception {
		registered("13900030005", "old");
		LoginActivity login = Host.loginScreen();
		// password_btn leads to PhoneNoRegisteActivity, where the code is sent and checked;
		// PasswordActivity then takes the new password.
		login.findViewById(R.id.password_btn).performClick();
		Activity phoneScreen = Host.startNext();
		assertTrue(phoneScreen instanceof PhoneNoRegisteActivity);

		Host.fill(phoneScreen, R.id.phone_num, "13900030005");
		phoneScreen.findViewById(R.id.send_code_btn).performClick();
		assertTrue(Host.idleUntil(() -> "验证码已发送，请查收短信".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// There is no SMS here, so the code the server sent is read from StubServer.
		String code = StubServer.lastCode("13900030005");
		assertNotNull(code);

		// Picks a code that is sure to be wrong: 222222 when the real code is 111111, otherwise
		// 111111.
		Host.fill(phoneScreen, R.id.verify_code, code.equals("111111") ? "222222" : "111111");
		assertEquals("验证码错误", Host.toastOnClick(phoneScreen.findViewById(R.id.verify_code_btn)));
		Host.fill(phoneScreen, R.id.verify_code, code);
		phoneScreen.findViewById(R.id.verify_code_btn).performClick();
		Activity passwordScreen = Host.awaitNext(5000);
		assertTrue(passwordScreen instanceof PasswordActivity);

		Host.fill(passwordScreen, R.id.password, "new");
		assertEquals("密码修改成功", Host.toastOnClick(passwordScreen.findViewById(R.id.save_btn)));
		// Saving finishes the password screen. After that the old password must fail and the new
		// one must succeed.
		assertTrue(passwordScreen.isFinishing());

		assertNull(login("13900030005", "old"));
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(login("13900030005", "new") instanceof MainActivity);
	}

	@Test
	public void mainRefreshesTheStoredUserAndReportsTheLastKnownLocation() throws Exception {
		JSONObject user = Host.storeUser("13900030006", "pw6");
		// Overwrites the stored user with the nickname stale, so a refresh from the server becomes
		// visible.
		Host.prefs().edit().putString("login_app_user", user.put("nickname", "stale").toString()).commit();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(116.5);
		location.setLatitude(39.75);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// MainActivity reports this last known GPS fix.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		Robolectric.buildActivity(MainActivity.class).setup();
		// The refreshed nickname is the phone number, as the server holds it for this user.
		assertTrue(Host.idleUntil(() -> !"stale".equals(Host.storedUser().optString("nickname")), 5000));
		assertEquals("13900030006", Host.storedUser().getString("nickname"));
		// The server records longitude first: 116.5 and 39.75 become 116.5,39.75.
		assertTrue(Host.idleUntil(() -> "116.5,39.75".equals(coordinates("13900030006")), 5000));
	}

	@Test
	public void updateCheckOffersANewerVersionOnlyAndDownloadsIt() throws Exception {
		Host.loginScreen();
		// With the server at the app's own version, the check started by the login screen must end
		// without any dialog.
		awaitAsyncTasks();
		assertNull("same version: nothing shown", ShadowAlertDialog.getLatestAlertDialog());

		byte[] served = "APK of 2.0".getBytes("UTF-8");
		// StubServer now offers version 2, named 2.0, with these bytes as the APK.
		StubServer.setVersion(2, "2.0", served);
		try {
			Host.storeUser("13900030007", "pw7");
			Robolectric.buildActivity(MainActivity.class).setup();
			assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("发现新版本2.0，是否下载更新？", shadowOf(offer).getMessage().toString());
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			// Waits for a second dialog, different from the offer, that asks to install.
			assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != offer
					&& "新版本已下载完成，是否安装？".equals(String.valueOf(
							shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
			// The APK lands in the app's external files dir under a name that carries the version
			// name: kkcontact_2.0.apk.
			File apk = new File(app.getExternalFilesDir(null), "kkcontact_2.0.apk");
			assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
		} finally {
			// Runs even when an assertion fails, so the server is back at version 1 for the tests
			// that follow.
			StubServer.setVersion(1, "1.0");
		}
	}

	@Test
	public void pushClientIdReachesTheServerOnceADay() throws Exception {
		// The server keys client ids by this device mark.
		String uuid = DeviceUtil.getDeviceMark(app);
		// The id the push SDK saved in its igexin_push preferences before the test body runs.
		String first = app.getSharedPreferences("igexin_push", Context.MODE_PRIVATE).getString("clientid", null);
		assertTrue(Host.idleUntil(() -> first.equals(clientId(uuid)), 5000));
		// The send also records today's date as yyyy-MM-dd under update_date, and that date
		// decides whether the next id is sent.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), Host.prefs().getString("update_date", null));

		// Getui hands a new client id the same day: it is not sent again
		app.getSharedPreferences("igexin_push", Context.MODE_PRIVATE).edit().clear().commit();
		PushManager.getInstance().initialize(app);
		awaitAsyncTasks();
		// The server still holds the first id, because update_date is today.
		assertEquals(first, clientId(uuid));

		// the next day it is
		Host.prefs().edit().putString("update_date", "2000-01-01").commit();
		PushManager.getInstance().initialize(app);
		// Read after the second initialize, so this is the newly handed-out id.
		String second = app.getSharedPreferences("igexin_push", Context.MODE_PRIVATE).getString("clientid", null);
		assertTrue(Host.idleUntil(() -> second.equals(clientId(uuid)), 5000));
	}

	@Test
	public void aPushedPayloadShowsInTheOpenMain() throws Exception {
		Host.storeUser("13900030008", "pw8");
		Robolectric.buildActivity(MainActivity.class).setup();
		// The payload is UTF-8 text, and MainActivity must show it in a dialog.
		PushManager.getInstance().sendPayload(app, "新消息".getBytes("UTF-8"));
		assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "新消息".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
		// The dialog must be showing, not only created.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	// ---------------------------------------------------------------- helpers

	/** A user registered at the server who is not signed in on this phone. */
	private void registered(String phone, String password) throws Exception {
		Host.storeUser(phone, password);
		// Keeps the account on the server but removes the signed-in user from preferences, so the
		// screens start signed out.
		Host.prefs().edit().remove("login_app_user").commit();
	}

	/** Logs in from the login screen; the screen the app goes on to, or null when it stays (with a toast). */
	private Activity login(String phone, String password) throws Exception {
		LoginActivity login = Host.loginScreen();
		// Clears earlier toasts, so the wait below reacts only to this attempt.
		ShadowToast.reset();
		Host.fill(login, R.id.phone_num, phone);
		Host.fill(login, R.id.password, password);
		login.findViewById(R.id.login_btn).performClick();
		// Waits for whichever comes first, a toast or a started activity. The wait's result is not
		// checked, so a timeout simply leads to null below.
		Host.idleUntil(() -> ShadowToast.getLatestToast() != null || shadowOf(app).peekNextStartedActivity() != null,
				5000);
		return Host.startNext();
	}

	/** Waits until the AsyncTasks started so far have run and reported to the main looper. */
	private static void awaitAsyncTasks() throws Exception {
		// Runs what is already queued on the main looper, including task starts posted there.
		shadowOf(Looper.getMainLooper()).idle();
		AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs one task at a time in order. This marker therefore runs only after
		// every AsyncTask queued before it has finished its background work.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		Host.idleUntil(done::get, 5000);
		// Those tasks post their onPostExecute to the main looper, so the looper is idled once
		// more.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Wraps checked exceptions in AssertionError, so the call can sit inside the conditions passed
	 * to Host.idleUntil and still fail the test.
	 */
	private static String clientId(String uuid) {
		try {
			return StubServer.clientId(uuid);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The same wrapping, for the coordinates StubServer recorded for a phone as
	 * longitude,latitude.
	 */
	private static String coordinates(String phone) {
		try {
			return StubServer.coordinates(phone);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
