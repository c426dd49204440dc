package com.evtavik.kkcontact.clipimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evtavik.kkcontact.photoview.PhotoViewAttacher;

/**
 * 裁剪区：图片可缩放拖动，上面画一个居中的正方形裁剪框，框外变暗；
 * clip()取出框内的图像
 */
public class ClipImageLayout extends RelativeLayout {

	private ImageView mImageView;
	private PhotoViewAttacher mAttacher;
	// 裁剪框离左右两边的距离
	private int mHorizontalPadding;
	private final Paint mPaint = new Paint();

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHorizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
				getResources().getDisplayMetrics());

		mImageView = new ImageView(context);
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mAttacher = new PhotoViewAttacher(mImageView);
		setWillNotDraw(false);
	}

	public void setImageBitmap(Bitmap bitmap) {
		mImageView.setImageBitmap(bitmap);
		mAttacher.update();
	}

	/**
	 * 裁剪框内的图像
	 */
	public Bitmap clip() {
		int width = mImageView.getWidth();
		int height = mImageView.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mImageView.draw(new Canvas(bitmap));
		int frame = width - 2 * mHorizontalPadding;
		return Bitmap.createBitmap(bitmap, mHorizontalPadding, (height - frame) / 2, frame, frame);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		int frame = width - 2 * mHorizontalPadding;
		int top = (height - frame) / 2;

		// 框外半透明遮罩
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.parseColor("#aa000000"));
		canvas.drawRect(0, 0, width, top, mPaint);
		canvas.drawRect(0, top + frame, width, height, mPaint);
		canvas.drawRect(0, top, mHorizontalPadding, top + frame, mPaint);
		canvas.drawRect(width - mHorizontalPadding, top, width, top + frame, mPaint);

		// 白色边框
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(2);
		canvas.drawRect(mHorizontalPadding, top, width - mHorizontalPadding, top + frame, mPaint);
	}

}
