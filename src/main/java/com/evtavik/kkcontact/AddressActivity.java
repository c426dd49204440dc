package com.evtavik.kkcontact;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evtavik.kkcontact.model.AppUserInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

/**
 * 收货地址列表；新增地址由 AddressEditActivity 完成，返回后重新读取。
 */
public class AddressActivity extends Activity implements View.OnClickListener {
	SimpleAdapter adapter;
	JSONArray addressList;
	List<Map<String, String>> listData;

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_address);

		findViewById(R.id.new_btn).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.address_list);
		addressList = new JSONArray();
		listData = new ArrayList<Map<String, String>>();
		adapter = new SimpleAdapter(this, listData,
				android.R.layout.simple_list_item_2, new String[] { "title",
						"description" }, new int[] { android.R.id.text1,
						android.R.id.text2 });
		listView.setAdapter(adapter);

		new AddressListAsync().execute(getAppUserInfo());
	}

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
		switch (view.getId()) {
		case R.id.new_btn:
			Intent intent = new Intent();
			intent.setClass(this, AddressEditActivity.class);
			startActivityForResult(intent, 1001);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1001) {
			new AddressListAsync().execute(getAppUserInfo());
		}
	}

	protected AppUserInfo getAppUserInfo() {
		KKContactApplication application = (KKContactApplication) this
				.getApplication();
		AppUserInfo appUserInfo = application.getLoginAppUserInfo();
		return appUserInfo;
	}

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
	 * 读取收货地址
	 */
	private class AddressListAsync extends AsyncTask<AppUserInfo, Void, JSONArray> {

		@Override
		protected JSONArray doInBackground(AppUserInfo... params) {

			AppUserInfo user = params[0];

			StringBuffer url = new StringBuffer("https://www.brightshop.example/");
			url.append("api/address/show?");

			url.append("user_id=").append(user.getId());
			url.append("&token=").append(user.getOpenId());

			// 日志中不输出token
			Log.i(getClass().getSimpleName(),
					url.substring(0, url.indexOf("&token=")));

			try {
				HttpClient httpclient = new HttpClient();
				HttpMethod httpMethod = new GetMethod(url.toString());
				httpclient.executeMethod(httpMethod);
				InputStream is = httpMethod.getResponseBodyAsStream();

				return parseResponseStream(is);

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
				try {
					listData.clear();
					listData.addAll(getListData());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	protected JSONArray parseResponseStream(InputStream in)
			throws IOException, JSONException {
		// Read the response into a StringBuilder.
		BufferedReader rd = new BufferedReader(new InputStreamReader(in));
		StringBuilder buff = new StringBuilder();
		String line = rd.readLine();
		while (line != null) {
			buff.append(line);
			line = rd.readLine();
		}

		// Convert the response into a JSONArray.
		JSONArray response = new JSONArray(buff.toString());
		return response;
	}
}
