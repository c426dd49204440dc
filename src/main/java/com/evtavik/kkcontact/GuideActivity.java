package com.evtavik.kkcontact;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页：左右滑动的介绍图片，下方圆点指示当前页；在最后一页点击或继续向后滑动时关闭。
 */
public class GuideActivity extends Activity {

	private static final int[] GUIDE_IMAGES = new int[] {
			R.drawable.appmain_subject_1,
			R.drawable.appmain_subject_2,
			R.drawable.appmain_subject_3,
	};

	private ViewPager viewPager;
	private List<View> pageViews;
	private ImageView[] dots;
	private boolean dragging = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		viewPager = (ViewPager) findViewById(R.id.guide_viewPager);
		LinearLayout indicator = (LinearLayout) findViewById(R.id.guide_indicator);

		pageViews = new ArrayList<View>();
		dots = new ImageView[GUIDE_IMAGES.length];
		for (int i = 0; i < GUIDE_IMAGES.length; i++) {
			ImageView page = (ImageView) View.inflate(this, R.layout.tab_guide, null);
			page.setImageResource(GUIDE_IMAGES[i]);
			pageViews.add(page);

			ImageView dot = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(8, 0, 8, 0);
			indicator.addView(dot, params);
			dots[i] = dot;
		}
		// 最后一页点击即进入
		pageViews.get(pageViews.size() - 1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		viewPager.setAdapter(new GuidePagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// 在最后一页继续向后拖动：页面不动，直接从拖动回到静止
				if (state == ViewPager.SCROLL_STATE_IDLE && dragging
						&& viewPager.getCurrentItem() == pageViews.size() - 1) {
					finish();
				}
				dragging = (state == ViewPager.SCROLL_STATE_DRAGGING);
			}
		});
		selectDot(0);
	}

	private void selectDot(int position) {
		for (int i = 0; i < dots.length; i++) {
			dots[i].setImageResource(i == position ? R.drawable.guide_dot_focus
					: R.drawable.guide_dot_blur);
		}
	}

	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = pageViews.get(position);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
