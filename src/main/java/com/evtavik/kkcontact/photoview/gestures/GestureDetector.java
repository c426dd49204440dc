/*
 * Common contract for gesture detectors: touch events are fed in, scaling and dragging state can
 * be queried, and results go to the listener that was set.
 */
package com.evtavik.kkcontact.photoview.gestures;

import android.view.MotionEvent;

/**
 * 
 * 作为手势识别的父接口
 * 
 */
public interface GestureDetector {

	boolean onTouchEvent(MotionEvent ev);

	boolean isScaling();

	boolean isDragging();

	void setOnGestureListener(OnGestureListener onGestureListener);

}
