/*
 * Checks for and installs an app update. checkUpdate runs VersionAsync, which fetches a JSON
 * version record and compares its version_code with the installed one on the UI thread. A newer
 * code stores the download url and version name and shows the notice dialog, which leads to the
 * download dialog. The download dialog's DownloadApkThread writes the file and posts progress,
 * finish or failure messages to mHandler. apkUrl, versionName, apkFile, progress and cancelUpdate
 * are shared between these steps and threads.
 */
package com.evtavik.kkcontact.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evtavik.kkcontact.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测更新：向服务器询问最新版本，比安装的版本新时提示下载，下载完成后提示安装。
 */
public class UpdateManager {

	/**
	 * Message codes that the download thread posts to mHandler.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_FAIL = 3;

	private Context mContext;

	/* 新版本的下载地址和版本名 */
	private String apkUrl;
	private String versionName;

	private File apkFile;
	/**
	 * Percent from 0 to 100, written by the download thread and read when a DOWNLOAD message is
	 * handled.
	 */
	private int progress;
	/**
	 * Set by the cancel button. The download loop checks it after each chunk and stops without
	 * sending DOWNLOAD_FINISH, so no install prompt appears.
	 */
	private boolean cancelUpdate = false;

	private ProgressBar mProgress;
	private Dialog mDownloadDialog;

	/**
	 * Runs on the thread that created this manager, so dialogs and the progress bar are touched
	 * there and not from the download thread. mProgress and mDownloadDialog exist only after
	 * showDownloadDialog has run.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				showInstallDialog();
				break;
			case DOWNLOAD_FAIL:
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 检测软件更新
	 */
	public void checkUpdate() {
		new VersionAsync().execute();
	}

	private int getVersionCode() {
		// Stays 0 if the package lookup fails, which makes any positive server code count as
		// newer.
		int versionCode = 0;
		try {
			versionCode = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	private void showNoticeDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle("软件更新")
				.setMessage("发现新版本" + versionName + "，是否下载更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				})
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	private void showDownloadDialog() {
		View v = View.inflate(mContext, R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		// Made non-cancelable so only the cancel button closes it; that button also sets
		// cancelUpdate for the running thread.
		mDownloadDialog = new AlertDialog.Builder(mContext)
				.setTitle("正在更新")
				.setView(v)
				.setCancelable(false)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelUpdate = true;
					}
				}).create();
		mDownloadDialog.show();
		// Started only after the dialog and progress bar exist, since the thread's messages use
		// both.
		new DownloadApkThread().start();
	}

	private void showInstallDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle("软件更新")
				.setMessage("新版本已下载完成，是否安装？")
				.setPositiveButton("安装", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						installApk();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * 下载apk到外部文件目录（没有外部存储时用缓存目录）
	 */
	private class DownloadApkThread extends Thread {
		@Override
		public void run() {
			// Prefers app-specific external storage and falls back to the internal cache directory
			// when that is unavailable.
			File dir = mContext.getExternalFilesDir(null);
			if (dir == null) {
				dir = mContext.getCacheDir();
			}
			apkFile = new File(dir, "kkcontact_" + versionName + ".apk");
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl)
						.openConnection();
				conn.connect();
				// Can be -1 when the server sends no length; progress is then left unchanged.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte[] buf = new byte[1024];
				do {
					int numread = is.read(buf);
					// A read of zero or less means the stream has ended, which counts as a
					// finished download.
					if (numread <= 0) {
						mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
						break;
					}
					fos.write(buf, 0, numread);
					count += numread;
					if (length > 0) {
						// For example, 512000 of 2048000 bytes gives 25.
						progress = (int) (((float) count / length) * 100);
					}
					mHandler.sendEmptyMessage(DOWNLOAD);
				} while (!cancelUpdate);
				fos.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			}
		}
	}

	/**
	 * 读取服务器上的最新版本 {version_code, version_name, url}
	 */
	private class VersionAsync extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			StringBuffer url = new StringBuffer("http://www.brightshop.example/");
			url.append("api/version/android");
			Log.i(getClass().getSimpleName(), url.toString());
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url.toString())
						.openConnection();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						conn.getInputStream(), "UTF-8"));
				StringBuilder builder = new StringBuilder();
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					builder.append(line);
				}
				reader.close();
				// The whole body, with lines joined without separators, must be one JSON object;
				// IO or parse errors return null and no dialog is shown.
				return new JSONObject(builder.toString());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// optInt gives 0 when version_code is missing, so such a record never triggers the
			// notice.
			if (result != null && result.optInt("version_code") > getVersionCode()) {
				apkUrl = result.optString("url");
				versionName = result.optString("version_name");
				showNoticeDialog();
			}
		}
	}
}
