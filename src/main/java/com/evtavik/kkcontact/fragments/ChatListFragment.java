/*
 * Shows one list row per conversation of the logged-in user. Each row is built from the local
 * c_message table, with an unread count and a cached profile from c_user. When a conversation has
 * no cached profile, UserAsync fetches it from the web API, inserts it into c_user and calls
 * msgLog again. msgLog rebuilds the whole list on resume, on each accept broadcast, after a
 * deletion and after a profile fetch. It depends on db and username, so onCreateView must have run
 * first.
 */
package com.evtavik.kkcontact.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evtavik.kkcontact.ChatActivity;
import com.evtavik.kkcontact.ContactListActivity;
import com.evtavik.kkcontact.KKContactApplication;
import com.evtavik.kkcontact.Manifest;
import com.evtavik.kkcontact.R;
import com.evtavik.kkcontact.adapter.ChatListAdapter;
import com.evtavik.kkcontact.data.CSQLite;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.ContactBean;
import com.evtavik.kkcontact.util.CRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class ChatListFragment extends DisplayCallFragment implements View.OnClickListener {
	
	private ListView msgList;
	private SQLiteDatabase db;
	private String username;
	private AcceptReceiver acceptReceiver;
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
		
		view.findViewById(R.id.friend_btn).setOnClickListener(this);
		msgList = (ListView)view.findViewById(R.id.msgList);
		
		// One database file named c_message holds both the c_message and c_user tables.
		CSQLite dbHelper = new CSQLite(getActivity(), "c_message");
		// Unless the database must be opened read-only, for example when the disk is full, this
		// handle is the writable one. The inserts and deletes below rely on that.
		db = dbHelper.getReadableDatabase();
		
		IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction("com.evtavik.kkcontact.action.accept");
        acceptReceiver = new AcceptReceiver();
        // Only senders holding the app's CHAT permission can deliver this broadcast. The
        // registration is undone in onDestroyView.
        getActivity().registerReceiver(acceptReceiver, intentFilter, Manifest.permission.CHAT, null);
        
        AppUserInfo appUserInfo = ((KKContactApplication)getActivity().getApplication()).getLoginAppUserInfo();
	    // The login phone number is used as my_id in every query and insert of this fragment.
	    username = appUserInfo.getPhone();
	    System.out.println(username);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Rebuilding here refreshes unread counts and last messages after returning from
		// ChatActivity.
		msgLog();
		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(acceptReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.friend_btn:
			Intent openContact = new Intent();
			openContact.setClass(getActivity(), ContactListActivity.class);
			startActivity(openContact);
			break;
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private String time(){
		// The output is 19 characters in yyyy-MM-dd HH:mm:ss form, which fits the char(19)
		// datetime columns and the substring in msgLog.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间
		return formatter.format(curDate);
	}
	
	/**
	 * Builds the row maps from the database and installs a new adapter and new click listeners on
	 * each call. Earlier adapters are simply replaced.
	 */
	private void msgLog(){
		ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
		
		// Grouped by to_id to give one row per conversation; with max(id) SQLite takes the other
		// columns from its last message. Datetimes are "yyyy-MM-dd HH:mm:ss"
		// strings, so sorting them as text is chronological.
		Cursor logCursor = db.query(
				"c_message",
				new String[]{
						"my_id", 
						"to_id", 
						"is_send", 
						"is_read", 
						"body", 
						"datetime", "max(id)"
				}, 
				"my_id=?", new String[]{
						username
				}, 
				"to_id", null, "datetime desc"
		);
		
		// insert a welcome message when there is no conversation yet
		if(logCursor.getCount() == 0){
			// The welcome message has is_send=0 and is_read=0, so the new conversation starts with
			// one unread message.
			ContentValues values = new ContentValues();
			values.put("my_id", username);
			values.put("to_id", "+8613800000000");
			values.put("is_send", 0);
			values.put("is_read", 0);
			values.put("body", "欢迎你来到KK闲置宝。如果你在使用过程中有任何的问题或建议，记得给我发信反馈哦。");
			values.put("datetime", time());
			
			db.insert("c_message", null, values);
			
			logCursor.close();
			logCursor = db.query(
					"c_message",
					new String[]{
							"my_id", 
							"to_id", 
							"is_send", 
							"is_read", 
							"body", 
							"datetime"
					}, 
					"my_id=?", new String[]{
							username
					}, 
					"to_id", null, "datetime desc"
			);
		}
		
		int i = 0;
		while(logCursor.moveToNext() == true){
			
			final String to_id = logCursor.getString(logCursor.getColumnIndex("to_id"));
			
			// A message counts as unread when it was received (is_send=0) and not yet read. The
			// count is shown as new_num.
			Cursor newNumCursor = db.query(
					"c_message",
					new String[]{
							"body"
					}, 
					"my_id=? and to_id=? and is_send=0 and is_read=0", new String[]{
							username,
							to_id
					}, 
					null, null, null
			);
			
			String newNum = ""+newNumCursor.getCount();
			newNumCursor.close();
			String msgTime = logCursor.getString(logCursor.getColumnIndex("datetime"));
			String msgBody = logCursor.getString(logCursor.getColumnIndex("body"));
			
			// A body containing an image link is shown as the placeholder "[图片]" ("[image]")
			// instead of the URL.
			if(msgBody.indexOf("chat.chatapp.example/img") != -1){
				msgBody = "[图片]";
			}else if(msgBody.indexOf("m.chatapp.example/notification") != -1){
				// For a notification link, the list shows the title query parameter parsed by
				// CRequest, or an empty string if it has none. The printed values are only logged.
				String url = msgBody;
				System.out.println(CRequest.UrlPage(url));
				String strUrlRequest =url;
				 String strAllParam ="";
				  Map<String, String> mapRequest = CRequest.URLRequest(strUrlRequest);
				
				 for (String strKey : mapRequest.keySet())
			        {
			            String strValue = mapRequest.get(strKey);
			            strAllParam = strAllParam +"key:" + strKey + ",Value:" + strValue+";";
			        }
				System.out.println(strAllParam);
				System.out.println(mapRequest.get("page"));
				msgBody = mapRequest.get("title") != null ? mapRequest.get("title") : "";
			}
			
			// A 25-character body becomes its first 20 characters plus "...", 23 characters in
			// all.
			if(msgBody.length() > 20){
				msgBody = msgBody.substring(0, 20);
				msgBody += "...";
			}

			HashMap<String,String> map = new HashMap<String,String>();
			map.put("to_id", to_id);
			// Characters 5 to 15 of yyyy-MM-dd HH:mm:ss give MM-dd HH:mm. A stored datetime
			// shorter than 16 characters would throw here.
			map.put("time", msgTime.substring(5,16));
			map.put("body", msgBody);
			map.put("new_num", newNum);
			
			// If several cached profiles exist for this contact, the oldest row (lowest id) is
			// used.
			Cursor userCursor = db.query("c_user",
					new String[] { 
							"nickname", 
							"display_name", 
							"avatar",
							"thumbnail" 
					}, 
					"my_id=? and to_id=?", 
					new String[] { 
							username,
							to_id,
					},
					null, null, "id asc"
			);
			
			int userCount = userCursor.getCount();
			if (userCount > 0) {
				if (userCursor.moveToFirst()) {
					map.put("nickname", userCursor.getString(userCursor.getColumnIndex("nickname")));
					map.put("display_name", userCursor.getString(userCursor.getColumnIndex("display_name")));
					map.put("avatar", userCursor.getString(userCursor.getColumnIndex("avatar")));
					map.put("thumbnail", userCursor.getString(userCursor.getColumnIndex("thumbnail")));
				}
			}else{
				// The row is shown without a nickname or avatar for now. Each rebuild with no
				// cached profile starts another request, until one succeeds and inserts the c_user
				// row.
				new UserAsync().execute(to_id);
			}
			userCursor.close();
			
			list.add(map);
			i++;
		}
		logCursor.close();
		
		ChatListAdapter adapter = new ChatListAdapter(getActivity(), list);
		
		msgList.setAdapter(adapter);
		msgList.setDivider(null);
		
		msgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String,String> map = (HashMap<String,String>) parent.getItemAtPosition(position);
				
				Intent chatPage = new Intent(getActivity(), ChatActivity.class);
						
				ContactBean contact = new ContactBean();
				JSONObject user = new JSONObject();
				try {
					user.put("phone", map.get("to_id"));
					user.put("nickname", map.get("nickname"));
					user.put("avatar", map.get("avatar"));
					user.put("thumbnail", map.get("thumbnail"));
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				contact.setUser(user.toString());
		        
				Bundle bundle =new Bundle();  
		        bundle.putSerializable("contact", contact);  
		        chatPage.putExtras(bundle);
		        
				startActivity(chatPage);
			}
		});
		
		msgList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@SuppressWarnings("unchecked")
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {

				// A long press opens a one-item menu ("删除该聊天", "delete this chat"), followed by a
				// confirmation dialog.
				final HashMap<String,String> map = (HashMap<String,String>) parent.getItemAtPosition(position);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialog));
				String[] cities = new String[]{"删除该聊天"};
				
				builder.setItems(cities, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
							
							AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle("确定要删除?") 
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											
											// Deletes this contact's messages and cached profile
											// for the logged-in my_id only. The list is then
											// rebuilt.
											db.delete(
													"c_message", 
													"my_id=? and to_id=?", 
													new String[]{
															username, map.get("to_id")
													}
											);
											
											db.delete(
													"c_user", 
													"my_id=? and to_id=?", 
													new String[]{
															username, map.get("to_id")
													}
											);
											
											msgLog();
										}
									}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show();
							
						}
					}
				});
				
				builder.show();
				
				// Returning true consumes the long press, so no normal item click follows.
				return true;
			}
		});
		
	}
	
	/**
	 * Joins all lines without separators and parses the result as one JSON object. It throws
	 * JSONException if the body is not an object.
	 */
	protected JSONObject parseResponseStream(InputStream responseStream) throws IOException, JSONException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseStream));
		StringBuilder stringBuilder = new StringBuilder();
		
		String line;
		while ((line = bufferedReader.readLine()) != null) {
			stringBuilder.append(line);
		}
		
		JSONObject response = new JSONObject(stringBuilder.toString());
		
		return response;
	}
	
	/**
	 * Takes one phone number and runs the HTTP lookup off the main thread. It returns null on any
	 * I/O or JSON error, and onPostExecute ignores null.
	 */
	private class UserAsync extends AsyncTask<String, Void, JSONObject> {
		
		protected JSONObject doInBackground(String... params) {
			
			AppUserInfo user = getAppUserInfo();
			
			StringBuffer url = new StringBuffer("https://www.appsite.example/");
			url.append("api/users/show?");
			url.append("user_id=").append(user.getId());
			url.append("&token=").append(user.getOpenId());
			// Only the phone number is URL-encoded, so a leading "+" is sent as "%2B". user_id and
			// token are appended as they are.
			url.append("&phone=").append(URLEncoder.encode(params[0]));

			try {
				HttpClient httpClient = new HttpClient();
				HttpMethod method = new GetMethod(url.toString());
				
				httpClient.executeMethod(method);
				
				return parseResponseStream(method.getResponseBodyAsStream());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
		}

	    protected void onPostExecute(JSONObject result) {
			// Only status 1 is taken as success. Any other status leaves c_user unchanged.
			if (result != null && 1 == result.optInt("status")) {
				JSONObject user = result.optJSONObject("user");
				
				ContentValues values = new ContentValues();
				values.put("my_id", username);
				// The row is keyed by the phone the server returns. msgLog finds it only if that
				// equals the conversation's to_id.
				values.put("to_id", user.optString("phone"));
				values.put("nickname", user.optString("nickname"));
				// The nickname also fills display_name.
				values.put("display_name", user.optString("nickname"));
				values.put("avatar", user.optString("avatar"));
				values.put("thumbnail", user.optString("thumbnail"));
				values.put("datetime", time());
				
				db.insert("c_user", null, values);
				
				msgLog();
			}
	    }
	}
	
	/**
	 * Rebuilds the list whenever the accept action is broadcast.
	 */
	public class AcceptReceiver extends BroadcastReceiver{   
		  
	    @Override  
	    public void onReceive(Context context, Intent intent) {
	    	msgLog();
	    } 
	} 

}
