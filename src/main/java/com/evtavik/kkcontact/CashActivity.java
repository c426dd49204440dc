/*
 * Withdrawal form where the user enters a payout account, the holder's real name and an amount,
 * which is checked against the logged-in user's balance before sending. onCreate shows that
 * balance, rounded to two decimals, as the amount hint. submit validates the input and starts
 * CashUpdateAsync. That task shows a progress dialog, sends a GET request built from the user's id
 * and openId plus the form values, and parses the JSON reply. On status 1 the reply's user object
 * is saved to private preferences and the screen closes; otherwise the server's message is shown
 * and the form stays open.
 */
package com.evtavik.kkcontact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.KKLocation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashActivity extends Activity implements View.OnClickListener {
	SimpleAdapter adapter;
	List<String> addressStrList;
	JSONArray addressList;

	KKLocation location;
	SQLiteDatabase db;
	/**
	 * 提交提现时的progress
	 */
	public ProgressDialog progressDialog;

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final KKContactApplication application = (KKContactApplication) this
				.getApplication();

		setContentView(R.layout.activity_cash);

		// Rounds half-up to two places for display only, so a balance of 12.5 shows as "12.50".
		// The unrounded balance is still what submit compares against.
		BigDecimal bd = new BigDecimal(getAppUserInfo().getBalance()).setScale(
				2, BigDecimal.ROUND_HALF_UP);

		final EditText amountTextView = (EditText) findViewById(R.id.amount);
		amountTextView.setHint("当前账户余额" + bd + "元");

	}

	/**
	 * Checks run in screen order and stop at the first failure. The three fields must be
	 * non-empty, the amount must parse as a double ("abc" is rejected), and it must not be zero.
	 */
	public void submit(View view) {
		final EditText accountTextView = (EditText) findViewById(R.id.account);
		if (accountTextView.getText().toString().isEmpty()) {
			Toast.makeText(this, "请输入支付宝账号", Toast.LENGTH_SHORT).show();
			return;
		}

		final EditText nicknameTextView = (EditText) findViewById(R.id.nickname);
		if (nicknameTextView.getText().toString().isEmpty()) {
			Toast.makeText(this, "请输入你的支付宝账号的真实姓名", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		final EditText amountTextView = (EditText) findViewById(R.id.amount);
		if (amountTextView.getText().toString().isEmpty()) {
			Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show();
			return;
		}

		double amount;
		try {
			amount = Double.parseDouble(amountTextView.getText().toString());
		} catch (NumberFormatException e) {
			Toast.makeText(this, "请输入正确的提现金额", Toast.LENGTH_SHORT).show();
			return;
		}

		if (amount == 0) {
			Toast.makeText(this, "提现金额不能为0", Toast.LENGTH_SHORT).show();
			return;
		}

		// The comparison uses the raw balance. With a balance of 100, an input of "150" is stopped
		// here, while "100" passes.
		if (amount > getAppUserInfo()
				.getBalance()) {
			Toast.makeText(this, "提现金额不能大于余额", Toast.LENGTH_SHORT).show();
			return;
		}

		// Parameters are passed as account, real name, amount text, the order doInBackground reads
		// as params 0 to 2.
		new CashUpdateAsync()
				.execute(accountTextView.getText().toString(),
						nicknameTextView.getText().toString(), amountTextView
								.getText().toString());
	}

	/**
	 * Request code 1002 matches the check in onActivityResult.
	 */
	public void updateLocation(View view) {
		Intent intent = new Intent();
		intent.setClass(this, DistrictActivity.class);
		startActivityForResult(intent, 1002);
	}

	/**
	 * Builds SimpleAdapter row maps from addressList. The title is the nickname plus a space plus
	 * the phone, and the description is the district and address joined with no separator. A
	 * missing key throws JSONException.
	 */
	private List<Map<String, String>> getListData() throws JSONException {

		List<Map<String, String>> listData = new ArrayList<Map<String, String>>();

		for (int i = 0; i < addressList.length(); i++) {
			JSONObject address = addressList.getJSONObject(i);

			Map<String, String> map = new HashMap<String, String>();
			map.put("title",
					address.getString("nickname") + " "
							+ address.getString("phone"));
			map.put("description", address.getString("district")
					+ address.getString("address"));

			listData.add(map);
		}

		return listData;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case android.R.layout.simple_list_item_1:
			Toast.makeText(this, "brightshop", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Accepts only the 1002 reply with an extra "result" of 1, and shows the chosen province,
		// city and district separated by spaces.
		if (requestCode == 1002) {
			if (data.getIntExtra("result", 0) == 1) {
				KKLocation location = (KKLocation) data
						.getSerializableExtra("location");
				TextView textView = (TextView) findViewById(R.id.district);
				this.location = location;
				textView.setText(location.getProvince() + " "
						+ location.getCity() + " " + location.getDistrict());

				Log.i("onActivityResult",
						"requestCode" + location.getProvince()
								+ location.getCity() + location.getDistrict());
			}
		}
	}

	protected AppUserInfo getAppUserInfo() {
		KKContactApplication application = (KKContactApplication) this
				.getApplication();
		AppUserInfo appUserInfo = application.getLoginAppUserInfo();
		return appUserInfo;
	}

	/**
	 * Returns result 0 with result code 1001 and closes; hardware back goes through the same path.
	 */
	public void back(View view) {
		Intent intent = new Intent();
		intent.putExtra("result", 0);
		setResult(1001, intent);

		finish();
	}

	@Override
	public void onBackPressed() {
		back(null);
	}

	/**
	 * 提交提现
	 * 
	 */
	private class CashUpdateAsync extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {

			StringBuffer url = new StringBuffer("https://www.brightshop.example/");
			url.append("api/users/cash?");

			url.append("user_id=").append(getAppUserInfo().getId());
			url.append("&token=").append(getAppUserInfo().getOpenId());
			// Fixed type and provider values are sent with every withdrawal, ahead of the user's
			// fields.
			url.append("&type=").append(2);
			url.append("&provider=").append("alipay");

			// Account and name are URL-encoded as UTF-8. If encoding throws, the parameters after
			// the failing one are missing from the URL.
			try {
				url.append("&account=").append(
						URLEncoder.encode(params[0], "utf8"));
				url.append("&nickname=").append(
						URLEncoder.encode(params[1], "utf8"));
				// The amount text is appended as typed, not encoded. submit only gets this far
				// with text that Double.parseDouble accepted.
				url.append("&amount=").append(params[2]);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			// 日志中不输出token
			Log.i(getClass().getSimpleName(),
					url.substring(0, url.indexOf("&token=")));

			try {

				// 创建HTTP客户端
				HttpClient httpclient = new HttpClient();
				HttpMethod httpMethod = new GetMethod(url.toString());
				httpclient.executeMethod(httpMethod);
				InputStream is = httpMethod.getResponseBodyAsStream();

				// Parsing happens before releaseConnection because the response stream is read
				// from the live connection. The finally block returns the connection whether
				// parsing succeeds or throws.
				try {
					return parseResponseStream(is);
				} finally {
					httpMethod.releaseConnection();
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(CashActivity.this);
			progressDialog.setMessage("提交中...");
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Dismissed before the null check, so the dialog also closes when the request or
			// parsing failed.
			progressDialog.dismiss();
			if (result != null) {

				// 提交成功，关闭当前页面
				if (1 == result.optInt("status")) {

					// 保存登录用户信息，放在私有空间
					SharedPreferences sharedPref = CashActivity.this
							.getSharedPreferences(
									"kk_contact_private_data",
									Context.MODE_PRIVATE);

					// The reply's "user" object is written as a JSON string under
					// "login_app_user". commit writes synchronously, so the data is stored before
					// finish closes the screen.
					SharedPreferences.Editor editor = sharedPref.edit();

					editor.putString("login_app_user", result
							.optJSONObject("user").toString());

					editor.commit();

					Toast.makeText(CashActivity.this,
							result.optString("message"), Toast.LENGTH_SHORT)
							.show();
					finish();
				} else {
					Toast.makeText(CashActivity.this,
							result.optString("message"), Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	/**
	 * Concatenates all lines of the body without separators and parses the result as a single JSON
	 * object. A non-object or empty body throws JSONException.
	 */
	protected JSONObject parseResponseStream(InputStream in)
			throws IOException, JSONException {
		// Read the response into a StringBuilder.
		BufferedReader rd = new BufferedReader(new InputStreamReader(in));
		StringBuilder buff = new StringBuilder();
		String line = rd.readLine();
		while (line != null) {
			buff.append(line);
			line = rd.readLine();
		}

		// Convert the response into a JSONObject.
		JSONObject response = new JSONObject(buff.toString());
		return response;
	}
}
