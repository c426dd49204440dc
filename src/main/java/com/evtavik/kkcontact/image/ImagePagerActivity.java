/*
 * Full-screen swipeable image viewer. The URL array and the start index come from the launching
 * intent, and the adapter builds an ImageDetailFragment for each page on demand. A text indicator
 * shows the 1-based page number and the total.
 */
package com.evtavik.kkcontact.image;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.evtavik.kkcontact.R;

/**
 * 大图浏览：左右滑动翻看"image_urls"里的图片，从第"image_index"张开始，
 * 每张可以缩放拖动，点一下关闭
 */
public class ImagePagerActivity extends FragmentActivity {

	public static final String EXTRA_IMAGE_INDEX = "image_index";
	public static final String EXTRA_IMAGE_URLS = "image_urls";

	private ViewPager mPager;
	private TextView indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);

		// Falls back to the first image when the index extra is missing.
		int pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		String[] urls = getIntent().getStringArrayExtra(EXTRA_IMAGE_URLS);

		mPager = (ViewPager) findViewById(R.id.pager);
		final ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), urls);
		mPager.setAdapter(mAdapter);
		indicator = (TextView) findViewById(R.id.indicator);

		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				indicator.setText(getString(R.string.viewpager_indicator, position + 1,
						mAdapter.getCount()));
			}
		});
		// Set here for the starting page, since with index 0 the pager is already on that page and
		// no selection change is reported. For example, index 2 with 5 URLs shows page 3 of 5.
		indicator.setText(getString(R.string.viewpager_indicator, pagerPosition + 1,
				mAdapter.getCount()));
		mPager.setCurrentItem(pagerPosition);
	}

	/**
	 * The state adapter drops fragments that scroll far away and saves their state, so getItem can
	 * be called again for the same position and must build a new fragment each time.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public String[] fileList;

		public ImagePagerAdapter(FragmentManager fm, String[] fileList) {
			super(fm);
			this.fileList = fileList;
		}

		@Override
		public int getCount() {
			return fileList.length;
		}

		@Override
		public Fragment getItem(int position) {
			return ImageDetailFragment.newInstance(fileList[position]);
		}
	}

}
