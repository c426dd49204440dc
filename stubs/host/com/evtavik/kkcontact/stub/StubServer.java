// Stand-in for the app's API server (every http(s)://….example/api/… call of /work/shared/api.md,
// the images, express pages and update APKs it hands out), for the sign-in services' HTTP endpoints
// (api.weixin.qq.com, open.weibo.cn, api.weibo.com) and for the SMS-code sender (a code "sent" is
// logged to System.out and kept). One server on 127.0.0.1:80 (http) and :443 (https) answers all
// the host names: it dispatches on the path and ignores the Host header. Its state lives in memory.
package com.evtavik.kkcontact.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

	/** System property set while a server of this JVM runs (also when another class loader started it). */
	public static final String RUNNING_PROPERTY = "kkcontact.stub.server";
	private static final String MARKET = "http://www.market.example";
	private static final String CHAT = "http://chat.chatapp.example";
	private static final int PAGE_SIZE = 10;

	private static StubServer running;

	// ---------------------------------------------------------------- test hooks

	/** Starts the server once per JVM; later calls (from any class loader) reuse the running one. */
	public static void start() throws IOException {
		synchronized (System.getProperties()) {
			if (running != null || System.getProperty(RUNNING_PROPERTY) != null) {
				return;
			}
			StubServer server = new StubServer();
			try {
				server.listen();
				running = server;
			} catch (BindException e) {
				// the ports are taken: reuse them when it is this stand-in that holds them
				try {
					callRunning("last_code?phone=0", null);
				} catch (IOException notOurs) {
					throw e;
				}
				System.out.println("[stub-server] reusing the stub server already on 127.0.0.1");
			}
			System.setProperty(RUNNING_PROPERTY, "127.0.0.1");
		}
	}

	/** The last code "sent by SMS" to that phone (any form of the number), or null. */
	public static String lastCode(String phone) throws IOException {
		if (running != null) {
			return running.codeSentTo(phone);
		}
		String code = callRunning("last_code?phone=" + URLEncoder.encode(phone, "UTF-8"), null);
		return code.length() == 0 ? null : code;
	}

	/** Sets the newest Android version the server announces; its APK is a small generated file. */
	public static void setVersion(int versionCode, String versionName) throws IOException {
		setVersion(versionCode, versionName, null);
	}

	/** Sets the newest Android version the server announces and the APK bytes it serves at its url. */
	public static void setVersion(int versionCode, String versionName, byte[] apk) throws IOException {
		if (running != null) {
			running.putVersion(versionCode, versionName, apk);
			return;
		}
		callRunning("version?code=" + versionCode + "&name=" + URLEncoder.encode(versionName, "UTF-8"), apk);
	}

	/** Sets the balance of the user with that phone (the stand-in for a top-up); false if none has it. */
	public static boolean setBalance(String phone, double amount) throws IOException {
		if (running != null) {
			return running.putBalance(phone, amount);
		}
		return "1".equals(callRunning("balance?phone=" + URLEncoder.encode(phone, "UTF-8") + "&amount=" + amount, null));
	}

	/** The client id (device_token) that update_clientid last sent for that install (uuid), or null. */
	public static String clientId(String uuid) throws IOException {
		String id = running != null ? running.clientIdOf(uuid)
				: callRunning("client_id?uuid=" + URLEncoder.encode(uuid, "UTF-8"), null);
		return id == null || id.length() == 0 ? null : id;
	}

	/** "longitude,latitude" as update_coordinates last set them for the user with that phone, or null. */
	public static String coordinates(String phone) throws IOException {
		String at = running != null ? running.coordinatesOf(phone)
				: callRunning("coordinates?phone=" + URLEncoder.encode(phone, "UTF-8"), null);
		return at == null || at.length() == 0 ? null : at;
	}

	/** Runs the server alone: java ... -Dstub.keystore=... -Dstub.password=... StubServer */
	public static void main(String[] args) throws IOException {
		start();
		System.out.println("[stub-server] listening on 127.0.0.1:80 and :443");
	}

	/** The hooks reach a server that another class loader of this JVM started through its control path. */
	private static String callRunning(String call, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/_stub/" + call).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		InputStream in = c.getInputStream();
		String result = new String(HttpParts.readAll(in), "UTF-8");
		in.close();
		return result;
	}

	// ---------------------------------------------------------------- state

	static class User {
		int id;
		String phone = "";
		String password = "";
		String nickname = "";
		int sex;
		String avatar = "";
		String thumbnail = "";
		String province = "";
		String city = "";
		String district = "";
		String locationId = "";
		String openid;
		String from = "phone";
		String thirdOpenid = "";
		String uuid = "";
		BigDecimal balance = BigDecimal.ZERO;
		double fee = 5;
		int lovesLeft = 3;
		double longitude;
		double latitude;
	}

	static class Good {
		int id;
		User owner;
		String name = "";
		String price = "0";
		String express = "0";
		String detail = "";
		String img = "";
		String thumbnail = "";
		JSONArray images = new JSONArray();
		int cateId;
		String locationId = "";
		double longitude;
		double latitude;
		int status = 1;
		boolean deleted;
		long createdAt;
		long refreshedAt;
		String refreshDay;
	}

	static class Order {
		int id;
		Good good;
		User buyer;
		User seller;
		String nickname;
		String phone;
		String address;
		String provider;
		String outTradeNo;
		String tradeNo;
		int status;
		String code = "";
		String expressName = "";
		String postId = "";
		BigDecimal price;
		BigDecimal express;
		double fee;
		long createdAt;
		long updatedAt;
	}

	static class Address {
		int id;
		User user;
		String nickname;
		String phone;
		String district;
		String address;
	}

	static class Love {
		User from;
		String fromPhone;
		String toPhone;
	}

	static class Contact {
		User user;
		JSONObject json;
	}

	static class Image {
		byte[] data;
		String type;
	}

	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<Integer, Good> goods = new LinkedHashMap<Integer, Good>();
	private final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
	private final Map<Integer, Address> addresses = new LinkedHashMap<Integer, Address>();
	private final Map<Integer, Image> images = new HashMap<Integer, Image>();
	private final List<int[]> favorites = new ArrayList<int[]>(); // {user id, good id}
	private final List<Love> loves = new ArrayList<Love>();
	private final List<Contact> contacts = new ArrayList<Contact>();
	private final List<JSONObject> cashRequests = new ArrayList<JSONObject>();
	private final Map<String, JSONObject> clientIds = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> pendingCodes = new HashMap<String, String>();
	private final Map<String, String> sentCodes = new HashMap<String, String>();
	private final Map<String, String> weixinTokens = new HashMap<String, String>();
	private final Set<String> revokedWeiboTokens = new HashSet<String>();
	private final Map<String, Integer> serviceAvatars = new HashMap<String, Integer>();
	private int nextUserId = 1;
	private int nextGoodId = 1;
	private int nextOrderId = 1;
	private int nextAddressId = 1;
	private int nextImageId = 1;
	private int versionCode = 1;
	private String versionName = "1.0";
	private byte[] apk;
	private final SecureRandom random = new SecureRandom();

	private HttpServer http;
	private HttpsServer https;

	// ---------------------------------------------------------------- listening

	private void listen() throws IOException {
		ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
			int n;

			public synchronized Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stub-server-" + (++n));
				t.setDaemon(true);
				return t;
			}
		});
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		http.createContext("/", this);
		http.setExecutor(pool);
		String keystore = System.getProperty("stub.keystore");
		if (keystore != null) {
			try {
				https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, System.getProperty("stub.password", ""))));
			} catch (IOException e) {
				http.stop(0);
				if (https != null) {
					https.stop(0);
				}
				throw e;
			}
			https.createContext("/", this);
			https.setExecutor(pool);
		} else {
			System.out.println("[stub-server] no -Dstub.keystore: https is off");
		}
		http.start();
		if (https != null) {
			https.start();
		}
	}

	private static SSLContext sslContext(String keystore, String password) throws IOException {
		try {
			char[] pw = password.toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(keystore);
			try {
				ks.load(in, pw);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf;
			SSLContext ctx;
			try {
				// the JDK's own TLS, whatever other providers the JVM has
				kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
				ctx = SSLContext.getInstance("TLS", "SunJSSE");
			} catch (Exception e) {
				kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				ctx = SSLContext.getInstance("TLS");
			}
			kmf.init(ks, pw);
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("stub keystore " + keystore + ": " + e, e);
		}
	}

	// ---------------------------------------------------------------- dispatch

	/** An answer: HTTP status, content type, body. */
	static class Reply {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;

		Reply(Object json) {
			body = utf8(json.toString());
		}

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			HttpParts q = HttpParts.read(ex.getRequestURI().getRawQuery(),
					ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
			String path = ex.getRequestURI().getPath();
			if (!(ex instanceof HttpsExchange) && !path.startsWith("/_stub/") && (q.has("token") || q.has("password"))) {
				// the API takes a token or a password over https only
				reply = new Reply(403, "application/json; charset=utf-8", utf8("{\"status\":0,\"message\":\"请使用https\"}"));
			} else synchronized (this) {
				reply = dispatch(path, q);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "application/json; charset=utf-8", utf8("{\"status\":0,\"message\":\"服务器错误\"}"));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	private Reply dispatch(String path, HttpParts q) throws JSONException, IOException {
		while (path.startsWith("//")) {
			path = path.substring(1);
		}
		if (path.startsWith("/images/") || path.startsWith("/img/")) {
			return serveImage(path);
		}
		if (path.startsWith("/express/")) {
			return expressPage(path);
		}
		if (path.startsWith("/download/")) {
			return apk == null ? notFound(path) : new Reply(200, "application/vnd.android.package-archive", apk);
		}
		if (path.startsWith("/_stub/")) {
			return control(path.substring("/_stub/".length()), q);
		}
		String p = path.startsWith("/api/") ? path.substring("/api/".length()) : path;
		switch (p) {
			// users
			case "users/register": return register(q);
			case "users/login": return login(q);
			case "users/oauth_register": return oauthRegister(q);
			case "users/show": return show(q);
			case "users/update_coordinates": return updateCoordinates(q);
			case "users/get_location": return getLocation(q);
			case "users/get_mobile_info": return getMobileInfo(q);
			case "users/get_code": return getCode(q);
			case "users/verify_code": return verifyCode(q);
			case "users/user_via_code": return userViaCode(q);
			case "users/reset_password": return resetPassword(q);
			case "users/edit_nickname": return editNickname(q);
			case "users/update_sex": return updateSex(q);
			case "users/update_location": return updateLocation(q);
			case "users/edit_avatar": return editAvatar(q);
			case "users/cash": return cash(q);
			case "users/friends": return friends(q);
			case "users/update_clientid": return updateClientId(q);
			// goods, orders, addresses
			case "goods/cates": return cates(q);
			case "goods/cate_info": return cateInfo(q);
			case "goods/show":
			case "goods/single":
			case "goods/bought":
			case "goods/sold":
			case "goods/favorites":
			case "goods/search": return goodList(p.substring("goods/".length()), q);
			case "goods/index": return goodIndex(q);
			case "goods/favorite_add": return favorite(q, true);
			case "goods/favorite_delete": return favorite(q, false);
			case "goods/refresh": return refresh(q);
			case "goods/update": return updateGood(q);
			case "goods/upload_image": return uploadGoodImage(q);
			case "goods/delete": return deleteGood(q);
			case "express/show": return expressShow(q);
			case "order/create": return createOrder(q);
			case "order/update": return updateOrder(q);
			case "address/update": return updateAddress(q);
			case "address/show": return showAddresses(q);
			// contacts, love, chat, version
			case "love/update": return updateLove(q);
			case "love/show": return showLove(q);
			case "contact_upload": return contactUpload(q);
			case "contact_download": return contactDownload(q);
			case "chat/upload_image": return uploadChatImage(q);
			case "version/android": return version();
			// sign-in services
			case "/sns/oauth2/access_token": return weixinAccessToken(q);
			case "/sns/userinfo": return weixinUserInfo(q);
			case "/oauth2/access_token": return weiboAccessToken(q);
			case "/2/users/show.json": return weiboUserShow(q);
			case "/oauth2/revokeoauth2": return weiboRevoke(q);
			default: return notFound(path);
		}
	}

	private Reply notFound(String path) throws JSONException {
		Reply r = new Reply(fail("没有这个接口: " + path));
		r.code = 404;
		return r;
	}

	private Reply control(String call, HttpParts q) throws JSONException {
		String result = "";
		if (call.equals("last_code")) {
			String code = codeSentTo(q.get("phone"));
			result = code == null ? "" : code;
		} else if (call.equals("version")) {
			putVersion(q.getInt("code", 1), q.get("name"), q.body.length > 0 ? q.body : null);
		} else if (call.equals("balance")) {
			result = putBalance(q.get("phone"), q.getDouble("amount", 0)) ? "1" : "0";
		} else if (call.equals("client_id")) {
			String id = clientIdOf(q.get("uuid"));
			result = id == null ? "" : id;
		} else if (call.equals("coordinates")) {
			String at = coordinatesOf(q.get("phone"));
			result = at == null ? "" : at;
		} else {
			return notFound(call);
		}
		return new Reply(200, "text/plain; charset=utf-8", utf8(result));
	}

	synchronized String codeSentTo(String phone) {
		return sentCodes.get(phone(phone));
	}

	synchronized void putVersion(int code, String name, byte[] apkBytes) {
		versionCode = code;
		versionName = name;
		apk = apkBytes != null ? apkBytes : makeApk(code, name);
	}

	synchronized String clientIdOf(String uuid) {
		JSONObject record = clientIds.get(uuid);
		return record == null ? null : record.optString("device_token");
	}

	synchronized String coordinatesOf(String phone) {
		User u = userByPhone(phone(phone));
		return u == null ? null : u.longitude + "," + u.latitude;
	}

	synchronized boolean putBalance(String phone, double amount) {
		User u = userByPhone(phone(phone));
		if (u == null) {
			return false;
		}
		u.balance = money(amount);
		return true;
	}

	// ---------------------------------------------------------------- helpers

	static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** The "+86…" form the server stores. */
	static String phone(String p) {
		if (p == null) {
			return "";
		}
		String d = p.replaceAll("[^0-9]", "");
		if (d.length() == 0) {
			return "";
		}
		if (d.startsWith("0086")) {
			d = d.substring(4);
		} else if (d.startsWith("86") && d.length() == 13) {
			d = d.substring(2);
		}
		return "+86" + d;
	}

	static BigDecimal money(double d) {
		return new BigDecimal(d).setScale(2, RoundingMode.HALF_UP);
	}

	static BigDecimal money(String s) {
		try {
			return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP);
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO.setScale(2);
		}
	}

	static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	static String day(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
	}

	private String token() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			sb.append(Integer.toHexString(random.nextInt(256) | 0x100).substring(1));
		}
		return sb.toString();
	}

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("status", 1);
	}

	static JSONObject ok(String message) throws JSONException {
		return ok().put("message", message);
	}

	static JSONObject fail(String message) throws JSONException {
		return new JSONObject().put("status", 0).put("message", message);
	}

	private Reply denied() throws JSONException {
		return new Reply(fail("登录已失效，请重新登录"));
	}

	/** The caller named by user_id/userid/app_user_id and token (its openid), or null. */
	private User caller(HttpParts q) {
		String id = q.get("user_id");
		if (id.length() == 0) {
			id = q.get("userid");
		}
		if (id.length() == 0) {
			id = q.get("app_user_id");
		}
		User u;
		try {
			u = users.get(Integer.valueOf(id));
		} catch (NumberFormatException e) {
			return null;
		}
		if (u == null || !u.openid.equals(q.get("token"))) {
			return null;
		}
		return u;
	}

	private User userByPhone(String phone) {
		if (phone.length() == 0) {
			return null;
		}
		for (User u : users.values()) {
			if (u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	private User newUser() {
		User u = new User();
		u.id = nextUserId++;
		u.openid = token();
		users.put(u.id, u);
		return u;
	}

	private int addImage(byte[] data, String contentType) {
		Image img = new Image();
		img.data = data;
		img.type = imageType(data, contentType);
		int id = nextImageId++;
		images.put(id, img);
		return id;
	}

	static String imageType(byte[] d, String given) {
		if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
			return "image/png";
		}
		if (d.length > 2 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
			return "image/gif";
		}
		if (given != null && given.startsWith("image/")) {
			return given;
		}
		return "image/jpeg";
	}

	static String imageUrl(int id) {
		return MARKET + "/images/" + id + ".jpg";
	}

	static JSONObject imageJson(int id) throws JSONException {
		return new JSONObject()
				.put("img", imageUrl(id))
				.put("thumbnail", MARKET + "/images/thumbnail/" + id + ".jpg")
				.put("large", MARKET + "/images/large/" + id + ".jpg");
	}

	private Reply serveImage(String path) throws JSONException {
		String last = path.substring(path.lastIndexOf('/') + 1);
		int dot = last.indexOf('.');
		if (dot >= 0) {
			last = last.substring(0, dot);
		}
		Image img = null;
		try {
			img = images.get(Integer.valueOf(last));
		} catch (NumberFormatException e) {
			// the QQ SDK stand-in names its accounts' avatars images/qq-<account>.png
			if (last.startsWith("qq-")) {
				serviceAvatar(last);
				img = images.get(serviceAvatars.get(last));
			}
		}
		if (img == null) {
			return notFound(path);
		}
		return new Reply(200, img.type, img.data);
	}

	/** Region names of a location id: {province, city, district}, or null when unknown. */
	static String[] locationNames(String locationId) {
		List<String> names = new ArrayList<String>();
		String id = locationId;
		for (int guard = 0; guard < 5 && id != null && !id.equals("1"); guard++) {
			String[] row = location(id);
			if (row == null) {
				return null;
			}
			names.add(0, row[1]);
			id = row[2];
		}
		if (names.isEmpty()) {
			return null;
		}
		while (names.size() < 3) {
			names.add("");
		}
		return new String[] {names.get(0), names.get(1), names.get(2)};
	}

	static String[] location(String id) {
		for (String[] row : StubData.LOCATIONS) {
			if (row[0].equals(id)) {
				return row;
			}
		}
		return null;
	}

	static String joined(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String s : parts) {
			if (s != null && s.length() > 0) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(s);
			}
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- JSON of the state

	/** The user as its owner sees it (the keys KKContactApplication reads). */
	private JSONObject userJson(User u) throws JSONException {
		JSONObject o = publicUserJson(u);
		o.put("openid", u.openid);
		o.put("from", u.from);
		o.put("balance", u.balance.doubleValue());
		o.put("fee", u.fee);
		o.put("loves_left_count", u.lovesLeft);
		o.put("contacts_count", phoneRowCount(u));
		int released = 0;
		for (Good g : goods.values()) {
			if (g.owner == u && !g.deleted) {
				released++;
			}
		}
		int sold = 0;
		int bought = 0;
		for (Order order : orders.values()) {
			if (order.seller == u) {
				sold++;
			}
			if (order.buyer == u) {
				bought++;
			}
		}
		o.put("release_count", released);
		o.put("sold_count", sold);
		o.put("bought_count", bought);
		JSONArray loveArr = new JSONArray();
		for (Love l : loves) {
			if (l.from == u) {
				loveArr.put(new JSONObject().put("phone", l.toPhone).put("is_mutual", isMutual(l)));
			}
		}
		o.put("loves", loveArr);
		return o;
	}

	/** The user as others see it. */
	private JSONObject publicUserJson(User u) throws JSONException {
		return new JSONObject()
				.put("id", u.id)
				.put("phone", u.phone)
				.put("nickname", u.nickname)
				.put("sex", u.sex)
				.put("avatar", u.avatar)
				.put("thumbnail", u.thumbnail)
				.put("province", u.province)
				.put("city", u.city)
				.put("district", u.district)
				.put("location_id", u.locationId)
				.put("location", joined(u.province, u.city, u.district));
	}

	private JSONObject goodJson(Good g, User shownUser, User viewer) throws JSONException {
		JSONObject o = new JSONObject()
				.put("id", g.id)
				.put("name", g.name)
				.put("price", g.price)
				.put("express", g.express)
				.put("detail", g.detail)
				.put("img", g.img)
				.put("thumbnail", g.thumbnail)
				.put("images", new JSONArray(g.images.toString()))
				.put("cate_id", g.cateId)
				.put("location_id", g.locationId)
				.put("longitude", g.longitude)
				.put("latitude", g.latitude)
				.put("status", g.status)
				.put("created_at", time(g.createdAt))
				.put("refreshed_at", time(g.refreshedAt))
				.put("favorite_count", favoriteCount(g));
		String[] names = locationNames(g.locationId);
		o.put("location", names == null ? "" : joined(names));
		User u = shownUser != null ? shownUser : g.owner;
		o.put("user", seenBy(new JSONObject()
				.put("id", u.id)
				.put("phone", u.phone)
				.put("nickname", u.nickname)
				.put("avatar", u.avatar)
				.put("thumbnail", u.thumbnail), u, viewer));
		return o;
	}

	/** A good of a bought/sold list: the good, its order, and the other party as "user". */
	private JSONObject orderJson(Order order, User viewer) throws JSONException {
		User other = viewer == order.buyer ? order.seller : order.buyer;
		JSONObject o = goodJson(order.good, other, viewer);
		o.put("order_id", order.id)
				.put("order_status", order.status)
				.put("buyer_id", order.buyer.id)
				.put("seller_id", order.seller.id)
				.put("price", order.price.toPlainString())
				.put("express", order.express.toPlainString())
				.put("nickname", order.nickname)
				.put("phone", order.phone)
				.put("address", order.address)
				.put("provider", order.provider)
				.put("out_trade_no", order.outTradeNo)
				.put("trade_no", order.tradeNo)
				.put("created_at", time(order.createdAt))
				.put("updated_at", time(order.updatedAt))
				.put("code", order.code)
				.put("express_name", order.expressName)
				.put("post_id", order.postId)
				.put("express_url", MARKET + "/express/" + order.id + ".html");
		return o;
	}

	private boolean isMutual(Love l) {
		for (Love other : loves) {
			if (other.fromPhone.equals(l.toPhone) && other.toPhone.equals(l.fromPhone)) {
				return true;
			}
		}
		return false;
	}

	private int favoriteCount(Good g) {
		int n = 0;
		for (int[] f : favorites) {
			if (f[1] == g.id) {
				n++;
			}
		}
		return n;
	}

	private boolean isFavorite(User u, Good g) {
		for (int[] f : favorites) {
			if (f[0] == u.id && f[1] == g.id) {
				return true;
			}
		}
		return false;
	}

	private List<Contact> contactsOf(User u) {
		List<Contact> list = new ArrayList<Contact>();
		for (Contact c : contacts) {
			if (c.user == u) {
				list.add(c);
			}
		}
		return list;
	}

	/**
	 * contacts_count: the phone numbers in the user's uploaded contacts, counted as the app counts
	 * the phone rows of its address book (ContactUploadServiceReceiver uploads when they differ).
	 */
	private int phoneRowCount(User u) {
		int count = 0;
		for (Contact c : contactsOf(u)) {
			JSONArray arr = c.json.optJSONArray("phone");
			count += arr == null ? 0 : arr.length();
		}
		return count;
	}

	/** The phones ("+86…") of the contacts a user uploaded. */
	private Set<String> contactPhones(User u) {
		Set<String> phones = new HashSet<String>();
		for (Contact c : contactsOf(u)) {
			phones.addAll(phonesOf(c.json));
		}
		return phones;
	}

	/** The phones ("+86…") of one uploaded contact. */
	private static Set<String> phonesOf(JSONObject contact) {
		Set<String> phones = new HashSet<String>();
		JSONArray arr = contact.optJSONArray("phone");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject item = arr.optJSONObject(i);
			String p = phone(item != null ? item.optString("value") : arr.optString(i));
			if (p.length() > 0) {
				phones.add(p);
			}
		}
		return phones;
	}

	/**
	 * Another user's record as the viewer gets it: with "composite_name", the name under which the
	 * viewer's uploaded address book holds that user's phone, when it holds it.
	 */
	private JSONObject seenBy(JSONObject record, User u, User viewer) throws JSONException {
		if (viewer == null || viewer == u) {
			return record;
		}
		for (Contact c : contactsOf(viewer)) {
			if (phonesOf(c.json).contains(u.phone)) {
				return record.put("composite_name", compositeName(c.json.optString("first_name"),
						c.json.optString("last_name"), c.json.optString("middle_name")));
			}
		}
		return record;
	}

	/**
	 * A name made as the phone makes a contact's display name from its given, family and middle
	 * names: "family middle given" without spaces for Chinese, else "given middle family"; null when
	 * all are empty.
	 */
	static String compositeName(String given, String family, String middle) {
		boolean chinese = isChinese((given == null ? "" : given) + (family == null ? "" : family) + (middle == null ? "" : middle));
		String[] parts = chinese ? new String[] { family, middle, given } : new String[] { given, middle, family };
		StringBuilder joined = new StringBuilder();
		for (String part : parts) {
			if (part != null && part.length() > 0) {
				joined.append(joined.length() > 0 && !chinese ? " " : "").append(part);
			}
		}
		return joined.length() == 0 ? null : joined.toString();
	}

	static boolean isChinese(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (Character.UnicodeScript.of(text.charAt(i)) == Character.UnicodeScript.HAN) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- users

	private Reply register(HttpParts q) throws JSONException {
		String phone = phone(q.get("phone"));
		if (phone.length() == 0 || q.get("password").length() == 0) {
			return new Reply(fail("请输入手机号码和密码"));
		}
		if (userByPhone(phone) != null) {
			return new Reply(fail("该手机号码已注册，请直接登录"));
		}
		User u = newUser();
		u.phone = phone;
		u.password = q.get("password");
		u.uuid = q.get("uuid");
		u.nickname = phone.substring(3);
		return new Reply(ok("注册成功").put("user", userJson(u)));
	}

	private Reply login(HttpParts q) throws JSONException {
		User u = userByPhone(phone(q.get("phone")));
		if (u == null) {
			return new Reply(fail("该手机号码尚未注册"));
		}
		if (u.password.length() == 0 || !u.password.equals(q.get("password"))) {
			return new Reply(fail("密码错误"));
		}
		u.uuid = q.get("uuid");
		return new Reply(ok("登录成功").put("user", userJson(u)));
	}

	private Reply oauthRegister(HttpParts q) throws JSONException {
		String from = q.get("from");
		String openid = q.get("openid");
		if (from.length() == 0 || openid.length() == 0) {
			return new Reply(fail("第三方账号信息不完整"));
		}
		for (User u : users.values()) {
			if (u.from.equals(from) && u.thirdOpenid.equals(openid)) {
				u.uuid = q.get("uuid");
				return new Reply(ok("登录成功").put("user", userJson(u)));
			}
		}
		User u = newUser();
		u.from = from;
		u.thirdOpenid = openid;
		u.nickname = q.get("nickname");
		u.sex = q.getInt("sex", 0);
		u.avatar = q.get("avatar");
		u.thumbnail = q.get("avatar");
		u.uuid = q.get("uuid");
		return new Reply(ok("注册成功").put("user", userJson(u)));
	}

	private Reply show(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		if (q.has("phone")) {
			User u = userByPhone(phone(q.get("phone")));
			if (u == null) {
				return new Reply(fail("该用户尚未注册"));
			}
			return new Reply(ok().put("user", u == me ? userJson(u) : seenBy(publicUserJson(u), u, me)));
		}
		return new Reply(ok().put("user", userJson(me)));
	}

	private Reply updateCoordinates(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		me.longitude = q.getDouble("longitude", me.longitude);
		me.latitude = q.getDouble("latitude", me.latitude);
		return new Reply(ok());
	}

	private Reply getLocation(HttpParts q) throws JSONException {
		double lon = q.getDouble("longitude", Double.NaN);
		double lat = q.getDouble("latitude", Double.NaN);
		if (Double.isNaN(lon) || Double.isNaN(lat)) {
			return new Reply(fail("缺少经纬度"));
		}
		String[] best = null;
		double bestDist = Double.MAX_VALUE;
		for (String[] row : StubData.LOCATIONS) {
			if (row.length < 5) {
				continue;
			}
			double dLat = Double.parseDouble(row[4]) - lat;
			double dLon = (Double.parseDouble(row[3]) - lon) * Math.cos(Math.toRadians(lat));
			double dist = dLat * dLat + dLon * dLon;
			if (dist < bestDist) {
				bestDist = dist;
				best = row;
			}
		}
		if (best == null) {
			return new Reply(fail("无法定位"));
		}
		String[] names = locationNames(best[0]);
		return new Reply(ok().put("location", new JSONObject()
				.put("province", names[0])
				.put("city", names[1])
				.put("district", names[2])
				.put("location_id", best[0])));
	}

	private Reply getMobileInfo(HttpParts q) throws JSONException {
		if (caller(q) == null) {
			return denied();
		}
		String local = phone(q.get("phone"));
		local = local.length() > 3 ? local.substring(3) : "";
		String carrier = null;
		for (String[] row : StubData.CARRIERS) {
			if (local.startsWith(row[0])) {
				carrier = row[1];
			}
		}
		if (carrier == null) {
			return new Reply(fail("无法识别的手机号码"));
		}
		String region = "";
		for (String[] row : StubData.REGIONS) {
			if (local.startsWith(row[0]) && row[0].length() > 0) {
				region = row[1];
			}
		}
		return new Reply(ok().put("location", joined(region, carrier)));
	}

	private Reply getCode(HttpParts q) throws JSONException {
		String phone = phone(q.get("phone"));
		if (phone.length() < 6) {
			return new Reply(fail("请输入正确的手机号码"));
		}
		if (q.getInt("type", 0) == 1 && userByPhone(phone) == null) {
			return new Reply(fail("该手机号码尚未注册"));
		}
		String code = String.valueOf(100000 + random.nextInt(900000));
		pendingCodes.put(phone, code);
		sentCodes.put(phone, code);
		System.out.println("[stub-sms] to " + phone + ": 您的验证码是" + code + "【KK闲置宝】");
		return new Reply(ok("验证码已发送，请查收短信"));
	}

	private boolean takeCode(String phone, String code) {
		String expected = pendingCodes.get(phone);
		if (expected == null || !expected.equals(code)) {
			return false;
		}
		pendingCodes.remove(phone);
		return true;
	}

	private Reply verifyCode(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		String phone = phone(q.get("phone"));
		User holder = userByPhone(phone);
		if (holder != null && holder != me) {
			return new Reply(fail("该手机号码已被其他账号绑定"));
		}
		if (!takeCode(phone, q.get("code"))) {
			return new Reply(fail("验证码错误"));
		}
		me.phone = phone;
		return new Reply(ok("绑定成功").put("user", userJson(me)));
	}

	private Reply userViaCode(HttpParts q) throws JSONException {
		String phone = phone(q.get("phone"));
		User u = userByPhone(phone);
		if (u == null) {
			return new Reply(fail("该手机号码尚未注册"));
		}
		if (!takeCode(phone, q.get("code"))) {
			return new Reply(fail("验证码错误"));
		}
		return new Reply(ok().put("user", userJson(u)));
	}

	private Reply resetPassword(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		if (q.get("password").length() == 0) {
			return new Reply(fail("请输入新密码"));
		}
		me.password = q.get("password");
		return new Reply(ok("密码修改成功"));
	}

	private Reply editNickname(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		me.nickname = q.get("nickname");
		return new Reply(ok("修改成功").put("user", userJson(me)));
	}

	private Reply updateSex(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		me.sex = q.getInt("sex", me.sex);
		return new Reply(ok("修改成功").put("user", userJson(me)));
	}

	private Reply updateLocation(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		String[] names = locationNames(q.get("location_id"));
		if (names == null) {
			return new Reply(fail("没有这个地区"));
		}
		me.locationId = q.get("location_id");
		me.province = names[0];
		me.city = names[1];
		me.district = names[2];
		return new Reply(ok("修改成功").put("user", userJson(me)));
	}

	private Reply editAvatar(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		HttpParts.Part part = q.files.get("avatar");
		if (part == null || part.data.length == 0) {
			return new Reply(fail("请选择头像图片"));
		}
		int id = addImage(part.data, part.contentType);
		JSONObject img = imageJson(id);
		me.avatar = img.getString("img");
		me.thumbnail = img.getString("thumbnail");
		return new Reply(ok("头像已更新").put("user", userJson(me)));
	}

	private Reply cash(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		BigDecimal amount = money(q.get("amount"));
		if (amount.signum() <= 0) {
			return new Reply(fail("请输入提现金额"));
		}
		if (amount.compareTo(me.balance) > 0) {
			return new Reply(fail("余额不足"));
		}
		me.balance = me.balance.subtract(amount);
		cashRequests.add(new JSONObject()
				.put("user_id", me.id)
				.put("type", q.get("type"))
				.put("provider", q.get("provider"))
				.put("account", q.get("account"))
				.put("nickname", q.get("nickname"))
				.put("amount", amount.toPlainString())
				.put("created_at", time(System.currentTimeMillis())));
		System.out.println("[stub-server] cash " + amount.toPlainString() + " to " + q.get("provider") + " " + q.get("account"));
		return new Reply(ok("提现申请已提交").put("user", userJson(me)));
	}

	private Reply friends(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		Set<String> phones = contactPhones(me);
		JSONArray arr = new JSONArray();
		for (User u : users.values()) {
			// the caller too, when their own number is in their address book (DetailActivity then hides chat)
			if (u.phone.length() > 0 && phones.contains(u.phone)) {
				arr.put(seenBy(publicUserJson(u), u, me));
			}
		}
		return new Reply(ok().put("friends", arr));
	}

	private Reply updateClientId(HttpParts q) throws JSONException {
		JSONObject record = new JSONObject();
		for (Map.Entry<String, String> e : q.params.entrySet()) {
			record.put(e.getKey(), e.getValue());
		}
		clientIds.put(q.get("uuid"), record);
		return new Reply(ok());
	}

	// ---------------------------------------------------------------- goods

	private Reply cates(HttpParts q) throws JSONException {
		if (caller(q) == null) {
			return denied();
		}
		JSONArray arr = new JSONArray();
		for (String[] c : StubData.CATES) {
			arr.put(new JSONObject().put("id", Integer.parseInt(c[0])).put("name", c[1]));
		}
		return new Reply(arr);
	}

	private Reply cateInfo(HttpParts q) throws JSONException {
		if (caller(q) == null) {
			return denied();
		}
		for (String[] c : StubData.CATES) {
			if (c[0].equals(q.get("cate_id"))) {
				return new Reply(ok().put("cate", new JSONObject().put("id", Integer.parseInt(c[0])).put("name", c[1])));
			}
		}
		return new Reply(fail("没有这个分类"));
	}

	private Reply goodList(String kind, HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		List<JSONObject> all = new ArrayList<JSONObject>();
		if (kind.equals("bought") || kind.equals("sold")) {
			List<Order> list = new ArrayList<Order>(orders.values());
			Collections.reverse(list);
			for (Order o : list) {
				if ((kind.equals("bought") ? o.buyer : o.seller) == me) {
					all.add(orderJson(o, me));
				}
			}
		} else if (kind.equals("favorites")) {
			for (int i = favorites.size() - 1; i >= 0; i--) {
				int[] f = favorites.get(i);
				Good g = goods.get(f[1]);
				if (f[0] == me.id && g != null && !g.deleted) {
					all.add(goodJson(g, null, me));
				}
			}
		} else {
			List<Good> list = new ArrayList<Good>();
			int cateId = q.getInt("cate_id", 0);
			int singleId = q.getInt("single_id", 0);
			String wd = q.get("wd");
			for (Good g : goods.values()) {
				if (g.deleted) {
					continue;
				}
				boolean in;
				if (kind.equals("single")) {
					in = g.owner.id == singleId;
				} else if (kind.equals("search")) {
					in = g.status == 1 && wd.length() > 0 && (g.name.contains(wd) || g.detail.contains(wd));
				} else {
					in = g.status == 1 && (cateId == 0 || g.cateId == cateId);
				}
				if (in) {
					list.add(g);
				}
			}
			Collections.sort(list, new Comparator<Good>() {
				public int compare(Good a, Good b) {
					if (a.refreshedAt != b.refreshedAt) {
						return a.refreshedAt > b.refreshedAt ? -1 : 1;
					}
					return b.id - a.id;
				}
			});
			for (Good g : list) {
				all.add(goodJson(g, null, me));
			}
		}
		int page = Math.max(1, q.getInt("page", 1));
		JSONArray arr = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < all.size() && i < page * PAGE_SIZE; i++) {
			arr.put(all.get(i));
		}
		return new Reply(arr);
	}

	private Good goodOf(HttpParts q, String param) {
		try {
			Good g = goods.get(Integer.valueOf(q.get(param)));
			return g == null || g.deleted ? null : g;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private Reply goodIndex(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		Good g = goodOf(q, "good_id");
		if (g == null) {
			return new Reply(fail("商品不存在"));
		}
		JSONObject o = goodJson(g, null, me);
		o.put("is_favorite", isFavorite(me, g));
		return new Reply(ok().put("good", o));
	}

	private Reply favorite(HttpParts q, boolean add) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		Good g = goodOf(q, "good_id");
		if (g == null) {
			return new Reply(fail("商品不存在"));
		}
		if (add && !isFavorite(me, g)) {
			favorites.add(new int[] {me.id, g.id});
		}
		if (!add) {
			for (Iterator<int[]> it = favorites.iterator(); it.hasNext();) {
				int[] f = it.next();
				if (f[0] == me.id && f[1] == g.id) {
					it.remove();
				}
			}
		}
		return new Reply(ok(add ? "已收藏" : "已取消收藏").put("favorite_count", favoriteCount(g)));
	}

	private Reply refresh(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		Good g = goodOf(q, "id");
		if (g == null || g.owner != me) {
			return new Reply(fail("商品不存在"));
		}
		long now = System.currentTimeMillis();
		if (day(now).equals(g.refreshDay)) {
			return new Reply(fail("今天已经刷新过了，明天再来吧"));
		}
		g.refreshDay = day(now);
		g.refreshedAt = now;
		return new Reply(ok("刷新成功"));
	}

	private Reply updateGood(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		Good g;
		boolean created = !q.has("good_id");
		if (created) {
			g = new Good();
			g.id = nextGoodId++;
			g.owner = me;
			g.createdAt = System.currentTimeMillis();
			g.refreshedAt = g.createdAt;
			g.img = q.get("img");
			g.thumbnail = q.get("thumbnail");
			if (q.has("images")) {
				g.images = new JSONArray(q.get("images"));
			}
			if (g.img.length() == 0 && g.images.length() > 0) {
				g.img = g.images.getJSONObject(0).optString("img");
				g.thumbnail = g.images.getJSONObject(0).optString("thumbnail");
			}
		} else {
			g = goodOf(q, "good_id");
			if (g == null || g.owner != me) {
				return new Reply(fail("商品不存在"));
			}
		}
		g.name = q.get("name");
		g.price = money(q.get("price")).toPlainString();
		g.express = money(q.get("express")).toPlainString();
		g.detail = q.get("detail");
		g.cateId = q.getInt("cate_id", g.cateId);
		g.longitude = q.getDouble("longitude", g.longitude);
		g.latitude = q.getDouble("latitude", g.latitude);
		if (q.has("location_id") && !q.get("location_id").equals("null")) {
			g.locationId = q.get("location_id");
		}
		if (created) {
			goods.put(g.id, g);
		}
		JSONObject o = goodJson(g, null, me);
		o.put("user", userJson(me));
		return new Reply(ok(created ? "发布成功" : "修改成功").put("good", o));
	}

	private Reply uploadGoodImage(HttpParts q) throws JSONException {
		HttpParts.Part part = q.files.get("img");
		if (part == null || part.data.length == 0) {
			return new Reply(fail("请选择图片"));
		}
		return new Reply(ok().put("image", imageJson(addImage(part.data, part.contentType))));
	}

	private Reply deleteGood(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		Good g = goodOf(q, "id");
		if (g == null || g.owner != me) {
			return new Reply(fail("商品不存在"));
		}
		g.deleted = true;
		g.status = 0;
		return new Reply(ok("删除成功").put("user", userJson(me)));
	}

	private Reply expressShow(HttpParts q) throws JSONException {
		if (caller(q) == null) {
			return denied();
		}
		JSONArray arr = new JSONArray();
		for (String[] e : StubData.EXPRESS) {
			arr.put(new JSONObject().put("name", e[0]).put("code", e[1]));
		}
		return new Reply(arr);
	}

	// ---------------------------------------------------------------- orders, addresses

	private Reply createOrder(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		Good g = goodOf(q, "good_id");
		if (g == null || g.status != 1) {
			return new Reply(fail("商品已下架或已售出"));
		}
		if (g.owner == me) {
			return new Reply(fail("不能购买自己发布的商品"));
		}
		Address a = null;
		try {
			a = addresses.get(Integer.valueOf(q.get("address_id")));
		} catch (NumberFormatException e) {
		}
		if (a == null || a.user != me) {
			return new Reply(fail("请选择收货地址"));
		}
		BigDecimal price = money(g.price);
		BigDecimal express = money(g.express);
		BigDecimal total = price.add(express);
		String provider = q.get("provider");
		if (!provider.equals("balance")) {
			// the billing services are not reached: this stand-in never takes the money
			System.out.println("[stub-server] " + provider + " payment of " + total.toPlainString() + " for good " + g.id + ": unpaid");
			return new Reply(fail("支付未完成（" + provider + " 支付暂不可用），请使用余额支付"));
		}
		if (me.balance.compareTo(total) < 0) {
			return new Reply(fail("余额不足，还需" + total.subtract(me.balance).toPlainString() + "元"));
		}
		me.balance = me.balance.subtract(total);
		long now = System.currentTimeMillis();
		Order o = new Order();
		o.id = nextOrderId++;
		o.good = g;
		o.buyer = me;
		o.seller = g.owner;
		o.nickname = a.nickname;
		o.phone = a.phone;
		o.address = a.district + a.address;
		o.provider = provider;
		o.outTradeNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now)) + o.id;
		o.tradeNo = "BALANCE" + o.outTradeNo;
		o.status = 1;
		o.price = price;
		o.express = express;
		o.fee = g.owner.fee;
		o.createdAt = now;
		o.updatedAt = now;
		orders.put(o.id, o);
		g.status = 0;
		return new Reply(ok("购买成功").put("order_id", o.id).put("user", userJson(me)));
	}

	private Reply updateOrder(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		Order o = null;
		try {
			o = orders.get(Integer.valueOf(q.get("order_id")));
		} catch (NumberFormatException e) {
		}
		if (o == null || (o.buyer != me && o.seller != me)) {
			return new Reply(fail("订单不存在"));
		}
		int status = q.getInt("order_status", 0);
		if (status == 2) {
			if (o.seller != me || o.status != 1) {
				return new Reply(fail("订单状态不允许发货"));
			}
			String code = q.get("code");
			String name = null;
			if (code.equals(StubData.FACE_TO_FACE_CODE)) {
				name = StubData.FACE_TO_FACE_NAME;
			}
			for (String[] e : StubData.EXPRESS) {
				if (e[1].equals(code)) {
					name = e[0];
				}
			}
			if (name == null) {
				return new Reply(fail("请选择交易方式"));
			}
			String postId = q.get("post_id");
			if (!code.equals(StubData.FACE_TO_FACE_CODE) && (postId.length() == 0 || postId.equals("null"))) {
				return new Reply(fail("请输入快递单号"));
			}
			o.code = code;
			o.expressName = name;
			o.postId = code.equals(StubData.FACE_TO_FACE_CODE) ? "" : postId;
			o.status = 2;
			o.updatedAt = System.currentTimeMillis();
			return new Reply(ok("已发货"));
		}
		if (status == 3) {
			if (o.buyer != me || o.status != 2) {
				return new Reply(fail("卖家还没发货"));
			}
			BigDecimal fee = o.price.multiply(new BigDecimal(o.fee)).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
			o.seller.balance = o.seller.balance.add(o.price.subtract(fee)).add(o.express);
			o.status = 3;
			o.updatedAt = System.currentTimeMillis();
			return new Reply(ok("已确认收货，货款已付给卖家"));
		}
		return new Reply(fail("订单状态有误"));
	}

	private Reply expressPage(String path) throws JSONException {
		String last = path.substring(path.lastIndexOf('/') + 1);
		int dot = last.indexOf('.');
		Order o = null;
		try {
			o = orders.get(Integer.valueOf(dot >= 0 ? last.substring(0, dot) : last));
		} catch (NumberFormatException e) {
		}
		if (o == null) {
			return notFound(path);
		}
		String state = o.status == 1 ? "卖家尚未发货" : o.status == 2 ? "运输中" : "已签收";
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>物流信息</title></head><body>"
				+ "<h3>物流信息</h3>"
				+ "<p>订单号：" + esc(o.outTradeNo) + "</p>"
				+ "<p>商品：" + esc(o.good.name) + "</p>"
				+ "<p>物流公司：" + esc(o.expressName) + "</p>"
				+ "<p>运单号：" + esc(o.postId) + "</p>"
				+ "<p>状态：" + state + "（" + time(o.updatedAt) + "）</p>"
				+ "<p>收货人：" + esc(o.nickname) + " " + esc(o.phone) + "<br>" + esc(o.address) + "</p>"
				+ "</body></html>";
		return new Reply(200, "text/html; charset=utf-8", utf8(html));
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private Reply updateAddress(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		Address a = new Address();
		a.id = nextAddressId++;
		a.user = me;
		a.nickname = q.get("nickname");
		a.phone = q.get("phone");
		a.district = q.get("district");
		a.address = q.get("address");
		addresses.put(a.id, a);
		return new Reply(ok("收货地址已保存").put("address_id", a.id));
	}

	private Reply showAddresses(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		JSONArray arr = new JSONArray();
		for (Address a : addresses.values()) {
			if (a.user == me) {
				arr.put(new JSONObject()
						.put("id", a.id)
						.put("nickname", a.nickname)
						.put("phone", a.phone)
						.put("district", a.district)
						.put("address", a.address));
			}
		}
		return new Reply(arr);
	}

	// ---------------------------------------------------------------- love, contacts, chat, version

	private Reply updateLove(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		String from = me.phone.length() > 0 ? me.phone : phone(q.get("phone"));
		String to = phone(q.get("love_phone"));
		if (to.length() == 0) {
			return new Reply(fail("请选择联系人"));
		}
		Love existing = null;
		for (Love l : loves) {
			if (l.from == me && l.toPhone.equals(to)) {
				existing = l;
			}
		}
		String add = q.get("add");
		if (add.equals("true") || add.equals("1")) {
			if (existing == null) {
				if (me.lovesLeft <= 0) {
					return new Reply(fail("爱心已用完"));
				}
				Love l = new Love();
				l.from = me;
				l.fromPhone = from;
				l.toPhone = to;
				loves.add(l);
				me.lovesLeft--;
			}
		} else if (existing != null) {
			loves.remove(existing);
			me.lovesLeft++;
		}
		return new Reply(ok().put("user", userJson(me)));
	}

	private Reply showLove(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		Set<String> circle = contactPhones(me);
		circle.add(me.phone);
		final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Love l : loves) {
			if (l.from == me) {
				circle.add(l.toPhone);
			}
		}
		for (Love l : loves) {
			if (circle.contains(l.toPhone)) {
				Integer n = counts.get(l.toPhone);
				counts.put(l.toPhone, n == null ? 1 : n + 1);
			}
		}
		List<String> phones = new ArrayList<String>(counts.keySet());
		Collections.sort(phones, new Comparator<String>() {
			public int compare(String a, String b) {
				return counts.get(b) - counts.get(a);
			}
		});
		JSONArray arr = new JSONArray();
		for (String p : phones) {
			arr.put(new JSONObject().put("love_phone", p).put("count", counts.get(p)));
		}
		return new Reply(ok().put("list", arr));
	}

	private Reply contactUpload(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		JSONArray arr;
		try {
			arr = new JSONArray(q.get("contacts"));
		} catch (JSONException e) {
			return new Reply(fail("通讯录数据有误"));
		}
		// the app uploads its whole address book: it replaces what the user had
		for (Iterator<Contact> it = contacts.iterator(); it.hasNext();) {
			if (it.next().user == me) {
				it.remove();
			}
		}
		for (int i = 0; i < arr.length(); i++) {
			JSONObject c = arr.optJSONObject(i);
			if (c == null) {
				continue;
			}
			String photoName = c.optString("photo", "");
			c.remove("photo");
			HttpParts.Part photo = photoName.length() > 0 ? q.files.get(photoName) : null;
			if (photo != null && photo.data.length > 0) {
				c.put("photo", imageUrl(addImage(photo.data, photo.contentType)));
			}
			Contact stored = new Contact();
			stored.user = me;
			stored.json = c;
			contacts.add(stored);
		}
		int count = phoneRowCount(me);
		return new Reply(ok("通讯录已备份，共" + contactsOf(me).size() + "个联系人").put("contacts_count", count));
	}

	private Reply contactDownload(HttpParts q) throws JSONException {
		User me = caller(q);
		if (me == null) {
			return denied();
		}
		List<Contact> list = contactsOf(me);
		int page = Math.max(1, q.getInt("page", 1));
		JSONArray arr = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < list.size() && i < page * PAGE_SIZE; i++) {
			arr.put(new JSONObject(list.get(i).json.toString()));
		}
		return new Reply(ok()
				.put("total", list.size())
				.put("end_page", page * PAGE_SIZE >= list.size())
				.put("contact_array", arr));
	}

	private Reply uploadChatImage(HttpParts q) throws JSONException {
		HttpParts.Part part = q.files.get("img");
		if (part == null || part.data.length == 0) {
			return new Reply(fail("请选择图片"));
		}
		int id = addImage(part.data, part.contentType);
		return new Reply(ok().put("url", CHAT + "/img/" + id + ".jpg"));
	}

	private Reply version() throws JSONException {
		if (apk == null) {
			apk = makeApk(versionCode, versionName);
		}
		return new Reply(new JSONObject()
				.put("version_code", versionCode)
				.put("version_name", versionName)
				.put("url", MARKET + "/download/kkcontact-" + versionName + ".apk"));
	}

	/** A small zip standing for the APK of that version. */
	static byte[] makeApk(int code, String name) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write(utf8("Manifest-Version: 1.0\r\nCreated-By: stub server\r\n\r\n"));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(utf8("com.evtavik.kkcontact versionCode=" + code + " versionName=" + name + "\n"));
			zip.closeEntry();
			zip.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// ---------------------------------------------------------------- sign-in services

	/** A small one-colour PNG avatar for a sign-in service account, kept as an image of the server. */
	private String serviceAvatar(String key) {
		Integer id = serviceAvatars.get(key);
		if (id == null) {
			int rgb = (key.hashCode() & 0x7f7f7f) | 0x404040;
			id = addImage(solidPng(64, 64, rgb), "image/png");
			serviceAvatars.put(key, id);
		}
		return imageUrl(id);
	}

	static byte[] solidPng(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) {
				raw.write(0);
				for (int x = 0; x < w; x++) {
					raw.write((rgb >> 16) & 0xff);
					raw.write((rgb >> 8) & 0xff);
					raw.write(rgb & 0xff);
				}
			}
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			DeflaterOutputStream dz = new DeflaterOutputStream(z, new Deflater(9));
			dz.write(raw.toByteArray());
			dz.close();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream hd = new DataOutputStream(ihdr);
			hd.writeInt(w);
			hd.writeInt(h);
			hd.write(new byte[] {8, 2, 0, 0, 0});
			pngChunk(out, "IHDR", ihdr.toByteArray());
			pngChunk(out, "IDAT", z.toByteArray());
			pngChunk(out, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void pngChunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("ISO-8859-1");
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}

	private Reply weixinAccessToken(HttpParts q) throws JSONException {
		String code = q.get("code");
		if (!code.startsWith("wxcode-") || code.length() == "wxcode-".length()) {
			return new Reply(new JSONObject().put("errcode", 40029).put("errmsg", "invalid code"));
		}
		String account = code.substring("wxcode-".length());
		String token = "wxtoken-" + account;
		weixinTokens.put(token, account);
		return new Reply(new JSONObject()
				.put("access_token", token)
				.put("expires_in", 7200)
				.put("refresh_token", "wxrefresh-" + account)
				.put("openid", "wx-" + account)
				.put("scope", "snsapi_userinfo"));
	}

	private Reply weixinUserInfo(HttpParts q) throws JSONException {
		String account = weixinTokens.get(q.get("access_token"));
		if (account == null || !q.get("openid").equals("wx-" + account)) {
			return new Reply(new JSONObject().put("errcode", 40001).put("errmsg", "invalid credential, access_token is invalid"));
		}
		return new Reply(new JSONObject()
				.put("openid", "wx-" + account)
				.put("nickname", account)
				.put("sex", 1)
				.put("province", "")
				.put("city", "")
				.put("country", "CN")
				.put("headimgurl", serviceAvatar("wx-" + account)));
	}

	private Reply weiboAccessToken(HttpParts q) throws JSONException {
		String code = q.get("code");
		if (!code.startsWith("wbcode-") || code.length() == "wbcode-".length()) {
			Reply r = new Reply(new JSONObject().put("error", "invalid_grant").put("error_code", 21325)
					.put("error_description", "invalid authorization code:" + code));
			r.code = 400;
			return r;
		}
		String account = code.substring("wbcode-".length());
		String token = "wbtoken-" + account;
		revokedWeiboTokens.remove(token);
		return new Reply(new JSONObject()
				.put("access_token", token)
				.put("remind_in", "157679999")
				.put("expires_in", 157679999)
				.put("uid", account)
				.put("refresh_token", "wbrefresh-" + account));
	}

	/**
	 * The account of a Weibo token, or null: tokens are "wbtoken-<account>", handed out by the SDK
	 * stand-in's authorization or by the code exchange, and valid until revoked.
	 */
	private String weiboAccount(String token) {
		if (!token.startsWith("wbtoken-") || token.length() == "wbtoken-".length() || revokedWeiboTokens.contains(token)) {
			return null;
		}
		return token.substring("wbtoken-".length());
	}

	private Reply weiboUserShow(HttpParts q) throws JSONException {
		String account = weiboAccount(q.get("access_token"));
		if (account == null || !account.equals(q.get("uid"))) {
			Reply r = new Reply(new JSONObject().put("error", "invalid_access_token").put("error_code", 21332)
					.put("request", "/2/users/show.json"));
			r.code = 400;
			return r;
		}
		String avatar = serviceAvatar("wb-" + account);
		return new Reply(new JSONObject()
				.put("id", account)
				.put("idstr", account)
				.put("screen_name", account)
				.put("name", account)
				.put("gender", "m")
				.put("profile_image_url", avatar)
				.put("avatar_large", avatar));
	}

	private Reply weiboRevoke(HttpParts q) throws JSONException {
		String token = q.get("access_token");
		if (weiboAccount(token) == null) {
			Reply r = new Reply(new JSONObject().put("error", "invalid_access_token").put("error_code", 21332)
					.put("request", "/oauth2/revokeoauth2"));
			r.code = 400;
			return r;
		}
		revokedWeiboTokens.add(token);
		return new Reply(new JSONObject().put("result", "true"));
	}
}
