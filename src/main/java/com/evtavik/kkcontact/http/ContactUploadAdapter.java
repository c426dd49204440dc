/*
 * Converts one contact from the Android contacts provider into a JSON object for upload, and
 * attaches the contact photo as a separate multipart file part. populdateContactUploadJson queries
 * every Data row for the contact id and passes each row to populdateContactField, which offers the
 * row to a chain of field handlers. Each handler first checks the row's mimetype column and
 * returns false on a mismatch, so the row moves on to the next handler. Multi-valued kinds append
 * label/value objects to a per-key array that is created on first use, so one JSONObject builds up
 * state across all rows. Per-kind MimeTypePropertyConfig objects name the columns and map type
 * codes to server labels through ContactsCommonDataType.
 */
package com.evtavik.kkcontact.http;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.evtavik.kkcontact.model.ContactBean;
import com.evtavik.kkcontact.util.ContactsCommonDataType;
import com.evtavik.kkcontact.util.PictureUtil;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUploadAdapter {

    /**
     * The config objects are stateless and are reused for every row of every contact this adapter
     * handles.
     */
    private MimeTypePropertyConfig phonePropertyConfig = new PhoneMimeTypePropertyConfig();
    private MimeTypePropertyConfig emailPropertyConfig = new EmailMimeTypePropertyConfig();
    private MimeTypePropertyConfig addressPropertyConfig = new AddressMimeTypePropertyConfig();
    private MimeTypePropertyConfig imPropertyConfig = new ImMimeTypePropertyConfig();
    private MimeTypePropertyConfig relationPropertyConfig = new RelationMimeTypePropertyConfig();
    private MimeTypePropertyConfig websitePropertyConfig = new WebSiteMimeTypePropertyConfig();
    private MimeTypePropertyConfig eventPropertyConfig = new EventMimeTypePropertyConfig();

    /**
     * Supplies the ContentResolver for both the data query and the photo lookup, so it must be
     * non-null before any populate call.
     */
    private Context context = null;

    public ContactUploadAdapter(Context context){
        this.context = context;
    }

    private ContentResolver getContentResolver(){
       return this.context.getContentResolver();
    }

    /**
     * Populate the Json Object type Contact field with the data row the cursor points at.
     * @param cursor  Read contact data
     * @param json    Contact field
     * @return        whether the row matched one of the handled fields
     */
    public boolean populdateContactField(int contactId,Cursor cursor,JSONObject json,Map<String,Part> additionalParaMap,boolean needphoto) throws JSONException {
        // When needphoto is true the photo is tried on every row, but dataOfContactPhoto only adds
        // it while the json has no "photo" key, so at most one part is added per json object.
        if(needphoto) {
            dataOfContactPhoto(contactId, cursor, json, additionalParaMap);
        }
        // The || chain stops at the first handler that returns true. Every handler tests a
        // different mimetype, so at most one of them writes for a given row. Rows of any other
        // kind, such as photo or group rows, fall through every handler and the method returns
        // false.
        boolean hasCompleted = (
                structureNameProperty(cursor,json)||
                nickNameProperty(cursor,json)||
                organizationProperty(cursor,json)||
                addressProperty(cursor,json,"address")||
                commonProperty(cursor,json,phonePropertyConfig,"phone")||
                commonProperty(cursor,json,emailPropertyConfig,"email")||
                commonProperty(cursor,json,imPropertyConfig,"im")||
                commonProperty(cursor, json, relationPropertyConfig, "related_names") ||
                commonProperty(cursor, json, websitePropertyConfig, "website") ||
                (dateOfEventProperty(cursor,json,"date_of_event"))||
                noteProperty(cursor,json));
        return hasCompleted;
    }
    /**
     * Populate the Json Object type Contact field with the contacts provider data.
     * @param contact Contacts contract item bean contain all data of the specified contact
     * @return Json Object type of the contact data
     */
    public JSONObject populdateContactUploadJson(ContactBean contact,Map<String,Part> additionalParaMap) throws JSONException {
       /*step1:according to contact id, query data of contact from the contacts provider*/
        JSONObject json = new JSONObject();
        // A null projection returns all columns, including the mimetype, data1 to data10 and
        // PHOTO_ID columns that the handlers read. Data.CONTACT_ID matches the rows of every raw
        // contact merged into this contact.
        Cursor cursor = null;
        cursor = this.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + "=?", new String[]{String.valueOf(contact.getContactId())},null);

        /*step2:put data to json object*/
        while (cursor.moveToNext()) {
            // Passes false so the photo is not handled once per row inside the loop; it is handled
            // once below, on the last row.
            this.populdateContactField(contact.getContactId(),cursor,json,additionalParaMap,false);
        }
        // The photo id is read from the contact-level PHOTO_ID column, so any row serves.
        // moveToLast returns false on an empty cursor, which skips the photo when the contact has
        // no data rows.
        if (cursor.moveToLast()) {
            this.dataOfContactPhoto(contact.getContactId(), cursor, json, additionalParaMap);
        }
        // The cursor is closed only after the photo step, because that step still reads from it.
        cursor.close();
        // Logs the whole payload, including names, numbers and addresses, at info level.
        Log.i(this.getClass().getSimpleName(),json.toString());
        return json;
    }

    /**
     * Populate the Json Object type Contact field with data of contact's photo
     * @param cursor   Read  all contact data
     * @param json     Contact field
     * @return         false when the json already holds the photo or the photo cannot be decoded
     */
    private boolean dataOfContactPhoto(int contactid,Cursor cursor,JSONObject json,Map<String,Part> additionalParaMap) throws JSONException {
        boolean hasCompleted = false;
        // opt returns null when the key is absent, so a json that already holds a photo is left
        // unchanged and the method returns false.
        if(json.opt("photo") == null) {
            long photoIndex = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.PHOTO_ID));
            // A PHOTO_ID of 0 means the contact has no photo; the method still returns true in
            // that case, with no part added.
            if (photoIndex != 0) {
                Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactid);
                Bitmap photoBitmap = PictureUtil.getContactPhoto(context.getContentResolver(), personUri);
                if(photoBitmap==null){
                   return false;
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Re-encodes the bitmap as JPEG at quality 100, whatever format the provider
                // stored it in.
                photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] photoBytes = bos.toByteArray();
                // For contact 42 the name is "photo_42". The same string serves as the part name,
                // the part's file name, the map key and the json value, so the json entry points
                // to the uploaded part.
                String photo = "photo_"+contactid;
                FilePart photoPart = new FilePart(photo, new ByteArrayPartSource(photo, photoBytes), "image/jpeg", "ISO-8859-1");
                // Writes into the caller's map. A second photo for the same contact id replaces
                // the earlier part under the same key.
                additionalParaMap.put(photo, photoPart);
                json.put("photo",photo);
            }
           hasCompleted = true;
        }

        return hasCompleted;
    }

    /**
     * Converts a contact date to json data of "date of event"; a birthday goes to its own key.
     * @param dateOfeventCursor   Read all "date of event" field data of the specified contact.
     * @param json                Contact field.
     */
    private boolean dateOfEventProperty(Cursor dateOfeventCursor,JSONObject json,String serverKey) throws JSONException {
        boolean isCorrectMineType = mimeTypeMatch(dateOfeventCursor, eventPropertyConfig.getMimeType());

        if (!isCorrectMineType) {
            return false;
        }

        // optJSONArray returns null both when the key is missing and when it holds something other
        // than an array, and either case starts a new array.
        JSONArray datesOfEvent = json.optJSONArray(serverKey);

        if(datesOfEvent == null){
            datesOfEvent =  new JSONArray();
            json.put(serverKey,datesOfEvent);
        }
        int typeIndex = dateOfeventCursor.getColumnIndex(eventPropertyConfig.getTypeColumnName());
        // The type column is read as text and compared with the decimal text of TYPE_BIRTHDAY,
        // because the provider stores the integer type in a string-typed data column.
        String eventType = dateOfeventCursor.getString(typeIndex);

        if(eventType.equals(String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY))){
            // A birthday is written as the raw start date string under its own key rather than
            // into the event array. If there are several birthday rows, the last one read wins.
            json.put("birthday",dateOfeventCursor.getString(dateOfeventCursor.getColumnIndex(eventPropertyConfig.getValueColumnName())));
        }
        else{
            // Any other event type becomes a label/value object, built the same way as phones and
            // emails, with the start date in data1 as the value.
            JSONObject jsonEle = commonPropertyJson(dateOfeventCursor,eventPropertyConfig);
            datesOfEvent.put(jsonEle);
        }

        if(datesOfEvent.length()>0) {
            json.put("date_of_event",datesOfEvent);
        }
        return true;
    }


   /**
    * Converts a contact date to json data of "address".
    * @param addressCursor    Read all address field data of the specified contact.
    * @param json             Contact field.
    * @param serverKey        json key.
    */
  private boolean addressProperty(Cursor addressCursor,JSONObject json,String serverKey) throws JSONException {
      // Only rows of the StructuredPostal mimetype reach the address fields below.
      boolean isCorrectMineType = mimeTypeMatch(addressCursor, addressPropertyConfig.getMimeType());

      if (!isCorrectMineType) {
          return false;
      }

      JSONObject value=null;
      JSONArray addresses = json.optJSONArray(serverKey);

      if(addresses == null){
          addresses =  new JSONArray();
          json.put(serverKey,addresses);
      }

      int typeIndex = addressCursor.getColumnIndex(addressPropertyConfig.getTypeColumnName());
      int labelIndex = addressCursor.getColumnIndex(addressPropertyConfig.getTypeLabelColumnName());
      String token= addressCursor.getString(typeIndex);
      String labelVal = addressCursor.getString(labelIndex);
      // Uses the same type, label and config mapping as commonPropertyJson, but it builds a nested
      // object of address parts instead of a single value.
      String type= addressPropertyConfig.typeForServer(token,labelVal);
      JSONObject jsonEle = new JSONObject();
      value = new JSONObject();
      jsonEle.put("label",type);
      // These are the StructuredPostal columns: data4 street, data9 postcode, data7 city, data10
      // country and data8 region. A null cell makes org.json drop that key from the value object.
      value.put("Street",addressCursor.getString(addressCursor.getColumnIndex("data4")));
      value.put("ZIP",addressCursor.getString(addressCursor.getColumnIndex("data9")));
      value.put("City", addressCursor.getString(addressCursor.getColumnIndex("data7")));
      value.put("CountryCode",addressCursor.getString(addressCursor.getColumnIndex("data10")));
      value.put("State",addressCursor.getString(addressCursor.getColumnIndex("data8")));
      jsonEle.put("value",value);
      addresses.put(jsonEle);
      return true;
  }

   /**
    * Converts a contact date to json data of "organization".
    * @param organizationCursor   Read all organization field data of the specified contact.
    * @param json                 Contact field.
    */
    private boolean organizationProperty(Cursor organizationCursor,JSONObject json) throws JSONException {
        // Organization is single-valued here: data1 company, data4 title and data5 department are
        // written as top-level keys, so a later organization row overwrites an earlier one.
        boolean isCorrectMineType = mimeTypeMatch(organizationCursor, "vnd.android.cursor.item/organization");

        if (!isCorrectMineType) {
            return false;
        }

        json.put("organization",organizationCursor.getString(organizationCursor.getColumnIndex("data1")));
        json.put("job_title",organizationCursor.getString(organizationCursor.getColumnIndex("data4")));
        json.put("department",organizationCursor.getString(organizationCursor.getColumnIndex("data5")));
        return true;
    }


    /**
     * Converts a contact date to json data of "note"
     * @param noteCursor  Read all "note" field data of the specified contact.
     * @param json        Contact field.
     */
    private boolean noteProperty(Cursor noteCursor,JSONObject json) throws JSONException {
        boolean isCorrectMineType = mimeTypeMatch(noteCursor, "vnd.android.cursor.item/note");

        if (!isCorrectMineType) {
            return false;
        }

        // The note is a top-level key; if a contact has several note rows, the last row read wins.
        json.put("note", noteCursor.getString(noteCursor.getColumnIndex("data1")));

        return true;
    }


    /**
     * Converts a contact date to json data of "nickName"
     * @param nickNameCursor  Read all "nickName" field data of the specified contact.
     * @param json            Contact field.
     */
    private boolean nickNameProperty(Cursor nickNameCursor,JSONObject json) throws JSONException {
        boolean isCorrectMineType = mimeTypeMatch(nickNameCursor, "vnd.android.cursor.item/nickname");

        if (!isCorrectMineType) {
            return false;
        }

        // Nickname is kept as a single top-level value, so with several nickname rows the last row
        // read wins.
        json.put("nick_name", nickNameCursor.getString(nickNameCursor.getColumnIndex("data1")));

        return true;
    }

    /**
     * Checks the mime type of a cursor.
     * @param cursor    cursor.
     * @param mimeType  specified mime type.
     * @return          whether the current row has the specified mime type
     */
    private boolean mimeTypeMatch(Cursor cursor,String mimeType){
        // getColumnIndex returns -1 when the cursor has no mimetype column; in that case every
        // handler reports no match.
        int idx = cursor.getColumnIndex("mimetype");
        if(idx>-1) {
            // Calling equals on the expected constant gives false when the cell is null, with no
            // exception.
            return mimeType.equals(cursor.getString(idx));
        }
        return false;
    }

    /**
     * Converts a contact date to json data of "structureName"
     * @param structureNameCursor  Read all "structureName" field data of the specified contact.
     * @param json                 Contact field.
     */
    private boolean structureNameProperty(Cursor structureNameCursor,JSONObject json) throws JSONException {

        // Only the structured-name row fills the name keys. Each put replaces the key, and a null
        // cell removes it, because org.json drops a key when put is given null.
        boolean isCorrectMineType = mimeTypeMatch(structureNameCursor, "vnd.android.cursor.item/name");

        if (!isCorrectMineType) {
            return false;
        }

        // StructuredName columns: data2 given, data3 family, data5 middle, data4 prefix, data6
        // suffix, data7 phonetic given, data9 phonetic family, data8 phonetic middle.
        json.put("first_name", structureNameCursor.getString(structureNameCursor.getColumnIndex("data2")));
        json.put("last_name", structureNameCursor.getString(structureNameCursor.getColumnIndex("data3")));
        json.put("middle_name", structureNameCursor.getString(structureNameCursor.getColumnIndex("data5")));
        json.put("prefix", structureNameCursor.getString(structureNameCursor.getColumnIndex("data4")));
        json.put("suffix", structureNameCursor.getString(structureNameCursor.getColumnIndex("data6")));
        json.put("first_name_phonetic", structureNameCursor.getString(structureNameCursor.getColumnIndex("data7")));
        json.put("last_name_phonetic", structureNameCursor.getString(structureNameCursor.getColumnIndex("data9")));
        json.put("middle_name_phonetic", structureNameCursor.getString(structureNameCursor.getColumnIndex("data8")));

        return true;
    }


   /**
    * Describes the column layout of one data kind: which generic data column holds the type code,
    * the value and the custom label, plus how to turn the type and label into the server's label
    * string.
    */
   private interface MimeTypePropertyConfig {
       public String typeForServer(String type, String typeLabel);
       public String getTypeColumnName();
       public String getValueColumnName();
       public String getMimeType();
       public String getTypeLabelColumnName();
   }

    /**
     * Phone rows keep the number in data1, the integer type in data2 and the custom label in
     * data3.
     */
    protected class PhoneMimeTypePropertyConfig implements MimeTypePropertyConfig {
        public String typeForServer(String type, String label){
              return ContactsCommonDataType.phoneTypeForServer(type, label);
        }
        public String getTypeColumnName(){
            return "data2";
        }
        public String getValueColumnName(){
            return "data1";
        }
        public String getMimeType(){
            return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        }
        public String getTypeLabelColumnName(){
            return "data3";
        }
    }

    protected class EmailMimeTypePropertyConfig implements MimeTypePropertyConfig {
        public String typeForServer(String type, String label){
            return ContactsCommonDataType.emailTypeForServer(type, label);
        }
        public String getTypeColumnName(){
            return "data2";
        }
        public String getValueColumnName(){
            return "data1";
        }
        public String getMimeType(){
            return ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
        }
        public String getTypeLabelColumnName(){
            return "data3";
        }
    }

    /**
     * For IM rows the type column is data5, the protocol column, so the server label reflects the
     * messaging protocol rather than the home or work type held in data2.
     */
    protected class ImMimeTypePropertyConfig implements MimeTypePropertyConfig {
        public String typeForServer(String type, String label){
            return ContactsCommonDataType.imProtocolForServer(type, label);
        }
        public String getTypeColumnName(){
            return "data5";
        }
        public String getValueColumnName(){
            return "data1";
        }
        public String getMimeType(){
            return ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE;
        }
        public String getTypeLabelColumnName(){
            return "data3";
        }
    }

    /**
     * Only the type and label columns and the mimetype are read for addresses; addressProperty
     * reads the address parts itself and never uses data1, the formatted address.
     */
    protected class AddressMimeTypePropertyConfig implements MimeTypePropertyConfig {
        public String typeForServer(String type, String label){
            return ContactsCommonDataType.addressTypeForServer(type, label);
        }
        public String getTypeColumnName(){
            return "data2";
        }
        public String getValueColumnName(){
            return "data1";
        }
        public String getMimeType(){
            return ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
        }
        public String getTypeLabelColumnName(){
            return "data3";
        }
    }

    protected class RelationMimeTypePropertyConfig implements MimeTypePropertyConfig {
        public String typeForServer(String type, String label){
            return ContactsCommonDataType.relationTypeForServer(type, label);
        }
        public String getTypeColumnName(){
            return "data2";
        }
        public String getValueColumnName(){
            return "data1";
        }
        public String getMimeType(){
            return ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE;
        }
        public String getTypeLabelColumnName(){
            return "data3";
        }
    }

    protected class WebSiteMimeTypePropertyConfig implements MimeTypePropertyConfig {
        public String typeForServer(String type, String label){
            return ContactsCommonDataType.webSiteTypeForServer(type,label);
        }
        public String getTypeColumnName(){
            return "data2";
        }
        public String getValueColumnName(){
            return "data1";
        }
        public String getMimeType(){
            return ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE;
        }
        public String getTypeLabelColumnName(){
            return "data3";
        }
    }

    /**
     * Event rows keep the start date in data1 and the event type in data2. dateOfEventProperty
     * also reads data2 to pick out birthdays.
     */
    protected class EventMimeTypePropertyConfig implements MimeTypePropertyConfig {
         public String typeForServer(String type, String label){
             return ContactsCommonDataType.eventTypeForServer(type,label);
         }
        public String getTypeColumnName(){
            return "data2";
        }
        public String getValueColumnName(){
            return "data1";
        }
        public String getMimeType(){
            return ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE;
        }
        public String getTypeLabelColumnName(){
            return "data3";
        }

    }


    /**
     * Generic handler for the multi-valued kinds: on a mimetype match it appends one label/value
     * object per row to the array under serverKey, so a contact with three phone rows gets three
     * entries in "phone".
     */
    private boolean commonProperty(Cursor commonFieldCursor,JSONObject json,MimeTypePropertyConfig config,String serverKey) throws JSONException {
        boolean isCorrectMineType = mimeTypeMatch(commonFieldCursor, config.getMimeType());
        if (!isCorrectMineType) {
            return false;
        }

        JSONArray arrayValue;
        arrayValue = json.optJSONArray(serverKey);
        // The array is stored in the json as soon as it is created, so later rows find it again
        // through optJSONArray and append to the same instance.
        if(arrayValue==null){
            arrayValue = new JSONArray();
            json.put(serverKey, arrayValue);
        }

        JSONObject jsonEle = commonPropertyJson(commonFieldCursor,config);
        arrayValue.put(jsonEle);
        return true;
    }

    /**
     * Builds one label/value object from the current row, using the columns the config names. For
     * example, a phone row with data2 "2", data3 null and data1 "555-0100" gives label =
     * phoneTypeForServer("2", null) and value "555-0100".
     */
    private JSONObject commonPropertyJson(Cursor commonFieldCursor,MimeTypePropertyConfig config) throws JSONException {
        int typeIndex = commonFieldCursor.getColumnIndex(config.getTypeColumnName());
        int valueIndex = commonFieldCursor.getColumnIndex(config.getValueColumnName());
        int labelIndex = commonFieldCursor.getColumnIndex(config.getTypeLabelColumnName());
        String token= commonFieldCursor.getString(typeIndex);
        String labelVal = commonFieldCursor.getString(labelIndex);
        String valueVal = commonFieldCursor.getString(valueIndex);
        // The raw type code and the custom label both go to the config's mapping, which decides
        // how a custom label is reflected in the server label.
        String type = config.typeForServer(token,labelVal);
        JSONObject jsonEle = new JSONObject();
        jsonEle.put("label",type);
        // If the value cell is null, org.json omits the "value" key, and the object holds only the
        // label.
        jsonEle.put("value",valueVal);
        return jsonEle;
    }
}
