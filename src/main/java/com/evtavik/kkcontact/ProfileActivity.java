/*
 * Shows the logged-in user's profile (avatar, nickname, phone, region, sex) and lets the user
 * change each field. Nickname, region, address and avatar edits open other activities with
 * startActivityForResult, and onActivityResult routes each reply by its request code. Camera and
 * gallery images are re-encoded to a file, cropped by ClipImageActivity, then uploaded by
 * PostFileAsync. Text fields are sent to the server by ProfileAsync as GET requests. Both tasks
 * store the returned user JSON in shared preferences under "login_app_user".
 */
package com.evtavik.kkcontact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavik.kkcontact.clipimage.ClipImageActivity;
import com.evtavik.kkcontact.image.ImagePagerActivity;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.KKLocation;
import com.evtavik.kkcontact.util.PictureUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends Activity implements View.OnClickListener{
	
	//定义图片存放的路径
    public static final String TMP_PATH = "clip_temp.jpg";
    
    ImageView mImageView;
    
    /**
     * Last image decoded from the gallery; it is recycled before the next gallery pick decodes a
     * new one.
     */
    private Bitmap bitMap;
    
    private final  int START_ALBUM_REQUESTCODE = 1;
    
    private final  int CAMERA_WITH_DATA = 2;
    
    /**
     * Passed to ClipImageActivity as the request code, so the cropped result comes back to
     * onActivityResult under this value.
     */
    private final  int CROP_RESULT_CODE = 3;
    
    /**
     * Set in onCreate to a "temp" file in the app cache directory; gallery picks are re-encoded
     * into it before cropping.
     */
    private String imgPath;
    
    /**
     * Set by createImageFile just before the camera starts; the 1005 result reads the photo from
     * this path.
     */
    private String mCurrentPhotoPath;

    /**
     * Shared by PostFileAsync: created and shown in onPreExecute, dismissed in onPostExecute.
     */
    private ProgressDialog dialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        
        findViewById(R.id.avatar).setOnClickListener(this);
        
        mImageView = (ImageView) findViewById(R.id.avatar);
        // The avatar view is only loaded when a thumbnail URL exists; otherwise it keeps its
        // layout image.
        if (!TextUtils.isEmpty(getAppUserInfo().getThumbnail())){
	        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(getAppUserInfo().getThumbnail(), mImageView);
        }
        
        TextView nicknameTextView = (TextView)findViewById(R.id.nickname);
        nicknameTextView.setText(getAppUserInfo().getNickName());
        
        TextView phoneTextView = (TextView)findViewById(R.id.phone);
        // A 14-character phone keeps only its last 11 characters, dropping the first three; any
        // other length is shown unchanged.
        if (getAppUserInfo().getPhone().length()==14) {
        	phoneTextView.setText(getAppUserInfo().getPhone().substring(3,14));
		}else {
			phoneTextView.setText(getAppUserInfo().getPhone());
		}
        
        // The region line is only filled when a province is set; city and district are joined
        // after it with single spaces.
        if (!TextUtils.isEmpty(getAppUserInfo().getProvince())){
        	TextView districtTextView = (TextView)findViewById(R.id.district);
        	districtTextView.setText(getAppUserInfo().getProvince() + " " + getAppUserInfo().getCity() + " " + getAppUserInfo().getDistrict());
        }
        
        TextView sexTextView = (TextView)findViewById(R.id.sex);
        // Sex codes: 1 shows 男, 2 shows 女; any other value leaves the layout's default text.
        if (getAppUserInfo().getSex() == 1){
        	sexTextView.setText("男");
        }
        if (getAppUserInfo().getSex() == 2){
           	sexTextView.setText("女");
        }
        init();
        //图片将存放到该路径  
        imgPath = getApplicationContext().getCacheDir().getAbsoluteFile().toString() + "/temp";  
    }
    
    public void back(View view){
    	finish();
    }
    
    @Override  
    public void onBackPressed() {  
        back(null);  
    } 
    
    private void init(){
    }
    
    public void editAvatar(View view){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);  
	    builder.setTitle("选择图片");  
	    // Item index 0 starts the camera, index 1 opens a picker; the dialog's which value follows
	    // this order.
	    final String[] cities = {"拍照", "相册"};  
	    builder.setItems(cities, new DialogInterface.OnClickListener() {  
	        @Override
	        public void onClick(DialogInterface dialog, int which) {  
	            if (which == 0) {  
	                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                try {
	                    // The camera writes the full-size photo into the file from createImageFile
	                    // instead of returning a thumbnail; if that file cannot be created the
	                    // camera is not launched.
	                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
	                		Uri.fromFile(createImageFile()));
	                    startActivityForResult(takePictureIntent, 1005);
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	  
	            }  
	            else if (which == 1) {  
		        	Intent pickIntent = new Intent();
		        	pickIntent.setType("image/*");
		        	pickIntent.setAction("android.intent.action.GET_CONTENT");
		        	
		        	Intent chooserIntent = Intent.createChooser(pickIntent, "选择图片");
		        	startActivityForResult(chooserIntent, 1006);
	            }  
	        }  
	    });  
	    builder.show();  

    }
    
    public void editNickname(View view){
    	Intent intent = new Intent();  
    	intent.setClass(this, NicknameActivity.class); 
    	this.startActivityForResult(intent, 1001);
    }
    
    public void updateSex(View view){
    	final String[] arrayFruit = new String[]{"男", "女"};
    	Dialog alertDialog = new AlertDialog.Builder(this).
    			setTitle("性别").
    			setItems(arrayFruit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TextView sexTextView = (TextView)findViewById(R.id.sex);
						// The label is updated before the request is sent and is not changed back
						// if the server rejects it.
						sexTextView.setText(arrayFruit[which]);
						if (arrayFruit[which].equals("男")) {
							// Uses the same codes as onCreate: "1" for 男, "2" for 女, sent as the
							// sex parameter to the update_sex endpoint.
							new ProfileAsync().execute(new String [] {"1", "sex", "update_sex"});
						}
						if (arrayFruit[which].equals("女")) {
							new ProfileAsync().execute(new String [] {"2", "sex", "update_sex"});
						}
					}
				}).
    			setNegativeButton("取消",
    			new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).
    			create();
    	alertDialog.show();
    }
    
    public void updateLocation(View view){
    	Intent intent = new Intent();  
    	intent.setClass(this, DistrictActivity.class); 
    	this.startActivityForResult(intent, 1002);
    }
    
    public void address(View view){
    	Intent intent = new Intent();  
    	intent.setClass(this, AddressActivity.class); 
    	this.startActivityForResult(intent, 1003);
    }
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
      super.onActivityResult(requestCode, resultCode, data);  
      if (resultCode == RESULT_OK) {  
        switch (requestCode) {  
        case 1005:  
    		// The photo is downscaled by PictureUtil and written back over the same file as JPEG
    		// quality 50, so the cropper gets a smaller file.
    		Bitmap bm = PictureUtil.getSmallBitmap(mCurrentPhotoPath);
            FileOutputStream fos;
			try {
				fos = new FileOutputStream(mCurrentPhotoPath);
	            bm.compress(Bitmap.CompressFormat.JPEG, 50, fos);
	            fos.close();
                Log.i("mCurrentPhotoPath=", mCurrentPhotoPath);  
                ClipImageActivity.startActivity(this,  
                		mCurrentPhotoPath, 
            		CROP_RESULT_CODE);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
            break;  
		case 1006:
			// Frees the previous gallery bitmap before this field is replaced by a new decode.
			if (bitMap != null && !bitMap.isRecycled())
				bitMap.recycle();
			Uri originalUri;
			ContentResolver resolver;
			FileOutputStream out;
			originalUri = data.getData();
			if (originalUri != null) {
				try {
					resolver = getContentResolver();
					InputStream in = resolver.openInputStream(originalUri);
					bitMap = BitmapFactory.decodeStream(in);
					in.close();
					
					try {
						// The picked content URI may not be a file path, so the image is
						// re-encoded into the cache file that ClipImageActivity can open by path.
						out = new FileOutputStream(imgPath);
						if (bitMap.compress(Bitmap.CompressFormat.JPEG, 50, out)) {
							out.flush();
							out.close();
						}
						ClipImageActivity.startActivity(this, imgPath, CROP_RESULT_CODE);
					} catch (Exception e) {
						e.printStackTrace();
					}
					

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
        }  
      }
      // A reply with result 1 means a new nickname was chosen; it is URL-encoded because
      // ProfileAsync puts it directly into the query string.
      if (requestCode == 1001 && data.getIntExtra("result", 0) == 1){
    	  TextView nicknameTextView = (TextView)findViewById(R.id.nickname);
    	  nicknameTextView.setText(data.getStringExtra("nickname"));
    	  new ProfileAsync().execute(new String[]{URLEncoder.encode(data.getStringExtra("nickname")), "nickname", "edit_nickname"});
      }
      if (requestCode == 1002 && data.getIntExtra("result", 0) == 1){
    	  KKLocation location = (KKLocation)data.getSerializableExtra("location");
    	  TextView textView = (TextView)findViewById(R.id.district);
    	  textView.setText(location.getProvince() + " " + location.getCity() + " " + location.getDistrict());
    	  // The server gets only the location id; province, city and district names are used just
    	  // for the on-screen text.
    	  new ProfileAsync().execute(new String[]{location.getLocationId(), "location_id", "update_location"});
    	  Log.i("onActivityResult", "requestCode" + location.getProvince() + location.getCity() + location.getDistrict());
      }
      if (requestCode == CAMERA_WITH_DATA) {  
	        Log.i("TMP_PATH=", Environment.getExternalStorageDirectory()  
	                + "/" + TMP_PATH); 
	        ClipImageActivity.startActivity(this,  
	                		Environment.getExternalStorageDirectory()  
	                		+ "/" + TMP_PATH, CROP_RESULT_CODE);
      }
      // Only a successful crop is uploaded; the cropper returns the cropped file's path in the
      // crop_image extra.
      if (requestCode == CROP_RESULT_CODE&&resultCode == RESULT_OK) {
    	  String path = data.getStringExtra("crop_image");
		  new PostFileAsync().execute(path);
      }

    }  
    
    /** 创建用来存储图片的文件，以时间来命名就不会产生命名冲突 */
    @SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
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
     * Reads the whole body line by line and joins the lines without separators before parsing. An
     * empty body makes the JSONObject constructor throw JSONException.
     */
    protected JSONObject parseResponseStream(InputStream in) throws IOException, JSONException{
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String tString = reader.readLine();
        while(tString != null){
            builder.append(tString);
            tString = reader.readLine();
        }
        JSONObject json = new JSONObject(builder.toString());
        return json;
    }
    
	/**
	 * The login user comes from the application object; every server call here reads its id and
	 * open id from it.
	 */
	protected AppUserInfo getAppUserInfo(){
		KKContactApplication kkContactApplication = (KKContactApplication)getApplication();
		AppUserInfo appUserInfo = kkContactApplication.getLoginAppUserInfo();
		return appUserInfo;
	}
    
    @Override
	public void onClick(View view) {
    	switch (view.getId()) {
 		case R.id.avatar:
			// Tapping the avatar opens a viewer with a one-element URL array holding the full
			// avatar, starting at index 0.
			Intent intent = new Intent(this, ImagePagerActivity.class);
	        String[] urls = new String[] {
		      this.getAppUserInfo().getAvatar()
		    };
		    Log.i("getAvatar" ,  this.getAppUserInfo().getAvatar());
	        intent.putExtra("image_urls", urls);
	        intent.putExtra("image_index", 0);
	        startActivity(intent); 
 			break;

 		default:
 			break;
 		}
	}
    
    /**
     * Takes three strings: params[0] is the value, params[1] the query parameter name, params[2]
     * the endpoint. For example {"1","sex","update_sex"} requests
     * api/users/update_sex?user_id=<id>&token=<openId>&sex=1.
     */
    private class ProfileAsync extends AsyncTask<String, Void, JSONObject>{
        @Override
        protected JSONObject doInBackground(String ... params) {
            StringBuffer url = new StringBuffer("https://www.contacts-app.example/");
            url.append("api/users/"+ params[2] + "?");
            url.append("user_id=").append(getAppUserInfo().getId());
            url.append("&token=").append(getAppUserInfo().getOpenId()); 
            url.append("&" + params[1] + "=").append(params[0]);
            // The URL carries the login token, so only the endpoint is logged
            Log.i(this.getClass().getSimpleName(), "api/users/" + params[2]);
            try {
                org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient();
                HttpMethod method = new GetMethod(url.toString());
                client.executeMethod(method);
                return parseResponseStream(method.getResponseBodyAsStream());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached after a network or parse error; onPostExecute treats null as a failed
            // request.
            return null;
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            // Status 1 means success: the returned user object replaces the stored login user. Any
            // other status shows the server's message, and null shows a generic failure text.
            if (result != null){
            	if (1 == result.optInt("status")){
            		JSONObject userInfoJson = result.optJSONObject("user");
            		Log.i(this.getClass().getSimpleName(), "useInfoJson:" + userInfoJson);
            		if (userInfoJson != null) {
            			SharedPreferences sharedPref = getSharedPreferences("kk_contact_private_data" , Context.MODE_PRIVATE);
            			SharedPreferences.Editor editor = sharedPref.edit();
            			editor.putString("login_app_user", userInfoJson.toString());
            			editor.commit();
            		}
            	}
            	else{
            		Toast.makeText(ProfileActivity.this, result.optString("message"), Toast.LENGTH_SHORT).show();
            	}
            }else{
                Toast.makeText(ProfileActivity.this, getResources().getString(R.string.phone_verify_code_check_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Uploads the cropped file at params[0] as the multipart part "avatar" to the edit_avatar
     * endpoint, showing a progress dialog meanwhile.
     */
    private class PostFileAsync extends AsyncTask<String, Void, JSONObject>{

        @Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(ProfileActivity.this);
			dialog.setMessage("上传中...");
			dialog.show();

		}
    	
		@Override
        protected JSONObject doInBackground(String ... params) {
			
			StringBuffer url = new StringBuffer("https://www.contacts-app.example/");
			url.append("api/users/edit_avatar?");
			url.append("user_id=").append(getAppUserInfo().getId());
			url.append("&token=").append(getAppUserInfo().getOpenId());

			HttpPost httppost = new HttpPost(url.toString());

			try {
				ContentType.create("text/plain", "UTF-8");

				MultipartEntity reqEntity = new MultipartEntity();

				reqEntity.addPart("avatar" , new FileBody(new File(params[0])));

				httppost.setEntity(reqEntity);

				DefaultHttpClient dhc = new DefaultHttpClient();

				HttpResponse rp = dhc.execute(httppost);

				// Only an HTTP 200 body is parsed; any other status or an exception returns null,
				// and onPostExecute then just closes the dialog.
				if (rp.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(rp.getEntity(), "UTF-8");
					return new JSONObject(strResult);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

            return null;
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (result != null){
            	if (1 == result.optInt("status")){
        			// On status 1 the returned user JSON is stored as the login user, then the
        			// avatar view is reloaded from the current thumbnail URL.
        			SharedPreferences sharedPref = getSharedPreferences("kk_contact_private_data" , Context.MODE_PRIVATE);
        			SharedPreferences.Editor editor = sharedPref.edit();
        			editor.putString("login_app_user", result.optJSONObject("user").toString());
        			editor.commit();
        			
            		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(getAppUserInfo().getThumbnail(), mImageView);
            	}
            }
        }
    }
}
