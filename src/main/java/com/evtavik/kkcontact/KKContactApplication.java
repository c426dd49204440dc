/*
 * Application object that starts the shared image loader and the push service at launch, and
 * rebuilds the logged-in user from a JSON record kept in the private "kk_contact_private_data"
 * preferences. Activities call getLoginAppUserInfo whenever they need the user's id or token, and
 * each call parses the stored JSON afresh, so a record saved under "login_app_user" is seen by the
 * very next call.
 */
package com.evtavik.kkcontact;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.LoveRecordVo;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KKContactApplication extends Application {
	
	/**
	 * Returns null when no user is stored or when the stored JSON can't be parsed; otherwise
	 * returns a new AppUserInfo on every call.
	 */
	public AppUserInfo getLoginAppUserInfo(){
		SharedPreferences sharedPref = getSharedPreferences("kk_contact_private_data", Context.MODE_PRIVATE);
		String appUserJSON = sharedPref.getString("login_app_user", null);
		AppUserInfo result = null;
		if(appUserJSON != null){
			try {
				JSONObject jsonObject = new JSONObject(appUserJSON);
				result = new AppUserInfo();
				result.setId(jsonObject.optInt("id"));
				result.setSex(jsonObject.optInt("sex"));
				result.setPhone(jsonObject.optString("phone"));
				result.setNickName(jsonObject.optString("nickname"));
				result.setAvatar(jsonObject.optString("avatar"));
				result.setBalance(jsonObject.optDouble("balance"));
				result.setThumbnail(jsonObject.optString("thumbnail"));
				result.setProvince(jsonObject.optString("province"));
				result.setCity(jsonObject.optString("city"));
				result.setDistrict(jsonObject.optString("district"));
				result.setOpenId(jsonObject.optString("openid"));
				result.setFrom(jsonObject.optString("from"));
				result.setAccessTokenJson(jsonObject.optString("access_token_json"));	
				// The count and fee fields default to 0 when missing; the other optInt and
				// optDouble reads fall back to the JSON library's own defaults.
				result.setLoveLeft(jsonObject.optInt("loves_left_count",0));
				result.setContactsCount(jsonObject.optInt("contacts_count", 0));
				result.setReleaseCount(jsonObject.optInt("release_count", 0));
				result.setSoldCount(jsonObject.optInt("sold_count", 0));
				result.setBoughtCount(jsonObject.optInt("bought_count", 0));
				result.setFee(jsonObject.optDouble("fee", 0D));
				JSONArray loveContacts = jsonObject.optJSONArray("loves");
				// The love contacts are set only when the "loves" array has at least one entry;
				// they are gathered in a HashSet, so the order of the array is not kept.
				if(loveContacts != null && loveContacts.length() > 0){
					int size = loveContacts.length();
					Set<LoveRecordVo> lrvos = new HashSet<LoveRecordVo>();
					JSONObject loveContact = null;
					for(int i=0;i<size;i++){
						loveContact = loveContacts.getJSONObject(i);
						LoveRecordVo lrvo = new LoveRecordVo(loveContact);
						lrvos.add(lrvo);
					}
					Log.i(getClass().getSimpleName(), "lovecontact size in appuserinfo:"+lrvos.size());
					result.setLoveContacts(lrvos.toArray(new LoveRecordVo[lrvos.size()]));
				}
			} catch (JSONException e) {
				e.printStackTrace();	
				// Any bad entry, including a non-object in "loves", discards the whole result
				// instead of returning a partly filled user.
				result = null;
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initImageLoaderConfig();
		PushManager.getInstance().initialize(this.getApplicationContext());
	}
	
	/**
	 * Images are cached both in memory (up to 8 MiB) and on disk (up to 50 MiB or 100 files, named
	 * by hash code). They load on 4 threads one step below normal priority.
	 */
	private void initImageLoaderConfig(){
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
		ImageLoaderConfiguration config =new ImageLoaderConfiguration.Builder(getApplicationContext())
			.defaultDisplayImageOptions(defaultOptions)
			.threadPoolSize(4) 
			.threadPriority(Thread.NORM_PRIORITY - 1)
			.memoryCacheSize(8 * 1024 * 1024)
			.diskCacheSize(50 * 1024 * 1024)
			.diskCacheFileCount(100)
			.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
			.build();
		ImageLoader.getInstance().init(config);
	}
	
}
