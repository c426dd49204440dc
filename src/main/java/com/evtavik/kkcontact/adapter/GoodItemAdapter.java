/*
 * Shows item records, each a map of string fields, as rows with a name, price, nickname and two
 * images loaded by URL. The constructor copies the entries into its own list, so later changes to
 * the caller's list do not show here. Each getView call inflates a fresh row and ignores
 * convertView, so no view state carries over between rows.
 */
package com.evtavik.kkcontact.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtavik.kkcontact.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GoodItemAdapter extends BaseAdapter{

	/**
	 * Static, so every instance shares it, and the context of the most recently constructed
	 * adapter is used for inflation by all of them.
	 */
	private static Context context = null;
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();

	public GoodItemAdapter(Context cxt, ArrayList<HashMap<String, String>> list) {
		context = cxt;
		for (int i=0; i < list.size(); i++)
		{
			this.list.add(list.get(i));
		}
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
		convertView = View.inflate(context, R.layout.good_item, null);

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
		// An image loads only for a nonempty URL; otherwise the image view keeps whatever the
		// layout gives it.
		if(thumbnail != null && !thumbnail.equals("")) {
			ImageLoader.getInstance().displayImage(list.get(position).get("thumbnail"), (ImageView)convertView.findViewById(R.id.image));
		}

		String avatar = list.get(position).get("avatar");
		if(avatar != null && !avatar.equals("")){
			ImageLoader.getInstance().displayImage(list.get(position).get("avatar"), (ImageView)convertView.findViewById(R.id.avatar));
		}

		return convertView;
	}

}
