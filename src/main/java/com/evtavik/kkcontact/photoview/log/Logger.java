/*
 * Logging contract with debug, error, info, verbose and warning levels. Each level takes a tag and
 * a message, with an optional throwable, and returns an int.
 */
package com.evtavik.kkcontact.photoview.log;

/**
 * 
 * 记录日志的统一接口
 * 
 */
public interface Logger {

	int d(String TAG, String msg);

	int d(String TAG, String msg, Throwable tr);

	int e(String TAG, String msg);

	int e(String TAG, String msg, Throwable tr);

	int i(String TAG, String msg);

	int i(String TAG, String msg, Throwable tr);

	int v(String TAG, String msg);

	int v(String TAG, String msg, Throwable tr);

	int w(String TAG, String msg);

	int w(String TAG, String msg, Throwable tr);

}
