/*
 * Shows one full-size image as a pager page. newInstance stores the URL in the fragment arguments
 * and onCreate reads it back. onCreateView builds the image view with a PhotoViewAttacher for zoom
 * and drag, and onActivityCreated starts the Universal Image Loader request. The loading listener
 * drives the progress bar and, once the bitmap is in the view, asks the attacher to refit it. A
 * single tap finishes the whole hosting activity, not just this page.
 */
package com.evtavik.kkcontact.image;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evtavik.kkcontact.R;
import com.evtavik.kkcontact.photoview.PhotoViewAttacher;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * ImagePagerActivity的一页：加载一张大图，可缩放拖动，点一下关闭浏览
 */
public class ImageDetailFragment extends Fragment {

	private String mImageUrl;
	private ImageView mImageView;
	private ProgressBar progressBar;
	private PhotoViewAttacher mAttacher;

	/**
	 * The URL goes into the arguments bundle, not a field, so it survives when the framework
	 * recreates the fragment with its no-argument constructor.
	 */
	public static ImageDetailFragment newInstance(String imageUrl) {
		final ImageDetailFragment f = new ImageDetailFragment();
		final Bundle args = new Bundle();
		args.putString("url", imageUrl);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the URL stays null, and that null is still passed to the loader in
		// onActivityCreated.
		mImageUrl = getArguments() != null ? getArguments().getString("url") : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
		mImageView = (ImageView) v.findViewById(R.id.image);
		// Attached before any image is loaded; the attacher switches the view to matrix scaling
		// and takes over its touch handling.
		mAttacher = new PhotoViewAttacher(mImageView);
		mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				getActivity().finish();
			}
		});
		progressBar = (ProgressBar) v.findViewById(R.id.loading);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ImageLoader.getInstance().displayImage(mImageUrl, mImageView,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						Toast.makeText(getActivity(), "图片加载失败", Toast.LENGTH_SHORT).show();
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						progressBar.setVisibility(View.GONE);
						// Refits the newly loaded bitmap to the view and drops any zoom or drag
						// done before it arrived.
						mAttacher.update();
					}
				});
	}

}
