/*
 * Stand-in for the phone's contacts provider (android.provider.ContactsContract, authority
 * "com.android.contacts"), which Robolectric does not have. It keeps raw contacts, their data
 * rows, the contacts that aggregate them and the aggregation exceptions in an in-memory SQLite
 * database, and answers only the URIs the app uses: Contacts (and contacts/#, contacts/#/photo),
 * RawContacts, Data, CommonDataKinds.Phone and AggregationExceptions.
 * Each new raw contact gets a contact of its own; TYPE_KEEP_TOGETHER joins two contacts into one.
 * Register it with Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts").
 */
package com.evtavik.kkcontact.stub;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class ContactsProviderStub extends ContentProvider {

	public static final String AUTHORITY = "com.android.contacts";

	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int CONTACTS_ID_PHOTO = 3;
	private static final int RAW_CONTACTS = 4;
	private static final int RAW_CONTACTS_ID = 5;
	private static final int DATA = 6;
	private static final int DATA_ID = 7;
	private static final int PHONES = 8;
	private static final int AGGREGATION_EXCEPTIONS = 9;

	/**
	 * Only these paths are matched, and any other throws IllegalArgumentException here, such as
	 * phone_lookup (PhoneLookup) or contacts/lookup, while the phone's provider serves them.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
		MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACTS_ID_PHOTO);
		MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
		MATCHER.addURI(AUTHORITY, "data", DATA);
		MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
		MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(AUTHORITY, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
	}

	private SQLiteOpenHelper helper;

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, null, null, 1); // in memory
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The tables have only the columns listed here. A projection or selection that names
			// any other ContactsContract column, such as starred or deleted, fails in SQLite,
			// whereas the phone's provider has those columns.
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " display_name TEXT, sort_key TEXT, photo_id INTEGER, lookup TEXT,"
					+ " has_phone_number INTEGER NOT NULL DEFAULT 0)");
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " contact_id INTEGER, account_name TEXT, account_type TEXT,"
					+ " display_name TEXT, sort_key TEXT, name_verified INTEGER NOT NULL DEFAULT 0)");
			StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
					+ " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0");
			for (int i = 1; i <= 14; i++) {
				data.append(", data").append(i).append(" TEXT");
			}
			data.append(", data15 BLOB)");
			db.execSQL(data.toString());
			db.execSQL("CREATE TABLE agg_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " type INTEGER NOT NULL, raw_contact_id1 INTEGER NOT NULL, raw_contact_id2 INTEGER NOT NULL,"
					+ " UNIQUE (raw_contact_id1, raw_contact_id2))");
			// Data rows as ContactsContract.Data shows them: with their contact's columns.
			db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
					+ " contacts.display_name AS display_name, contacts.sort_key AS sort_key,"
					+ " contacts.photo_id AS photo_id, contacts.lookup AS lookup,"
					+ " contacts.has_phone_number AS has_phone_number"
					+ " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
					+ " JOIN contacts ON raw_contacts.contact_id = contacts._id");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new DbHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub, while the phone's provider returns each URI's MIME type, for
		// example Contacts.CONTENT_TYPE for the contacts directory.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			table = "contacts";
			break;
		case CONTACTS_ID:
			table = "contacts";
			selection = where(selection, "_id=?");
			selectionArgs = args(selectionArgs, uri.getPathSegments().get(1));
			break;
		case CONTACTS_ID_PHOTO:
			// Contacts.Photo: the contact's photo row (its blob is Photo.PHOTO, data15)
			table = "view_data";
			selection = where(selection, "_id=(SELECT photo_id FROM contacts WHERE _id=?)");
			selectionArgs = args(selectionArgs, uri.getPathSegments().get(1));
			break;
		case RAW_CONTACTS:
			table = "raw_contacts";
			break;
		case RAW_CONTACTS_ID:
			table = "raw_contacts";
			selection = where(selection, "_id=?");
			selectionArgs = args(selectionArgs, uri.getLastPathSegment());
			break;
		case DATA:
			table = "view_data";
			break;
		case DATA_ID:
			table = "view_data";
			selection = where(selection, "_id=?");
			selectionArgs = args(selectionArgs, uri.getLastPathSegment());
			break;
		case PHONES:
			table = "view_data";
			selection = where(selection, "mimetype=?");
			selectionArgs = args(selectionArgs, Phone.CONTENT_ITEM_TYPE);
			break;
		case AGGREGATION_EXCEPTIONS:
			table = "agg_exceptions";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (projection != null) {
			projection = projection.clone();
			for (int i = 0; i < projection.length; i++) {
				if ("_count".equals(projection[i])) {
					projection[i] = "COUNT(*) AS _count";
				}
			}
		}
		return helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS: {
			// The phone's provider may join a new raw contact into an existing contact whose name
			// or number matches. Here no join happens until an aggregation exception with
			// TYPE_KEEP_TOGETHER is written.
			ContentValues contact = new ContentValues();
			contact.put("has_phone_number", 0);
			long contactId = db.insert("contacts", null, contact);
			ContentValues raw = new ContentValues(values);
			raw.put(RawContacts.CONTACT_ID, contactId);
			long rawId = db.insert("raw_contacts", null, raw);
			refreshContact(db, contactId);
			return ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
		}
		case DATA:
		case PHONES: {
			ContentValues row = new ContentValues(values);
			if (MATCHER.match(uri) == PHONES) {
				row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			}
			if (Phone.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))
					&& row.getAsString(Phone.NORMALIZED_NUMBER) == null) {
				row.put(Phone.NORMALIZED_NUMBER, normalizeNumber(row.getAsString(Phone.NUMBER)));
			}
			if (StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) {
				completeName(row);
			}
			long id = db.insert("data", null, row);
			if (id < 0) {
				return null;
			}
			refreshContact(db, contactOfRaw(db, row.getAsLong(Data.RAW_CONTACT_ID)));
			return ContentUris.withAppendedId(Data.CONTENT_URI, id);
		}
		case AGGREGATION_EXCEPTIONS:
			applyAggregationException(db, values);
			return uri;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String table;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			table = "raw_contacts";
			break;
		case RAW_CONTACTS_ID:
			table = "raw_contacts";
			selection = where(selection, "_id=?");
			selectionArgs = args(selectionArgs, uri.getLastPathSegment());
			break;
		case DATA:
			table = "data";
			break;
		case DATA_ID:
			table = "data";
			selection = where(selection, "_id=?");
			selectionArgs = args(selectionArgs, uri.getLastPathSegment());
			break;
		case AGGREGATION_EXCEPTIONS:
			// AggregationExceptions is written with updates (type, raw_contact_id1, raw_contact_id2)
			applyAggregationException(db, values);
			return 1;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String rawColumn = table.equals("data") ? "raw_contact_id" : "_id";
		List<Long> contactIds = new ArrayList<Long>();
		Cursor c = db.query(table, new String[] { rawColumn }, selection, selectionArgs, null, null, null);
		while (c.moveToNext()) {
			contactIds.add(contactOfRaw(db, c.getLong(0)));
		}
		c.close();
		int count = db.update(table, values, selection, selectionArgs);
		for (long contactId : contactIds) {
			refreshContact(db, contactId);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String table;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			table = "contacts";
			break;
		case CONTACTS_ID:
			table = "contacts";
			selection = where(selection, "_id=?");
			selectionArgs = args(selectionArgs, uri.getLastPathSegment());
			break;
		case RAW_CONTACTS:
			table = "raw_contacts";
			break;
		case RAW_CONTACTS_ID:
			table = "raw_contacts";
			selection = where(selection, "_id=?");
			selectionArgs = args(selectionArgs, uri.getLastPathSegment());
			break;
		case DATA:
			table = "data";
			break;
		case DATA_ID:
			table = "data";
			selection = where(selection, "_id=?");
			selectionArgs = args(selectionArgs, uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		List<long[]> rows = new ArrayList<long[]>(); // {_id, raw contact id, contact id}
		String rawColumn = table.equals("contacts") ? "0" : table.equals("data") ? "raw_contact_id" : "_id";
		Cursor c = db.query(table, new String[] { "_id", rawColumn }, selection, selectionArgs, null, null, null);
		while (c.moveToNext()) {
			long rawId = c.getLong(1);
			rows.add(new long[] { c.getLong(0), rawId, table.equals("contacts") ? c.getLong(0) : contactOfRaw(db, rawId) });
		}
		c.close();
		for (long[] row : rows) {
			String[] id = new String[] { String.valueOf(row[0]) };
			if (table.equals("data")) {
				db.delete("data", "_id=?", id);
			} else {
				// a contact goes with all its raw contacts, a raw contact with its data
				String rawIds = table.equals("contacts") ? "SELECT _id FROM raw_contacts WHERE contact_id=?" : "?";
				db.delete("data", "raw_contact_id IN (" + rawIds + ")", id);
				db.delete("agg_exceptions", "raw_contact_id1 IN (" + rawIds + ") OR raw_contact_id2 IN (" + rawIds + ")",
						new String[] { id[0], id[0] });
				db.delete("raw_contacts", table.equals("contacts") ? "contact_id=?" : "_id=?", id);
			}
			refreshContact(db, row[2]);
		}
		return rows.size();
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Adds a contact the way an app does: a RawContacts insert, then its StructuredName and Phone
	 * Data rows. Returns the new contact's id.
	 */
	public static long addContact(ContentResolver cr, String name, String... phones) {
		ContentValues values = new ContentValues();
		values.putNull(RawContacts.ACCOUNT_TYPE);
		values.putNull(RawContacts.ACCOUNT_NAME);
		long rawId = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, values));
		if (name != null) {
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawId);
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			values.put(StructuredName.DISPLAY_NAME, name);
			cr.insert(Data.CONTENT_URI, values);
		}
		for (String phone : phones) {
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawId);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, phone);
			values.put(Phone.TYPE, Phone.TYPE_MOBILE);
			cr.insert(Data.CONTENT_URI, values);
		}
		Cursor c = cr.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
				new String[] { RawContacts.CONTACT_ID }, null, null, null);
		c.moveToFirst();
		long contactId = c.getLong(0);
		c.close();
		return contactId;
	}

	private static String where(String selection, String condition) {
		return TextUtils.isEmpty(selection) ? condition : "(" + selection + ") AND " + condition;
	}

	private static String[] args(String[] selectionArgs, String arg) {
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] result = new String[n + 1];
		for (int i = 0; i < n; i++) {
			result[i] = selectionArgs[i];
		}
		result[n] = arg;
		return result;
	}

	private static long contactOfRaw(SQLiteDatabase db, long rawId) {
		Cursor c = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id=?", new String[] { String.valueOf(rawId) });
		long contactId = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return contactId;
	}

	/** Records an exception; TYPE_KEEP_TOGETHER moves the second contact's raw contacts into the first's. */
	private void applyAggregationException(SQLiteDatabase db, ContentValues values) {
		long raw1 = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1);
		long raw2 = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2);
		int type = values.getAsInteger(AggregationExceptions.TYPE);
		ContentValues row = new ContentValues();
		row.put("type", type);
		row.put("raw_contact_id1", raw1);
		row.put("raw_contact_id2", raw2);
		db.insertWithOnConflict("agg_exceptions", null, row, SQLiteDatabase.CONFLICT_REPLACE);
		long contact1 = contactOfRaw(db, raw1);
		long contact2 = contactOfRaw(db, raw2);
		// TYPE_KEEP_SEPARATE is only stored here and never splits a contact that already holds
		// both raw contacts, unlike the phone's provider, which separates them.
		if (type == AggregationExceptions.TYPE_KEEP_TOGETHER && contact1 != -1 && contact2 != -1 && contact1 != contact2) {
			ContentValues move = new ContentValues();
			move.put(RawContacts.CONTACT_ID, contact1);
			db.update("raw_contacts", move, "contact_id=?", new String[] { String.valueOf(contact2) });
			refreshContact(db, contact2);
			refreshContact(db, contact1);
		}
	}

	/**
	 * Recomputes a contact from its raw contacts: the name of the first raw contact that has one
	 * (name-verified ones first), sort key, photo, lookup key and has_phone_number. A contact
	 * without raw contacts is removed.
	 */
	private void refreshContact(SQLiteDatabase db, long contactId) {
		String[] id = new String[] { String.valueOf(contactId) };
		Cursor raws = db.rawQuery("SELECT _id FROM raw_contacts WHERE contact_id=? ORDER BY name_verified DESC, _id", id);
		if (raws.getCount() == 0) {
			raws.close();
			db.delete("contacts", "_id=?", id);
			return;
		}
		String name = null;
		StringBuilder lookup = new StringBuilder();
		while (raws.moveToNext()) {
			long rawId = raws.getLong(0);
			String rawName = rawDisplayName(db, rawId);
			ContentValues raw = new ContentValues();
			raw.put("display_name", rawName);
			raw.put("sort_key", sortKey(rawName));
			db.update("raw_contacts", raw, "_id=?", new String[] { String.valueOf(rawId) });
			// The first raw contact in this order gives the name even when that name is only a
			// phone number and a later raw contact has a StructuredName. The phone's provider
			// instead prefers the name from the better source across all raw contacts.
			if (name == null) {
				name = rawName;
			}
			lookup.append(lookup.length() == 0 ? "" : ".").append("0r").append(rawId);
		}
		raws.close();
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		contact.put("sort_key", sortKey(name));
		contact.put("lookup", lookup.toString());
		Cursor photo = db.rawQuery("SELECT data._id FROM data JOIN raw_contacts ON data.raw_contact_id=raw_contacts._id"
				+ " WHERE contact_id=? AND mimetype=? AND data15 IS NOT NULL ORDER BY is_super_primary DESC, data._id LIMIT 1",
				new String[] { id[0], Photo.CONTENT_ITEM_TYPE });
		if (photo.moveToFirst()) {
			contact.put("photo_id", photo.getLong(0));
		} else {
			contact.putNull("photo_id");
		}
		photo.close();
		Cursor phones = db.rawQuery("SELECT COUNT(*) FROM data JOIN raw_contacts ON data.raw_contact_id=raw_contacts._id"
				+ " WHERE contact_id=? AND mimetype=?", new String[] { id[0], Phone.CONTENT_ITEM_TYPE });
		phones.moveToFirst();
		contact.put("has_phone_number", phones.getInt(0) > 0 ? 1 : 0);
		phones.close();
		db.update("contacts", contact, "_id=?", id);
	}

	/** The raw contact's name: its StructuredName, else nickname, organization, phone or email. */
	private static String rawDisplayName(SQLiteDatabase db, long rawId) {
		String[] kinds = new String[] { StructuredName.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE,
				Organization.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE };
		for (String kind : kinds) {
			Cursor c = db.query("data", new String[] { "data1" },
					"raw_contact_id=? AND mimetype=?", new String[] { String.valueOf(rawId), kind }, null, null, "_id");
			String name = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			if (!TextUtils.isEmpty(name)) {
				return name;
			}
		}
		return null;
	}

	/**
	 * As the phone does for a StructuredName row: the display name (data1) made from given (data2),
	 * family (data3) and middle (data5) names - "family middle given" without spaces for Chinese -
	 * or, when only data1 is given, split into them (a Chinese name: the first character is the
	 * family name).
	 */
	private static void completeName(ContentValues row) {
		String given = row.getAsString(StructuredName.GIVEN_NAME);
		String family = row.getAsString(StructuredName.FAMILY_NAME);
		String middle = row.getAsString(StructuredName.MIDDLE_NAME);
		String name = row.getAsString(StructuredName.DISPLAY_NAME);
		if (name == null) {
			row.put(StructuredName.DISPLAY_NAME, StubServer.compositeName(given, family, middle));
		} else if (given == null && family == null && middle == null) {
			name = name.trim();
			if (StubServer.isChinese(name) && !name.contains(" ")) {
				if (name.length() > 1) {
					row.put(StructuredName.FAMILY_NAME, name.substring(0, 1));
					row.put(StructuredName.GIVEN_NAME, name.substring(1));
				} else {
					row.put(StructuredName.GIVEN_NAME, name);
				}
			} else {
				String[] tokens = name.split("\\s+");
				row.put(StructuredName.GIVEN_NAME, tokens[0]);
				if (tokens.length > 1) {
					row.put(StructuredName.FAMILY_NAME, tokens[tokens.length - 1]);
				}
				if (tokens.length > 2) {
					row.put(StructuredName.MIDDLE_NAME, TextUtils.join(" ", Arrays.copyOfRange(tokens, 1, tokens.length - 1)));
				}
			}
		}
	}

	/** Sort key as the phone makes it for Chinese: each Han character as "PINYIN 字", e.g. "ZHANG 张 SAN 三". */
	static String sortKey(String name) {
		if (name == null) {
			return null;
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(ch, format);
			} catch (Exception e) {
				// not a Chinese character
			}
			if (pinyin != null && pinyin.length > 0) {
				if (key.length() > 0 && key.charAt(key.length() - 1) != ' ') {
					key.append(' ');
				}
				key.append(pinyin[0]).append(' ').append(ch).append(' ');
			} else {
				key.append(ch);
			}
		}
		return key.toString().trim();
	}

	/** Phone.NORMALIZED_NUMBER: the E.164 form (China as the home country), else the number's digits. */
	private static String normalizeNumber(String number) {
		if (number == null) {
			return null;
		}
		String e164 = PhoneNumberUtils.formatNumberToE164(number, "CN");
		return e164 != null ? e164 : PhoneNumberUtils.normalizeNumber(number);
	}
}
