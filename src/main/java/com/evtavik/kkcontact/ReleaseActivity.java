/*
 * Lets the user publish a new goods listing, or edit one passed in as a JSON string under the
 * "good" extra, by collecting name, price, express, detail, category, location and up to four
 * photos. Each photo is taken with the camera or picked from the gallery, re-encoded as JPEG and
 * uploaded by PostFileAsync. The returned image JSON is appended to imagesArray and shown in the
 * thumbnail slot chosen by index. Every location fix goes through showLocation, which resolves it
 * on a worker thread into mLocation and posts the address text back through handler; the district
 * and category pickers can replace mLocation and cateId. The release button validates the form and
 * runs ReleaseAsync, which sends every field as one GET query and, on status 1, stores the
 * returned user JSON and closes the screen.
 */
package com.evtavik.kkcontact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.Cate;
import com.evtavik.kkcontact.model.KKLocation;
import com.evtavik.kkcontact.util.PictureUtil;
import com.evtavik.kkcontact.view.CustomDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseActivity extends Activity implements View.OnClickListener {

	/**
	 * Last bitmap decoded from a gallery pick; it is recycled before the next pick is decoded, so
	 * only one full-size gallery bitmap is held at a time.
	 */
	private Bitmap bitMap;
	/**
	 * One fixed cache file reused for every gallery pick, so each pick overwrites the previous
	 * temporary JPEG before it is uploaded.
	 */
	private String imgPath;
	private ProgressDialog dialog;
	/**
	 * Image JSON objects returned by the upload endpoint, in the order their uploads finished; on
	 * release the first supplies img and thumbnail and the whole list is sent as "images".
	 */
	List imagesArray;
	/**
	 * Next thumbnail slot, 0 to 3; it grows only after a successful upload and also sets the add
	 * button's horizontal offset.
	 */
	int index;
	ImageButton addImageButton;
	ImageButton imageButton1, imageButton2, imageButton3, imageButton4;
	LinearLayout imageLinearLayout;
	/**
	 * Non-null only in edit mode; this relaxes the location and photo checks and makes the release
	 * send good_id instead of image data.
	 */
	JSONObject goodJSONObject = null;
	/**
	 * A null location id means no place has been resolved or picked yet, and a new listing cannot
	 * be released until one is.
	 */
	KKLocation mLocation;
	/**
	 * Zero means no category has been chosen (optInt also yields 0 when cate_id is missing), and
	 * release is refused while it stays zero.
	 */
	int cateId;
	private LocationManager locationManager;
	private String locationProvider;
	public static final int SHOW_LOCATION = 0;
	/**
	 * Built with the no-argument constructor on the main thread, so handleMessage runs on the UI
	 * thread; this is how showLocation's worker thread gets its address text onto the view.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SHOW_LOCATION:
				String currentPosition = (String) msg.obj;
				// 在这里可以使用从Message对象中获取到的字符串进行UI操作
				TextView locationTextView = (TextView) ReleaseActivity.this
						.findViewById(R.id.location);
				locationTextView.setText(currentPosition);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KKContactApplication app = (KKContactApplication) this.getApplication();

		setContentView(R.layout.activity_release);

		findViewById(R.id.release_btn).setOnClickListener(this);
		findViewById(R.id.add_image).setOnClickListener(this);
		findViewById(R.id.cate_linearlayout).setOnClickListener(this);
		findViewById(R.id.location_linearlayout).setOnClickListener(this);
		findViewById(R.id.help).setOnClickListener(this);
		imageButton1 = (ImageButton) this.findViewById(R.id.image1);
		imageButton2 = (ImageButton) this.findViewById(R.id.image2);
		imageButton3 = (ImageButton) this.findViewById(R.id.image3);
		imageButton4 = (ImageButton) this.findViewById(R.id.image4);
		imageLinearLayout = (LinearLayout) this
				.findViewById(R.id.image_linearlayout);
		addImageButton = (ImageButton) this.findViewById(R.id.add_image);

		String goodInfoStr = this.getIntent().getStringExtra("good");
		// Edit mode hides the add button, so no new photos can be uploaded and imagesArray stays
		// empty; only the existing thumbnails are displayed.
		if (goodInfoStr != null) {
			addImageButton.setVisibility(View.GONE);
			try {
				goodJSONObject = new JSONObject(goodInfoStr);
				JSONArray imagesJSONArray = goodJSONObject.optJSONArray("images");

				// Only the first four entries map to image buttons; the switch has no default, so
				// any further entries are skipped.
				for (int i = 0; i < imagesJSONArray.length(); i++) {
					JSONObject obj = (JSONObject) imagesJSONArray.get(i);

					switch (i) {
					case 0:
						ImageLoader.getInstance().displayImage(
								obj.getString("thumbnail"), imageButton1);
						break;
					case 1:
						ImageLoader.getInstance().displayImage(
								obj.getString("thumbnail"), imageButton2);
						break;
					case 2:
						ImageLoader.getInstance().displayImage(
								obj.getString("thumbnail"), imageButton3);
						break;
					case 3:
						ImageLoader.getInstance().displayImage(
								obj.getString("thumbnail"), imageButton4);
						break;
					}
				}

				TextView name = (TextView) this.findViewById(R.id.name);
				name.setText(goodJSONObject.optString("name"));
				TextView price = (TextView) this.findViewById(R.id.price);
				price.setText(goodJSONObject.optString("price"));
				TextView express = (TextView) this.findViewById(R.id.express);
				express.setText(goodJSONObject.optString("express"));
				TextView detail = (TextView) this.findViewById(R.id.detail);
				detail.setText(goodJSONObject.optString("detail"));
				// The good JSON carries only the category id, so CateAsync asks the server for the
				// category name to fill the label.
				cateId = goodJSONObject.optInt("cate_id");
				new CateAsync().execute(getAppUserInfo());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		imgPath = getApplicationContext().getCacheDir().getAbsoluteFile()
				.toString() + "/temp";
		// These initialisations run after the edit-mode block, so in edit mode they start from
		// empty state as well.
		imagesArray = new ArrayList();
		index = 0;
		mLocation = new KKLocation();

		// 获取定位服务
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 获取当前可用的位置控制器
		List<String> list = locationManager.getProviders(true);

		// GPS is preferred over the network provider; with neither enabled the method returns
		// early, no listener is registered and locationProvider stays null.
		if (list.contains(LocationManager.GPS_PROVIDER)) {
			// 是否为GPS位置控制器
			locationProvider = LocationManager.GPS_PROVIDER;
		} else if (list.contains(LocationManager.NETWORK_PROVIDER)) {
			// 是否为网络位置控制器
			locationProvider = LocationManager.NETWORK_PROVIDER;
		} else {
			Toast.makeText(this, "没有可用的位置提供器", Toast.LENGTH_SHORT).show();
			return;
		}

		Location location = locationManager
				.getLastKnownLocation(locationProvider);
		// Showing the last known fix at once means the label can be filled before the first live
		// update arrives.
		if (location != null) {
			// 显示当前设备的位置信息
			showLocation(location);
		}
		// Updates arrive at most every 3000 ms and only after at least 1 metre of movement; each
		// one starts a new thread and a new lookup request.
		locationManager.requestLocationUpdates(locationProvider, 3000, 1,
				locationListener);
	}

	/**
	 * Sends the coordinates to the get_location endpoint with a zh-CN Accept-Language header and
	 * expects a "location" object holding province, city, district and location_id. getJSONObject
	 * and getString throw when a key is missing, and the catch below only prints that error, so
	 * the label and mLocation then keep their old values. mLocation is written on the worker
	 * thread.
	 */
	private void showLocation(final Location location) {
		String currentPosition = "维度：" + location.getLatitude() + "\n" + "经度："
				+ location.getLongitude();

		new Thread(new Runnable() {
			public void run() {
				try {
					// Get Final URL
					StringBuffer uriBuilder = new StringBuffer(
							"https://api.shop.example/");
					uriBuilder.append("api/users/get_location?");
					uriBuilder.append("longitude=" + location.getLongitude());
					uriBuilder.append("&latitude=" + location.getLatitude());

					HttpClient httpClient = new HttpClient();
					HttpMethod method = new GetMethod(uriBuilder.toString());
					method.addRequestHeader("Accept-Language", "zh-CN");

					httpClient.executeMethod(method);

					JSONObject result = parseResponseStream(method
							.getResponseBodyAsStream());
					Log.i("jsonObject.toString", result.toString());
					JSONObject data = result.getJSONObject("location");
					if (data != null) {
						String address = data.getString("province") + " "
								+ data.getString("city") + " "
								+ data.getString("district");
						Log.i("jsonObject.toString", data.getString("province"));
						mLocation.setProvince(data.getString("province"));
						mLocation.setCity(data.getString("city"));
						mLocation.setDistrict(data.getString("district"));
						mLocation.setLongitude(location.getLongitude());
						mLocation.setLatitude(location.getLatitude());
						mLocation.setLocationId(data
								.getString("location_id"));
						
						// The views may only be changed on the UI thread, so the address travels
						// as a SHOW_LOCATION message instead of being set here.
						Message msg=new Message();
						msg.what=SHOW_LOCATION;
						msg.obj=address;
						handler.sendMessage(msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Only onLocationChanged acts; provider enable, disable and status changes are ignored.
	 */
	LocationListener locationListener = new LocationListener() {
		// 位置发生改变后调用
		public void onLocationChanged(Location location) {
			// 显示新位置的信息
			showLocation(location);
		}

		// provider 被用户关闭后调用
		public void onProviderDisabled(String provider) {
		}

		// provider 被用户开启后触发
		public void onProviderEnabled(String provider) {
		}

		// provider 状态变化时触发
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the listener stops further showLocation threads once the activity is gone;
		// locationManager is set before any early return in onCreate, so this runs whenever
		// onCreate got that far.
		if (locationManager != null) {
			// 关闭程序时将监听器移除
			locationManager.removeUpdates(locationListener);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.release_btn:
			// Checks run in order name, price, category, location, photos, and the first failure
			// shows a toast and stops. The location and photo checks apply only to new listings:
			// an edited good with no resolved location and no new photos still passes.
			TextView name = (TextView) this.findViewById(R.id.name);
			if (name.getText().toString().isEmpty()) {
				Toast.makeText(ReleaseActivity.this, "请输入宝贝的名称品牌型号等", Toast.LENGTH_SHORT).show();
				break;
			}
			TextView price = (TextView) this.findViewById(R.id.price);
			if (price.getText().toString().isEmpty()) {
				Toast.makeText(ReleaseActivity.this, "请输入宝贝的价格", Toast.LENGTH_SHORT).show();
				break;
			}
			TextView express = (TextView) this.findViewById(R.id.express);
			if (cateId == 0) {
				Toast.makeText(ReleaseActivity.this, "请选择分类", Toast.LENGTH_SHORT).show();
				break;
			}

			if (goodJSONObject == null && mLocation.getLocationId() == null) {
				Toast.makeText(ReleaseActivity.this, "请选择区域", Toast.LENGTH_SHORT)
						.show();
				break;
			}

			if (goodJSONObject == null && imagesArray.size() == 0) {
				Toast.makeText(ReleaseActivity.this, "请至少上传1张宝贝照片",
						Toast.LENGTH_SHORT).show();
				break;
			}

			new ReleaseAsync().execute(getAppUserInfo());
			break;

		case R.id.add_image:
			// Item 0 launches the camera with request code 1005 and item 1 opens a gallery chooser
			// with 1006. The dialog's index parameter shadows the slot field of the same name.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String[] types = { "拍照", "相册" };
			builder.setItems(types, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int index) {
					if (index == 0) {
						// 启动摄像头
						Intent takePictureIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);

						try {
							// createImageFile records mCurrentPhotoPath before the camera starts,
							// and the 1005 result reads that field to find the photo.
							File photoFile = createImageFile();

							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
							

							startActivityForResult(takePictureIntent, 1005);

						} catch (IOException e) {
							// Error occurred while creating the File
							e.printStackTrace();
						}

					} else if (index == 1) {
						Intent local = new Intent();
						local.setType("image/*");
						local.setAction(Intent.ACTION_GET_CONTENT);
						Intent chooseBitMap = Intent.createChooser(local,
								"选择图片");
						startActivityForResult(chooseBitMap,
								1006);
					}

				}
			});

			builder.show();
			break;
		case R.id.help:
			CustomDialog.Builder hbuilder = new CustomDialog.Builder(this);
			// The fee percentage comes from the logged-in user's info every time the dialog is
			// built.
			hbuilder.setMessage("为保障交易安全，提供更好服务，交易成功后，平台将向卖家收取交易金额的"
					+ getAppUserInfo().getFee() + "%作为手续费");
			hbuilder.setTitle("提示");
			hbuilder.setPositiveButton("知道了",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			hbuilder.create().show();
			break;
		case R.id.cate_linearlayout:
			Intent cateIntent = new Intent();
			cateIntent.setClass(this, CateActivity.class);

			// CateActivity reports back under request code 1002 and DistrictActivity under 1001,
			// both handled in onActivityResult.
			startActivityForResult(cateIntent,
					1002);

			break;
		case R.id.location_linearlayout:
			Intent intent = new Intent();
			intent.setClass(this, DistrictActivity.class);
			startActivityForResult(intent,
					1001);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Photo results are processed only on RESULT_OK. The picker results further down are
		// instead recognised by their "result" extra being 1.
		if (resultCode == RESULT_OK) {
			Uri selectedImageUri = null;
			switch (requestCode) {

			case 1006:
				if (this.bitMap != null && !this.bitMap.isRecycled()) {
					this.bitMap.recycle(); // 回收图片所占的内存
				}

				selectedImageUri = data.getData();
				if (selectedImageUri != null) {
					try {
						// The full-size image is decoded from the content resolver, then written
						// to imgPath as JPEG at quality 50. The upload is started whether or not
						// compress reports success.
						bitMap = BitmapFactory
								.decodeStream(getContentResolver()
										.openInputStream(selectedImageUri));

						try {
							FileOutputStream out = new FileOutputStream(imgPath);
							if (bitMap.compress(Bitmap.CompressFormat.JPEG, 50,
									out)) {

								out.flush();
								out.close();
							}
							new PostFileAsync().execute(imgPath);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}

				break;
			case 1005:
				/*
				 * 圧縮图片
				 */
				Bitmap bm = PictureUtil.getSmallBitmap(mCurrentPhotoPath);
				
				FileOutputStream out;
				try {
					out = new FileOutputStream(mCurrentPhotoPath);
					bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
					out.close();
					new PostFileAsync().execute(mCurrentPhotoPath);
					
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				break;
			}
		}
		
		Log.i("onActivityResult","requestCode" );

		if (requestCode == 1001
				&& data.getIntExtra("result", 0) == 1) {
			// 成功返回
			KKLocation location = (KKLocation) data
					.getSerializableExtra("location");
			TextView locationTextView = (TextView) this
					.findViewById(R.id.location);
			mLocation = location;
			locationTextView.setText(location.getProvince() + " "
					+ location.getCity() + " " + location.getDistrict());
			Log.i("onActivityResult","requestCode"+location.getProvince()+location.getCity()+location.getDistrict() );

		}

		if (requestCode == 1002
				&& data.getIntExtra("result", 0) == 1) {
			// 成功返回
			Cate cate = (Cate) data.getSerializableExtra("cate");
			// cateId is what ReleaseAsync sends and what the release check tests against zero.
			cateId = cate.getCateId();
			TextView cateTextView = (TextView) this.findViewById(R.id.cate);
			cateTextView.setText(cate.getName());
		}

	}
	
	/**
	 * Absolute path of the file the camera was told to write; it is set by createImageFile and
	 * read when result 1005 arrives.
	 */
	private String mCurrentPhotoPath;
	
	
	/**
	 * Names the file kk_ followed by the current time to the second and .jpg, inside
	 * PictureUtil.getAlbumDir(); two photos taken within the same second get the same name.
	 */
	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
		// Create an image file name
		java.text.SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String timeStamp = sdf.format(new java.util.Date());
		String imageFileName = "kk_" + timeStamp + ".jpg";
		File image = new File(PictureUtil.getAlbumDir(), imageFileName);

		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}
	
	

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	/**
	 * Reads lines with the default charset and joins them with no separators, then parses the text
	 * as one JSON object. A response that is not a JSON object throws JSONException to the caller.
	 */
	protected JSONObject parseResponseStream(InputStream in)
			throws IOException, JSONException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line = reader.readLine();
		while (line != null) {
			sb.append(line);
			line = reader.readLine();
		}
		JSONObject jsonObject = new JSONObject(sb.toString());
		return jsonObject;
	}

	/**
	 * Always fetched fresh from the application object, so it reflects whoever is logged in at the
	 * moment of the call.
	 */
	protected AppUserInfo getAppUserInfo() {
		KKContactApplication app = (KKContactApplication) this.getApplication();
		AppUserInfo appUserInfo = app.getLoginAppUserInfo();
		return appUserInfo;
	}

	public void back(View view) {
		this.finish();
	}

	@Override
	public void onBackPressed() {
		back(null);
	}


	/**
	 * Builds one GET query with user_id, the open id as token, raw price and express, URL-encoded
	 * name and detail, type 1, cate_id and the location fields. It then adds either the image
	 * fields for a new listing or good_id when editing. The TextViews are read inside
	 * doInBackground.
	 */
	private class ReleaseAsync extends AsyncTask<AppUserInfo, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(AppUserInfo... params) {
			AppUserInfo appUserInfo = params[0];

			StringBuffer getUrlBuilder = new StringBuffer(
					"https://api.shop.example/");

			getUrlBuilder.append("api/goods/update?");
			getUrlBuilder.append("user_id=").append(appUserInfo.getId());
			getUrlBuilder.append("&token=").append(appUserInfo.getOpenId());
			TextView price = (TextView) ReleaseActivity.this
					.findViewById(R.id.price);
			getUrlBuilder.append("&price=").append(price.getText());
			TextView name = (TextView) ReleaseActivity.this
					.findViewById(R.id.name);
			getUrlBuilder.append("&name=").append(
					URLEncoder.encode(name.getText().toString()));
			TextView express = (TextView) ReleaseActivity.this
					.findViewById(R.id.express);
			getUrlBuilder.append("&express=").append(express.getText());
			getUrlBuilder.append("&type=").append(1);
			getUrlBuilder.append("&cate_id=").append(cateId);
			TextView detail = (TextView) ReleaseActivity.this
					.findViewById(R.id.detail);
			getUrlBuilder.append("&detail=").append(
					URLEncoder.encode(detail.getText().toString()));

			getUrlBuilder.append("&longitude=").append(mLocation.getLongitude());
			getUrlBuilder.append("&latitude=").append(mLocation.getLatitude());
			getUrlBuilder.append("&location_id=").append(mLocation.getLocationId());

			if (goodJSONObject == null) {
				// Only the element at position 0 adds anything here. For example, with two
				// uploads, img and thumbnail come from the first and both are sent inside
				// "images".
				for (int i = 0; i < imagesArray.size(); i++) {
					JSONObject jo = (JSONObject) imagesArray.get(i);
					if (i == 0) {
						getUrlBuilder.append("&img=").append(jo.optString("img"));
						getUrlBuilder.append("&thumbnail=").append(
								jo.optString("thumbnail"));
					}
				}
				try {
					// ArrayList.toString wraps each element's toString in brackets separated by ",
					// ", and JSONObject.toString yields JSON, so the value is JSON array text,
					// URL-encoded as UTF-8.
					getUrlBuilder.append("&images=").append(
							URLEncoder.encode(imagesArray.toString(), "utf8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			} else {
				getUrlBuilder.append("&good_id=").append(goodJSONObject.optInt("id"));
			}

			HttpClient httpClient = new HttpClient();
			HttpMethod method = new GetMethod(getUrlBuilder.toString());

			try {
				httpClient.executeMethod(method);
				return parseResponseStream(method.getResponseBodyAsStream());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;

		}

		/**
		 * On status 1 the good's user object is saved as "login_app_user" in the private
		 * preferences, the server message is shown and the screen closes. A null result shows a
		 * retry toast, and a non-null result with any other status shows nothing.
		 */
		protected void onPostExecute(JSONObject result) {

			if (result != null) {
				if (1 == result.optInt("status")) {
					SharedPreferences sharedPref = ReleaseActivity.this
							.getSharedPreferences(
									"kk_contact_private_data",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("login_app_user", result
							.optJSONObject("good").optJSONObject("user").toString());
					editor.commit();
					Toast.makeText(ReleaseActivity.this, result.optString("message"), Toast.LENGTH_SHORT).show();
					ReleaseActivity.this.finish();
				}
			} else {
				Toast.makeText(ReleaseActivity.this, "发布失败，请重试", Toast.LENGTH_SHORT)
						.show();
			}
		}

	}

	/**
	 * Used only in edit mode, to turn the good's cate_id into a display name.
	 */
	private class CateAsync extends AsyncTask<AppUserInfo, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(AppUserInfo... params) {
			AppUserInfo appUserInfo = params[0];

			StringBuffer getUrlBuilder = new StringBuffer(
					"https://api.shop.example/");

			getUrlBuilder.append("api/goods/cate_info?");
			getUrlBuilder.append("user_id=").append(appUserInfo.getId());
			getUrlBuilder.append("&token=").append(appUserInfo.getOpenId());
			getUrlBuilder.append("&cate_id=").append(cateId);

			HttpClient httpClient = new HttpClient();
			HttpMethod method = new GetMethod(getUrlBuilder.toString());

			try {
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
			// The label changes only when the lookup succeeds with status 1; otherwise it keeps
			// whatever it held before.
			if (result != null&& 1==result.optInt("status")) {
			
				TextView cateTextView = (TextView) ReleaseActivity.this.findViewById(R.id.cate);
				cateTextView.setText(result.optJSONObject("cate").optString("name"));
				
			}
		}

	}

	/**
	 * Posts the file at params[0] as multipart part "img" while a progress dialog, kept in the
	 * shared dialog field, is shown. Only an HTTP 200 reply is parsed, and its "image" object is
	 * returned; any other status or error gives null.
	 */
	private class PostFileAsync extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(ReleaseActivity.this);
			dialog.setMessage("上传中...");
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			HttpPost httppost = new HttpPost(
					"https://api.shop.example/api/goods/upload_image");
			JSONObject data = null;
			try {
				ContentType contentType = ContentType.create("text/plain",
						"UTF-8");
				MultipartEntity me = new MultipartEntity();

				FileBody fb = new FileBody(new File(params[0]));

				me.addPart("img", fb);
				httppost.setEntity(me);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse httpResponse = client.execute(httppost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					data = new JSONObject(result);
					data = data.optJSONObject("image");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			dialog.dismiss();

			// upload failed: nothing to show or remember
			if (result == null) {
				return;
			}

			// Uploads from a fifth pick onward show no thumbnail because the switch has no
			// default, but they are still appended to imagesArray below.
			switch (index) {
			case 0:
				try {
					ImageLoader.getInstance().displayImage(
							result.getString("thumbnail"), imageButton1);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			case 1:
				try {
					ImageLoader.getInstance().displayImage(
							result.getString("thumbnail"), imageButton2);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			case 2:
				try {
					ImageLoader.getInstance().displayImage(
							result.getString("thumbnail"), imageButton3);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			case 3:
				try {
					ImageLoader.getInstance().displayImage(
							result.getString("thumbnail"), imageButton4);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			}
			
			// The list entry and the slot advance happen together, so the nth successful upload
			// lines up with the nth thumbnail.
			imagesArray.add(result);
			index++;
			DisplayMetrics metric = new DisplayMetrics();  
			// 获取宽和高  
			getWindowManager().getDefaultDisplay().getMetrics(metric); 
			int height = metric.heightPixels;
			int width = metric.widthPixels;
			
			// Integer division comes first. On a 1080-pixel-wide screen one slot is 270, so after
			// two uploads the add button sits at x = 540, beside the second thumbnail.
			addImageButton.setX(width / 4 * (index));
			
		}
	}

	/**
	 * Handles only the "locationAction" action: it writes the location extra into the R.id.cate
	 * view, dismisses the shared progress dialog and unregisters itself, so it acts at most once
	 * per registration.
	 */
	private class LocationBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent mintent) {
			if (mintent.getAction().equals("locationAction")) {
				// 接收界面传的值
				String location = mintent.getStringExtra("location");

				TextView textView = (TextView) ReleaseActivity.this
						.findViewById(R.id.cate);
				textView.setText(location);
				dialog.dismiss();
				// 停止接收广播
				unregisterReceiver(this);
			}
		}

	}

	
}
