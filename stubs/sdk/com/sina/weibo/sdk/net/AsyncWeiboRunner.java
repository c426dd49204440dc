// Stand-in for the Weibo SDK's AsyncWeiboRunner (com.sina.weibo.sdk.net): one HTTP call to a Weibo URL
// in the background, its body handed to the RequestListener.
package com.sina.weibo.sdk.net;

import android.os.AsyncTask;

import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncWeiboRunner {

	/** httpMethod "GET" sends the parameters in the query, any other in a form body. */
	public static void request(final String url, final WeiboParameters params, final String httpMethod,
			final RequestListener listener) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... unused) {
				try {
					String query = params.encodeUrl();
					HttpURLConnection conn;
					if ("GET".equals(httpMethod)) {
						conn = (HttpURLConnection) new URL(url + "?" + query).openConnection();
					} else {
						conn = (HttpURLConnection) new URL(url).openConnection();
						conn.setRequestMethod(httpMethod);
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = conn.getOutputStream();
						out.write(query.getBytes("UTF-8"));
						out.close();
					}
					int status = conn.getResponseCode();
					if (status != HttpURLConnection.HTTP_OK) {
						conn.disconnect();
						listener.onError(new WeiboException("HTTP " + status + " from " + url));
						return null;
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n = in.read(buf); n != -1; n = in.read(buf)) {
						body.write(buf, 0, n);
					}
					in.close();
					conn.disconnect();
					listener.onComplete(body.toString("UTF-8"));
				} catch (IOException e) {
					listener.onIOException(e);
				}
				return null;
			}
		}.execute();
	}
}
