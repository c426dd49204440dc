// Stand-in for what Android itself does around the app under Robolectric: it brings up the stand-in
// servers and the phone's contacts provider, keeps a signed-in user where the app keeps it, and starts
// the activity that the app asked for, as the system would.
package com.evtavik.kkcontact.stub;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evtavik.kkcontact.LoginActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

	private Host() {
	}

	/** The stand-in API server, the contacts provider and a Wi-Fi network, as the phone would have them. */
	public static void boot() throws Exception {
		StubServer.start();
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsProviderStub.AUTHORITY);
		// unlike Robolectric's default network, Android's names its type
		ReflectionHelpers.setField(((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo(), "mTypeName", "WIFI");
	}

	/** Registers (or logs in) that phone at the server and stores the user as the app does after a sign-in. */
	public static JSONObject storeUser(String phone, String password) throws Exception {
		JSONObject answer = new JSONObject(get("https://www.contacts-server.example/api/users/register?phone="
				+ enc(phone) + "&password=" + enc(password) + "&uuid=host"));
		if (answer.optInt("status") != 1) {
			answer = new JSONObject(get("https://www.contacts-server.example/api/users/login?phone=" + enc(phone)
					+ "&password=" + enc(password) + "&uuid=host"));
		}
		JSONObject user = answer.getJSONObject("user");
		RuntimeEnvironment.getApplication().getSharedPreferences("kk_contact_private_data", Context.MODE_PRIVATE)
				.edit().putString("login_app_user", user.toString()).commit();
		return user;
	}

	/** Lets the main looper run (AsyncTask and network results arrive there) until the condition holds. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
	}

	/** Starts the activity that the app asked for last, as the system would; null when none was asked for. */
	public static Activity startNext() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		ComponentName component = intent.getComponent();
		Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the app to ask for an activity and starts it. */
	public static Activity awaitNext(long millis) throws Exception {
		final Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null,
				millis);
		return next[0] == null ? null : startNext();
	}

	/** Hands the result the child screen set back to the screen that started it, as Android does. */
	public static void returnTo(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The login screen, without the guide it opens over itself, and with no toast shown yet. */
	public static LoginActivity loginScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		ShadowToast.reset();
		return login;
	}

	/** Types that text into the field with that id. */
	public static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The text the view with that id shows. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks and waits for the toast it gives. */
	public static String toastOnClick(View view) throws Exception {
		ShadowToast.reset();
		view.performClick();
		idleUntil(() -> ShadowToast.getLatestToast() != null, 5000);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The preferences where the app keeps its signed-in user. */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("kk_contact_private_data", Context.MODE_PRIVATE);
	}

	/** The user the app keeps as signed in, or null when there is none. */
	public static JSONObject storedUser() {
		try {
			String json = prefs().getString("login_app_user", null);
			return json == null ? null : new JSONObject(json);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The query parameters user_id and token that name the user to the API server. */
	public static String auth(JSONObject user) throws Exception {
		return "user_id=" + user.getInt("id") + "&token=" + enc(user.getString("openid"));
	}

	/** The body a plain GET of that URL gets back, as text ("" when empty). */
	public static String get(String url) throws Exception {
		return read((HttpURLConnection) new URL(url).openConnection());
	}

	/** The body of the connection's answer, as text ("" when empty). */
	public static String read(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}

	/** The value URL-encoded as UTF-8. */
	public static String enc(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}
}
