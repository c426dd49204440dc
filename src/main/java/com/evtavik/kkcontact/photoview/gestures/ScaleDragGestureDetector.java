/*
 * Turns a raw MotionEvent stream into drag, fling and scale callbacks for one OnGestureListener.
 * Every event goes first to a platform ScaleGestureDetector, then the switch tracks a single
 * active pointer. That pointer's moves become drags once past the touch slop, and when it lifts,
 * the tracked velocity may become a fling.
 */
package com.evtavik.kkcontact.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * 
 * 识别拖动、快速滑动（fling）和双指缩放，结果交给OnGestureListener
 * 
 */
public class ScaleDragGestureDetector implements GestureDetector {

	private static final int INVALID_POINTER_ID = -1;

	private OnGestureListener mListener;

	private final ScaleGestureDetector mScaleDetector;

	/**
	 * The slop and the minimum fling velocity come from ViewConfiguration, already scaled for
	 * screen density.
	 */
	private final float mTouchSlop;
	private final float mMinimumVelocity;

	private VelocityTracker mVelocityTracker;
	private boolean mIsDragging;
	private int mActivePointerId = INVALID_POINTER_ID;
	private float mLastTouchX;
	private float mLastTouchY;

	public ScaleDragGestureDetector(Context context) {
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();

		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scaleFactor = detector.getScaleFactor();
						// Returning false makes ScaleGestureDetector keep accumulating from the
						// last handled event, so a bad factor never reaches the listener.
						if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
							return false;
						}
						if (mListener != null) {
							mListener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
						}
						return true;
					}
				});
	}

	@Override
	public void setOnGestureListener(OnGestureListener onGestureListener) {
		mListener = onGestureListener;
	}

	@Override
	public boolean isScaling() {
		return mScaleDetector.isInProgress();
	}

	@Override
	public boolean isDragging() {
		return mIsDragging;
	}

	private float getActiveX(MotionEvent ev) {
		int index = ev.findPointerIndex(mActivePointerId);
		// If the tracked pointer is not in the event, for example when the id is -1 after an up or
		// cancel, the first pointer is used.
		return ev.getX(index < 0 ? 0 : index);
	}

	private float getActiveY(MotionEvent ev) {
		int index = ev.findPointerIndex(mActivePointerId);
		return ev.getY(index < 0 ? 0 : index);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Fed before the switch, so isScaling already reflects this event when onDrag checks it.
		mScaleDetector.onTouchEvent(ev);

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mActivePointerId = ev.getPointerId(0);
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(ev);
			mLastTouchX = getActiveX(ev);
			mLastTouchY = getActiveY(ev);
			mIsDragging = false;
			break;

		case MotionEvent.ACTION_MOVE: {
			final float x = getActiveX(ev);
			final float y = getActiveY(ev);
			final float dx = x - mLastTouchX;
			final float dy = y - mLastTouchY;

			// For example, with a slop of 8 and a move of (6, 6) from the down point, the length
			// 8.49 starts the drag, and that first onDrag receives the whole (6, 6).
			if (!mIsDragging) {
				// 移动超过touch slop才算拖动
				mIsDragging = Math.sqrt((dx * dx) + (dy * dy)) >= mTouchSlop;
			}

			if (mIsDragging) {
				if (mListener != null) {
					mListener.onDrag(dx, dy);
				}
				// The last point advances only while dragging, so before the slop is passed dx and
				// dy keep measuring from the down point.
				mLastTouchX = x;
				mLastTouchY = y;

				if (mVelocityTracker != null) {
					mVelocityTracker.addMovement(ev);
				}
			}
			break;
		}

		case MotionEvent.ACTION_CANCEL:
			mActivePointerId = INVALID_POINTER_ID;
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;

		case MotionEvent.ACTION_UP:
			mActivePointerId = INVALID_POINTER_ID;
			if (mIsDragging && mVelocityTracker != null) {
				mLastTouchX = ev.getX();
				mLastTouchY = ev.getY();

				mVelocityTracker.addMovement(ev);
				// Units of 1000 give pixels per second, matching the minimum fling velocity.
				mVelocityTracker.computeCurrentVelocity(1000);

				final float vX = mVelocityTracker.getXVelocity();
				final float vY = mVelocityTracker.getYVelocity();

				if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity && mListener != null) {
					// 速度取反：手指向右滑，内容的滚动位置减小
					mListener.onFling(mLastTouchX, mLastTouchY, -vX, -vY);
				}
			}
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP: {
			// 抬起的是当前跟踪的手指时，改用另一根手指
			final int pointerIndex = ev.getActionIndex();
			final int pointerId = ev.getPointerId(pointerIndex);
			if (pointerId == mActivePointerId) {
				// For example, lifting the tracked finger at index 0 hands tracking to index 1;
				// lifting one at any other index hands it to index 0.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				mActivePointerId = ev.getPointerId(newPointerIndex);
				mLastTouchX = ev.getX(newPointerIndex);
				mLastTouchY = ev.getY(newPointerIndex);
			}
			break;
		}
		}

		return true;
	}

}
