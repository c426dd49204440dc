/*
 * Builds the home screen from three parts: a grid of categories that opens the goods list for the
 * chosen category, a grid of the newest goods that opens the tapped good, and a button that opens
 * the release screen. Categories are fetched once when the view is created; the goods are
 * refetched on every resume and every displayCallback. Both fetches call request on a background
 * thread with the user's id and openid. Their onPostExecute methods refill the lists that the
 * click listeners index by position, which keeps each list aligned with its grid.
 */
package com.evtavik.kkcontact.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.evtavik.kkcontact.GoodActivity;
import com.evtavik.kkcontact.GoodListActivity;
import com.evtavik.kkcontact.R;
import com.evtavik.kkcontact.ReleaseActivity;
import com.evtavik.kkcontact.adapter.GoodItemAdapter;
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
 * 首页：分类（进入该分类的宝贝列表）和最新发布的宝贝；搜索栏由 MainActivity.search 处理。
 */
public class HomeFragment extends DisplayCallFragment implements View.OnClickListener {

	private Context context;
	private GridView cateGridView;
	private GridView goodGridView;

	/**
	 * Runs parallel to cateItems: index i holds the server object whose name is shown in grid cell
	 * i, so a click position can find the category id.
	 */
	private List<JSONObject> cateList = new ArrayList<JSONObject>();
	/**
	 * Backing data of cateAdapter; each map holds only the "name" key that the adapter binds to
	 * R.id.name. It is refilled in place so the same adapter only needs to be notified.
	 */
	private List<Map<String, String>> cateItems = new ArrayList<Map<String, String>>();
	private SimpleAdapter cateAdapter;

	/**
	 * Server objects of the goods grid in display order; a click passes the whole object on.
	 */
	private List<JSONObject> goodList = new ArrayList<JSONObject>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		context = getActivity();

		view.findViewById(R.id.sell_btn).setOnClickListener(this);

		cateGridView = (GridView) view.findViewById(R.id.GridView);
		cateAdapter = new SimpleAdapter(context, cateItems, R.layout.cate_item,
				new String[] { "name" }, new int[] { R.id.name });
		cateGridView.setAdapter(cateAdapter);
		cateGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				JSONObject cate = cateList.get(position);
				Intent intent = new Intent();
				// good_type 1 makes GoodListActivity list a single category; SettingFragment uses
				// 5 for favourites.
				intent.putExtra("good_type", 1);
				intent.putExtra("cate_id", cate.optInt("id"));
				intent.putExtra("cate_name", cate.optString("name"));
				intent.setClass(context, GoodListActivity.class);
				startActivity(intent);
			}
		});

		goodGridView = (GridView) view.findViewById(R.id.GoodGridView);
		goodGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The good is sent as its JSON text because a JSONObject cannot be put into an
				// Intent directly.
				intent.putExtra("good", goodList.get(position).toString());
				intent.setClass(context, GoodActivity.class);
				startActivity(intent);
			}
		});

		// Categories load only here and not in onResume, so they are fetched once per view
		// creation.
		new CateAsync().execute(getAppUserInfo());

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Goods reload on each resume, so goods released from another screen appear on return.
		new GoodAsync().execute(getAppUserInfo());
	}

	@Override
	public void displayCallback() {
		new GoodAsync().execute(getAppUserInfo());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sell_btn:
			Intent intent = new Intent();
			intent.setClass(context, ReleaseActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Joins the body line by line and parses it as one JSON array; the dropped line breaks are
	 * only JSON whitespace. A body that is an object or not JSON throws JSONException.
	 */
	protected JSONArray parseResponseStream(InputStream in) throws IOException,
			JSONException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder builder = new StringBuilder();
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			builder.append(line);
		}
		return new JSONArray(builder.toString());
	}

	/**
	 * Performs a blocking GET, so it must run off the UI thread. On network or parse errors it
	 * returns null, and callers treat null as "keep the current data".
	 */
	protected JSONArray request(String url) {
		try {
			HttpClient httpClient = new HttpClient();
			HttpMethod httpMethod = new GetMethod(url);
			httpClient.executeMethod(httpMethod);
			return parseResponseStream(httpMethod.getResponseBodyAsStream());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 读取分类
	 */
	private class CateAsync extends AsyncTask<AppUserInfo, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(AppUserInfo... params) {
			AppUserInfo user = params[0];
			StringBuffer url = new StringBuffer("https://www.brightshop.example/");
			url.append("api/goods/cates?");
			url.append("user_id=").append(user.getId());
			// The token parameter carries the user's openid.
			url.append("&token=").append(user.getOpenId());
			return request(url.toString());
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			if (result != null) {
				// Both lists are cleared and refilled together, so positions in cateList keep
				// matching the grid cells.
				cateList.clear();
				cateItems.clear();
				for (int i = 0; i < result.length(); i++) {
					JSONObject cate = result.optJSONObject(i);
					cateList.add(cate);
					Map<String, String> item = new HashMap<String, String>();
					item.put("name", cate.optString("name"));
					cateItems.add(item);
				}
				// The adapter holds a reference to cateItems, so notifying it is enough to redraw
				// the grid.
				cateAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 读取最新发布的宝贝（第一页）
	 */
	private class GoodAsync extends AsyncTask<AppUserInfo, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(AppUserInfo... params) {
			AppUserInfo user = params[0];
			StringBuffer url = new StringBuffer("https://www.brightshop.example/");
			url.append("api/goods/show?");
			url.append("user_id=").append(user.getId());
			url.append("&token=").append(user.getOpenId());
			// Only page 1 is requested, so the grid shows just the first page of the newest goods.
			url.append("&page=").append(1);
			return request(url.toString());
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			if (result != null) {
				goodList.clear();
				ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < result.length(); i++) {
					JSONObject good = result.optJSONObject(i);
					goodList.add(good);
					JSONObject user = good.optJSONObject("user");
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("name", good.optString("name"));
					// The currency suffix is added here; for example, a price of "12.5" is shown
					// as "12.5元".
					item.put("price", good.optString("price") + "元");
					item.put("thumbnail", good.optString("thumbnail"));
					// Avatar and nickname come from the "user" object nested inside each good.
					item.put("avatar", user.optString("thumbnail"));
					item.put("nickname", user.optString("nickname"));
					items.add(item);
				}
				// GoodItemAdapter copies the list when it is made
				goodGridView.setAdapter(new GoodItemAdapter(context, items));
			}
		}
	}
}
