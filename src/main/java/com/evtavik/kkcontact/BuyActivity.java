package com.evtavik.kkcontact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavik.kkcontact.model.AppUserInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买"good_id"所指的宝贝：显示宝贝、收货地址和支付方式，向服务器下单。
 * 余额支付由服务器从余额扣款并生成订单；支付宝和微信走支付平台。
 */
public class BuyActivity extends Activity {

	int goodId;
	JSONArray addressList;
	JSONObject address;

	/**
	 * 提交订单时的progress
	 */
	public ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy);

		goodId = getIntent().getIntExtra("good_id", 0);
		addressList = new JSONArray();

		BigDecimal bd = new BigDecimal(getAppUserInfo().getBalance()).setScale(
				2, BigDecimal.ROUND_HALF_UP);
		RadioButton balanceButton = (RadioButton) findViewById(R.id.balance_selector);
		balanceButton.setText(getString(R.string.buy_pay_balance) + "（可用" + bd + "元）");

		new GoodAsync().execute(String.valueOf(goodId));
		new AddressListAsync().execute();
	}

	/**
	 * 选择收货地址，或新增一个
	 */
	public void address(View view) {
		if (addressList.length() == 0) {
			newAddress();
			return;
		}
		String[] items = new String[addressList.length() + 1];
		for (int i = 0; i < addressList.length(); i++) {
			JSONObject item = addressList.optJSONObject(i);
			items[i] = item.optString("nickname") + " " + item.optString("phone")
					+ "\n" + item.optString("district") + item.optString("address");
		}
		items[addressList.length()] = getString(R.string.address_new_label);
		new AlertDialog.Builder(this)
				.setTitle(R.string.buy_address_label)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which < addressList.length()) {
							showAddress(addressList.optJSONObject(which));
						} else {
							newAddress();
						}
					}
				}).show();
	}

	private void newAddress() {
		Intent intent = new Intent();
		intent.setClass(this, AddressEditActivity.class);
		startActivityForResult(intent, 1001);
	}

	private void showAddress(JSONObject address) {
		this.address = address;
		TextView nicknameTextView = (TextView) findViewById(R.id.nickname);
		TextView addressTextView = (TextView) findViewById(R.id.address);
		nicknameTextView.setText(address.optString("nickname") + " "
				+ address.optString("phone"));
		addressTextView.setText(address.optString("district")
				+ address.optString("address"));
	}

	public void buy(View view) {
		if (address == null) {
			Toast.makeText(this, "请添加收货地址", Toast.LENGTH_SHORT).show();
			return;
		}
		String provider = "balance";
		if (((RadioButton) findViewById(R.id.alipay_selector)).isChecked()) {
			provider = "alipay";
		} else if (((RadioButton) findViewById(R.id.weixin_selector)).isChecked()) {
			provider = "weixin";
		}
		new OrderCreateAsync().execute(String.valueOf(goodId),
				String.valueOf(address.optInt("id")), provider);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 新增地址后重新读取
		if (requestCode == 1001) {
			new AddressListAsync().execute();
		}
	}

	protected AppUserInfo getAppUserInfo() {
		KKContactApplication application = (KKContactApplication) this
				.getApplication();
		AppUserInfo appUserInfo = application.getLoginAppUserInfo();
		return appUserInfo;
	}

	public void back(View view) {
		finish();
	}

	protected String read(InputStream in) throws IOException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(in));
		StringBuilder buff = new StringBuilder();
		String line = rd.readLine();
		while (line != null) {
			buff.append(line);
			line = rd.readLine();
		}
		return buff.toString();
	}

	protected String request(StringBuffer url) throws IOException {
		// 日志中不输出token
		Log.i(getClass().getSimpleName(),
				url.substring(0, url.indexOf("&token=")));

		HttpClient httpclient = new HttpClient();
		HttpMethod httpMethod = new GetMethod(url.toString());
		httpclient.executeMethod(httpMethod);
		return read(httpMethod.getResponseBodyAsStream());
	}

	/**
	 * 读取宝贝
	 */
	private class GoodAsync extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			StringBuffer url = new StringBuffer("https://www.brightshop.example/");
			url.append("api/goods/index?");
			url.append("user_id=").append(getAppUserInfo().getId());
			url.append("&token=").append(getAppUserInfo().getOpenId());
			url.append("&good_id=").append(params[0]);
			try {
				return new JSONObject(request(url));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null && result.optJSONObject("good") != null) {
				JSONObject good = result.optJSONObject("good");
				((TextView) findViewById(R.id.name)).setText(good.optString("name"));
				((TextView) findViewById(R.id.price)).setText(good.optString("price") + "元");
				TextView expressTextView = (TextView) findViewById(R.id.express);
				if (good.optDouble("express", 0) == 0) {
					expressTextView.setText("包邮");
				} else {
					expressTextView.setText("运费" + good.optString("express") + "元");
				}
				BigDecimal amount = new BigDecimal(good.optDouble("price", 0))
						.add(new BigDecimal(good.optDouble("express", 0)))
						.setScale(2, BigDecimal.ROUND_HALF_UP);
				((TextView) findViewById(R.id.amount)).setText("合计：" + amount + "元");
				String thumbnail = good.optString("thumbnail");
				if (!thumbnail.equals("")) {
					ImageLoader.getInstance().displayImage(thumbnail,
							(ImageView) findViewById(R.id.thumbnail));
				}
			}
		}
	}

	/**
	 * 读取收货地址，默认用第一个
	 */
	private class AddressListAsync extends AsyncTask<Void, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(Void... params) {
			StringBuffer url = new StringBuffer("https://www.brightshop.example/");
			url.append("api/address/show?");
			url.append("user_id=").append(getAppUserInfo().getId());
			url.append("&token=").append(getAppUserInfo().getOpenId());
			try {
				return new JSONArray(request(url));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			if (result != null) {
				addressList = result;
				if (address == null && result.length() > 0) {
					showAddress(result.optJSONObject(0));
				}
			}
		}
	}

	/**
	 * 提交订单
	 */
	private class OrderCreateAsync extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			StringBuffer url = new StringBuffer("https://www.brightshop.example/");
			url.append("api/order/create?");
			url.append("user_id=").append(getAppUserInfo().getId());
			url.append("&token=").append(getAppUserInfo().getOpenId());
			url.append("&good_id=").append(params[0]);
			url.append("&address_id=").append(params[1]);
			url.append("&provider=").append(params[2]);
			try {
				return new JSONObject(request(url));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(BuyActivity.this);
			progressDialog.setMessage("提交中...");
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			progressDialog.dismiss();
			if (result != null) {
				// 保存服务器返回的登录用户信息（余额、买到数量）
				if (result.optJSONObject("user") != null) {
					SharedPreferences sharedPref = getSharedPreferences(
							"kk_contact_private_data", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("login_app_user", result
							.optJSONObject("user").toString());
					editor.commit();
				}
				String message = result.optString("message");
				if (message.equals("") && 1 != result.optInt("status")) {
					message = "订单未支付";
				}
				Toast.makeText(BuyActivity.this, message, Toast.LENGTH_SHORT).show();
				// 购买成功，关闭宝贝页面和当前页面
				if (1 == result.optInt("status")) {
					sendBroadcast(new Intent("com.kkyun.CloseReceiver"));
					finish();
				}
			}
		}
	}
}
