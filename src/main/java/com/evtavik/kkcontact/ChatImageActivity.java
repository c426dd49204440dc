/*
 * Full-screen image viewer for the URL passed in the "url" extra. It loads the image into an
 * ImageView with LoadImage, attaches PhotoViewAttacher to that view, and closes when the main
 * layout is tapped.
 */
package com.evtavik.kkcontact;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evtavik.kkcontact.data.LoadImage;
import com.evtavik.kkcontact.photoview.PhotoViewAttacher;

public class ChatImageActivity extends Activity implements View.OnClickListener {
	PhotoViewAttacher mAttacher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat_image);

		final String url = getIntent().getStringExtra("url");

		ImageView image = (ImageView) findViewById(R.id.image);

		LoadImage load = new LoadImage(this, image, url, false);

		mAttacher = new PhotoViewAttacher(image);
		mAttacher.update();

		// The txt view is hidden only when LoadImage.execute returns a non-null value.
		if (load.execute() != null) {
			findViewById(R.id.txt).setVisibility(View.GONE);
		}

		((LinearLayout) findViewById(R.id.main)).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		System.out.println("finish");
		finish();
	}

}
