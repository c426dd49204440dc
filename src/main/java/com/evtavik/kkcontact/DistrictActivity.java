/*
 * Lets the user pick a location by drilling down a region hierarchy stored in the bundled
 * chinaDivision.sqlite database. Each tap records the chosen name at the current level, then
 * reloads the list with that row's children. When a tapped row has no children, the filled
 * KKLocation is returned with result code 1001 and "result" 1. getData fills districtList and the
 * name list together, so a row position maps to both.
 */
package com.evtavik.kkcontact;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.evtavik.kkcontact.data.AssetsDatabaseManager;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.District;
import com.evtavik.kkcontact.model.KKLocation;

import java.util.ArrayList;
import java.util.List;

public class DistrictActivity extends Activity implements View.OnClickListener{
	
	private ListView listView;
	/**
	 * District objects kept in the same order as districtStrList; getData appends, so this list
	 * must be cleared before each reload.
	 */
	List districtList;
	List<String> districtStrList;
	SQLiteDatabase db;
	ArrayAdapter adapter;
	
	/**
	 * Parent id whose children getData lists; it starts at "1" and becomes the tapped row's
	 * location_id.
	 */
	String fatherId;//父级id
	
	KKLocation location;
	/**
	 * Levels above 2 match no case, so no field is set, but the drill-down still descends.
	 */
	int regionType;//当前等级 0 省 1 市 2 区域
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KKContactApplication application = ((KKContactApplication)getApplication());
		setContentView(R.layout.activity_district);
		
		
		districtList = new ArrayList<District>();

		location = new KKLocation();
		regionType = 0;
		fatherId = "1";
		listView = (ListView) findViewById(R.id.district_list);
		
		districtStrList = new ArrayList<String>();
		districtStrList.addAll(getData());
		adapter =  new ArrayAdapter<String>(
	            this,
	            android.R.layout.simple_list_item_1,
	            districtStrList);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//选定location
				District district = (District) districtList.get(position);
				switch (regionType) {
					case 0://由省转入
						location.setProvince(district.getDistrict());
						break;
					case 1://由市转入
						location.setCity(district.getDistrict());
						break;
					case 2://由区域转入
						location.setDistrict(district.getDistrict());
						break;
					
				default:
					break;
				}
				// For example, a tap at level 0 sets the province, moves to level 1 and lists the
				// rows whose father_id is that province's location_id.
				regionType++;
				fatherId = district.getLocationId();
				districtList.clear();
				districtStrList.clear();
				districtStrList.addAll(getData());
				// No children means the tapped row is a leaf, so its location_id becomes the
				// location's id and the result is returned.
				if(districtStrList.size()==0){
					location.setLocationId(district.getLocationId());
					Intent intent = new Intent();
					intent.putExtra("result",1);
					Bundle bundle = new Bundle();
					bundle.putSerializable("location", DistrictActivity.this.location);
					intent.putExtras(bundle);
					setResult(1001, intent);
					finish();
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Opens the database once, lazily through AssetsDatabaseManager, and lists the rows whose
	 * father_id matches. It appends a District per row to districtList and returns the names in
	 * the same order, closing the cursor afterwards.
	 */
	private List<String> getData(){
		if(db == null){
			AssetsDatabaseManager.initManager(getApplication());//初始化管理
			AssetsDatabaseManager mg = AssetsDatabaseManager.getManager();//获取管理对象，因为数据库需要通过管理对象才能够获取
			db = mg.getDatabase("chinaDivision.sqlite");
		}
		
		// fatherId is passed as a bound argument rather than concatenated into the SQL.
		Cursor cursor = db.rawQuery("select * from locations where father_id=?",new String[]{fatherId});
		List<String> data = new ArrayList<String>();
		while(cursor.moveToNext()){//循环移动到下一行
			District district = new District();
			district.setDistrict(cursor.getString(cursor.getColumnIndex("district")));
			district.setLocationId(cursor.getString(cursor.getColumnIndex("location_id")));
			districtList.add(district);
			String name = cursor.getString(cursor.getColumnIndex("district"));
			data.add(name);
			
		}
		cursor.close();
		return data;
	}
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		switch (vid) {
		case android.R.layout.simple_list_item_1:
		Toast.makeText(this, "notice",
				Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);


	}

	protected AppUserInfo getAppUserInfo(){
		AppUserInfo appUserInfo = ((KKContactApplication)getApplication()).getLoginAppUserInfo();
		return appUserInfo;
	}
	

	/**
	 * Returns 1001 with "result" 0, which tells a cancel apart from the "result" 1 sent when a
	 * leaf is chosen.
	 */
	public void back(View v){
		Intent intent = new Intent();
		intent.putExtra("result",0);
		setResult(1001, intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		back(null);
	};
}
