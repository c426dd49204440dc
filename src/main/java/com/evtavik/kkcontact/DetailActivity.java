/*
 * Shows one contact passed in the serializable "contact" extra: its name, avatar, a detail line
 * and a list of goods fetched from a web service. onCreate branches on the contact's source: a
 * contact with a JSON user string from the service, or a device-only contact. For avatars the
 * device photo wins over the service thumbnail. Goods are loaded either straight from a known user
 * id or after a phone-number lookup on api/users/show that yields the id. loadGoodsData appends to
 * goodList and resultArrayList together, so a row position indexes both. Avatar clicks open
 * ImagePagerActivity, and the chat button opens ChatActivity with the same contact.
 */
package com.evtavik.kkcontact;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavik.kkcontact.adapter.GoodListAdapter;
import com.evtavik.kkcontact.image.ImagePagerActivity;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.ContactBean;
import com.evtavik.kkcontact.util.PictureUtil;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends Activity implements View.OnClickListener{

	/**
	 * Raw JSON goods, in the same order as resultArrayList; the item click handler indexes this
	 * list by row position, so both lists must always be appended together.
	 */
	List<JSONObject> goodList;
	GoodListAdapter adapter;
	
	/**
	 * Row maps shown by GoodListAdapter, filled only by loadGoodsData, with keys name, price,
	 * thumbnail, avatar, nickname, status and optionally order_status.
	 */
	ArrayList<HashMap<String,String>> resultArrayList ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_detail);
		findViewById(R.id.avatar).setOnClickListener(this);
		findViewById(R.id.chat_btn).setOnClickListener(this);
		goodList = new ArrayList<JSONObject>();
		JSONObject user = null;
		// The contact is read from the intent again in onClick rather than kept in a field.
		ContactBean contact = (ContactBean) getIntent().getSerializableExtra("contact");
		TextView nickname = (TextView) findViewById(R.id.nickname);
		ImageView avatar = (ImageView) findViewById(R.id.avatar);
		// A non-null getUser() is a JSON string describing the service user; null means the
		// contact exists only in the device address book.
		if(contact.getUser()!=null){//判断是第三方根据通讯录返回
			try {
				user= new JSONObject(contact.getUser());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// optString returns "" for a missing key, so an absent or empty composite_name falls
			// back to nickname.
			if(!user.optString("composite_name").equals("")){//有 composite_name 则优先显示
				nickname.setText(user.optString("composite_name")); 
			}else{
				nickname.setText(user.optString("nickname")); 
			}
			Log.i("user_id",user.optInt("id")+"/"+getAppUserInfo().getId());
			// The logged-in user's id comes from the application object; when it equals the
			// contact's id, the contact is the user themself, so the chat button is hidden.
			if(user.optInt("id")==getAppUserInfo().getId()){
				findViewById(R.id.chat_btn).setVisibility(View.GONE);//自己不用 显示聊天按钮
			}
		}else{//本机通讯录联系人
			nickname.setText(contact.getDisplayName());
		}
		
		//本机通讯录优先显示本机头像
		if(contact.getPhotoId()!=0){
			// A non-zero photo id means the device holds a photo; the lookup URI is the Contacts
			// content URI with the contact id appended, e.g. id 42 gives .../contacts/42.
			Uri uri = ContentUris.withAppendedId(
	                ContactsContract.Contacts.CONTENT_URI, contact.getContactId());
			//获取通讯录联系人头像
			Bitmap photo = PictureUtil.getContactPhoto(getContentResolver(), uri);
			//set contact avatar
			avatar.setImageBitmap(photo);
			
		}else{//为空则显示第三方头像
			if(user!=null){//判断第三方user_info 是否有值
				// The list view uses the "thumbnail" key here, while onClick opens the "avatar"
				// key for the full image.
				String avatarUrl = user.optString("thumbnail");
				if(!avatarUrl.equals("")){//检测是否有头像 thumbail
					ImageLoader.getInstance().displayImage(avatarUrl, avatar);
				}else{//第三方也没有头像
					avatar.setImageDrawable(getResources().getDrawable(R.drawable.touxiang));
				}
			}else{//没有第三方信息，显示默认头像
				avatar.setImageDrawable(getResources().getDrawable(R.drawable.touxiang));
			}
		}
		
		// Final so the asynchronous response listeners below can update it after onCreate returns.
		final TextView detail = (TextView) findViewById(R.id.detail);
		if(user!=null){
			
			Log.i("nickname",user.optString("nickname")+":"+user.optString("display_name"));
			// Priority is location, then "昵称：" plus nickname; if both are empty, the layout's own
			// text stays.
			if(!user.optString("location").equals("")){
				detail.setText(user.optString("location"));
			}else{
				if(!user.optString("nickname").equals("")){
					detail.setText("昵称："+user.optString("nickname"));
				}
			}
			
		}else{

			// Device-only contacts have no location, so it is fetched by formatted phone number; a
			// non-zero status counts as success, and Volley delivers the response on the main
			// thread so the TextView can be set directly.
			RequestQueue requestQueue = Volley.newRequestQueue(this);
			StringBuffer sbUrl = new StringBuffer("https://www.service-host.example/");
			sbUrl.append("api/users/get_mobile_info");
			sbUrl.append("?user_id=").append(getAppUserInfo().getId());
			sbUrl.append("&token=").append(getAppUserInfo().getOpenId());
			// The single-argument URLEncoder.encode uses the platform default charset; for example
			// "+86 138" becomes "%2B86+138".
			sbUrl.append("&phone=").append(URLEncoder.encode(contact.getFormattedNumber()));
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.GET, sbUrl.toString(), null, 
			        new Response.Listener<JSONObject>() {
			            @Override
			            public void onResponse(JSONObject response) {
			                System.out.println("response="+response);
			                if (response.optInt("status")!=0) {
			                	detail.setText(response.optString("location"));
			            	}
			            }
			        }, new Response.ErrorListener() {
			            @Override
			            public void onErrorResponse(VolleyError error) {
			            	System.out.println("sorry,Error");
			            }
			        });

			requestQueue.add(jsonObjectRequest);
		}

		// The adapter starts empty and is filled later by loadGoodsData through refresh.
		resultArrayList = new ArrayList<HashMap<String,String>>();
		adapter = new GoodListAdapter(this, resultArrayList);
		ListView listView = (ListView) findViewById(R.id.good_list);
		listView.setAdapter(adapter);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The position indexes goodList directly, which holds only because loadGoodsData
				// appends to both lists in the same order.
				JSONObject goodJSONObject = goodList.get(position);
				Log.i("GoodActivity",""+position);
				Intent intent = new Intent();
				// The good is passed to GoodActivity as a JSON string, not as a serialized object.
				intent.putExtra("good",goodJSONObject.toString());
				intent.setClass(DetailActivity.this,GoodActivity.class);
				DetailActivity.this.startActivity(intent);
			}
		});
		
		// This picks whose goods to load. With no service user, look up the contact's formatted
		// number; with a positive service id, load directly; otherwise look up the user's "phone"
		// field.
		if(user==null){
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            StringBuffer sbUrl = new StringBuffer("https://www.service-host.example/");
            sbUrl.append("api/users/show");
            sbUrl.append("?user_id=").append(getAppUserInfo().getId());
            sbUrl.append("&token=").append(getAppUserInfo().getOpenId());
            sbUrl.append("&phone=").append(URLEncoder.encode(contact.getFormattedNumber()));
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.GET, sbUrl.toString(), null, 
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            System.out.println("response="+response);
                            if (response.optInt("status")!=0) {
                                // This lookup is separate from the get_mobile_info request above,
                                // so the two may complete in either order.
                                loadGoodsData(response.optJSONObject("user").optInt("id"));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            System.out.println("sorry,Error");
                        }
                    });

            requestQueue.add(jsonObjectRequest);

		}else if(user.optInt("id")>0){//已有用户 id，直接加载商品
			loadGoodsData(user.optInt("id"));
		}else{//根据电话号码 查服务器
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            StringBuffer sbUrl = new StringBuffer("https://www.service-host.example/");
            sbUrl.append("api/users/show");
            sbUrl.append("?user_id=").append(getAppUserInfo().getId());
            sbUrl.append("&token=").append(getAppUserInfo().getOpenId());
            sbUrl.append("&phone=").append(URLEncoder.encode(user.optString("phone")));
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.GET, sbUrl.toString(), null, 
			        new Response.Listener<JSONObject>() {
			            @Override
			            public void onResponse(JSONObject response) {
			                System.out.println("response="+response);
			                if (response.optInt("status")!=0) {
			                	// Here the detail line is overwritten with the location from the
			                	// lookup result.
			                	detail.setText(response.optJSONObject("user").optString("location"));
			                	loadGoodsData(response.optJSONObject("user").optInt("id"));
			            	}
			            }
			        }, new Response.ErrorListener() {
			            @Override
			            public void onErrorResponse(VolleyError error) {
			            	System.out.println("sorry,Error");
			            }
			        });

			requestQueue.add(jsonObjectRequest);
			
		}
		init();
	}
	
	
    /**
     * Requests only page 1 of the goods whose single_id is the given user, then appends them to
     * both lists; a second call adds duplicate rows rather than replacing them. Each good's nested
     * "user" object supplies the row's avatar and nickname.
     */
    public void loadGoodsData(int userId){
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringBuffer sbUrl = new StringBuffer("https://www.service-host.example/");
        sbUrl.append("api/goods/single");
        sbUrl.append("?user_id=").append(getAppUserInfo().getId());
        sbUrl.append("&token=").append(getAppUserInfo().getOpenId());
        sbUrl.append("&page=").append(String.valueOf(1));
        sbUrl.append("&single_id=").append(userId);
        JsonArrayRequest request = new JsonArrayRequest(sbUrl.toString(),new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                for(int i=0;i<response.length();i++){
                    JSONObject good = response.optJSONObject(i);
                    goodList.add(good);
                    JSONObject user = good.optJSONObject("user");
                    HashMap<String,String> map = new HashMap<String,String>();
                    map.put("name", good.optString("name"));
                    // The "元" suffix is appended to the raw string, e.g. "12.5" becomes "12.5元".
                    map.put("price", good.optString("price")+"元");
                    map.put("thumbnail", good.optString("thumbnail"));
                    map.put("avatar", user.optString("thumbnail"));
                    map.put("nickname", user.optString("nickname"));
                    map.put("status", String.valueOf(good.optInt("status")));
                    // isNull is true for both a missing key and an explicit JSON null, so in those
                    // cases the map has no order_status key instead of the text "null".
                    if(!good.isNull("order_status")){
                        map.put("order_status", good.optString("order_status"));
                    }

                    resultArrayList.add(map);

                }

                Log.i("resultArrayList",""+resultArrayList.size());
                // The adapter is refreshed with the same list instance it was built with.
                adapter.refresh(resultArrayList);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        requestQueue.add(request);
    }
	
	/**
	 * Always finishes with result code 1001 and extra "result" 0; onBackPressed routes here, so
	 * the hardware back key gives the same result.
	 */
	public void back(View v){
		Intent intent = new Intent();
		intent.putExtra("result",0);
		setResult(1001, intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		back(null);
	};
	
	private void init() {

	}

		
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	
	/**
	 * The login info supplies the user_id and token (openId) query parameters used by every
	 * request in this screen.
	 */
	protected AppUserInfo getAppUserInfo(){
		AppUserInfo appUserInfo = ((KKContactApplication)getApplication()).getLoginAppUserInfo();
		return appUserInfo;
	}


	@Override
	public void onClick(View v) {
		int vid = v.getId();
		
		final ContactBean contact = (ContactBean) getIntent().getSerializableExtra("contact");
		
		switch (vid) {
		case R.id.avatar:
			// The device photo is passed as a one-element array holding the content URI string,
			// opened at index 0.
			if(contact.getPhotoId()!=0){//如果有联系人头像
				Uri uri = ContentUris.withAppendedId(
		                ContactsContract.Contacts.CONTENT_URI, contact.getContactId());
				Intent intent = new Intent(this,ImagePagerActivity.class);
				String[] urls = new String[] { uri.toString()};
				Log.i("getAvatar",uri.toString());
				intent.putExtra("image_urls", urls);
				intent.putExtra("image_index",0);
				this.startActivity(intent);
			}else{
				if(contact.getUser()!=null){//判断联系人 user 有值
					JSONObject user = null;
					try {
						user = new JSONObject(contact.getUser());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The "avatar" key is used here, unlike the thumbnail shown in onCreate; if it
					// is empty, the tap does nothing.
					String avatarUrl = user.optString("avatar");//获取头像 avatar
					if(!avatarUrl.equals("")){//是否有头像 avatar
						Intent intent = new Intent(this,ImagePagerActivity.class);
						String[] urls = new String[] { avatarUrl };
						Log.i("getAvatar",avatarUrl);
						intent.putExtra("image_urls", urls);
						intent.putExtra("image_index",0);
						this.startActivity(intent);
					}
				}
			}
			
			break;
		case R.id.chat_btn:
			// The chat screen receives the same contact bean that this screen was opened with.
			Intent intent = new Intent(this,ChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("contact",contact);
			intent.putExtras(bundle);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

}
