/*
 * Shows and sends a one-to-one chat with a single contact, keeping every message in a local SQLite
 * table keyed by the logged-in user's phone and the peer's id. onCreate resolves the peer id,
 * opens the database, replays stored history through send and accept, and then either reads the
 * peer's cached profile row or creates it. New text goes out through a package-local broadcast
 * while the peer is considered online, or as SMS otherwise. Photos from the camera or gallery are
 * recompressed, uploaded on a background task, and the returned URL is sent like text. Incoming
 * messages arrive through a broadcast receiver that is registered only while the activity is
 * resumed.
 */
package com.evtavik.kkcontact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavik.kkcontact.data.CSQLite;
import com.evtavik.kkcontact.data.LoadImage;
import com.evtavik.kkcontact.image.ImagePagerActivity;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.ContactBean;
import com.evtavik.kkcontact.util.CRequest;
import com.evtavik.kkcontact.util.PictureUtil;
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
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every bubble, sent or received, live or replayed, goes through send or accept, so layout choice
 * and scrolling live in those two methods only.
 */
public class ChatActivity extends Activity {

    /**
     * Vertical container inside scrollView; bubbles are appended in call order, so the first row
     * added appears at the top.
     */
    private LinearLayout msgBox;
    private ScrollView scrollView;

    /**
     * Each action string is used twice: as the intent wrapped in the SMS PendingIntents and as the
     * filter of the receiver registered right after sending, so both uses must match.
     */
    String SENT_SMS_ACTION = "SENT_SMS_ACTION";
    String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";

    /**
     * Single handle opened in onCreate and used for both the c_message and c_user tables; all
     * queries and writes here run on the main thread.
     */
    private SQLiteDatabase db;

    private AcceptReceiver acceptReceiver;

    /**
     * Peer key used in every query and to filter broadcasts; send and accept ignore any content
     * whose toid differs from this value.
     */
    private String to_id;

    ContactBean mContact;

    private ProgressDialog dialog;

    /**
     * Starts true and turns false only when a server lookup reports the peer as unknown, which
     * switches send from the in-app broadcast to SMS.
     */
    boolean isOnline;

    private String capturePath;
    /**
     * Set by createImageFile before the camera starts and read back when the 1005 result arrives,
     * because the camera writes the full image to this file and returns no bitmap.
     */
    private String mCurrentPhotoPath;

    /**
     * Last gallery bitmap, kept so the next gallery pick can recycle it before decoding a new one.
     */
    private Bitmap bitMap;
    /**
     * One fixed temp file in the app cache directory; every gallery pick overwrites it before
     * uploading.
     */
    private String imgPath;

    /**
     * True while the extra-functions panel is visible; switchFunc reads it and then flips it.
     */
    private boolean is_open_func = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        isOnline = true;

        // The launching intent must carry a ContactBean under "contact"; its user field is either
        // a JSON string describing an app user or null for a plain device contact.
        mContact = (ContactBean) getIntent().getSerializableExtra("contact");
        JSONObject user = null;
        // App users are keyed by the "phone" field of their JSON, and device contacts by their
        // formatted number. If the JSON fails to parse, to_id stays unset.
        if (this.mContact.getUser() != null) {
            try {
                user = new JSONObject(this.mContact.getUser());
                to_id = user.optString("phone");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            to_id = this.mContact.getFormattedNumber();
        }

        // The database must be opened and to_id resolved before chatLog, because the history query
        // filters on both my_id and to_id.
        CSQLite dbHelper = new CSQLite(this, "c_message");
        db = dbHelper.getReadableDatabase();

        scrollView = (ScrollView) findViewById(R.id.msgScrollView);
        msgBox = (LinearLayout) findViewById(R.id.msgBox);

        chatLog();

        imgPath = getApplicationContext().getCacheDir().getAbsoluteFile().toString() + "/temp";

        //display_name
        TextView nicknameTextView = (TextView) findViewById(R.id.nickname);
        // c_user caches one profile row per (my_id, to_id) pair; the first row is used for the
        // title and for the online flag.
        Cursor userCursor = db.query("c_user", new String[]{"nickname", "display_name", "avatar", "thumbnail", "online"}, "my_id=? and to_id=?", new String[]{getAppUserInfo().getPhone(), to_id}, null, null, "id asc");
        if (userCursor.getCount() > 0) {
            if (userCursor.moveToFirst()) {
                nicknameTextView.setText(userCursor.getString(userCursor.getColumnIndex("display_name")));
                // A cached row with online = 0 triggers a server refresh, which on success
                // rewrites the row and sets isOnline back to true.
                if (0 == userCursor.getInt(userCursor.getColumnIndex("online"))) {
                    getUserInfo();
                }
            }
        } else {
            // No cached row but an app-user JSON: build the row from the JSON alone without a
            // network call. Its online column is not set here.
            if (null != user) {
                // 如果不存在本地数据库
                ContentValues values = new ContentValues();
                values.put("my_id", getAppUserInfo().getPhone());
                values.put("to_id", to_id);
                values.put("nickname", user.optString("nickname"));
                // Display name prefers composite_name: for example, composite_name "A B" with
                // nickname "ab" shows "A B", while an empty composite_name shows "ab".
                if (!user.optString("composite_name").equals("")) {
                    values.put("display_name", user.optString("composite_name"));
                } else {
                    values.put("display_name", user.optString("nickname"));
                }
                nicknameTextView.setText(values.getAsString("display_name"));
                values.put("avatar", user.optString("avatar"));
                values.put("thumbnail", user.optString("thumbnail"));
                values.put("datetime", time());
                db.insert("c_user", null, values);
            } else {
                //获取用户信息
                new UserAsync().execute(getAppUserInfo());
            }
        }
    }


