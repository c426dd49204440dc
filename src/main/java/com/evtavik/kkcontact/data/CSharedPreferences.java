/*
 * Reads and writes single string or int values in named private SharedPreferences files. The table
 * argument picks the file on every call.
 */
package com.evtavik.kkcontact.data;

import android.content.Context;
import android.content.SharedPreferences;

public class CSharedPreferences {
	private SharedPreferences sp;
	public SharedPreferences.Editor spEditor;
	private Context context;
	
	public CSharedPreferences(Context context) {
		this.context = context;
	}
	
	public String getString(String table, String key) {
		sp = context.getSharedPreferences(table, Context.MODE_PRIVATE);
		
		// A missing key yields an empty string.
		return sp.getString(key, "");
	}
	
	public int getInt(String table, String key) {
		sp = context.getSharedPreferences(table, Context.MODE_PRIVATE);
		
		// A missing key yields 0, which looks the same as a stored 0.
		return sp.getInt(key, 0);
	}

	/**
	 * commit() writes synchronously and returns false if the write failed.
	 */
	public boolean setString(String table, String key, String value) {
		sp = context.getSharedPreferences(table, Context.MODE_PRIVATE);
		// Each setter call replaces the public spEditor field, so it only holds the editor of the
		// most recent write.
		spEditor = sp.edit();
		spEditor.putString(key, value);
		
		return spEditor.commit();
	}
	
	public boolean setInt(String table, String key, int value) {
		sp = context.getSharedPreferences(table, Context.MODE_PRIVATE);
		spEditor = sp.edit();
		spEditor.putInt(key, value);
		
		return spEditor.commit();
	}
}
