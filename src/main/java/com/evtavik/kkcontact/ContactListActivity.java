/*
 * Lists the device's contacts that have a phone number, sorted by their primary sort key, with an
 * alphabet bar, a search box and a "love contact" editing mode. onCreate first requests the user's
 * friends over HTTP with Volley. Either callback then creates MyAsyncQueryHandler and calls init,
 * which starts the contacts query and attaches the list listeners. onQueryComplete turns the rows
 * into ContactBean objects and hands them to setAdapter, which builds the adapter once and only
 * swaps data afterwards. Typing in the search box runs filterData, a separate query over the Data
 * table. Submitting a love contact sends a LoveContactVo through LoveContactUpdateAsync, whose
 * progress comes back as messages to mLoveContactSubmitHandler.
 */
package com.evtavik.kkcontact;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavik.kkcontact.adapter.ContactListAdapter;
import com.evtavik.kkcontact.asynTask.LoveContactUpdateAsync;
import com.evtavik.kkcontact.http.AppUserInfoAPI;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.ContactBean;
import com.evtavik.kkcontact.model.LoveContactUpdateResult;
import com.evtavik.kkcontact.model.LoveContactVo;
import com.evtavik.kkcontact.util.CharacterParser;
import com.evtavik.kkcontact.util.Constants;
import com.evtavik.kkcontact.view.ClearEditText;
import com.evtavik.kkcontact.view.QuickAlphabeticBar;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactListActivity extends Activity implements View.OnClickListener {
	
	/**
	 * The codes overlap: OVER and SUBMIT_DONE are both 1, and ADD and SUBMIT_FAIL are both 2. A
	 * code is read only by the handler it is sent to, so a new code must fit that handler's switch
	 * rather than just being unique here.
	 */
	public static final int LOVE_CONTACT_ADD = 2;
	public static final int LOVE_CONTACT_BEFORE_SUBMIT = 0;
	public static final int LOVE_CONTACT_OVER = 1;
	public static final int LOVE_CONTACT_REMOVE = 3;
	public static final int LOVE_CONTACT_SUBMIT_DONE = 1;
	public static final int LOVE_CONTACT_SUBMIT_FAIL = 2;
	public static final int LOVE_CONTACT_WRONG_NUM = 4;
	
	private ListView contactList;
	private QuickAlphabeticBar alphabeticBar;
	private AsyncQueryHandler asyncQueryHandler; // 异步查询数据库类对象
	private ContactListAdapter adapter;
	private ClearEditText mClearEditText;
	private View loveContactEditBtn;
	private AppUserInfo appUserInfo;
	// 编辑好友时触发，发送UpdateLoveContact request to server
	private Handler mLoveContactSubmitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages come from the LoveContactUpdateAsync started in submit_love_contact: 0
			// before sending, then 1 or 2 with the outcome.
			switch(msg.what){
			case LOVE_CONTACT_BEFORE_SUBMIT:
				// Disables the submit icon while the request runs, so a second tap cannot send
				// another update before the first answers.
				ContactListActivity.this.findViewById(R.id.icon_submit_love_contact).setClickable(false);
				break;
			case LOVE_CONTACT_SUBMIT_DONE:
				LoveContactUpdateResult updateResult = (LoveContactUpdateResult)msg.obj;
				// When the server returns an updated profile it is stored through AppUserInfoAPI.
				// The activity's own appUserInfo field is then cleared; other code here reads the
				// user through getAppUserInfo instead.
				if(updateResult.getAppUserInfo() != null){
					AppUserInfoAPI.UpdateAppUserProfile(ContactListActivity.this, updateResult.getAppUserInfo());
					appUserInfo = null;
				}
				// Re-evaluates the edit button first. Leaving edit mode then clears the temporary
				// selection and redraws the list with the stored profile.
				refreshLoveContactEditBtn();
				// 成功取消编辑模式
				trigger_love_contact_mode(false);
				// display提示信息，
				Toast.makeText(ContactListActivity.this, 
						getResources().getString(R.string.love_contact_add_success), 
						Toast.LENGTH_SHORT).show();
				break;
			case LOVE_CONTACT_SUBMIT_FAIL:
				// display提示
				Toast.makeText(ContactListActivity.this, 
						getResources().getString(R.string.love_contact_add_fail), 
						Toast.LENGTH_SHORT).show();
				// Re-enables the submit icon so the user can retry, since case 0 disabled it. The
				// case then falls into default, which does nothing.
				ContactListActivity.this.findViewById(R.id.icon_submit_love_contact).setClickable(true);
			default:
				break;
			}
		}
	};
	
	// 加好友时触发，check appuserinfo
	private Handler mLoveContactCheckHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// setAdapter passes this handler to ContactListAdapter. Only codes 1 (quota used up)
			// and 4 (number not registered) show a centered toast; any other code is ignored.
			switch(msg.what){
			//超出好友数量
			case LOVE_CONTACT_OVER:
				Toast toast = Toast.makeText(ContactListActivity.this, 
						getResources().getString(R.string.love_contact_quota_over_label), 
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
				//选择的联系人没有注册
			case LOVE_CONTACT_WRONG_NUM:
				Toast toast2 = Toast.makeText(ContactListActivity.this, 
						getResources().getString(R.string.love_contact_wrong_number_label), 
						Toast.LENGTH_SHORT);
				toast2.setGravity(Gravity.CENTER, 0, 0);
				toast2.show();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Filled from the friends response before init runs. It is then passed to the adapter and
	 * searched on each item click to attach a matching friend to the tapped contact.
	 */
	List<JSONObject> friendsList;

	/**
	 * The last full result of the contacts query. filterData shows it again when the search text
	 * is emptied.
	 */
	private List<ContactBean> list;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);
		contactList = (ListView) findViewById(R.id.contact_list);
		alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.fast_scroller);
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		
		loveContactEditBtn = this.findViewById(R.id.love_contact_edit_mode_btn);	
		
		this.findViewById(R.id.icon_add_contact).setOnClickListener(this);
		loveContactEditBtn.setOnClickListener(this);
		this.findViewById(R.id.icon_cancel_love_contact).setOnClickListener(this);
		this.findViewById(R.id.icon_submit_love_contact).setOnClickListener(this);
		this.findViewById(R.id.icon_rang).setOnClickListener(this);
		friendsList = new ArrayList<JSONObject>();
		final RequestQueue requestQueue = Volley.newRequestQueue(this);
		StringBuffer url = new StringBuffer("https://www.app-server.example/");
		url.append("api/users/friends");
		// Both query parameters come from the logged-in user held by the application, so a user
		// must be logged in before this screen is created.
		url.append("?user_id=").append(getAppUserInfo().getId());
		url.append("&token=").append(getAppUserInfo().getOpenId());
		final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, 
				url.toString(), 
				null, 
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						 System.out.println("response="+response);
						 // A non-zero "status" is treated as success. Each entry of the "friends"
						 // array is appended in order.
						 if(response.optInt("status")!=0){
							 JSONArray friendsArr = response.optJSONArray("friends");
							 for (int i = 0;i<friendsArr.length();i++) {
								 JSONObject user = friendsArr.optJSONObject(i);
								 friendsList.add(user);
							}
						 }
						 // The query handler and init() exist only once the friends request is answered,
						 // whatever its status: optInt gives 0 when "status" is absent, and a failed answer
						 // lists the address book without friends. kickOffContactListQuery needs
						 // asyncQueryHandler to be non-null.
						 asyncQueryHandler = new MyAsyncQueryHandler(getContentResolver()); // 创建查询对象
						 init();
					}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				 System.out.println("sorry,Error");;      //  在这里处理错误
				 // the address book is listed without friends
				 asyncQueryHandler = new MyAsyncQueryHandler(getContentResolver());
				 init();
			}
		});
		
		// The request runs in the background and Volley delivers its callbacks on the main thread.
		// The first contacts query therefore starts only after onCreate has returned.
		requestQueue.add(jsonObjectRequest);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// With the handler cleared, refreshContactListData no longer starts queries for this
		// instance.
		list = null;
		asyncQueryHandler = null;
	}
	
	// set mode:
	// if mode = true the activity will enter love contact editing mode;
	// if mode = false, show normal mode;
	private void trigger_love_contact_mode(boolean mode){
		// Edit mode shows the cancel and submit icons and hides the add and rank icons; normal
		// mode does the reverse.
		if(mode){
			this.findViewById(R.id.icon_cancel_love_contact).setVisibility(View.VISIBLE);
			this.findViewById(R.id.icon_submit_love_contact).setVisibility(View.VISIBLE);
			this.findViewById(R.id.icon_add_contact).setVisibility(View.GONE);
			this.findViewById(R.id.icon_rang).setVisibility(View.GONE);
		}
		else{
			this.findViewById(R.id.icon_cancel_love_contact).setVisibility(View.GONE);
			this.findViewById(R.id.icon_submit_love_contact).setVisibility(View.GONE);
			this.findViewById(R.id.icon_add_contact).setVisibility(View.VISIBLE);
			this.findViewById(R.id.icon_rang).setVisibility(View.VISIBLE);
		}
		
		// reset tmp edt love contact list
		if(adapter != null){
			AppUserInfo appUser = getAppUserInfo();
			// Clears the pending picks each time the mode changes. Cancel therefore discards them,
			// and entering the mode starts from an empty selection. The left-count label is
			// recomputed after the clear.
			appUser.getTmpLoveContactSet().clear();
			adapter.setAppUser(appUser);
			updateLoveContactLeftLabel(appUser);
			adapter.setLoveContactEditMode(mode);
			adapter.notifyDataSetChanged();
		}
	}
	
	protected AppUserInfo getAppUserInfo(){
		// Reads the user from the application object on every call, so callers see whatever the
		// application currently holds rather than a copy kept here.
		AppUserInfo appUserInfo = ((KKContactApplication)getApplication()).getLoginAppUserInfo();
		return appUserInfo;
	}
	@Override
	public void onStart(){
		// Runs each time the screen becomes visible. On the first start asyncQueryHandler is still
		// null, because it is created only in the Volley callbacks, so the first load comes from
		// init and not from here.
		super.onStart();
		Log.i(this.getClass().getSimpleName(), "onstart()");
		refreshLoveContactEditBtn();
		refreshContactListData();
	}
	private void refreshLoveContactEditBtn(){
		// True only when there is a logged-in user whose getLoveLeft() is above zero. For example,
		// a value of 0 or a missing user leaves it false, and the branch below hides the button.
		boolean partyHasBegon = false;
		AppUserInfo appUserInfo = getAppUserInfo();
		if(appUserInfo != null && appUserInfo.getLoveLeft() > 0){
			partyHasBegon = true;
		}

		if(loveContactEditBtn != null){
			
			if(partyHasBegon){
				loveContactEditBtn.setVisibility(View.VISIBLE);
			}
			else{
				loveContactEditBtn.setVisibility(View.GONE);
			}
		}		
		loveContactEditBtn.setVisibility(View.GONE);

	}
	// set contact data if data has changed.
	// it will re-kick contact query
	private void refreshContactListData(){
		Log.i(this.getClass().getSimpleName(), "Constants.getContactListChanged:"+Constants.getContactListChanged());
		// Re-queries only while the shared changed flag is set; onQueryComplete resets it after
		// each non-empty load. Returning to this screen therefore does not re-read the contacts
		// every time.
		if(Constants.getContactListChanged() && asyncQueryHandler != null){
			kickOffContactListQuery();
		}
	}
	private void updateLoveContactLeftLabel(AppUserInfo appUser){

    	//set love contact left label
    	TextView t = (TextView)loveContactEditBtn.findViewById(R.id.love_contact_left_label);
    	String msg = getResources().getString(R.string.love_contact_setting_label);
    	t.setText(String.format(msg, appUser.getLoveContactLeftCount()));
	}
	
	private void kickOffContactListQuery(){
		//查询联系人数据
	      Uri uri = Contacts.CONTENT_URI;  
	       String[] projection = {  
	                  Contacts._ID,  
	                  Contacts.DISPLAY_NAME,  
	                  Contacts.SORT_KEY_PRIMARY,
	                  Contacts.HAS_PHONE_NUMBER,
	                  Contacts.PHOTO_ID,
	                  Contacts.LOOKUP_KEY};  
           // The localized collation orders rows by the device locale, which is the order the
           // alphabet bar and its group letters rely on. The token 0 and null cookie are not read
           // by onQueryComplete.
           asyncQueryHandler.startQuery(0, null, uri, projection, null, null,  
	                  Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc");  
	}
	
	// 初始化
	private void init(){
	       // 输入框内容改变监视器
      kickOffContactListQuery();
      mClearEditText.addTextChangedListener(new TextWatcher() {   
                 public void onTextChanged(CharSequence s, int start, int before,  
                            int count) {  
                       // Filters on every change, using the whole current text of the box.
                       filterData(s.toString());
                       
                 }  
                 public void beforeTextChanged(CharSequence s, int start, int count,  
                            int after) {  
                 }  
                 public void afterTextChanged(Editable s) {  
                 }  
            });
      contactList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// Scrolling can happen before the first query result has created the adapter.
				if(adapter == null){
					return;
				}
				// Guards against an index beyond the current data, for example after a filter
				// shortens the list.
				if(adapter.getCount()>firstVisibleItem){
					ContactBean contactBean = (ContactBean)adapter.getItem(firstVisibleItem);  //获取该组第一项
					String alpha = adapter.getAlpha(contactBean.getSortKey());
					// When the next row starts a different letter group, the bar shows that letter
					// instead. For example, if row 5 is under A and row 6 under B,
					// firstVisibleItem 5 shows B.
					if(adapter.getCount()>(firstVisibleItem+1)){
						ContactBean contactBean2 = (ContactBean)adapter.getItem(firstVisibleItem+1);  //获取下一组第一项
						String alpha2 = adapter.getAlpha(contactBean2.getSortKey());
						if(!alpha2.equals(alpha)){
							alpha = alpha2;
						}
					}
					alphabeticBar.updateViewingAlpha(alpha);
				}
			}
      });
      
      contactList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The tapped row's bean is read from the view's tag rather than from the position.
			ContactListAdapter.ViewHolder viewHolder = (ContactListAdapter.ViewHolder)view.getTag();
			ContactBean contact = viewHolder.bean;
			Log.i("setOnItemClickListener", ""+contact.getPhoneNum());
			// Compares each friend's "phone" with the contact's formatted number and stores the
			// friend's JSON text on the contact. If several friends match, the last one wins. With
			// no match, the contact keeps whatever user value it already had.
			for (JSONObject user : friendsList) {
				if(user.optString("phone").equals(contact.getFormattedNumber())){
					contact.setUser(user.toString());
				}
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The contact travels to DetailActivity as a Serializable extra under the key
			// "contact".
			bundle.putSerializable("contact", contact);
			intent.putExtras(bundle);
			intent.setClass(ContactListActivity.this, DetailActivity.class);
			startActivity(intent);
		}
      });
	}
	private void setAdapter(List<ContactBean> list) {
		// Kept so an empty search can go back to the full list.
		this.list =list;
		 if(adapter == null){
		     // Built once, with the logged-in user, the friends list and the check handler. The
		     // alphabet bar is also set up only this once.
		     adapter = new ContactListAdapter(this, list,alphabeticBar,getAppUserInfo(), friendsList,mLoveContactCheckHandler);
		     contactList.setAdapter(adapter);
		     alphabeticBar.init(ContactListActivity.this);
		     alphabeticBar.setListView(contactList);
		     // Passes the bar's current height back to it.
		     alphabeticBar.setHight(alphabeticBar.getHeight());
		     alphabeticBar.setVisibility(View.VISIBLE);
		 }
		 else{
		     // Later loads replace the adapter's data instead of building a new adapter.
		     adapter.updateDataList(list);
		     adapter.notifyDataSetChanged();
		 }

	}
	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * @param filter
	 */
	private void filterData(String filter){
		if(adapter == null){
			return;
		}
	     List<ContactBean> filterDateList = null;
	     // An empty or null filter skips the query and shows the full list again.
	     if(TextUtils.isEmpty(filter)){
	          filterDateList = list;
	     }else{
	          filterDateList = new ArrayList<ContactBean>();
	          //根据name和number同时过滤
	          String filterStr = "%"+filter.toLowerCase()+"%";
	          //supplitedFilterString: if user input chinese character, split by pinyin first character
	          String supplitedFilterString = "";
	          for(int i=0;i<filter.length();i++){
	        	  // Puts a wildcard before each typed character so the letters match in order with
	        	  // anything between them. For example, "Li" becomes "%L%i%", which can match a
	        	  // sort key that holds each character's pinyin after the character.
	        	  supplitedFilterString += "%"+filter.substring(i,i+1);
	          }
	          supplitedFilterString += "%";
	          List<String> selectionArgs = new ArrayList<String>();
	          StringBuilder selections = new StringBuilder();
	          // Clauses are joined with OR. Every clause after the first two pairs a LIKE with a
	          // MIME type, so a pattern only matches inside data of that kind. Arguments are added
	          // in the same order as the ? marks, 19 in total; adding or moving a clause must keep
	          // the two lists in step.
	          selections.append("("+Contacts.DISPLAY_NAME+" like ? )");
	          selectionArgs.add(filterStr);
	          
	          selections.append(" or ("+Contacts.SORT_KEY_PRIMARY+" like ? )");
	          selectionArgs.add(supplitedFilterString);

	          //filter nickname
	          selections.append(" or ("+Phone.DATA+" like ? ");
	          selections.append(" and "+ContactsContract.Data.MIMETYPE+"=? )");
	          selectionArgs.add(filterStr);
	          selectionArgs.add("vnd.android.cursor.item/nickname");
	          
	          //filter phone number match
	          selections.append(" or ("+Phone.DATA4+" like ? ");
	          selections.append(" and "+ContactsContract.Data.MIMETYPE+"=? )");
	          selectionArgs.add(filterStr);
	          selectionArgs.add("vnd.android.cursor.item/phone_v2");
	          
	          //filter email address match
	          selections.append(" or ("+Phone.DATA+" like ? ");
	          selections.append(" and "+ContactsContract.Data.MIMETYPE+"=? )");
	          selectionArgs.add(filterStr);
	          selectionArgs.add("vnd.android.cursor.item/email_v2");
	          
	          //filter qq match
	          selections.append(" or ("+Phone.DATA+" like ? ");
	          selections.append(" and "+ContactsContract.Data.MIMETYPE+"=? )");
	          selectionArgs.add(filterStr);
	          selectionArgs.add("vnd.android.cursor.item/im");
	          

	          //filter company match
	          selections.append(" or ((");
	          selections.append(ContactsContract.Data.DATA1+" like ? ");
	          selections.append(" or "+ContactsContract.Data.DATA4+" like ? ");
	          selections.append(" or "+ContactsContract.Data.DATA5+" like ? ");
	          selections.append(") and "+ContactsContract.Data.MIMETYPE+"=? )");
	          selectionArgs.add(filterStr);
	          selectionArgs.add(filterStr);
	          selectionArgs.add(filterStr);
	          selectionArgs.add("vnd.android.cursor.item/organization");

	          
	          //filter address match
	          selections.append(" or ((");
	          selections.append(ContactsContract.Data.DATA4+" like ? ");
	          selections.append(" or "+ContactsContract.Data.DATA7+" like ? ");
	          selections.append(" or "+ContactsContract.Data.DATA8+" like ? ");
	          selections.append(" or "+ContactsContract.Data.DATA1+" like ? ");
	          selections.append(") and "+ContactsContract.Data.MIMETYPE+"=? )");
	          selectionArgs.add(filterStr);
	          selectionArgs.add(filterStr);
	          selectionArgs.add(filterStr);
	          selectionArgs.add(filterStr);
	          selectionArgs.add("vnd.android.cursor.item/postal-address_v2");
	          
	          
	          // This query runs on the calling thread and returns one row per matching data item.
	          // A contact can therefore appear many times, for example once for its name match and
	          // once for a phone match.
	          Cursor cursor = this.getContentResolver()
	        		  .query(ContactsContract.Data.CONTENT_URI,
	        				  new String[] {"display_name","sort_key","photo_id",
	        		           "raw_contact_id","has_phone_number",
	        		           ContactsContract.Data.DATA1,
	          					ContactsContract.Data.DATA4,
	          					ContactsContract.Data.DATA5,
	          					ContactsContract.Data.DATA7,
	          					ContactsContract.Data.DATA8,
	          					ContactsContract.Data.MIMETYPE},
	        				 selections.toString(),
	        				 selectionArgs.toArray(new String[ selectionArgs.size() ]) ,
	        				 null);
	          // Keeps only the first row seen for each raw_contact_id, so each contact is listed
	          // once whichever of its fields matched.
	          Set<Integer> existedRawContactId = new HashSet<Integer>();
	          Set<Integer> tmpId = new HashSet<Integer>();
	          for (int i =0 ;i<cursor.getCount();i+=1){
	        	  cursor.moveToPosition(i);
	        	  String name = cursor.getString(cursor.getColumnIndex("display_name"));
	        	  int raw_contact_id = cursor.getInt(cursor.getColumnIndex("raw_contact_id"));
	        	  //filter distinct raw_contact_id(it's just like contact_id)
	        	  if(existedRawContactId.contains(raw_contact_id)){
	        		  continue;
	        	  }
	        	  existedRawContactId.add(raw_contact_id);
	        	  Long photo_id = cursor.getLong(cursor.getColumnIndex("photo_id"));
	            
	        	  ContactBean bean = new ContactBean();
	        	  bean.setRawContactId(raw_contact_id);
	              bean.setDisplayName(name);
	              String phoneNum = cursor.getString(cursor.getColumnIndex("data1"));
	              Boolean hasPhoneNumber = (1 == cursor.getInt(cursor.getColumnIndex("has_phone_number")));
	              bean.setHasPhoneNumber(hasPhoneNumber);
	              bean.setPhotoId(photo_id);
	              String sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));
	              bean.setSortKey(sortKey);
	              String mimetype = cursor.getString(cursor.getColumnIndex("mimetype"));
	              // Contacts without a phone number are dropped here, matching the rule used for
	              // the full list. Their id is already recorded, so their later rows are skipped
	              // early.
	              if(!hasPhoneNumber){
	            	  continue;
	              }
	              filterDateList.add(bean);
	          }
	          cursor.close();
	     }
	     // For an empty filter this is the same list object kept in the list field.
	     adapter.updateDataList(filterDateList);
	}
	
	@Override
	public void onClick(View v){
		// The toolbar icons and the edit button are all routed here by view id.
		if(v.getId() == R.id.icon_add_contact){
			// ACTION_INSERT_OR_EDIT with the contact item type opens the system contacts app to
			// create a new contact or add to an existing one. The name and number start empty.
			Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);  
	        intent.addCategory(Intent.CATEGORY_DEFAULT);  
	        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);  
	        intent.putExtra("display_name", ""); //设置名  
	        // 设置电话  
	        intent.putExtra("data1", "");  
	        startActivity(intent);
		}
		else if(v.getId() == R.id.love_contact_edit_mode_btn){
			trigger_love_contact_mode(true);
		}
		else if(v.getId() == R.id.icon_cancel_love_contact){
			trigger_love_contact_mode(false);
		}
		else if(v.getId() == R.id.icon_submit_love_contact){
			// submit love_contact
			
			submit_love_contact();
			
		}
		else if(v.getId() == R.id.icon_rang){

			Intent intent = new Intent();
			intent.setClass(ContactListActivity.this, RankActivity.class);

			startActivity(intent);
		}
		
	}
	
	public void back(View view){
		// Has the public void method(View) shape that a layout onClick attribute needs.
		finish();
	}
	private void submit_love_contact(){
		AppUserInfo appUser = getAppUserInfo();
		
		// With nothing picked the user gets a centered hint and no request is sent.
		if(appUser.tmpLoveContactSetEmpty()){
			//toast to user must choose first
			Toast toast = Toast.makeText(ContactListActivity.this, 
					getResources().getString(R.string.love_contact_no_setted_label), 
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else{
			// Only the number returned by getNewTmpLoveContact is sent, together with the user's
			// open id, id and phone.
			String phoneNumber = appUser.getNewTmpLoveContact();
			LoveContactVo vo = new LoveContactVo(true,
					appUser.getOpenId(), 
					appUser.getId(), 
					appUser.getPhone(), 
					phoneNumber);
			// The update runs in the background. It reports back through
			// mLoveContactSubmitHandler, which disables the submit icon first and ends edit mode
			// on success.
			new LoveContactUpdateAsync(mLoveContactSubmitHandler).execute(vo);
		}
		

	     
	}
	/**
	 * 异步查询联系人数据库类
	 *
	 */
	private class MyAsyncQueryHandler extends AsyncQueryHandler {
	     /**
	      * Reused by every query: it is cleared at the start of each completion and the same
	      * object is passed to setAdapter.
	      */
	     private List dataList = new ArrayList();
	     public MyAsyncQueryHandler(ContentResolver cr) {
	          super(cr);
	     }
	     /**
	      * AsyncQueryHandler delivers this on the thread that created the handler, here the main
	      * thread of the Volley callback, so the views can be updated directly.
	      */
	     protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	    	 
	    	 dataList.clear();
	          // For a null or empty cursor the list is cleared but setAdapter is not called and
	          // the changed flag stays set. The adapter keeps its old data and the next onStart
	          // queries again.
	          if (cursor != null && cursor.getCount() > 0) {
	        	  Map contactIdMap = new HashMap();
	    	      cursor.moveToFirst(); // 游标移动到第一项
	    	      CharacterParser characterParser = CharacterParser.getInstance();
	    	      for (int i = 0; i < cursor.getCount(); i++) {
	    	      	cursor.moveToPosition(i);
	    	        String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
	    	        String sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));
	    	        int contactId = cursor.getInt(cursor.getColumnIndex(Contacts._ID));
	    	        Long photoId = cursor.getLong(cursor.getColumnIndex("photo_id"));
	    	        String lookUpKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
	    	        Boolean hasPhoneNumber = (1 == cursor.getInt(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER)));  // 该联系人是否有电话
	    	        
	    	        StringBuffer dataVal = new StringBuffer();
    	        // The map holds only contacts already added, since ids go in only when a phone
    	        // number exists. A repeated id that has a number is skipped; a contact without one
    	        // is never added.
    	        if(!contactIdMap.containsKey(contactId)){
    	        	ContactBean contact = new ContactBean();
	    	        contact.setContactId(contactId);
	    	        contact.setDisplayName(dataVal + name);
	    	        contact.setSortKey(sortKey);
	    	        contact.setPhotoId(photoId);
	    	        contact.setLookUpKey(lookUpKey);
	    	        contact.setHasPhoneNumber(hasPhoneNumber);
	    	        String pinyin = characterParser.getSelling(name);
	    	        contact.setPinyin(pinyin);
	    	        // only contacts with a phone number are listed
	    	        if(hasPhoneNumber){
		    	        dataList.add(contact);
		    	        contactIdMap.put(contactId, contact);
	    	        }
    	        }
    	      }
    	      //need to reset contact list after query contacts from db,
    	      //otherwise it will query every time when view moves to contact list
    	      Constants.setContactListChanged(false);
    	      // Runs only when at least one row came back. The first call creates the adapter, and
    	      // later calls update it.
    	      setAdapter(dataList);

	          }
	          super.onQueryComplete(token, cookie, cursor);
	          // The cursor belongs to this callback once delivered, so it is closed here after
	          // use.
	          if (cursor != null) {
	        	  cursor.close();
	          }
	     }
	 }

}