    /**
     * Refreshes an existing c_user row from the server via Volley. It only updates the row and
     * never inserts one, so it is called only after the row was found in onCreate.
     */
    public void getUserInfo() {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringBuffer url = new StringBuffer("https://www.chatapp.example/");
        url.append("api/users/show");
        url.append("?user_id=").append(getAppUserInfo().getId());
        url.append("&token=").append(getAppUserInfo().getOpenId());
        // URLEncoder.encode percent-encodes the peer phone, so a leading "+" is sent as "%2B" and
        // is not read as a space.
        url.append("&phone=").append(URLEncoder.encode(to_id));

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url.toString(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        System.out.println("response=" + response);
                        // Any non-zero status counts as found here. Zero marks the peer offline
                        // for this session but leaves the stored row unchanged.
                        if (0 != response.optInt("status")) {
                            JSONObject user = response.optJSONObject("user");
                            ContentValues values = new ContentValues();
                            values.put("nickname", user.optString("nickname"));
                            values.put("display_name", user.optString("nickname"));
                            values.put("avatar", user.optString("avatar"));
                            values.put("thumbnail", user.optString("thumbnail"));
                            values.put("online", 1);
                            db.update("c_user", values, "my_id=? and to_id=?", new String[]{getAppUserInfo().getPhone(), to_id});
                            isOnline = true;
                        } else {
                            isOnline = false;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or parse errors are only logged; isOnline keeps its previous
                        // value.
                        System.out.println("sorry,Error");
                    }
                });
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Opens the detail screen for the peer, passing the same ContactBean this activity received.
     */
    public void leftAvatar(View v) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("contact", mContact);
        intent.putExtras(bundle);
        intent.setClass(this, DetailActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the detail screen for the logged-in user by wrapping the stored login JSON in a new
     * ContactBean. If no login JSON was saved, the bean's user is null.
     */
    public void rightAvatar(View v) {
        String loginUserJson = getSharedPreferences("kk_contact_private_data", Context.MODE_PRIVATE).getString("login_app_user", null);
        ContactBean contact = new ContactBean();
        contact.setUser(loginUserJson);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("contact", contact);
        intent.putExtras(bundle);
        intent.setClass(this, DetailActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //注册广播监听器
        this.acceptReceiver = new AcceptReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evtavik.kkcontact.action.accept");
        // Registered with a permission, so only senders holding it can deliver the accept action
        // to this screen.
        registerReceiver(this.acceptReceiver, intentFilter, Manifest.permission.CHAT, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != acceptReceiver) {
            //注销广播监听器
            unregisterReceiver(this.acceptReceiver);
        }
    }

    /**
     * Replays the stored conversation without re-sending anything. Sent rows go to send with send
     * = false, which only draws them, and received rows go to accept.
     */
    private void chatLog() {
        int i = 0;
        // Ordered by id ascending, so the oldest message is appended first and ends up at the top
        // of msgBox.
        Cursor log = db.query("c_message", new String[]{"my_id", "to_id", "is_send", "is_read", "body", "datetime"}, "my_id=? and to_id=?", new String[]{getAppUserInfo().getPhone(), to_id}, null, null, "id asc");
        while (log.moveToNext()) {
            if (log.getInt(log.getColumnIndex("is_send")) == 1) {
                send(log.getString(log.getColumnIndex("body")), to_id, false);

            } else {
                // Each replayed incoming row also runs accept's mark-as-read update, so opening
                // the chat marks the whole incoming history as read.
                accept(log.getString(log.getColumnIndex("body")), to_id);
            }
            i++;
        }
    }

    /**
     * Draws one outgoing bubble and, when send is true, also dispatches the content. Callers pass
     * send = false for history replay and true for new text or uploaded image URLs.
     */
    public void send(String content, String toid, boolean send) {
        if (this.to_id.equals(toid)) {
            if (send) {
                if (this.isOnline) {
                    System.out.println("预备发送：" + content);
                    Intent intent = new Intent();
                    intent.setAction("com.evtavik.kkcontact.action.send");
                    // The package restriction keeps the send broadcast inside this app; the extras
                    // to_id and content carry the message to whatever component handles the
                    // action.
                    intent.setPackage(getPackageName());
                    intent.putExtra("to_id", toid);
                    intent.putExtra("content", content);
                    sendBroadcast(intent);
                } else {
                    Intent sentIntent = new Intent(SENT_SMS_ACTION);
                    // Both PendingIntents use request code 0 and flags 0, so each send reuses the
                    // same broadcast targets.
                    PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, 0);
                    Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
                    PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0, deliverIntent, 0);
                    SmsManager smsManager = SmsManager.getDefault();
                    // Every SMS carries a fixed signature suffix, and the length check below
                    // counts the suffix as well as the content.
                    String signedContent = content + "【KK闲置宝】";
                    // 70 characters is the single-part SMS limit in the 16-bit encoding, which the
                    // non-Latin suffix requires. Longer text is split by divideMessage and each
                    // part is sent as a separate SMS.
                    if (signedContent.length() > 70) {
                        List<String> contents = smsManager.divideMessage(signedContent);
                        for (String sms : contents) {
                            smsManager.sendTextMessage(to_id, null, sms, sentPI, deliverPI);
                        }
                    } else {
                        smsManager.sendTextMessage(to_id, null, signedContent, sentPI, deliverPI);
                    }

                    // 当短信发送成功时会回调该方法
                    registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context _context, Intent _intent) {
                            switch (getResultCode()) {
                                case Activity.RESULT_OK:
                                    // 短信发送成功
                                    break;
                                default:
                                    // 发送不成功
                                    break;
                            }
                        }
                    }, new IntentFilter(SENT_SMS_ACTION));

                    // 当短信被成功接收时会回调该方法
                    registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context _context, Intent _intent) {
                        }
                    }, new IntentFilter(DELIVERED_SMS_ACTION));
                }
            }

            // Rendering runs for both live and replayed messages. A body counts as an image when
            // it contains the image-host path fragment tested below, which is how uploaded URLs
            // are recognised.
            View chat_send;
            //如果图片
            if (content.indexOf("chat.chatapp.example/img") != -1) {
                chat_send = View.inflate(this, R.layout.chat_send_img, null);

                // Tapping a bubble only hides the soft keyboard.
                chat_send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                });

                ImageView imgView = (ImageView) chat_send.findViewById(R.id.msgText);
                // LoadImage is given the message URL and fills imgView asynchronously, so the
                // bubble is added before the image appears.
                LoadImage img = new LoadImage(ChatActivity.this, imgView, content, false);
                img.execute();

                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ChatActivity.this, ImagePagerActivity.class);
                        // Every "thumbnail" in the URL becomes "large" for the full-screen viewer;
                        // for example, a path ending ".../thumbnail/a.jpg" opens
                        // ".../large/a.jpg". The pager gets a one-element array starting at index
                        // 0.
                        String[] urls = {content.replace("thumbnail", "large")};
                        intent.putExtra("image_urls", urls);
                        intent.putExtra("image_index", 0);
                        startActivity(intent);
                    }
                });

                msgBox.addView(chat_send);
            } else {
                chat_send = View.inflate(this, R.layout.chat_send, null);

                chat_send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                });

                TextView text = (TextView) chat_send.findViewById(R.id.msgText);
                text.setText(content);

                msgBox.addView(chat_send);
            }


            // The avatar on outgoing bubbles is the logged-in user's thumbnail, loaded only when
            // the thumbnail is non-empty.
            if (!getAppUserInfo().getThumbnail().equals("")) {
                ImageLoader.getInstance().displayImage(getAppUserInfo().getThumbnail(), (ImageView) chat_send.findViewById(R.id.avatar));
            }
            // The scroll is posted so it runs after the new child is laid out; scrolling at once
            // would stop short of the newest bubble.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Draws one incoming bubble for the current peer and marks stored incoming messages as read.
     * It is called both by chatLog and by AcceptReceiver for live broadcasts.
     */
    public void accept(String content, String toid) {
        if (this.to_id.equals(toid)) {
            // Bodies containing the notification path are shown as notification cards instead of
            // chat bubbles, and they get no avatar.
            if (content.indexOf("m.chatapp.example/notification") != -1) {
                View chat_accept = View.inflate(this, R.layout.chat_accept_notification, null);

                String urlName = content;
                System.out.println(urlName);
                String strRequestKeyAndValues = "";// 定义一个空字符串，用来存放转化后的键值对
                // 通过URLRequest转化
                Map<String, String> mapRequest = CRequest.URLRequest(urlName);
                // 遍历已经转化好的Map键值对
                for (String strRequestKey : mapRequest.keySet()) {
                    String strRequestValue = mapRequest.get(strRequestKey);// 取得键对应的值
                    // 把转化好的键值对加到之前定义的空字符串中
                    strRequestKeyAndValues += "key:" + strRequestKey + ",Value:"
                            + strRequestValue + ";";
                }

                System.out.println(strRequestKeyAndValues);// 直接对字符串进行打印
                System.out.println(mapRequest.get("title"));// 取得键对应的值

                TextView title = (TextView) chat_accept.findViewById(R.id.title);
                title.setText(mapRequest.get("title"));

                TextView time = (TextView) chat_accept.findViewById(R.id.time);
                time.setText(mapRequest.get("time"));

                TextView detail = (TextView) chat_accept.findViewById(R.id.detail);
                detail.setText(mapRequest.get("detail"));

                msgBox.addView(chat_accept);
            } else {
                // Ordinary messages use the same image-versus-text test as send, with the accept
                // layouts.
                View chat_accept;
                if (content.indexOf("chat.chatapp.example/img") != -1) { //如果是图片
                    chat_accept = View.inflate(this, R.layout.chat_accept_img, null);

                    ImageView img = (ImageView) chat_accept.findViewById(R.id.msgText);

                    LoadImage loadImg = new LoadImage(ChatActivity.this, img, content, false);
                    loadImg.execute();

                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ChatActivity.this, ImagePagerActivity.class);
                            String[] urls = {content.replace("thumbnail", "large")};
                            intent.putExtra("image_urls", urls);
                            intent.putExtra("image_index", 0);
                            startActivity(intent);
                        }
                    });

                    msgBox.addView(chat_accept);
                } else {
                    chat_accept = View.inflate(this, R.layout.chat_accept, null);

                    TextView text = (TextView) chat_accept.findViewById(R.id.msgText);
                    text.setText(content);

                    msgBox.addView(chat_accept);
                }

                // Peer avatar source: the thumbnail in the app-user JSON if there is one;
                // otherwise, for a device contact with a non-zero photo id, the contact photo
                // looked up by contact id.
                ImageView img = (ImageView) chat_accept.findViewById(R.id.avatar);
                if (this.mContact.getUser() != null) {
                    try {
                        JSONObject user = new JSONObject(this.mContact.getUser());
                        if (!user.optString("thumbnail").equals("")) {
                            ImageLoader.getInstance().displayImage(user.optString("thumbnail"), img);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (mContact.getPhotoId() != 0) {
                        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContact.getContactId());
                        Bitmap avatar = PictureUtil.getContactPhoto(getContentResolver(), uri);
                        img.setImageBitmap(avatar);
                    }
                }
            }

            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

            // Runs for every accepted message and marks all unread incoming rows for this pair as
            // read, not only the row just shown.
            ContentValues values = new ContentValues();
            values.put("is_read", "1");
            db.update("c_message", values, "my_id=? and to_id=? and is_send=0 and is_read=0", new String[]{getAppUserInfo().getPhone(), to_id});
        }
    }

    /**
     * Local time as "yyyy-MM-dd HH:mm:ss", the format stored in every datetime column written
     * here.
     */
    private String time() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        return sDateFormat.format(curDate);
    }

    /**
     * Click handler for the send button. It dispatches and draws through send, clears the input,
     * then stores the row.
     */
    public void sendMessage(View view) {
        EditText send_txt = (EditText) findViewById(R.id.send_txt);
        String content = send_txt.getText().toString().trim();
        // Trimmed length is tested, so whitespace-only input shows the toast and nothing is sent
        // or stored.
        if (content.length() > 0) {
            send(content, this.to_id, true);//广播发送信息
            send_txt.setText("");
            // 存入数据库
            ContentValues values = new ContentValues();
            values.put("my_id", getAppUserInfo().getPhone());
            values.put("to_id", to_id);
            values.put("is_send", 1);
            values.put("is_read", 1);
            values.put("body", content);
            values.put("datetime", time());
            db.insert("c_message", null, values);
        } else {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns to the previous screen.
     */
    public void toMsgList(View view) {
        finish();
    }

    /**
     * Starts the camera with an output file. If the file cannot be created, the IOException is
     * logged and the camera is not launched.
     */
    public void makePicture(View view) {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile()));

            // Request code 1005 is matched in onActivityResult to the camera branch.
            startActivityForResult(takePictureIntent, 1005);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a .jpg path in the album directory from a per-second timestamp and records it in
     * mCurrentPhotoPath as a side effect; it does not create the file itself.
     */
    @SuppressLint("SimpleDateFormat")
    private File createImageFile() throws IOException {
        // Create an image file name
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = sDateFormat.format(new Date());
        String imageFileName = "kk_" + timeStamp + ".jpg";
        File image = new File(PictureUtil.getAlbumDir(), imageFileName);

        mCurrentPhotoPath = image.getAbsolutePath();
        Log.i(getClass().getSimpleName(), mCurrentPhotoPath);
        return image;
    }

    /**
     * Opens a system chooser for any image type. Request code 1006 routes the result to the
     * gallery branch.
     */
    public void selectPicture(View v) {
        Intent pickIntent = new Intent();
        pickIntent.setType("image/*");
        pickIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent chooserIntent = Intent.createChooser(pickIntent, "选择图片");
        startActivityForResult(chooserIntent, 1006);

    }

    /**
     * Toggles the extra-functions panel and the button background. The flag is flipped last, so
     * the branch taken reflects the state before the click.
     */
    public void switchFunc(View view) {
        if (this.is_open_func) {
            view.setBackgroundResource(R.drawable.chat_plus_btn);
            LinearLayout more = (LinearLayout) findViewById(R.id.more_body);
            more.setVisibility(View.GONE);
        } else {
            view.setBackgroundResource(R.drawable.chat_plus_btn_selected);
            LinearLayout more = (LinearLayout) findViewById(R.id.more_body);
            more.setVisibility(View.VISIBLE);
        }

        this.is_open_func = !this.is_open_func;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1005: { //调用照相页面
                    // The bitmap returned by PictureUtil.getSmallBitmap is written back over the
                    // original photo as JPEG quality 50, so the smaller file is what gets
                    // uploaded.
                    Bitmap bm = PictureUtil.getSmallBitmap(mCurrentPhotoPath);
                    try {
                        FileOutputStream fos = new FileOutputStream(mCurrentPhotoPath);
                        bm.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                        fos.close();

                        new PostFileAsync().execute(mCurrentPhotoPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 1006: { //处理图库选择
                    // The previous gallery bitmap is released before a new one is decoded into the
                    // same field.
                    if (null != bitMap && !bitMap.isRecycled()) {
                        bitMap.recycle();   //回收图片所占的内存
                    }
                    // Only a content URI in the returned data is handled; without one, nothing is
                    // uploaded.
                    Uri selectedImageUri = data.getData();
                    if (null != selectedImageUri) {

                        try {
                            bitMap = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImageUri));

                            try {
                                // The full-size decoded image is recompressed to JPEG quality 50
                                // into the shared temp file, and the upload starts after the
                                // write.
                                FileOutputStream out = new FileOutputStream(imgPath);
                                if (bitMap.compress(Bitmap.CompressFormat.JPEG, 50, out)) {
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
                }
            }
        }
    }

    /**
     * Reads the whole stream line by line, joins the lines without separators, and parses the
     * result as one JSON object. It throws JSONException if the body is not a JSON object.
     */
    protected JSONObject parseResponseStream(InputStream in)
            throws IOException, JSONException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        for (String line = reader.readLine(); line != null; line = reader
                .readLine()) {
            builder.append(line);
        }
        JSONObject jsonObject = new JSONObject(builder.toString());
        return jsonObject;
    }

    /**
     * Fetched from the Application on each call, so it always reflects the currently stored login.
     */
    protected AppUserInfo getAppUserInfo() {
        AppUserInfo appUserInfo = ((KKContactApplication) getApplication()).getLoginAppUserInfo();
        return appUserInfo;
    }

    /**
     * Fetches the peer's profile when no c_user row exists. The network call runs off the main
     * thread, and the row is written in onPostExecute on the main thread.
     */
    private class UserAsync extends AsyncTask<AppUserInfo, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(AppUserInfo... params) {
            AppUserInfo user = params[0];

            StringBuffer url = new StringBuffer("https://www.chatapp.example/");
            url.append("api/users/show?");
            url.append("user_id=").append(user.getId());
            url.append("&token=").append(user.getOpenId());
            url.append("&phone=").append(URLEncoder.encode(to_id));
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

            // Any IO or JSON failure yields null, and then onPostExecute leaves the title and the
            // database untouched.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            if (result != null) {
                TextView nicknameTextView = (TextView) findViewById(R.id.nickname);
                // Only status 1 counts as a known app user here. That user's nickname becomes both
                // nickname and display name in the new row.
                if (1 == result.optInt("status")) {
                    JSONObject user = result.optJSONObject("user");
                    nicknameTextView.setText(user.optString("nickname"));
                    ContentValues values = new ContentValues();
                    values.put("my_id", getAppUserInfo().getPhone());
                    values.put("to_id", to_id);
                    values.put("nickname", user.optString("nickname"));
                    values.put("display_name", user.optString("nickname"));
                    values.put("avatar", user.optString("avatar"));
                    values.put("thumbnail", user.optString("thumbnail"));
                    values.put("datetime", time());
                    db.insert("c_user", null, values);
                } else {
                    nicknameTextView.setText(mContact.getDisplayName());
                    //不存在本地数据库
                    ContentValues values = new ContentValues();
                    values.put("my_id", getAppUserInfo().getPhone());
                    values.put("to_id", to_id);
                    values.put("nickname", mContact.getDisplayName());
                    values.put("display_name", mContact.getDisplayName());
                    values.put("datetime", time());
                    values.put("online", 0);
                    db.insert("c_user", null, values);

                    isOnline = false;
                }
            }
        }
    }

    /**
     * Forwards each accept broadcast to accept(). Content addressed to another peer is dropped
     * there by the to_id check.
     */
    public class AcceptReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            accept(intent.getStringExtra("content"), intent.getStringExtra("to_id"));
        }
    }


    /**
     * Uploads one image file and, on success, sends and stores its returned URL as a normal
     * message.
     */
    private class PostFileAsync extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog is kept in the activity field so onPostExecute can dismiss it.
            dialog = new ProgressDialog(ChatActivity.this);
            dialog.setMessage("发送中...");
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... paths) {

            String strResult = null;
            HttpPost httppost = new HttpPost("https://www.chatapp.example/api/chat/upload_image");
            // 设置请求参数
            try {

                ContentType contentType = ContentType.create("text/plain", "UTF-8");
                MultipartEntity multipartEntity = new MultipartEntity();
                // The file is sent as the multipart part named "img".
                multipartEntity.addPart("img", new FileBody(new File(paths[0])));
                httppost.setEntity(multipartEntity);

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httppost);
                // Only HTTP 200 with a JSON body containing "url" produces a result; any other
                // status or any exception returns null.
                if (response.getStatusLine().getStatusCode() == 200) {
                    strResult = EntityUtils.toString(response.getEntity(), "UTF-8");
                    JSONObject jsonObject = new JSONObject(strResult);
                    strResult = jsonObject.getString("url");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return strResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            dialog.dismiss();
            // 上传失败时不发送也不存储
            if (result == null) {
                return;
            }
            // The URL contains the image-host fragment that send tests for, so it is drawn as an
            // image bubble and replayed the same way by chatLog.
            send(result, to_id, true);//广播发送信息
            // 存入数据库
            ContentValues values = new ContentValues();
            values.put("my_id", getAppUserInfo().getPhone());
            values.put("to_id", to_id);
            values.put("is_send", 1);
            values.put("is_read", 1);
            values.put("body", result);
            values.put("datetime", time());
            db.insert("c_message", null, values);

        }
    }

}
