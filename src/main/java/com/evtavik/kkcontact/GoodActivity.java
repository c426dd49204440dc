/*
 * Shows one listed good that arrives as a JSON string extra, fills the screen from it, and lets
 * the user buy, chat with the seller, open the seller's profile, share the good or toggle it as a
 * favorite. onCreate parses the extra into goodJSONObject, and every click handler later reads the
 * good's id and its user object from that field, so they depend on onCreate having parsed it. Each
 * server call builds a fresh Volley queue and passes the logged-in user's id and open id as query
 * parameters. A broadcast receiver registered in onCreate and removed in onDestroy closes the
 * screen when a matching broadcast arrives.
 */
package com.evtavik.kkcontact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.ContactBean;
import com.evtavik.kkcontact.util.PictureUtil;
import com.evtavik.kkcontact.view.CustomDialog;
import com.evtavik.kkcontact.view.SlideShowView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Toggled locally by favorite(), where its selected state decides both which endpoint is
	 * called and whether the count goes up or down.
	 */
	ImageButton favoriteButton;
	
	/**
	 * Holds the favorite count as plain digits or stays empty; favorite() parses this text back
	 * into a number, so nothing else should be written into it.
	 */
	TextView favoriteCountTextView;
	
	/**
	 * Parsed good from the "good" extra; it stays null when the extra is absent or is not valid
	 * JSON.
	 */
	JSONObject goodJSONObject = null;
	
	/**
	 * Non-null only between registration in onCreate and unregistration in onDestroy.
	 */
	private CloseReceiver closeReceiver;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KKContactApplication application = (KKContactApplication)getApplication();
		setContentView(R.layout.activity_good);
		
		favoriteCountTextView = (TextView) findViewById(R.id.favorite_count);
		favoriteButton = (ImageButton) findViewById(R.id.favorite);
		Intent intent = getIntent();
		String goodStr = intent.getStringExtra("good");
		if (goodStr != null) {
			try {
				goodJSONObject = new JSONObject(goodStr);
				TextView nameTextView = (TextView) findViewById(R.id.name);
				nameTextView.setText(goodJSONObject.optString("name"));
				TextView priceTextView = (TextView) findViewById(R.id.price);
				// Price is shown as the raw JSON string with a currency suffix; no number
				// formatting is applied.
				priceTextView.setText(goodJSONObject.optString("price") + "元");
				TextView expressTextView = (TextView) findViewById(R.id.express);
				// optDouble gives NaN for a missing or non-numeric field, and NaN never equals 0,
				// so only an explicit zero gets the free-shipping label; for example "express": 8
				// shows the fee text with 8 in it.
				if(goodJSONObject.optDouble("express") == 0){
					expressTextView.setText("包邮");
				}else{
					expressTextView.setText("运费" + goodJSONObject.optString("express") + "元");
				}
				// A location id of zero or less, or a missing one (optInt returns 0), hides the
				// whole location row instead of showing an empty label.
				if(goodJSONObject.optInt("location_id") > 0){
					TextView locationTextView = (TextView) findViewById(R.id.location);
					locationTextView.setText(goodJSONObject.optString("location"));
				}else{
					LinearLayout locationLinearLayout=(LinearLayout)findViewById(R.id.location_layout);
			        locationLinearLayout.setVisibility(View.GONE);
				}
				String thumbnail = goodJSONObject.optJSONObject("user").optString("thumbnail");
				// An empty thumbnail means no avatar load is started, so the layout's default
				// image stays.
				if(!thumbnail.equals("")){
					ImageLoader.getInstance().displayImage(goodJSONObject.optJSONObject("user").optString("thumbnail"),(ImageView)findViewById(R.id.avatar));
				}
				TextView nicknameTextView = (TextView) findViewById(R.id.nickname);
				nicknameTextView.setText(goodJSONObject.optJSONObject("user").optString("nickname"));
				
				TextView detailTextView = (TextView) findViewById(R.id.detail);
				detailTextView.setText(goodJSONObject.optString("detail"));
				
				// The owner of the good gets a refresh button instead of chat
				if(goodJSONObject.optJSONObject("user").optInt("id") == getAppUserInfo().getId()){
					Button chatBtn = (Button) findViewById(R.id.chat_btn);
					chatBtn.setText("刷新");
				}
				
				JSONArray imagesArr = goodJSONObject.optJSONArray("images");
				// Thumbnails and large images go into parallel arrays, so index i in both refers
				// to the same picture; with no images the slideshow is never given any.
				if(imagesArr.length() > 0){
					String[] images = new String[imagesArr.length()];
					String[] largeImages = new String[imagesArr.length()];
					for(int i = 0;i < imagesArr.length(); i++){
						JSONObject image = imagesArr.optJSONObject(i);
						images[i] = image.optString("thumbnail");
						largeImages[i] = image.optString("large");
					
					}
					SlideShowView slideShowView =(SlideShowView)findViewById(R.id.slideshowView);
					slideShowView.setImages(images, largeImages);  
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// This second load asks the server for per-user data that the extra lacks: whether this
		// user has favorited the good and its current favorite count.
		RequestQueue requestQueue = Volley.newRequestQueue(this);
		StringBuffer url = new StringBuffer("https://www.market.example/");
		
		url.append("api/goods/index");
		// The open id is sent as the token parameter; every request in this class appends this
		// same pair of parameters.
		url.append("?user_id=").append(getAppUserInfo().getId());
		url.append("&token=").append(getAppUserInfo().getOpenId());
		url.append("&good_id=").append(goodJSONObject.optString("id"));
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
			    url.toString(), null,
			    new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

							System.out.println("response="+response);
							// This local shadows the field, so the server's copy never replaces
							// the good parsed from the extra.
							JSONObject goodJSONObject = response.optJSONObject("good");
							ImageButton favoriteButton = (ImageButton) findViewById(R.id.favorite);
							favoriteButton.setSelected(goodJSONObject.optBoolean("is_favorite"));
							int favoriteCount = goodJSONObject.optInt("favorite_count");
							// A count of zero leaves the text empty, which favorite() later reads
							// as 0.
							if(favoriteCount > 0){
								favoriteCountTextView.setText(String.valueOf(favoriteCount));
							}
					}
				
			    }, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						  System.out.println("sorry,Error");
					}
			    });
		requestQueue.add(jsObjRequest);
		
		// Any broadcast carrying this action finishes this screen, whichever part of the app sends
		// it.
		closeReceiver = new CloseReceiver();
		IntentFilter intentFilter = new IntentFilter("com.kkyun.CloseReceiver");
		registerReceiver(closeReceiver, intentFilter);
	}
	
	/**
	 * Only the good's numeric id is handed to the purchase screen.
	 */
	public void buy(View v){
		Intent intent = new Intent(this,BuyActivity.class);
		intent.putExtra("good_id", goodJSONObject.optInt("id"));
		startActivity(intent);
	}
	
	/**
	 * The owner first gets a confirmation dialog before the refresh call; anyone else goes
	 * straight to the chat screen with the seller's user JSON wrapped in a ContactBean.
	 */
	public void chat(View v){
		if(goodJSONObject.optJSONObject("user").optInt("id") == getAppUserInfo().getId()){
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder
			.setMessage("刷新相当于重新发布，将会置顶显示，并且一天只有一次机会哦")
			.setTitle("提示")
			.setPositiveButton("刷新",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							RequestQueue requestQueue = Volley.newRequestQueue(GoodActivity.this);
							StringBuffer url = new StringBuffer("https://www.market.example/");
							
							url.append("api/goods/refresh");
							url.append("?user_id=").append(getAppUserInfo().getId());
							url.append("&token=").append(getAppUserInfo().getOpenId());
							url.append("&id=").append(goodJSONObject.optInt("id"));
							JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
								    url.toString(), null,
								    new Response.Listener<JSONObject>() {
										@Override
										public void onResponse(JSONObject response) {
												System.out.println("response="+response);
												// A non-zero status counts as failure and its
												// message is shown briefly as a toast; status 0
												// shows the message in a dialog the user must
												// dismiss.
												if(response.optInt("status") != 0){
													Toast.makeText(getBaseContext(), response.optString("message"),Toast.LENGTH_SHORT).show();
												}else{
													CustomDialog.Builder customBuilder = new CustomDialog.Builder(GoodActivity.this);
													customBuilder
													.setMessage(response.optString("message"))
													.setTitle("提示")
													.setPositiveButton("知道了",
															new android.content.DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int which) {
																	dialog.dismiss();
																}
															});
													customBuilder.create().show();	
												}
										}
									
								    }, new Response.ErrorListener() {

										@Override
										public void onErrorResponse(VolleyError arg0) {
											  System.out.println("sorry,Error");
										}
								    });
							requestQueue.add(jsObjRequest);
							// The confirmation dialog closes as soon as the request is queued,
							// before any response arrives.
							dialog.dismiss();
						}
					});
			customBuilder
			.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			customBuilder.create().show();
		}else{
			ContactBean contact = new ContactBean();
			contact.setUser(goodJSONObject.optJSONObject("user").toString());
			Intent intent = new Intent(this,ChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("contact", contact);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	/**
	 * Uses the same ContactBean wrapping as chat(), but opens the seller's profile screen instead.
	 */
	public void showDetail(View v){
		ContactBean contact = new ContactBean();
		contact.setUser(goodJSONObject.optJSONObject("user").toString());
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("contact", contact);
		intent.putExtras(bundle);
		
		intent.setClass(this, DetailActivity.class);
		startActivity(intent);
	}
	
	public void share(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String[] cities = {"微信朋友圈","新浪微博","其他"};
		builder.setItems(cities, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) {
		
		        	 // The share text is the good's name on one line and a link carrying its id on
		        	 // the next.
		        	 String wxcontent = goodJSONObject.optString("name") + "\nhttp://market.example/2?gid=" + goodJSONObject.optString("id");

					if (which == 0 || which == 1) {
						// Save the bundled image to the album so it can be attached to the share
						BitmapDrawable bd1 = (BitmapDrawable) getResources().getDrawable(R.drawable.home);
						Bitmap bmp1 = bd1.getBitmap();
						// The file name is fixed, so each share overwrites the previous image; if
						// writing fails, the stack trace is printed and the share still goes ahead
						// with whatever file is at that path.
						String path1 = new File(PictureUtil.getAlbumDir(), "kk"
								+ ".jpg").getAbsolutePath();
						FileOutputStream fos;
						try {
							fos = new FileOutputStream(path1);
							bmp1.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						Intent shareIntent = new Intent(
								"android.intent.action.SEND");
						shareIntent.setType("image/*");
						shareIntent.putExtra(Intent.EXTRA_SUBJECT,
								"KK闲置宝，附近人的闲置物品");

						shareIntent.putExtra(Intent.EXTRA_TEXT, wxcontent);

						// Options 0 and 1 each bind the intent to one specific app component
						// before it reaches the chooser, while option 2 leaves the target open and
						// sends text only.
						if (which == 0) {
							ComponentName comp = new ComponentName(
									"com.tencent.mm",
									"com.tencent.mm.ui.tools.ShareToTimeLineUI");
							shareIntent.setComponent(comp);
						} else {
							ComponentName comp = new ComponentName(
									"com.sina.weibo",
									"com.sina.weibo.EditActivity");
							shareIntent.setComponent(comp);
						}

						shareIntent.putExtra("Kdescription", wxcontent);
						shareIntent.putExtra(Intent.EXTRA_STREAM,
								Uri.fromFile(new File(path1)));
						// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the attached
						// file URI.
						shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(Intent.createChooser(shareIntent, "分享"));

					} else if (which == 2) {
						Intent shareIntent = new Intent(
								"android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_SUBJECT,
								"KK闲置宝，附近人的闲置物品");
						shareIntent.putExtra(Intent.EXTRA_TEXT, wxcontent);
						shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(Intent.createChooser(shareIntent, "分享"));

					}
				}
		      });
		builder.show();
		
	}
	
	/**
	 * The button flips before the request is sent, so the UI changes at once; the count changes
	 * only when a response arrives, and a failed request leaves the button flipped with the count
	 * unchanged.
	 */
	public void favorite(View v){
		favoriteButton.setSelected(!favoriteButton.isSelected());
		RequestQueue requestQueue = Volley.newRequestQueue(this);
		StringBuffer url = new StringBuffer("https://www.market.example/");
		
		url.append("api/goods/");
		// Being selected after the flip means the user just added the favorite, so the add
		// endpoint is called; otherwise the delete endpoint is called.
		if(favoriteButton.isSelected()){
			url.append("favorite_add");
		}else{
			url.append("favorite_delete");
		}
		url.append("?user_id=").append(getAppUserInfo().getId());
		url.append("&token=").append(getAppUserInfo().getOpenId());
		url.append("&good_id=").append(goodJSONObject.optString("id"));
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
			    url.toString(), null,
			    new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
							System.out.println("response="+response);
							// The new count comes from the displayed text: "3" becomes 4 on select
							// or 2 on deselect, and empty text counts as 0. Any successful
							// response changes the count, whatever its contents.
							String favoriteCountStr = favoriteCountTextView.getText().toString();
							int favoriteCount = 0;
							if(!favoriteCountStr.equals("")){
								favoriteCount = Integer.parseInt(favoriteCountStr);
							}
							if(favoriteButton.isSelected()){
								favoriteCountTextView.setText(String.valueOf(favoriteCount + 1));
							}else{
								favoriteCountTextView.setText(String.valueOf(favoriteCount - 1));
							}
					}
			    }, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						  System.out.println("sorry,Error");
					}
			    });
		requestQueue.add(jsObjRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check keeps the receiver from being unregistered twice, and clearing the field
		// marks it as gone.
		if (closeReceiver != null) {
			unregisterReceiver(closeReceiver);
			closeReceiver = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void back(View v) {
		finish();
	}
	
	/**
	 * Lines are joined with no separator, which drops the newlines; the JSON still parses because
	 * newlines between tokens are only whitespace.
	 */
	protected JSONObject parseResponseStream(InputStream responseStream)
			throws IOException, JSONException {
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(responseStream));
		StringBuilder builder = new StringBuilder();
		for (String line = reader.readLine(); line != null; line = reader
				.readLine()) {
			builder.append(line);
		}
		JSONObject jsonObject = new JSONObject(builder.toString());
		return jsonObject;
	}
	
	
	/**
	 * Reads the logged-in user from the application object on each call, so every request uses
	 * whoever is logged in at that moment.
	 */
	protected AppUserInfo getAppUserInfo(){
		AppUserInfo appUserInfo = ((KKContactApplication) getApplication())
		.getLoginAppUserInfo();
		return appUserInfo;
	}

	/**
	 * An inner class, so onReceive can finish the enclosing activity instance.
	 */
	public class CloseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			GoodActivity.this.finish();
		}

	}
}
