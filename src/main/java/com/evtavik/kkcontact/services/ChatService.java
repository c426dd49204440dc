/*
 * Keeps an XMPP session open in the background for the logged-in user, saves each incoming chat
 * message to the local c_message table, and passes it to the rest of the app by broadcast and,
 * when MainActivity is not in front, by a status-bar notification. The first start intent supplies
 * username and password, and onStartCommand then builds the connection, calls connect() at once
 * and every 3 seconds after, and registers SendReceiver so other components can send messages by
 * broadcast. connect() runs on a fresh thread each time, and the connecting flag lets only one
 * connect, register and login sequence run at a time. After login a chat listener stores each
 * message, broadcasts it, may refresh the saved user profile, and may notify. onDestroy
 * unregisters the receiver, stops the timer, and disconnects and closes the database on a
 * background thread.
 */
package com.evtavik.kkcontact.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import com.evtavik.kkcontact.KKContactApplication;
import com.evtavik.kkcontact.MainActivity;
import com.evtavik.kkcontact.Manifest;
import com.evtavik.kkcontact.R;
import com.evtavik.kkcontact.data.CSQLite;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;

public class ChatService extends Service {
    /**
     * Stays null until a start intent arrives; onStartCommand treats null as not yet set up, so
     * the connection object is created once per service instance and reused by every reconnect.
     */
    private XMPPConnection conn = null;
    private Timer timer;
    /**
     * Shared by every connect thread, including the timer ones. It is true while one attempt is in
     * progress and is always reset in that attempt's finally block.
     */
    private final AtomicBoolean connecting = new AtomicBoolean();
    /**
     * Built when the field is initialised; onCreate adds the reconnection, presence and security
     * settings before onStartCommand creates a connection from it.
     */
    private ConnectionConfiguration config = new ConnectionConfiguration("msgsrv.example", 5222);
    private String username;
    private String password;
    private SQLiteDatabase db;
    private SendReceiver sendReceiver;
    private String host;
    private Intent messageIntent = null;
    private PendingIntent messagePendingIntent = null;
    /**
     * Starts at 1000 and is raised after each notify, so each message gets its own notification
     * instead of replacing the previous one.
     */
    private int messageNotificationID = 1000;
    private Notification messageNotification = null;
    private NotificationManager messageNotificatioManager = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound; clients start it with startService and
        // send messages through the send broadcast.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CSQLite sqLite = new CSQLite(this, "c_message");
        // One database handle shared by the message listener for its insert and c_user query, and
        // closed only by the thread started in onDestroy.
        db = sqLite.getReadableDatabase();
        config.setReconnectionAllowed(true);
        config.setSendPresence(true);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        // Domain suffix used to build full addresses (username + "@" + host) and to strip the
        // domain from incoming participants.
        host = getResources().getString(R.string.domain_suffix);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A later start, or a restart with a null intent, skips this block, so credentials, timer
        // and receiver are set up only once.
        if (conn == null && intent != null) {
            // 首次链接
            conn = new XMPPTCPConnection(config);
            username = intent.getStringExtra("username");
            password = intent.getStringExtra("password");
            // Connects now and then every 3000 ms through the timer. Each tick returns early while
            // another attempt holds the flag or while the connection is up, so the timer acts as a
            // reconnect check.
            connect();
            timer = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    connect();
                }
            };
            timer.schedule(tt, 3000L, 3000L);

            sendReceiver = new SendReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.evtavik.kkcontact.action.send");
            // Passing Manifest.permission.CHAT as the broadcast permission means only senders
            // holding that permission can reach SendReceiver.
            registerReceiver(sendReceiver, intentFilter, Manifest.permission.CHAT, null);
        }
        // The notification, its manager and the PendingIntent are rebuilt on every start command,
        // including ones that skip setup. The message listener reads these fields when it posts a
        // notification.
        messageNotification = new Notification();
        messageNotification.icon =  R.drawable.ic_launcher;
        messageNotification.tickerText = "新消息";
        messageNotification.defaults |= Notification.DEFAULT_SOUND;

        messageNotificatioManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        messageIntent = new Intent(ChatService.this, MainActivity.class);
        messageIntent.putExtra("action",1);
        // Request code 0 with the same Intent each time, so every notification opens MainActivity
        // with extra action = 1.
        messagePendingIntent = PendingIntent.getActivity(ChatService.this, 0, messageIntent, 0);


        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sendReceiver != null) unregisterReceiver(sendReceiver);
        if (timer != null) timer.cancel();
        // Disconnect runs off the calling thread because it does network I/O. The database is
        // closed on the same thread after disconnect returns or throws, so the close always runs.
        new Thread() {
            public void run() {
                try {
                    if (conn != null) conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                db.close();
            }
        }.start();
    }

    private void connect(){
        new Thread() {
            public void run() {
                // No second connect or login while one is still running
                if (!connecting.compareAndSet(false, true)) return;
                try {
                    // Only a dropped or never-opened connection is connected, registered and
                    // logged in. On a live connection the thread does nothing and just clears the
                    // flag.
                    if (!conn.isConnected()) {
                        conn.connect();
                        // Sends a registration with the same credentials before every login. Its
                        // result is not awaited (see reg), so login goes ahead whether or not the
                        // account already existed.
                        reg();
                        System.out.println("XMPP连接:" + username);
                        conn.login(username + "@" + host, password);
                        // 添加消息监听器
                        ChatManager.getInstanceFor(conn).addChatListener(new ChatManagerListener() {

                            @Override
                            public void chatCreated(Chat chat,
                                                    boolean arg1) {
                                // 添加消息监听者
                                chat.addMessageListener(new MessageListener() {
                                    @Override
                                    public void processMessage(Chat chat,
                                                               Message message) { // 这里处理接受的消息
                                        if (message.getBody() != null) {
                                            // Keeps the text before "@" + host in the participant
                                            // address, e.g. "u1@" + host + "/res" splits into "u1"
                                            // and "/res", giving "u1"; that id keys both c_message
                                            // and c_user.
                                            String to_id = chat.getParticipant().split("@" + host)[0];
                                            //保存到本地
                                            String content = message.getBody();
                                            ContentValues values = new ContentValues();
                                            values.put("my_id", username);
                                            values.put("to_id", to_id);
                                            // is_send 0 marks an incoming message and is_read 0
                                            // marks it unread; datetime comes from time() in local
                                            // time.
                                            values.put("is_send", 0);
                                            values.put("is_read", 0);
                                            values.put("body", content);
                                            values.put("datetime", time());
                                            db.insert("c_message", null, values);
                                            // Broadcast only after the row is inserted, so a
                                            // receiver that reloads c_message already sees the new
                                            // message.
                                            accept(content, to_id);

                                            // A body containing the notification link triggers a
                                            // fetch of the logged-in user's profile. It is saved
                                            // under login_app_user only when status is non-zero,
                                            // and optInt gives 0 for a missing status, so then
                                            // nothing is saved.
                                            if(content.indexOf("m.chatapp.example/notification")!=-1){

                                                AppUserInfo appUserInfo = ((KKContactApplication)getApplication()).getLoginAppUserInfo();
                                                RequestQueue requestQueue = Volley.newRequestQueue(ChatService.this);
                                                StringBuffer url = new StringBuffer("https://www.msgsrv.example/");
                                                url.append("api/users/show");
                                                url.append("?user_id=").append(appUserInfo.getId());
                                                url.append("&token=").append(appUserInfo.getOpenId());
                                                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url.toString(), null, new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        System.out.println("response="+response);
                                                        //保存到本地
                                                        if (response.optInt("status")!=0) {
                                                            SharedPreferences sharedPref = ChatService.this.getSharedPreferences("kk_contact_private_data", Context.MODE_PRIVATE);
                                                            SharedPreferences.Editor editor = sharedPref.edit();
                                                            editor.putString("login_app_user",response.optJSONObject("user").toString());
                                                            editor.commit();
                                                        }
                                                    }
                                                }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError arg0) {
                                                        System.out.println("sorry,Error");
                                                    }
                                                });

                                                requestQueue.add(jsonObjectRequest);
                                            }





                                            // Notifies only when MainActivity is not on top. The
                                            // sender's nickname comes from c_user for this
                                            // my_id/to_id pair, and with no matching row no
                                            // notification is shown.
                                            if(!MainActivity.isTopActivity(ChatService.this)){
                                                Cursor cursor = db.query( "c_user", new String[]{"nickname","avatar","thumbnail"}, "my_id=? and to_id=?", new String[]{username,to_id}, null, null, "id asc" );
                                                if(cursor.getCount()>0){
                                                    if(cursor.moveToFirst()){
                                                        // Image links are shown as a placeholder text, and
                                                        // notification links by their title query parameter,
                                                        // e.g. a link ending "?title=Hi" shows "Hi".
                                                        if(content.indexOf("chat.chatapp.example/img")!=-1){
                                                           content =  "[图片]";
                                                        }else if(content.indexOf("m.chatapp.example/notification")!=-1){
                                                            Uri parseUri = Uri.parse(content);
                                                            content = parseUri.getQueryParameter("title");
                                                        }
                                                        messageNotification.tickerText = content;
                                                        // The nickname is the title and the shortened
                                                        // content is the text; tapping opens MainActivity
                                                        // through messagePendingIntent.
                                                        messageNotification.setLatestEventInfo(getApplicationContext(), cursor.getString(cursor.getColumnIndex("nickname")), content, messagePendingIntent);
                                                        messageNotificatioManager.notify(messageNotificationID, messageNotification);
                                                        messageNotificationID++;
                                                    }
                                                }
                                                cursor.close();
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared on success or failure so the next timer tick can try again after an
                    // exception.
                    connecting.set(false);
                }
            }

        }.start();
    }

    /**
     * Called by SendReceiver, which is registered only after conn exists. A down connection only
     * starts a background connect that is not awaited, and the send is tried at once. Each call
     * makes a new Chat whose listener only prints replies. Any exception returns false, so true
     * means the send call did not throw, not that the message arrived.
     */
    public boolean sendMessage(String to_id, String content) {
        if (!conn.isConnected()) connect();
        try {
            System.out.println("完成发送：" + content);
            ChatManager.getInstanceFor(conn).createChat(to_id + "@" + host,
                            new MessageListener() {
                                @Override
                                public void processMessage(Chat chat,
                                                           Message message) { // 这里处理接受的消息
                                    System.out.println("Received message: " + message);
                                }
                            }).sendMessage(content);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private String time() {
        // Formats the current time as yyyy-MM-dd HH:mm:ss (19 characters) in the device's default
        // time zone; a new formatter is made per call.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//可以方便地修改日期格式
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        return formatter.format(curDate);
    }

    public void accept(String content, String to_id) {
        Intent intent = new Intent();
        intent.setAction("com.evtavik.kkcontact.action.accept");
        // Limiting the broadcast to this package keeps received messages inside the app; receivers
        // read the extras content and to_id.
        intent.setPackage(getPackageName());
        intent.putExtra("content", content);
        intent.putExtra("to_id", to_id);
        sendBroadcast(intent);
    }

    public void reg() {
        try {
            Registration reg = new Registration();
            reg.setType(IQ.Type.SET);
            reg.setTo(conn.getServiceName());
            Map<String, String> map = new HashMap<String, String>();
            map.put("username", username);
            map.put("password", password);
            reg.setAttributes(map);
            PacketFilter filter = new AndFilter(new PacketIDFilter(
                    reg.getPacketID()), new PacketTypeFilter(IQ.class));
            // The collector filters on this packet's id and IQ type, but it is cancelled right
            // after sending and never read, so the server's reply is dropped. Any exception is
            // printed and swallowed.
            PacketCollector collector = conn.createPacketCollector(filter);
            conn.sendPacket(reg);
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class SendReceiver extends BroadcastReceiver {

        /*
         * 用于接收本地广播,发送消息到服务器
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects to_id and content extras and shows a short failure toast when sendMessage
            // returns false.
            if (!sendMessage(intent.getStringExtra("to_id"), intent.getStringExtra("content"))) {
                Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
            }
        }

    }

}
