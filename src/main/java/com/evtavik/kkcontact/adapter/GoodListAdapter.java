/*
 * Shows item or order records, each a map of string fields, as list rows. Each row has text
 * fields, a thumbnail that fades in when it did not come from the memory cache, an avatar, a flag
 * shown for status 0 and an order-status label. The constructor copies the given entries, while
 * refresh replaces the list with the caller's list itself and notifies the view. Rows are inflated
 * anew on each getView, so visibility changes never carry over to other rows.
 */
package com.evtavik.kkcontact.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtavik.kkcontact.R;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GoodListAdapter extends BaseAdapter {

	/**
	 * Static, so all instances share the context passed to the most recent constructor.
	 */
	private static Context context = null;
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();

	public GoodListAdapter(Context cxt, ArrayList<HashMap<String, String>> list) {
		context = cxt;
		for (int i=0; i < list.size(); i++)
		{
			this.list.add(list.get(i));
		}
	}

	/**
	 * Unlike the constructor, this keeps a reference to result rather than copying it.
	 */
	public void refresh(ArrayList<HashMap<String, String>> result){
		list = result;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int i) {
		return list.get(i);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = View.inflate(context, R.layout.good_list, null);

		String str_name = list.get(position).get("name");
		TextView name = (TextView)convertView.findViewById(R.id.name);
		name.setText(str_name);

		String str_price = list.get(position).get("price");
		TextView price = (TextView)convertView.findViewById(R.id.price);
		price.setText(str_price);

		String str_nickname = list.get(position).get("nickname");
		TextView nickname = (TextView)convertView.findViewById(R.id.nickname);
		nickname.setText(str_nickname);

		String thumbnail = list.get(position).get("thumbnail");
		ImageView image = (ImageView)convertView.findViewById(R.id.image);
		if(thumbnail != null && !thumbnail.equals("")) {
			// Checked before displayImage so the result reflects the cache state before this load;
			// a memory-cache hit then shows without the fade.
			final Boolean isInCache = isImageAvailableInCache(thumbnail);
			ImageLoader.getInstance().displayImage(thumbnail, image, new ImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view) {}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (!isInCache) { //缓存中没有，所以这次加载是从网络，加载透明渐变动画
			            Log.i("onLoadingComplete","animation");
			            Animation fadeImage = AnimationUtils.loadAnimation(context, R.anim.gradually);
			            view.startAnimation(fadeImage);
			        }
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {}
			});
		}

		// Every entry needs a numeric "status" value, because a missing or non-numeric one makes
		// parseInt throw. A value of 0 reveals the good_status view.
		if(Integer.parseInt(list.get(position).get("status")) == 0) {
			convertView.findViewById(R.id.good_status).setVisibility(View.VISIBLE);
		}

		String avatar = list.get(position).get("avatar");
		if(avatar != null && !avatar.equals("")){
			ImageLoader.getInstance().displayImage(list.get(position).get("avatar"), (ImageView)convertView.findViewById(R.id.avatar));
		}
		
		TextView status = (TextView)convertView.findViewById(R.id.status);
        // Without an "order_status" key the label is hidden, and a value of 0 hides it too. Values
        // 1 to 3 each set a fixed label, and any other value leaves the layout's default text.
        if (list.get(position).containsKey("order_status")) {
        	int order_status = Integer.parseInt(list.get(position).get("order_status"));
        	switch(order_status) {
        		case 0:
        			status.setVisibility(View.GONE);
        			break;
        		case 1:
        			status.setText("待发货");
        			break;
		        case 2:
        			status.setText("待收货");
        			break;
        		case 3:
        			status.setText("交易成功");
        			break;
        	}
        } else {
        	status.setVisibility(View.GONE);
        }
        

		return convertView;
	}

	 /**
	  * Scans every key of the loader's memory cache for one starting with the URL, so a prefix
	  * match counts as cached. With no memory cache it answers false, and its cost grows with the
	  * number of cached entries.
	  */
	 public static boolean isImageAvailableInCache(String url) {
	       MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();
	       if (memoryCache != null) {
	           for (String cacheUrl : memoryCache.keys()) {
	               if (cacheUrl.startsWith(url)) {
	            	   return true;
	               }
	           }
	       }
	       return false;
	 }
}
