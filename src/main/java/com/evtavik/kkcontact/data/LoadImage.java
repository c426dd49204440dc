/*
 * Downloads an image over HTTP on a background thread and, if decoding succeeds, shows it in the
 * given ImageView on the UI thread. The constructor stores everything the task needs.
 * doInBackground opens the connection and decodes the stream. onPostExecute applies the result and
 * leaves the view untouched when the result is null.
 */
package com.evtavik.kkcontact.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载图片并显示在ImageView中
 */
public class LoadImage extends AsyncTask<Void, Void, Bitmap> {

	private Context context;
	private ImageView imageView;
	private String url;
	/**
	 * When true, the bitmap is decoded at a reduced size to save memory.
	 */
	private boolean small;

	public LoadImage(Context context, ImageView imageView, String url, boolean small) {
		this.context = context;
		this.imageView = imageView;
		this.url = url;
		this.small = small;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (small) {
				// A sample size of 4 keeps every fourth pixel in each dimension. For example, a
				// 1200x800 image decodes as 300x200, which uses a sixteenth of the memory.
				options.inSampleSize = 4;
			}
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			// The log tag is the caller's class name, so failures are logged under the screen that
			// started the download; the method then returns null.
			Log.e(context.getClass().getSimpleName(), "load image " + url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Null means the request or the decoding failed, so the view keeps whatever it showed
		// before.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
