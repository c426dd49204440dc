/*
 * Adapter that shows one chat entry per string map. Each row reads the display_name, time, body,
 * new_num and thumbnail keys into a newly inflated chat_list view. The avatar loads through
 * Universal Image Loader, and an unread badge appears only when the count is positive.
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

public class ChatListAdapter extends BaseAdapter {
    /**
     * This field is static, so every instance inflates rows with the context of whichever adapter
     * was constructed last.
     */
    private static Context context = null;
    
    private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    
    public ChatListAdapter(Context context, ArrayList<HashMap<String, String>> result) {
        ChatListAdapter.context = context;
        // The maps are copied into this adapter's own list, so later additions to the caller's
        // list do not appear; the map objects themselves stay shared.
        for (int i = 0; i < result.size(); i++) {
            this.list.add( result.get(i));
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int index, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, so each scroll
        // builds fresh views.
        View view = View.inflate(context, R.layout.chat_list, null);

        

        String displayName = list.get(index).get("display_name");
        
        ((TextView) view.findViewById(R.id.name)).setText(displayName);
        ((TextView) view.findViewById(R.id.time)).setText(list.get(index).get("time"));
        String body = list.get(index).get("body");
        ((TextView) view.findViewById(R.id.body)).setText(body);

        System.out.println(list.get(index).get("new_num") + "|");
        // parseInt needs new_num to be a whole-number string, e.g. "3" gives 3. A missing or
        // non-numeric value throws NumberFormatException out of getView.
        int newNum = Integer.parseInt(list.get(index).get("new_num"));
        
        String thumbnail = list.get(index).get("thumbnail");
        // A null or empty thumbnail leaves whatever avatar the chat_list layout defines.
        if ( thumbnail != null && !thumbnail.equals("")) {
            ImageLoader.getInstance().displayImage( list.get(index).get("thumbnail"), (ImageView) view.findViewById(R.id.avatar));                
        }
        
        
        
        System.out.println(newNum);
        // A count of zero or less hides the badge with INVISIBLE rather than GONE, so the row
        // keeps the same layout either way.
        if (newNum > 0) {
            ((TextView) view.findViewById(R.id.tooltip)).setText(String.valueOf(newNum));
            ((TextView) view.findViewById(R.id.tooltip)).setVisibility(View.VISIBLE);                
        }else {
            ((TextView) view.findViewById(R.id.tooltip)).setVisibility(View.INVISIBLE);
        }
        return view;
    }
    
}
