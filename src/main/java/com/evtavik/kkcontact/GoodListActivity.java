/*
 * Shows a paged, pull-to-load list of goods and lets the user open, edit or delete them, switching
 * behaviour on the integer "good_type" passed in the starting intent. onCreate wires the views and
 * listeners, then starts GoodListAsync, which builds a GET URL for the chosen endpoint and appends
 * the returned goods to two parallel lists: raw JSON objects for click handling and string maps
 * for the adapter. The shared page counter drives paging: it is set to 1 for a fresh load and
 * incremented on each pull from the bottom. DeleteGoodAsync removes a good, saves the returned
 * user record and reloads page 1. The logged-in user's id and openid come from the application on
 * every request.
 */
package com.evtavik.kkcontact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavik.kkcontact.adapter.GoodListAdapter;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodListActivity extends Activity {

	private PullToRefreshListView mPullToRefreshListView;

	/**
	 * Raw JSON of every loaded good, kept in the same order as resultArrayList so a row position
	 * maps to the good that is passed on to the next screen.
	 */
	List<JSONObject> goodList;
	GoodListAdapter adapter;
	/**
	 * Display maps handed to GoodListAdapter; onPostExecute fills it and then calls
	 * adapter.refresh.
	 */
	ArrayList<HashMap<String, String>> resultArrayList;

	/**
	 * Values 1 to 6 select the title, the endpoint and the click behaviour; any other value
	 * matches no case in either switch.
	 */
	int goodType;
	int cateId;
	/**
	 * Last page requested; read and changed on the main thread by listeners and by
	 * GoodListAsync.onPostExecute.
	 */
	int page;
	EditText searchEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		KKContactApplication appContext = (KKContactApplication)getApplication();
		setContentView(R.layout.activity_good_list);

		goodList  = new ArrayList<JSONObject>();
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.good_list);
		Intent intent = getIntent();
		cateId = intent.getIntExtra("cate_id", 0);
		goodType = intent.getIntExtra("good_type", 0);
		TextView titleTextView = (TextView) findViewById(R.id.title);
		searchEditText=(EditText)findViewById(R.id.search);
		// Type 6 is search mode: the title is hidden, and nothing loads until the user submits
		// text.
		if(goodType == 6){
			titleTextView.setVisibility(View.GONE);
			searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			      if ((actionId == EditorInfo.IME_ACTION_SEND)
			          || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
			      {
			        // start a new search from the first page
			        page = 1;
			        (new GoodListAsync()).execute(String.valueOf(page));
			      }
			      // Returning false does not consume the action, so the keyboard's default
			      // handling still runs.
			      return false;
			    }
			});
		}else{
			searchEditText.setVisibility(View.GONE);
			switch(goodType){
			case 1:
				titleTextView.setText(intent.getStringExtra("cate_name"));
				break;
			case 2:
				titleTextView.setText("我发布的");
				break;
			case 3:
				titleTextView.setText("我买到的");
				break;
			case 4:
				titleTextView.setText("我卖出的");
				break;
			case 5:
				titleTextView.setText("我喜欢");
				break;
			}
		}
		resultArrayList = new ArrayList<HashMap<String,String>>();
		adapter = new GoodListAdapter(this,resultArrayList);
		ListView mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setAdapter(adapter);
		mListView.setDivider(null);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
				// The list index is shifted by one to allow for the header row that the
				// pull-to-refresh list places ahead of the items, so position 1 maps to goodList
				// index 0.
				JSONObject goodJSONObject = goodList.get(position-1);
				Log.i("GoodActivity", position+"");
				// Goods that were bought or sold open OrderActivity; all other types open
				// GoodActivity. Both receive the full good as a JSON string in the "good" extra.
				if(goodType == 3 || goodType == 4 ){
				HashMap<String,String> item = (HashMap<String,String>)parent.getItemAtPosition(position);
				Log.i(getClass().getSimpleName(), goodJSONObject.optString("name"));
				Intent intent = new Intent();
				intent.putExtra("good", goodJSONObject.toString());
				intent.setClass(GoodListActivity.this, OrderActivity.class);
				startActivity(intent);
				}else{
					Log.i("GoodActivity", goodJSONObject.optInt("id")+"");
					Intent intent = new Intent();
					intent.putExtra("good", goodJSONObject.toString());
					intent.setClass(GoodListActivity.this, GoodActivity.class);
					startActivity(intent);
				}
			}
		});
		// The edit/delete menu is offered only on the user's own releases.
		if(goodType == 2){
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					final JSONObject goodJSONObject = goodList.get(position-1);
					AlertDialog.Builder builder=new AlertDialog.Builder(new ContextThemeWrapper(GoodListActivity.this, R.style.dialog));
					String[] items={
							"编辑","删除"
					};
					
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Item 0 edits the good in ReleaseActivity; item 1 asks for
							// confirmation before deleting.
							if(which == 0){
								Intent intent = new Intent();
								intent.putExtra("good", goodJSONObject.toString());
								intent.setClass(GoodListActivity.this, ReleaseActivity.class);
								startActivity(intent);
							}else if(which == 1){
								new AlertDialog.Builder(GoodListActivity.this)
								.setTitle("确定要删除?")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										new DeleteGoodAsync().execute(String.valueOf(goodJSONObject.optInt("id")));
									}
								})
								.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
								}).show();
								
							}
						}
					});
					builder.show();
					return true;
				}
			});
		}	
		// Only pulling from the bottom is enabled, and it loads the next page; pulling from the
		// top only shows a toast.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullToRefreshListView.getLoadingLayoutProxy().setPullLabel(
		"上拉更多");
		mPullToRefreshListView.getLoadingLayoutProxy().setRefreshingLabel(
		"玩命加载中...");
		mPullToRefreshListView.getLoadingLayoutProxy().setReleaseLabel(
		"放开是一种态度...");
		mPullToRefreshListView
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(
			PullToRefreshBase<ListView> refreshView) {
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					Toast.makeText(GoodListActivity.this, "下拉刷新", Toast.LENGTH_SHORT).show();
				} else {
					// The counter is advanced before the request; a failed request steps it back
					// in onPostExecute.
					page++;
					(new GoodListAsync()).execute(String.valueOf(page));
				}
			}
		});
		// Every type except search loads its first page at once.
		if(goodType != 6){
			page = 1;
			(new GoodListAsync()).execute(String.valueOf(page));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected AppUserInfo getAppUserInfo(){
		AppUserInfo appUserInfo = ((KKContactApplication)getApplication()).getLoginAppUserInfo();
		return appUserInfo;
	}
	/**
	 * Always finishes with result code 1001 and a "result" extra of 0; onBackPressed routes
	 * through here so both exits return the same result.
	 */
	public void back(View view){
		Intent intent = new Intent();
		intent.putExtra("result", 0);
		setResult(1001, intent);
		finish();
	}
	public void onBackPressed(){
		back(null);
	}

	/**
	 * Joins all lines without separators and parses the whole text as one JSON object, so a reply
	 * spread over several lines still parses.
	 */
	protected JSONObject parseResponseObjectStream(InputStream in) throws IOException, JSONException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder builder = new StringBuilder();
		for(String line = reader.readLine(); line != null; line = reader.readLine()) {
			builder.append(line);
		}
		
		return new JSONObject(builder.toString());
	}
	
	protected JSONArray parseResponseStream(InputStream in) throws IOException, JSONException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder builder = new StringBuilder();
		for(String line = reader.readLine(); line != null; line = reader.readLine()) {
			builder.append(line);
		}
		
		return new JSONArray(builder.toString());
	}
	private class DeleteGoodAsync extends AsyncTask<String, Void, JSONObject>{
		@Override
		protected JSONObject doInBackground(String... params) {
			// Delete request as a GET carrying the user id, the openid as token and the good id
			// from params[0].
			StringBuffer url = new StringBuffer("https://www.market-app.example/");
			url.append("api/goods/delete?");
			url.append("user_id=").append(getAppUserInfo().getId());
			url.append("&token=").append(getAppUserInfo().getOpenId());
			url.append("&id=").append(params[0]);
			// the token is masked before logging
			Log.i(getClass().getSimpleName(), url.toString().replaceAll("token=[^&]*", "token=***"));
			try {
				HttpClient httpClient=new HttpClient();
				HttpMethod httpMethod = new GetMethod(url.toString());
				httpClient.executeMethod(httpMethod);
				return parseResponseObjectStream(httpMethod.getResponseBodyAsStream());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			// Only status 1 counts as success; a null result or any other status changes nothing
			// on screen.
			if(result != null && 1 == result.optInt("status")){
				SharedPreferences sharedPref = getSharedPreferences("kk_contact_private_data", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				// Stored under the same key that KKContactApplication.getLoginAppUserInfo reads,
				// so later reads see the updated user counts.
				editor.putString("login_app_user",result.optJSONObject("user").toString());
				editor.commit();
				// Reloads from page 1 so the deleted good disappears and paging starts over.
				page = 1;
				new GoodListAsync().execute(String.valueOf(page));
			}
		}
	}
	private class GoodListAsync extends AsyncTask<String, Void, JSONArray>{
		@Override
		protected JSONArray doInBackground(String... params) {
			// Maps goodType to the endpoint name: 1 show, 2 single, 3 bought, 4 sold, 5 favorites,
			// 6 search.
			String method = null;
			switch(goodType){
			case 1:
				method = "show";
				break;
			case 2:
				method = "single";
				break;
			case 3:
				method = "bought";
				break;
			case 4:
				method = "sold";
				break;
			case 5:
				method = "favorites";
				break;
			case 6:
				method = "search";
				break;
				default:
			}
			StringBuffer url = new StringBuffer("https://www.market-app.example/");
			url.append("api/goods/" + method + "?");
			url.append("user_id=").append(getAppUserInfo().getId());
			url.append("&token=").append(getAppUserInfo().getOpenId());
			url.append("&page=").append(params[0]);
			// Own releases also send the user's id as single_id, category listings send cate_id,
			// and search sends the typed text URL-encoded as wd.
			if(goodType == 2){
				url.append("&single_id=").append(getAppUserInfo().getId());
			}
			if(goodType == 1){
				url.append("&cate_id=").append(cateId);
			}
			if(goodType == 6){
				url.append("&wd=").append(URLEncoder.encode(searchEditText.getText().toString()));
			}
			// the token is masked before logging
			Log.i(getClass().getSimpleName(), url.toString().replaceAll("token=[^&]*", "token=***"));
			try {
				HttpClient httpClient=new HttpClient();
				HttpMethod httpMethod = new GetMethod(url.toString());
				httpClient.executeMethod(httpMethod);
				try {
					return parseResponseStream(httpMethod.getResponseBodyAsStream());
				} finally {
					// The connection is released after parsing, including when parsing throws.
					httpMethod.releaseConnection();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		protected void onPostExecute(JSONArray result) {
			if(result != null){
				// A first page replaces the earlier rows and turns bottom pulling back on, undoing
				// an earlier DISABLED.
				if(page == 1){
					goodList.clear();
					resultArrayList.clear();
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				}
			    for(int i=0; i<result.length();i++){
			    	JSONObject good = result.optJSONObject(i);
			    	goodList.add(good);
			    	// Each row combines fields of the good with the poster's thumbnail and
			    	// nickname taken from its nested user object.
			    	JSONObject user = good.optJSONObject("user");
					HashMap<String,String> item = new HashMap<String,String>();
					item.put("name", good.optString("name"));
					// The price text gets a currency suffix, so a price of "25" is shown as "25元".
					item.put("price", good.optString("price")+"元");
					item.put("thumbnail", good.optString("thumbnail"));
					item.put("avatar", user.optString("thumbnail"));
					item.put("nickname",user.optString("nickname"));
					item.put("status",String.valueOf(good.optInt("status")));
					// order_status is added only when the key is present and not JSON null, so the
					// adapter can tell the two cases apart.
					if(!good.isNull("order_status")){
						item.put("order_status", good.optString("order_status"));	
					}
					resultArrayList.add(item);
				}
			    adapter.refresh(resultArrayList);
			    mPullToRefreshListView.onRefreshComplete();
			    // Fewer than 10 goods is taken as the last page: for example, a reply with 7 goods
			    // disables further pulls until a page-1 load turns them back on.
			    if(result.length() < 10){
			    	mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
			    }
			}else{
				// On failure the counter is stepped back, so the next pull asks for the same page
				// again.
				page--;
				mPullToRefreshListView.onRefreshComplete();
				Toast.makeText(GoodListActivity.this, "加载失败，请重试", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
