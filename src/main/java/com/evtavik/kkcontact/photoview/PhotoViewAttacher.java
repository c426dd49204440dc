/*
 * Adds pinch zoom, drag and fling to an ImageView by switching it to matrix scaling and rewriting
 * its image matrix. ScaleDragGestureDetector reports drag, scale and fling, and a platform
 * GestureDetector catches single taps. Each change goes into mSuppMatrix, checkMatrixBounds
 * corrects it, and the product with mBaseMatrix is set on the view. update refits and clears the
 * zoom, and onGlobalLayout calls it whenever the view's bounds or drawable change.
 */
package com.evtavik.kkcontact.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.OverScroller;

import com.evtavik.kkcontact.photoview.gestures.GestureDetector;
import com.evtavik.kkcontact.photoview.gestures.OnGestureListener;
import com.evtavik.kkcontact.photoview.gestures.ScaleDragGestureDetector;

/**
 * 
 * 让ImageView里的图片可以双指缩放、拖动和快速滑动。
 * 图片先按FIT_CENTER摆放（mBaseMatrix），用户的缩放和拖动记在mSuppMatrix里。
 * 
 */
public class PhotoViewAttacher implements View.OnTouchListener, OnGestureListener,
		ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * 点击图片区域（整个View）时回调，x、y是点击处在View里的坐标
	 */
	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}

	/**
	 * These limits apply to the mSuppMatrix scale, so 1.0 is the fitted size and 3.0 is three
	 * times that.
	 */
	private static final float MIN_SCALE = 1.0f;
	private static final float MAX_SCALE = 3.0f;

	/**
	 * Records which horizontal image edges are reached, as set by checkMatrixBounds. It is BOTH
	 * when the image is no wider than the view and NONE while neither edge is reached.
	 */
	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	private final ImageView mImageView;
	private final GestureDetector mScaleDragDetector;
	private final android.view.GestureDetector mTapDetector;

	private final Matrix mBaseMatrix = new Matrix();
	/**
	 * Scratch objects reused on every call, so a returned draw matrix or display rect is
	 * overwritten by the next call.
	 */
	private final Matrix mDrawMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final RectF mDisplayRect = new RectF();
	private final float[] mMatrixValues = new float[9];

	private int mScrollEdge = EDGE_BOTH;

	// 上次摆放图片时ImageView的位置和图片，变了就重新摆放
	private int mIvTop, mIvRight, mIvBottom, mIvLeft;
	private Drawable mLastDrawable;

	private FlingRunnable mCurrentFlingRunnable;
	private OnViewTapListener mViewTapListener;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		imageView.setOnTouchListener(this);
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		imageView.setScaleType(ScaleType.MATRIX);

		mScaleDragDetector = new ScaleDragGestureDetector(imageView.getContext());
		mScaleDragDetector.setOnGestureListener(this);

		mTapDetector = new android.view.GestureDetector(imageView.getContext(),
				new android.view.GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						if (mViewTapListener != null) {
							mViewTapListener.onViewTap(mImageView, e.getX(), e.getY());
						} else if (mImageView.getParent() instanceof View) {
							// 没有设置点击回调时，点击交给父View，和没有缩放时一样
							((View) mImageView.getParent()).performClick();
						}
						return true;
					}
				});

		// Fits whatever drawable the view holds now; if the view has no size yet, onGlobalLayout
		// refits once layout assigns one.
		update();
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		mViewTapListener = listener;
	}

	/**
	 * 图片换了以后调用：按新图片重新摆放，并清除之前的缩放和拖动
	 */
	public void update() {
		mLastDrawable = mImageView.getDrawable();
		updateBaseMatrix(mLastDrawable);
		// Because the user matrix is cleared here, any drawable or layout change also discards the
		// current zoom and position.
		mSuppMatrix.reset();
		checkAndDisplayMatrix();
	}

	@Override
	public void onGlobalLayout() {
		final int top = mImageView.getTop();
		final int right = mImageView.getRight();
		final int bottom = mImageView.getBottom();
		final int left = mImageView.getLeft();

		// Compares against the last fitted state, so layout passes that change nothing do not
		// reset the user's zoom.
		if (mImageView.getDrawable() != mLastDrawable || top != mIvTop || bottom != mIvBottom
				|| left != mIvLeft || right != mIvRight) {
			mIvTop = top;
			mIvRight = right;
			mIvBottom = bottom;
			mIvLeft = left;
			update();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (mImageView.getDrawable() == null) {
			return false;
		}
		ViewParent parent = v.getParent();
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// 先不让父View（如ViewPager）抢走事件，拖到图片边缘时再放开
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			// A finger landing stops a running fling, so the image halts under it.
			cancelFling();
		}
		// Every event reaches tap detection. The return value comes from the scale/drag detector,
		// which reports every event as handled.
		mTapDetector.onTouchEvent(ev);
		return mScaleDragDetector.onTouchEvent(ev);
	}

	@Override
	public void onDrag(float dx, float dy) {
		if (mScaleDragDetector.isScaling()) {
			return;
		}
		mSuppMatrix.postTranslate(dx, dy);
		checkAndDisplayMatrix();

		ViewParent parent = mImageView.getParent();
		if (parent != null) {
			// checkMatrixBounds has just refreshed mScrollEdge. With the left edge reached, a
			// rightward drag of at least 1px lets the ViewPager take over, while a leftward drag
			// keeps panning the image.
			if (mScrollEdge == EDGE_BOTH || (mScrollEdge == EDGE_LEFT && dx >= 1f)
					|| (mScrollEdge == EDGE_RIGHT && dx <= -1f)) {
				parent.requestDisallowInterceptTouchEvent(false);
			}
		}
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
		mCurrentFlingRunnable = new FlingRunnable(mImageView.getContext());
		mCurrentFlingRunnable.fling(getImageViewWidth(), getImageViewHeight(), (int) velocityX,
				(int) velocityY);
		mImageView.post(mCurrentFlingRunnable);
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		// For example, a current scale of 2.5 and a factor of 1.5 give a target of 3.75. That is
		// clamped to 3, so the applied factor is 1.2 about the pinch focus.
		float scale = getScale();
		float target = scale * scaleFactor;
		if (target > MAX_SCALE) {
			target = MAX_SCALE;
		}
		if (target < MIN_SCALE) {
			target = MIN_SCALE;
		}
		float factor = target / scale;
		mSuppMatrix.postScale(factor, factor, focusX, focusY);
		checkAndDisplayMatrix();
	}

	private float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	private void cancelFling() {
		if (mCurrentFlingRunnable != null) {
			mCurrentFlingRunnable.cancelFling();
			mCurrentFlingRunnable = null;
		}
	}

	private Matrix getDrawMatrix() {
		// The base matrix is applied first and then the user matrix, so the user's zoom and pan
		// act on the already fitted image.
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		return mDrawMatrix;
	}

	private RectF getDisplayRect(Matrix matrix) {
		Drawable d = mImageView.getDrawable();
		if (d == null) {
			return null;
		}
		mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(mDisplayRect);
		return mDisplayRect;
	}

	private void checkAndDisplayMatrix() {
		// checkMatrixBounds adds its correction to mSuppMatrix first, so the draw matrix built
		// afterwards already includes it.
		if (checkMatrixBounds()) {
			mImageView.setImageMatrix(getDrawMatrix());
		}
	}

	/**
	 * 图片比View小时居中，比View大时不留空边；同时记下横向是否到了边缘
	 */
	private boolean checkMatrixBounds() {
		final RectF rect = getDisplayRect(getDrawMatrix());
		if (rect == null) {
			return false;
		}
		final float height = rect.height(), width = rect.width();
		float deltaX = 0, deltaY = 0;

		final int viewHeight = getImageViewHeight();
		if (height <= viewHeight) {
			// For example, with view height 800, image height 600 and top at 50, deltaY = (800 -
			// 600) / 2 - 50 = 50. That moves the top to 100, which centres the image.
			deltaY = (viewHeight - height) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		}

		final int viewWidth = getImageViewWidth();
		if (width <= viewWidth) {
			deltaX = (viewWidth - width) / 2 - rect.left;
			mScrollEdge = EDGE_BOTH;
		} else if (rect.left > 0) {
			deltaX = -rect.left;
			mScrollEdge = EDGE_LEFT;
		} else if (rect.right < viewWidth) {
			deltaX = viewWidth - rect.right;
			mScrollEdge = EDGE_RIGHT;
		} else {
			mScrollEdge = EDGE_NONE;
		}

		mSuppMatrix.postTranslate(deltaX, deltaY);
		return true;
	}

	private void updateBaseMatrix(Drawable d) {
		if (d == null) {
			return;
		}
		final float viewWidth = getImageViewWidth();
		final float viewHeight = getImageViewHeight();
		final int drawableWidth = d.getIntrinsicWidth();
		final int drawableHeight = d.getIntrinsicHeight();

		mBaseMatrix.reset();
		RectF src = new RectF(0, 0, drawableWidth, drawableHeight);
		RectF dst = new RectF(0, 0, viewWidth, viewHeight);
		// For example, a 2000x1000 drawable in a 1000x1000 view is scaled by 0.5 to 1000x500 and
		// placed 250 from the top.
		mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
	}

	private int getImageViewWidth() {
		return mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
	}

	private int getImageViewHeight() {
		return mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
	}

	/**
	 * 快速滑动后图片继续滚动一段，滚动范围不超出图片
	 */
	private class FlingRunnable implements Runnable {

		private final OverScroller mScroller;
		private int mCurrentX, mCurrentY;

		public FlingRunnable(Context context) {
			mScroller = new OverScroller(context);
		}

		public void cancelFling() {
			mScroller.forceFinished(true);
		}

		public void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
			final RectF rect = getDisplayRect(getDrawMatrix());
			if (rect == null) {
				return;
			}

			// Scroller positions measure how far the view has scrolled into the image, which is
			// the negated display-rect left and top.
			final int startX = Math.round(-rect.left);
			final int minX, maxX, minY, maxY;
			if (viewWidth < rect.width()) {
				minX = 0;
				maxX = Math.round(rect.width() - viewWidth);
			} else {
				// When the image is no larger than the view on this axis, a zero-width range keeps
				// the fling from moving it that way.
				minX = maxX = startX;
			}

			final int startY = Math.round(-rect.top);
			if (viewHeight < rect.height()) {
				minY = 0;
				maxY = Math.round(rect.height() - viewHeight);
			} else {
				minY = maxY = startY;
			}

			mCurrentX = startX;
			mCurrentY = startY;

			if (startX != maxX || startY != maxY) {
				mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
			}
		}

		@Override
		public void run() {
			if (mScroller.isFinished()) {
				return;
			}
			if (mScroller.computeScrollOffset()) {
				final int newX = mScroller.getCurrX();
				final int newY = mScroller.getCurrY();

				// The scroll position and the image move in opposite directions: scrolling from
				// 100 to 130 translates the image by -30.
				mSuppMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
				checkAndDisplayMatrix();

				mCurrentX = newX;
				mCurrentY = newY;

				// Reposted for each animation frame until the scroller finishes or cancelFling
				// forces it to stop.
				ViewCompat.postOnAnimation(mImageView, this);
			}
		}
	}

}
