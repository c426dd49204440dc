/*
 * Drives a phone-number verification screen: the user asks the server to send a code to the
 * entered number, then submits that code. The click handler formats the number once and passes it,
 * URI-encoded, to one of three background tasks. Each task builds a GET query, parses the body
 * through parseResponseStream, and on the UI thread treats "status" 1 as success. The launching
 * intent's "is_reset_password" flag picks the path. When false, the number is registered against
 * the app user given in "app_user_json", and the returned user is stored before the main screen
 * opens. When true, the user is fetched and the password screen opens.
 */
package com.evtavik.kkcontact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evtavik.kkcontact.util.PhoneNumberFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNoRegisteActivity extends Activity implements View.OnClickListener{


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_registe);

		findViewById(R.id.send_code_btn).setOnClickListener(this);
		findViewById(R.id.verify_code_btn).setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The number is read and formatted before the switch, so both buttons send the same value.
		// Uri.encode then keeps characters such as '+' or spaces from breaking the query string.
		EditText editText = (EditText)findViewById(R.id.phone_num);
		String phoneNo = editText.getText().toString();
		phoneNo = PhoneNumberFormatter.formatPhoneNum(phoneNo);
		switch(id) {
		case R.id.send_code_btn:

			new AskForVerifyCode().execute(Uri.encode(phoneNo));

			break;
		case R.id.verify_code_btn:
			EditText verifycodeeditText = (EditText)findViewById(R.id.verify_code);
			// AskForVerifyCode reads the same flag, so the code request and its check stay on the
			// same path (reset or register).
			boolean is_reset_password = getIntent().getBooleanExtra("is_reset_password", false);
			if (is_reset_password) {
				new UserViaCode().execute(Uri.encode(phoneNo), verifycodeeditText.getText().toString());
			} else {
				// Registration needs the app user JSON from the launching extras, because
				// VerifyCode sends that user's id and openid as userid and token.
				new VerifyCode().execute(Uri.encode(phoneNo), verifycodeeditText.getText().toString(), getIntent().getExtras().getString("app_user_json"));
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Reports a cancelled outcome to the caller: result extra 0 under result code 1001.
	 */
	public void back(View v) {
		Intent i = new Intent();
		i.putExtra("result", 0);
		setResult(1001, i);
		finish();
	}

	/**
	 * Parse a response stream as JSON object
	 * @param in the response body stream
	 * @return the parsed JSON object
	 * @throws IOException if the stream cannot be read
	 * @throws JSONException if the body is not valid JSON
	 */
	protected JSONObject parseResponseStream(InputStream in) throws IOException, JSONException {

		// Lines are joined without their separators, which JSON parsing tolerates since line
		// breaks between tokens are only whitespace.
		BufferedReader bf = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();

		String line = bf.readLine();
		while(line != null) {
			sb.append(line);

			line = bf.readLine();
		}


		// An empty or non-JSON body throws JSONException here, and every caller turns that into a
		// null result, just as it does for network errors.
		JSONObject result = new JSONObject(sb.toString());

		return result;
	}



	/**
	 * Verify the code, if passed the phone will be registe to the server
	 * as a piece of user info
	 */
	private class VerifyCode extends AsyncTask<String, Void, JSONObject> {


		@Override
		protected JSONObject doInBackground(String... params) {
			// The query carries phone, code, userid and token in that order; optString yields an
			// empty value for a missing key, so the request is still sent.
			StringBuffer sb = new StringBuffer("https://www.contacts-server.example/");
			sb.append("api/users/verify_code?");
			sb.append("phone=").append(params[0]);
			sb.append("&code=").append(params[1]);
			String appuserInfojsonStr = params[2];

			JSONObject appUserinfoJson;
			try {
				appUserinfoJson = new JSONObject(appuserInfojsonStr);

				sb.append("&userid=").append(appUserinfoJson.optString("id"));
				sb.append("&token=").append(appUserinfoJson.optString("openid"));

				HttpClient httpClient = new HttpClient();
				HttpMethod method = new GetMethod(sb.toString());
				httpClient.executeMethod(method);

				// Any IO or JSON failure falls through to return null, which onPostExecute reports
				// as a failed code check.
				return parseResponseStream(method.getResponseBodyAsStream());

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			// Only status 1 counts as success; a missing status reads as 0 through optInt.
			if (result != null && 1 == result.optInt("status")) {
				Toast.makeText(PhoneNoRegisteActivity.this, getResources().getString(R.string.phone_registe_success),
						Toast.LENGTH_SHORT).show();

				// store the user into sharedpreference

				JSONObject userInfoJson = result.optJSONObject("user");
				Log.i(getClass().getSimpleName(), "useInfoJson id:" + (userInfoJson != null ? userInfoJson.optString("id") : null));
				if (userInfoJson != null) {
					SharedPreferences sharedPref = getSharedPreferences(
							"kk_contact_private_data", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					
					try {
						// The access token JSON from the launching extras is saved inside the user
						// object under access_token_json. A put failure is ignored, so the user is
						// still saved.
						userInfoJson.put("access_token_json", getIntent().getExtras().getString("access_token_json"));
					} catch (JSONException e) {
					}
					// login_app_user in kk_contact_private_data holds the logged-in user as a JSON
					// string, and commit writes it synchronously before the main screen starts.
					editor.putString("login_app_user", userInfoJson.toString());
					editor.commit();

					Intent i = new Intent();
					i.setClass(PhoneNoRegisteActivity.this, MainActivity.class);
					// These flags clear the current task, so MainActivity becomes the only screen
					// and back does not return here.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
				}

				// This runs on any success, even when the response has no user, in which case the
				// screen closes without opening the main screen.
				finish();
			} else {
				Toast.makeText(PhoneNoRegisteActivity.this, getResources().getString(R.string.phone_verify_code_check_fail),
						Toast.LENGTH_SHORT).show();
			}
		}
		
	}

	/**
	 * Ask for a code for phone number verify
	 */
	private class AskForVerifyCode extends AsyncTask<String, Void, JSONObject> {


		@Override
		protected JSONObject doInBackground(String... params) {
			StringBuffer sb = new StringBuffer("https://www.contacts-server.example/");
			sb.append("api/users/get_code?");
			sb.append("phone=").append(params[0]);
			// type=1 asks for a reset-password code; for registration no type parameter is sent.
			if (getIntent().getBooleanExtra("is_reset_password", false)) {
				sb.append("&type=").append(1);
			}

			HttpClient httpClient = new HttpClient();
			HttpMethod method = new GetMethod(sb.toString());
			try {
				httpClient.executeMethod(method);

				return parseResponseStream(method.getResponseBodyAsStream());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			// A null result means the request or parsing failed and shows a generic message, while
			// a non-1 status shows the server's own message.
			if (result != null) {
				if (1 == result.optInt("status")) {
					Log.i(getClass().getSimpleName(),result.toString());
					Toast.makeText(PhoneNoRegisteActivity.this, result.optString("message"), Toast.LENGTH_SHORT).show();

					// focus on the verify edittext
					View verifyCodeView = findViewById(R.id.verify_code);
					// After a sent code, focus moves to the code field, the send button becomes a
					// resend button, and the verify button is made fully opaque.
					verifyCodeView.requestFocus();
					
					((Button)findViewById(R.id.send_code_btn)).setText(R.string.re_send);

					findViewById(R.id.verify_code_btn).setAlpha(1.0f);
				} else {
					Toast.makeText(PhoneNoRegisteActivity.this, result.optString("message"), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(PhoneNoRegisteActivity.this, getResources().getString(R.string.code_send_fail),
						Toast.LENGTH_SHORT).show();
			}
		}
		
	}


	/**
	 * Verify the phone number code, if passed, the reset password page will be occured.
	 */
	private class UserViaCode extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {

			// Only phone and code are sent, because this lookup needs no app user.
			StringBuffer sb = new StringBuffer("https://www.contacts-server.example/");
			sb.append("api/users/user_via_code?");
			sb.append("phone=").append(params[0]);
			sb.append("&code=").append(params[1]);

			try {
				HttpClient httpClient = new HttpClient();
				HttpMethod method = new GetMethod(sb.toString());
				httpClient.executeMethod(method);

				return parseResponseStream(method.getResponseBodyAsStream());

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(JSONObject result) {

			if (result != null) {
				if (1 == result.optInt("status")) {
					JSONObject userInfoJson = result.optJSONObject("user");
					Intent i = new Intent();
					// mark it is a reset password activity
					i.putExtra("is_reset_password", true);

					// The server's id and openid reach PasswordActivity as user_id and token, with
					// is_reset_password set so that screen knows it is resetting.
					i.putExtra("user_id", userInfoJson.optInt("id"));
					i.putExtra("token", userInfoJson.optString("openid"));
					i.setClass(PhoneNoRegisteActivity.this, PasswordActivity.class);
					startActivity(i);
					finish();
				} else {
					Toast.makeText(PhoneNoRegisteActivity.this, result.optString("message"),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(PhoneNoRegisteActivity.this, getResources().getString(R.string.phone_verify_code_check_fail),
						Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
}
