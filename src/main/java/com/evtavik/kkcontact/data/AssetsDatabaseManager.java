package com.evtavik.kkcontact.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 打开随应用发布在assets中的数据库: 第一次使用时复制到应用的数据库目录, 之后直接打开.
 */
public class AssetsDatabaseManager {

	private static AssetsDatabaseManager mInstance = null;

	private Context context;
	// 已经打开的数据库
	private Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

	public static void initManager(Context context) {
		if (mInstance == null) {
			mInstance = new AssetsDatabaseManager(context);
		}
	}

	public static AssetsDatabaseManager getManager() {
		return mInstance;
	}

	private AssetsDatabaseManager(Context context) {
		this.context = context;
	}

	/**
	 * 取得assets中名为dbfile的数据库(只读).
	 */
	public SQLiteDatabase getDatabase(String dbfile) {
		if (databases.get(dbfile) != null) {
			return databases.get(dbfile);
		}
		File file = context.getDatabasePath(dbfile);
		if (!file.exists()) {
			if (!copyAssetsToFilesystem(dbfile, file)) {
				return null;
			}
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		databases.put(dbfile, db);
		return db;
	}

	private boolean copyAssetsToFilesystem(String assetsSrc, File des) {
		Log.i(getClass().getSimpleName(), "copy " + assetsSrc + " to " + des.getPath());
		File tmp = new File(des.getPath() + ".tmp");
		InputStream istream = null;
		OutputStream ostream = null;
		try {
			des.getParentFile().mkdirs();
			istream = context.getAssets().open(assetsSrc);
			ostream = new FileOutputStream(tmp);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = istream.read(buffer)) > 0) {
				ostream.write(buffer, 0, length);
			}
			ostream.close();
			ostream = null;
			// 复制完整后才改名, 中断的复制不会被当作数据库打开
			return tmp.renameTo(des);
		} catch (IOException e) {
			e.printStackTrace();
			tmp.delete();
			return false;
		} finally {
			try {
				if (istream != null) {
					istream.close();
				}
				if (ostream != null) {
					ostream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
