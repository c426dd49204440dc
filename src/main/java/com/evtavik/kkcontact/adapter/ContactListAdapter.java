/*
 * Binds ContactBean rows to contact_list_item views for a contact list with an alphabetic index
 * and a love-contact selection mode. initAlphaData runs at construction and in updateDataList; it
 * maps each first sort-key letter to the first position holding it and hands that map to the
 * QuickAlphabeticBar, so jumps land right only if the list is sorted by sort key. getView fills in
 * missing contact ids and phone numbers from the system contacts provider. It then chooses an
 * avatar and marks love contacts known to appUser. Checkbox changes update appUser's temporary
 * love contacts and are reported to the activity through the handler using ContactListActivity's
 * LOVE_CONTACT codes.
 */
package com.evtavik.kkcontact.adapter;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtavik.kkcontact.ContactListActivity;
import com.evtavik.kkcontact.R;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.ContactBean;
import com.evtavik.kkcontact.model.LoveRecordVo;
import com.evtavik.kkcontact.util.PhoneNumberFormatter;
import com.evtavik.kkcontact.util.PictureUtil;
import com.evtavik.kkcontact.view.QuickAlphabeticBar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactListAdapter extends BaseAdapter {
    private Context ctx;

    
    private List<ContactBean> list;
    
    /**
     * When true, getView shows a checkbox on every row whose number is not already a stored love
     * contact.
     */
    private boolean loveContactEditMode = false;
        
    private LayoutInflater inflater;
    
    /**
     * Maps a letter, or "#" for anything that is not an ASCII letter, to the first list position
     * whose sort key starts with it.
     */
    private HashMap<String, Integer> alphaIndexer;
    
    private QuickAlphabeticBar mAlphabeticBar;
    
    private String[] sections;
    
    private AppUserInfo appUser;
    
   
    private Handler loveConcatSetHandler;
    
    /**
     * Friend records as JSON. A record is linked to a contact when its phone field equals the
     * bean's formatted number.
     */
    List<JSONObject> friendsList;

    
    /**
     * The list is kept by reference, not copied, so remove() and any caller changes act on the
     * same list.
     */
    public ContactListAdapter(Context context, List<ContactBean> list, QuickAlphabeticBar alpha, AppUserInfo appUser, List<JSONObject> src, Handler handler) {
        this.ctx =context;
        this.inflater =LayoutInflater.from(context);
        this.list = list;
        mAlphabeticBar = alpha;
        this.appUser = appUser;
        friendsList = src;
        
        loveConcatSetHandler = handler;

        initAlphaData(list, alpha);
    }
    
    public void setAppUser(AppUserInfo appUser) {
        this.appUser = appUser;
    }
    
    private void initAlphaData(List<ContactBean> list, QuickAlphabeticBar alpha) {
        alphaIndexer = new HashMap<String, Integer>();
        sections = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            String currentStr = getAlpha(list.get(i).getSortKey());
            // Only the first occurrence is kept. For example, sort keys "Adam", "Amy", "Bob" give
            // A→0 and B→2.
            if (!alphaIndexer.containsKey(currentStr)) {
                alphaIndexer.put(currentStr,i);
            }
        }
        Set<String> sectionLetters = alphaIndexer.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        // String order puts "#" before the letters because '#' sorts below 'A'.
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
        alpha.setAlphaIndexer(alphaIndexer);
    }
    
    public void setLoveContactEditMode(boolean loveContactEditMode) {
        this.loveContactEditMode = loveContactEditMode;
    }
    
    /**
     * Replacing the list through this method rebuilds the letter index before notifying, so the
     * alphabet bar stays in step with the rows.
     */
    public void updateDataList(List<ContactBean> newList) {
        this.list = newList;
        initAlphaData(list, mAlphabeticBar);
        this.notifyDataSetChanged();
    }
    
    public int getCount() {
        return list.size();
    }
    
    public Object getItem(int position) {
        return list.get(position);
    }
    
    public long getItemId(int position) {
        return position;
    }

    /**
     * Neither rebuilds the letter index nor notifies the view; the caller must trigger the
     * refresh.
     */
    public void remove(int index) {
        list.remove(index);
    }
    
    public static class ViewHolder {
        TextView alpha;

        public ContactBean bean;
        ImageView contactImage;
        TextView name;
        TextView number;        
        CheckBox love_contact_checkbox;
        View love_match_icon;
    }
    
    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

         ViewHolder holder;
        // The listener is attached once per inflated view and then reused across recycling. It
        // reads its bean from the checkbox tag, which is why setTag below must run before
        // setChecked.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_list_item, null);
            holder = new ViewHolder();
            holder.contactImage = (ImageView) convertView.findViewById(R.id.qcb);
            holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
            holder.name  = (TextView) convertView.findViewById(R.id.name);
            holder.love_contact_checkbox = (CheckBox) convertView.findViewById(R.id.love_contact_checkbox);
            holder.love_match_icon = convertView.findViewById(R.id.love_match_icon);
            
            holder.love_contact_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ContactBean bean = (ContactBean) buttonView.getTag();
                    
                    if (isChecked) {
                        // Only numbers that pass isCellPhoneInChina can be selected; anything else
                        // is unchecked again and LOVE_CONTACT_WRONG_NUM is sent.
                        if (bean.getPhoneNum() != null && PhoneNumberFormatter.isCellPhoneInChina(bean.getPhoneNum())) {
                            try{
                                // Any exception thrown while adding is reported as
                                // LOVE_CONTACT_OVER and the box is reset.
                                appUser.addTempLoveContact(bean.getContactId(), bean.getPhoneNum());
                                loveConcatSetHandler.sendEmptyMessage(ContactListActivity.LOVE_CONTACT_ADD);
                            } catch (Exception e) {
                                // setChecked(false) inside the listener fires it again with
                                // isChecked false, which also runs removeTempLoveContact and sends
                                // LOVE_CONTACT_REMOVE.
                                buttonView.setChecked(false);
                                loveConcatSetHandler.sendEmptyMessage(ContactListActivity.LOVE_CONTACT_OVER);
                            }
                        }else {
                            buttonView.setChecked(false);
                            loveConcatSetHandler.sendEmptyMessage(ContactListActivity.LOVE_CONTACT_WRONG_NUM);
                        }
                    } else {
                        appUser.removeTempLoveContact(bean.getContactId(), bean.getPhoneNum());
                        loveConcatSetHandler.sendEmptyMessage(ContactListActivity.LOVE_CONTACT_REMOVE);
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //显示号码，一个联系人可能有多个号码；
        ContactBean bean = list.get(position);
        // A contact id of 0 marks a bean that has not been resolved yet. initContactBean maps its
        // raw contact id to the aggregate id and lookup key.
        if (bean.getContactId() == 0) {
            initContactBean(ctx, bean);
        }        
        // The number is looked up once and cached on the bean, so later binds of this row skip the
        // provider query.
        if (bean.getHasPhoneNumber() && bean.getPhoneNum() == null) {
            bean.setPhoneNum(this.getFirstPhoneNumber(ctx, bean));
        }
        String username = bean.getDisplayName();
        String userNumber = bean.getPhoneNum();

        holder.name.setText(username);
        holder.bean = bean;
        holder.love_contact_checkbox.setTag(bean);
        
        // A photo id of 0 means there is no device photo. The friends list is then searched
        // without stopping early, so the last record with the same formatted number wins.
        if (0L == bean.getPhotoId()) {
            for(JSONObject o: this.friendsList) {
                if (o.optString("phone").equals(bean.getFormattedNumber())) {
                    bean.setUser(o.toString());
                }
            }             
    
            if (bean.getUser() != null) {
                JSONObject user = null;
                try {
                    user = new JSONObject(bean.getUser());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                String thumbnail = user.optString("thumbnail");
                
                if ( !thumbnail.equals("")) {
                    ImageLoader.getInstance().displayImage( thumbnail, holder.contactImage);                
                }else {
                    // The default drawable is loaded on first need and shared by every row that
                    // lacks a thumbnail.
                    if (this.mDefaultAvatar == null) {
                        this.mDefaultAvatar = ctx.getResources().getDrawable(R.drawable.touxiang);
                    }                
                    holder.contactImage.setImageDrawable(mDefaultAvatar);
                }
            }else {
                if (this.mDefaultAvatar == null) {
                    this.mDefaultAvatar = ctx.getResources().getDrawable(R.drawable.touxiang);
                }                
                holder.contactImage.setImageDrawable(mDefaultAvatar);
            }
        } else {
            // With a device photo, the image comes from the contact's URI through PictureUtil.
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, bean.getContactId());
            Bitmap contactPhoto = PictureUtil.getContactPhoto(ctx.getContentResolver(), uri);
            holder.contactImage.setImageBitmap(contactPhoto);
        }
        

        String currentStr = getAlpha(bean.getSortKey());
        // Position 0 is compared against " ", which getAlpha never returns, so the first row
        // always shows its letter header; later rows show one only when their letter differs from
        // the row above.
        String previewStr = (position - 1) >= 0 ? getAlpha(list.get(position - 1).getSortKey()) : " ";
        if (!previewStr.equals(currentStr)) {
            holder.alpha.setVisibility(View.VISIBLE);
            holder.alpha.setText(currentStr);
        } else {
            holder.alpha.setVisibility(View.GONE);
        }
        
        if (this.loveContactEditMode) {
            holder.love_contact_checkbox.setVisibility(View.VISIBLE);
            // Every bound row starts unchecked. A number already stored as a love contact hides
            // its box with INVISIBLE, and one in the temporary selection is checked again.
            holder.love_contact_checkbox.setChecked(false);
            if (userNumber != null) {
                if (this.appUser.inDBLoveContacts(userNumber)){
                    holder.love_contact_checkbox.setVisibility(View.INVISIBLE);
                }else if(this.appUser.inTmpLoveContacts(bean.getContactId(), userNumber)){
                    holder.love_contact_checkbox.setChecked(true);
                }
            }
        }else {
            holder.love_contact_checkbox.setVisibility(View.GONE);
        }
        // The heart is hidden first because recycled views may still show it from an earlier row.
        holder.love_match_icon.setVisibility(View.GONE);
        if (userNumber != null && this.appUser.inDBLoveContacts(userNumber)) {            
            LoveRecordVo[] loveContacts = this.appUser.getLoveContacts();
            if ( loveContacts != null) {
                for(LoveRecordVo vo : loveContacts) {
                    // Stored love records hold formatted numbers, so the row's number is formatted
                    // before comparing. heart_each is used when getHasMatch is true and
                    // heart_slide otherwise, and the first match ends the search.
                    if (vo.getPhoneNumber().equals(PhoneNumberFormatter.formatPhoneNum(userNumber))) {
                        holder.love_match_icon.setVisibility(View.VISIBLE);
                        ImageView imageV = (ImageView) holder.love_match_icon;
                        if (vo.getHasMatch()) {
                            imageV.setImageResource(R.drawable.heart_each);
                        }else{
                            imageV.setImageResource(R.drawable.heart_slide);
                        }
                        break;
                    }
                }
            }
        }
        return convertView;
    }

    Drawable mDefaultAvatar;
    
    /**
     * get the first letter of an contact's sort key to show an alpha
     */
    public String getAlpha(String str) {
        // The key is trimmed before its first character is taken, so " bob" gives "B". Only A–Z
        // and a–z count as letters; a key starting with a digit or a CJK character gives "#".
        if (str == null) {
            return "#";
        }

        if (str.trim().length() == 0) {
            return "#";
        }

        char c = str.trim().substring(0, 1).charAt(0);
        Pattern pattern = Pattern.compile("^[A-Za-z]+$");
        if (pattern.matcher(c + "").matches()) {
            return (c + "").toUpperCase();
        } else {
            return "#";
        }
    }
    
    /**
     * Returns the number of the first row that is already a stored love contact if one exists.
     * Otherwise it returns the first China cell number found, or else the last number read. It
     * returns "" when the contact has no phone rows.
     */
    private String getFirstPhoneNumber(Context context, ContactBean contactBean){

        ContentResolver cr = context.getContentResolver();
        Cursor phones = cr.query( 
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, 
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", 
                new String[] { String.valueOf(contactBean.getContactId()) }, 
                null); 
        String phoneNumber = "", cellPhone = "";
        
        boolean hasCellPhone = false;

        if (phones.getCount() > 0) { 
            while (phones.moveToNext()) {
                phoneNumber = phones.getString(phones.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                
                // Breaking here with hasCellPhone false makes the method return this stored number
                // instead of any cell number seen earlier.
                if (this.appUser.inDBLoveContacts(phoneNumber)){
                    hasCellPhone = false;
                    break;
                }
                
                if ( !hasCellPhone && PhoneNumberFormatter.isCellPhoneInChina(phoneNumber) ) {
                    hasCellPhone = true;
                    cellPhone = phoneNumber;
                }                
            }

        }
        phones.close();
        
        return hasCellPhone ? cellPhone : phoneNumber;
    }
    
    /**
     * Resolves a raw contact id to its aggregate contact id and lookup key. When no raw row
     * matches, the contact id falls back to the raw id and the lookup key stays "".
     */
    private void initContactBean(Context context, ContactBean contactBean) {
        int raw_contact_id = contactBean.getRawContactId();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor;
        cursor = cr.query(
                ContactsContract.RawContacts.CONTENT_URI, 
                new String[] { ContactsContract.RawContacts.CONTACT_ID },
                ContactsContract.RawContacts._ID + "=?", 
                new String[] { String.valueOf(raw_contact_id)}, null);

        int contact_id = raw_contact_id;
        String lookUpKey = "";
        if (cursor.moveToFirst()) {
            contact_id = cursor.getInt(0);
            Cursor subCursor = cr.query( 
                    ContactsContract.Contacts.CONTENT_URI, 
                    new String[]{ ContactsContract.Contacts.LOOKUP_KEY }, 
                    ContactsContract.Contacts._ID + "=?", 
                    new String[] { String.valueOf(contact_id) },
                    null); 
            if (subCursor.moveToFirst()) {
                lookUpKey = subCursor.getString(
                        subCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            }
            subCursor.close();
        }
        cursor.close();

        contactBean.setContactId(contact_id);
        contactBean.setLookUpKey(lookUpKey);

    }

    /**
     * Counts the rows in the Contacts table; an empty result leaves the total at 0.
     */
    private long getContactTotal(Context context) {

        ContentResolver cr = context.getContentResolver();
        Cursor contactsCursor = cr.query(
                ContactsContract.Contacts.CONTENT_URI, 
                new String[]{ ContactsContract.Contacts._ID }, 
                null, null, null);
        long total = 0l;
        if (contactsCursor.moveToFirst()) {
            total = contactsCursor.getCount();

        }
        contactsCursor.close();
        return total;
    }


}
