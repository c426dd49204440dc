/*
 * Shows thumbnails one per ViewPager page, with a row of dots under them that marks the current
 * page, and opens ImagePagerActivity on the full-size list when a thumbnail is tapped. The
 * constructor inflates the layout and finds the pager and the dot row. setImages then builds one
 * ImageView and one dot per thumbnail into two parallel lists. The inner adapter hands those views
 * out page by page, and the page listener reads the dot list to move the focus.
 */
package com.evtavik.kkcontact.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evtavik.kkcontact.R;
import com.evtavik.kkcontact.image.ImagePagerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品图片轮播：一页一张缩略图，下面的圆点标出当前页；点图片打开大图浏览
 */
public class SlideShowView extends FrameLayout {

	private ViewPager viewPager;
	private LinearLayout dotLayout;
	/**
	 * Page views, where view i shows thumbnail i; the adapter hands out these same instances and
	 * never builds new ones.
	 */
	private List<ImageView> imageViewsList = new ArrayList<ImageView>();
	/**
	 * Dots kept in page order, so dot i always belongs to page i.
	 */
	private List<ImageView> dotViewsList = new ArrayList<ImageView>();
	/**
	 * Read when a thumbnail is tapped, not when it is built, so a later setImages changes what
	 * every page opens.
	 */
	private String[] largeImages;

	public SlideShowView(Context context) {
		this(context, null);
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideShowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.layout_slideshow, this, true);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		dotLayout = (LinearLayout) findViewById(R.id.dotLayout);
	}

	/**
	 * @param images 缩略图地址，轮播里显示
	 * @param largeImages 同序的大图地址，点击后浏览
	 */
	public void setImages(String[] images, String[] largeImages) {
		this.largeImages = largeImages;
		// Drops the views and dots of an earlier call, so calling setImages again replaces the
		// dots instead of adding more.
		imageViewsList.clear();
		dotViewsList.clear();
		dotLayout.removeAllViews();

		for (int i = 0; i < images.length; i++) {
			// A final copy of i for the click listener; it is sent as image_index, so tapping page
			// 2 opens the viewer at large image 2.
			final int index = i;
			ImageView view = new ImageView(getContext());
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageLoader.getInstance().displayImage(images[i], view);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), ImagePagerActivity.class);
					intent.putExtra("image_urls", SlideShowView.this.largeImages);
					intent.putExtra("image_index", index);
					getContext().startActivity(intent);
				}
			});
			imageViewsList.add(view);

			ImageView dotView = new ImageView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = 4;
			params.rightMargin = 4;
			// Only the first dot starts focused, to match the pager, which shows page 0 after a
			// new adapter.
			dotView.setImageResource(i == 0 ? R.drawable.dot_focus : R.drawable.dot_blur);
			dotLayout.addView(dotView, params);
			dotViewsList.add(dotView);
		}

		// A fresh adapter on each call, so getCount sees the lists just rebuilt.
		viewPager.setAdapter(new SlidePagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Repaints every dot. With 3 pages and position 1, dots 0 and 2 get dot_blur and
				// dot 1 gets dot_focus.
				for (int i = 0; i < dotViewsList.size(); i++) {
					dotViewsList.get(i).setImageResource(
							i == position ? R.drawable.dot_focus : R.drawable.dot_blur);
				}
			}
		});
	}

	private class SlidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageViewsList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so an identity check is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView view = imageViewsList.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

}
