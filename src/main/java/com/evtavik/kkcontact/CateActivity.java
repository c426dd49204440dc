/*
 * Category picker that fetches the category list from the server each time the screen starts and
 * shows the names in a ListView. onStart launches CateAsync, and CateAsync's onPostExecute refills
 * two lists in step: cateList holds the full JSON objects and cateStrList the names the adapter
 * shows. Tapping a row uses the same position in cateList to build a Cate from its id and name.
 * That Cate is returned to the caller as a serializable extra, and the screen closes.
 */
package com.evtavik.kkcontact;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.Cate;
import com.evtavik.kkcontact.model.KKLocation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CateActivity extends Activity implements View.OnClickListener {
	ArrayAdapter adapter;
	String fatherId;
	int regionType;
	List<String> cateStrList;
	List<JSONObject> cateList;
	KKLocation location;

	SQLiteDatabase db;

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cate);

		cateList = new ArrayList<JSONObject>();
		location = new KKLocation();
		regionType = 0;
		fatherId = "1";

		listView = (ListView) findViewById(R.id.district_list);

		cateStrList = new ArrayList<String>();

		// The adapter wraps cateStrList directly, so clearing and refilling that list followed by
		// notifyDataSetChanged is how new data reaches the screen.
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, cateStrList);
		listView.setAdapter(adapter);

		// 选择分类后返回结果
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Looking up the tapped position in cateList is only correct because onPostExecute
				// adds to both lists together, keeping each name's row index equal to its object's
				// index.
				JSONObject cateJSONObject = cateList.get(position);

				Cate cate = new Cate();
				cate.setCateId(cateJSONObject.optInt("id"));
				cate.setName(cateJSONObject.optString("name"));

				// An extra "result" of 1 with result code 1002 marks a chosen category, unlike
				// back, which sends 0 with 1001.
				Intent intent = new Intent();
				intent.putExtra("result", 1);

				Bundle bundle = new Bundle();
				bundle.putSerializable("cate", cate);
				intent.putExtras(bundle);

				setResult(1002, intent);
				finish();

			}
		});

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

	/**
	 * Running the fetch in onStart means it repeats whenever the screen comes back into view, so
	 * the list reflects the server each time.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		new CateAsync().execute(getAppUserInfo());

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Joins the body lines without separators and parses a top-level JSON array. A body that is a
	 * JSON object, or empty, throws JSONException.
	 */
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

	protected AppUserInfo getAppUserInfo() {
		KKContactApplication application = (KKContactApplication) this
				.getApplication();
		AppUserInfo appUserInfo = application.getLoginAppUserInfo();
		return appUserInfo;
	}

	/**
	 * Reports result 0 with result code 1001 so the caller sees no category was chosen.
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
	 * 读取cate
	 * 
	 */
	private class CateAsync extends AsyncTask<AppUserInfo, Void, JSONArray> {

		@Override
		protected JSONArray doInBackground(AppUserInfo... params) {

			AppUserInfo user = params[0];

			StringBuffer url = new StringBuffer("https://www.brightshop.example/");
			url.append("api/goods/cates?");

			url.append("user_id=").append(user.getId());
			url.append("&token=").append(user.getOpenId());

			try {

				// 创建HTTP客户端
				HttpClient httpclient = new HttpClient();
				HttpMethod httpMethod = new GetMethod(url.toString());
				httpclient.executeMethod(httpMethod);
				InputStream is = httpMethod.getResponseBodyAsStream();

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
		protected void onPostExecute(JSONArray result) {
			// On failure the current rows stay as they are. On success both lists are cleared and
			// refilled. An element that is not an object throws inside the loop and is skipped in
			// both lists, so they stay aligned.
			if (result != null) {
				cateList.clear();
				cateStrList.clear();
				int listSize = result.length();
				for (int i = 0; i < listSize; i++) {
					try {
						JSONObject cateJSONObject = result.getJSONObject(i);

						cateList.add(cateJSONObject);
						cateStrList.add(cateJSONObject.optString("name"));

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				adapter.notifyDataSetChanged();
			}
		}
	}

}
