package com.evtavik.kkcontact.clipimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.evtavik.kkcontact.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 头像裁剪：把"path"的图片放进正方形裁剪框，确定后把框内图像存成文件，
 * 文件路径放在结果的"crop_image"里返回
 */
public class ClipImageActivity extends Activity implements View.OnClickListener {

	public static final String RESULT_PATH = "crop_image";
	private static final String KEY = "path";

	private ClipImageLayout mClipImageLayout;

	public static void startActivity(Activity activity, String path, int code) {
		Intent intent = new Intent(activity, ClipImageActivity.class);
		intent.putExtra(KEY, path);
		activity.startActivityForResult(intent, code);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image_layout);

		mClipImageLayout = (ClipImageLayout) findViewById(R.id.clipImageLayout);
		findViewById(R.id.okBtn).setOnClickListener(this);
		findViewById(R.id.cancleBtn).setOnClickListener(this);

		String path = getIntent().getStringExtra(KEY);
		// 按屏幕大小缩小读入，避免大图占满内存
		DisplayMetrics dm = getResources().getDisplayMetrics();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= dm.widthPixels
				|| options.outHeight / (sampleSize * 2) >= dm.heightPixels) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		mClipImageLayout.setImageBitmap(BitmapFactory.decodeFile(path, options));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.okBtn) {
			Bitmap bitmap = mClipImageLayout.clip();
			File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				finish();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra(RESULT_PATH, file.getAbsolutePath());
			setResult(RESULT_OK, intent);
			finish();
		} else if (v.getId() == R.id.cancleBtn) {
			finish();
		}
	}

}
