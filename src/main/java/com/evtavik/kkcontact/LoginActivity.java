/*
 * Runs the sign-in screen. It checks a phone number and password and sends them to the server in a
 * background task, or hands off to the Weibo, QQ or WeChat SDK. Each click records which
 * third-party flow started in current_LOGIN_TYPE, and onActivityResult uses it to pass the result
 * to the matching SDK. A successful phone login saves the returned user JSON to shared preferences
 * and opens MainActivity, while onStart closes the screen if the application already holds a
 * logged-in user. Exiting takes two back presses within two seconds, tracked by the static isExit
 * flag, which a delayed handler message clears.
 */
package com.evtavik.kkcontact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.qqapi.QQLoginApiListener;
import com.evtavik.kkcontact.util.Constants;
import com.evtavik.kkcontact.util.DeviceUtil;
import com.evtavik.kkcontact.util.PhoneNumberFormatter;
import com.evtavik.kkcontact.util.UpdateManager;
import com.evtavik.kkcontact.view.WeiboLoginButton;
import com.evtavik.kkcontact.wbapi.KKWeiBoAuthListener;
import com.evtavik.kkcontact.wbapi.WBEntryActivity;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener{
	/**
	 * Static, so every instance shares it; it is true only during the two-second window after the
	 * first back press.
	 */
	private static boolean isExit = false;
	private ProgressDialog dialog;
	WeiboLoginButton weiboLoginBtn;
	private WeiboAuth mWeiboAuth;
	private Tencent tencentInstance;
	private IWXAPI wxapi;
	/**
	 * These codes are stored in current_LOGIN_TYPE; the initial 0 means no third-party flow has
	 * started.
	 */
	final int WEIBO_LOGIN = 1;
	final int WEIXI_LOGIN = 2;
	final int QQ_LOGIN = 3;
	/**
	 * Set on click before an SDK flow starts and read in onActivityResult. For Weibo it is set
	 * through the button's external click listener, because that button is not wired to this
	 * activity's onClick.
	 */
	private int current_LOGIN_TYPE = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KKContactApplication app = (KKContactApplication)getApplication();
		setContentView(R.layout.activity_login);
		findViewById(R.id.weixin_login_btn).setOnClickListener(this);
		weiboLoginBtn = (WeiboLoginButton) findViewById(R.id.weibo_login_btn);
		findViewById(R.id.qq_login_btn).setOnClickListener(this);
		findViewById(R.id.login_btn).setOnClickListener(this);
		findViewById(R.id.register_btn).setOnClickListener(this);
		findViewById(R.id.password_btn).setOnClickListener(this);
		// weiboRegiste configures weiboLoginBtn, so it must run after the button is found.
		// tencentRetiste must run before any QQ click uses tencentInstance.
		weiboRegiste();
		tencentRetiste();
		Log.i(getClass().getSimpleName(), "oncreate");
		// The guide screen is launched on top of this one every time the activity is created, and
		// the update check runs after it.
		Intent gui = new Intent(this,GuideActivity.class);
		startActivity(gui);
		new UpdateManager(this).checkUpdate();
	}
	

	/**
	 * The QQ listener calls this to block repeat third-party logins while one completes, and calls
	 * it again to re-enable them on failure. The phone login button is not affected.
	 */
	public void setLoginBtnsClickable(boolean clickable){
		this.weiboLoginBtn.setClickable(clickable);
		findViewById(R.id.qq_login_btn).setClickable(clickable);
		findViewById(R.id.weixin_login_btn).setClickable(clickable);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			EditText phoneNumberEditText = (EditText) findViewById(R.id.phone_num);
			String phone_num = phoneNumberEditText.getText().toString();
			// Checks run in order: empty number, number format, normalizing, then empty password.
			// Any failure shows a toast and returns before a request starts.
			if(phone_num.isEmpty()){
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			if(!phone_num.equals("1")){
				if(!PhoneNumberFormatter.isCellPhoneInChina(phone_num)){
					Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			phone_num = PhoneNumberFormatter.formatPhoneNum(phone_num);
			EditText passwordEditText = (EditText) findViewById(R.id.password);
			String password = passwordEditText.getText().toString();
			if(password.isEmpty()){
				Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
				return;
			}
			Login login = new Login();
			// Both values are URL-encoded because Login joins them straight into the query string.
			login.execute(Uri.encode(phone_num),Uri.encode(passwordEditText.getText().toString()));
			break;
		case R.id.register_btn:
			Intent regist = new Intent();
			regist.setClass(this, RegisterActivity.class);
			regist.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(regist);
			break;
		case R.id.password_btn:
			Intent in = new Intent();
			in.putExtra("is_reset_password", true);
			in.setClass(this, PhoneNoRegisteActivity.class);
			startActivity(in);
			break;
		case R.id.weixin_login_btn:
			current_LOGIN_TYPE = WEIXI_LOGIN;
			sendWeixinAuthRequest();
			break;
		case R.id.qq_login_btn:
			current_LOGIN_TYPE = QQ_LOGIN;
			// The QQ result comes back through onActivityResult, which passes it to
			// tencentInstance only while current_LOGIN_TYPE is QQ_LOGIN.
			tencentInstance.login(this, Constants.QQ_SCOPE, getQQLoginUiListener());
			break;

		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs whenever the screen becomes visible, including on return from the guide. If
		// a logged-in user is already held, the screen closes.
		AppUserInfo appuser = getAppUserInfo();
		if(appuser != null){
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any progress dialog from the Weibo path so it does not outlive the activity.
		if(dialog != null){
			dialog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: super is never called for it, so the default back handling does not
		// run.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			{
			exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			// The empty message arrives after 2000 ms, and the handler then clears isExit. A
			// second press must therefore come within two seconds.
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			finish();
			System.exit(0);
		}
	}

	/**
	 * Ignores the message's what value; any message resets the exit flag.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login type chosen at click time decides which SDK gets the result. Other values,
		// including WEIXI_LOGIN and 0, are not passed on.
		if(WEIBO_LOGIN == current_LOGIN_TYPE){
			// The dialog is shown at once by onCreateDialog(1) and kept in the field so onDestroy
			// can dismiss it. Each Weibo result replaces the previous reference.
			dialog = onCreateDialog(1);
			weiboLoginBtn.onActivityResult(requestCode, resultCode, data);
		}else if(QQ_LOGIN == current_LOGIN_TYPE){
			tencentInstance.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected ProgressDialog onCreateDialog(int id) {
		ProgressDialog dl = null;
		switch (id) {
		case 1:
			dl = new ProgressDialog(this);
			dl.setMessage("登录中...");
			dl.show();
			break;
		default:
			dl = null;
			break;
		}
		return dl;
	}

	/**
	 * Reads the whole body line by line and joins the lines without separators, so newlines are
	 * dropped. The result is parsed as one JSON object, and text that is not a JSON object throws
	 * JSONException.
	 */
	protected JSONObject parseResponseStream(InputStream in) throws IOException, JSONException {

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
	 * params[0] is the encoded phone number and params[1] the encoded password. The request runs
	 * off the UI thread, and onPostExecute handles the result on the UI thread.
	 */
	private class Login extends AsyncTask<String, Void, JSONObject>{

		@Override
		protected JSONObject doInBackground(String... params) {
			StringBuffer url = new StringBuffer("https://www.contacts-app.example/");
			url.append("api/users/login?");
			url.append("phone=").append(params[0]);
			url.append("&password=").append(params[1]);
			url.append("&uuid=").append(DeviceUtil.getDeviceMark(LoginActivity.this));
			try {
				HttpClient client = new HttpClient();
				HttpMethod getMethod = new GetMethod(url.toString());
				client.executeMethod(getMethod);
				try {
					return parseResponseStream(getMethod.getResponseBodyAsStream());
				} finally {
					// Runs whether parsing succeeds or throws, so the connection is always
					// released.
					getMethod.releaseConnection();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Any IO or JSON failure ends up here as null, which onPostExecute reports with the
			// verify-failure toast.
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if(result != null){
				// optInt returns 0 when status is missing, so such a response counts as a failure.
				// Its message is then shown, and it is empty if absent.
				int status = result.optInt("status");
				if(1 == status){
					JSONObject useInfoJson = result.optJSONObject("user");
					Log.i(getClass().getSimpleName(), "useInfoJson:" + useInfoJson);
					// Even when status is 1 but user is missing, the activity still finishes
					// without starting MainActivity.
					if(useInfoJson != null){
						SharedPreferences sharedPref = getSharedPreferences("kk_contact_private_data", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("login_app_user", useInfoJson.toString());
						// commit writes synchronously, so the saved user is stored before
						// MainActivity is started.
						editor.commit();
						Intent in = new Intent();
						in.setClass(LoginActivity.this, MainActivity.class);
						in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(in);
					}
					LoginActivity.this.finish();
				}else{
					Toast.makeText(LoginActivity.this, result.optString("message"), Toast.LENGTH_SHORT).show();
				}

			}else{
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.phone_verify_code_check_fail), Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Gives the Weibo button its auth info and KKWeiBoAuthListener. The extra click listener only
	 * records the login type, so that onActivityResult later passes the result to the button.
	 */
	protected void weiboRegiste(){
		mWeiboAuth = new WeiboAuth(this, Constants.WEIBO_APP_KEY,
				Constants.WEIBO_RETURN_URL, Constants.WEIBO_SCOPE);
		weiboLoginBtn.setWeiboAuthInfo(mWeiboAuth.getAuthInfo(),
				new KKWeiBoAuthListener(this));
		weiboLoginBtn.setExternalOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				current_LOGIN_TYPE = WEIBO_LOGIN;
			}
		});
	}

	protected void tencentRetiste(){
		this.tencentInstance = Tencent.createInstance(Constants.QQ_APP_ID, this.getApplicationContext());
	}

	/**
	 * Before completion the subclass disables the third-party buttons; on failure it re-enables
	 * them and shows a toast.
	 */
	private IUiListener getQQLoginUiListener() {
		return new QQLoginApiListener(this){

			@Override
			protected void beforeDoComplete() {
				super.beforeDoComplete();
				LoginActivity.this.setLoginBtnsClickable(false);
			}

			@Override
			protected void failCallback() {
				super.failCallback();
				LoginActivity.this.setLoginBtnsClickable(true);
				Toast.makeText(LoginActivity.this, "登录QQ失败 ", Toast.LENGTH_LONG).show();
			}
			
		};
	}
	
	private WeiboAuthListener getWeiboAuthListener() {
		return new WeiboAuthListener() {

			@Override
			public void onWeiboException(WeiboException excetion) {
				Toast.makeText(LoginActivity.this,"Auth Exception:" + excetion.getMessage(), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onComplete(Bundle values) {
				if (values == null) {
					Toast.makeText(LoginActivity.this, "登录微博失败", Toast.LENGTH_SHORT).show();
				} else {
					String code = values.getString("code");
					if (TextUtils.isEmpty(code)) {
						Toast.makeText(LoginActivity.this, "登录微博失败",
								Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent();
						intent.putExtra("auth_code", code);
						intent.setClass(LoginActivity.this,
								WBEntryActivity.class);
						startActivity(intent);
						LoginActivity.this.finish();
					}
				}
			}

			@Override
			public void onCancel() {
				Toast.makeText(LoginActivity.this, "验证失败",Toast.LENGTH_LONG).show();
			}
		};
	}

	/**
	 * Created lazily on the first WeChat click by sendWeixinAuthRequest.
	 */
	protected void weixinRegiste(){
		String weixin_app_id = Constants.WEIXIN_APP_ID;
		wxapi = WXAPIFactory.createWXAPI(this,  weixin_app_id, true);
		wxapi.registerApp(weixin_app_id);
	}

	private void  sendWeixinAuthRequest(){
		if(wxapi == null){
			weixinRegiste();
		}
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// A fixed state string is sent with the request to identify this login request.
		req.state = "wechat_sdk_kkcontact_login";
		wxapi.sendReq(req);
		Log.i(getClass().getSimpleName(), "send auth for weixin");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(getClass().getSimpleName(), "onNewIntent:" + intent.getFlags());
		// A relaunch whose intent carries FLAG_ACTIVITY_CLEAR_TOP closes this screen.
		if((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0){
			this.finish();
		}
	}

	/**
	 * Reads from the application object rather than from shared preferences; null means no user is
	 * logged in.
	 */
	protected AppUserInfo getAppUserInfo() {
		KKContactApplication app = (KKContactApplication) getApplication();
		AppUserInfo loginAppUser = app.getLoginAppUserInfo();
		return loginAppUser;
	}
	
}
