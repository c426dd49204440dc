/*
 * Creates and upgrades the local SQLite schema: c_message holds chat messages and c_user caches
 * contact profiles, both keyed by my_id and to_id.
 */
package com.evtavik.kkcontact.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CSQLite extends SQLiteOpenHelper {  
  
    public CSQLite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {  
        super(context, name, factory, version);  
    }
    
    public CSQLite(Context context, String name) {  
    	// Uses the default cursor factory and schema version 2. Raising this number makes
    	// onUpgrade run on existing databases.
    	this(context, name, null, 2);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {

		Log.i("create", "onCreate");
		
		db.execSQL("create table c_message(id INTEGER PRIMARY KEY AUTOINCREMENT,my_id varchar(30),to_id varchar(30),is_send tinyint(1),is_read tinyint(1),body text,datetime char(19))");
		db.execSQL("create table c_user(id INTEGER PRIMARY KEY AUTOINCREMENT,my_id varchar(30),to_id varchar(30),nickname varchar(30),display_name varchar(255),avatar varchar(255),thumbnail varchar(255),status text,datetime char(19),online INTEGER default 1)");
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("update", "onUpgrade");
		// Fresh installs already get online from onCreate, so only a version-1 database needs the
		// ALTER.
		if(oldVersion == 1 && newVersion >= 2){
			db.execSQL("ALTER TABLE c_user ADD COLUMN online INTEGER default 1");
		}
	}
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("xinye", "#############数据库降级了##############："+oldVersion);
		// The base SQLiteOpenHelper implementation throws here. Opening a database whose stored
		// version is above 2 therefore fails after this log line.
		super.onDowngrade(db, oldVersion, newVersion);
	}
}
