/*
 * Writes contacts received from the server into the device address book, skipping any that already
 * exist there. asyncWithLocal first calls existsInLocal and then builds one batch. The batch
 * starts with a raw contact insert, followed by data rows for names, nickname, organization, note,
 * birthday, the labelled lists and addresses, all linked back to that first insert. Server labels
 * are turned back into Android type codes by trying each code in a range against
 * ContactsCommonDataType. An unmatched label falls back to the custom type, with the label kept as
 * text.
 */
package com.evtavik.kkcontact.http;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.evtavik.kkcontact.util.ContactsCommonDataType;
import com.evtavik.kkcontact.util.PhoneNumberFormatter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 把从服务器下载的联系人(ContactUploadAdapter 生成的json)写入本机通讯录.
 */
public class ContactDownloadGender {

	private Context context;

	public ContactDownloadGender(Context context) {
		this.context = context;
	}

	private ContentResolver getContentResolver() {
		return context.getContentResolver();
	}

	/**
	 * 本机没有这个联系人时写入通讯录.
	 * @return 写入了新联系人时为true
	 */
	public boolean asyncWithLocal(JSONObject contact) {
		if (existsInLocal(contact)) {
			return false;
		}

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Null account type and name make a device-local contact. This insert must stay at index
		// 0, because every data row back-references index 0 for its raw contact id.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());

		// 姓名
		if (hasAny(contact, "first_name", "last_name", "middle_name", "prefix", "suffix")) {
			ops.add(newData(StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.GIVEN_NAME, value(contact, "first_name"))
					.withValue(StructuredName.FAMILY_NAME, value(contact, "last_name"))
					.withValue(StructuredName.MIDDLE_NAME, value(contact, "middle_name"))
					.withValue(StructuredName.PREFIX, value(contact, "prefix"))
					.withValue(StructuredName.SUFFIX, value(contact, "suffix"))
					.withValue(StructuredName.PHONETIC_GIVEN_NAME, value(contact, "first_name_phonetic"))
					.withValue(StructuredName.PHONETIC_FAMILY_NAME, value(contact, "last_name_phonetic"))
					.withValue(StructuredName.PHONETIC_MIDDLE_NAME, value(contact, "middle_name_phonetic"))
					.build());
		}
		if (hasAny(contact, "nick_name")) {
			ops.add(newData(Nickname.CONTENT_ITEM_TYPE)
					.withValue(Nickname.NAME, value(contact, "nick_name"))
					.build());
		}
		if (hasAny(contact, "organization", "job_title", "department")) {
			ops.add(newData(Organization.CONTENT_ITEM_TYPE)
					.withValue(Organization.COMPANY, value(contact, "organization"))
					.withValue(Organization.TITLE, value(contact, "job_title"))
					.withValue(Organization.DEPARTMENT, value(contact, "department"))
					.build());
		}
		if (hasAny(contact, "note")) {
			ops.add(newData(Note.CONTENT_ITEM_TYPE)
					.withValue(Note.NOTE, value(contact, "note"))
					.build());
		}
		if (hasAny(contact, "birthday")) {
			// The birthday becomes an event of the birthday type, with the server text stored
			// unchanged as its start date.
			ops.add(newData(Event.CONTENT_ITEM_TYPE)
					.withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
					.withValue(Event.START_DATE, value(contact, "birthday"))
					.build());
		}

		// {"label", "value"} 列表
		addLabeledRows(ops, contact.optJSONArray("phone"), "phone", Phone.CONTENT_ITEM_TYPE, Phone.TYPE, 1, 20, Phone.TYPE_CUSTOM);
		addLabeledRows(ops, contact.optJSONArray("email"), "email", Email.CONTENT_ITEM_TYPE, Email.TYPE, 1, 4, Email.TYPE_CUSTOM);
		addLabeledRows(ops, contact.optJSONArray("im"), "im", Im.CONTENT_ITEM_TYPE, Im.PROTOCOL, 0, 8, Im.PROTOCOL_CUSTOM);
		addLabeledRows(ops, contact.optJSONArray("related_names"), "related_names", Relation.CONTENT_ITEM_TYPE, Relation.TYPE, 1, 14, Relation.TYPE_CUSTOM);
		addLabeledRows(ops, contact.optJSONArray("website"), "website", Website.CONTENT_ITEM_TYPE, Website.TYPE, 1, 7, Website.TYPE_CUSTOM);
		addLabeledRows(ops, contact.optJSONArray("date_of_event"), "date_of_event", Event.CONTENT_ITEM_TYPE, Event.TYPE, 1, 3, Event.TYPE_CUSTOM);

		// 地址: value 是 Street, ZIP, City, CountryCode, State 组成的对象
		JSONArray addresses = contact.optJSONArray("address");
		// A missing "address" array adds no rows.
		for (int i = 0; addresses != null && i < addresses.length(); i++) {
			JSONObject address = addresses.optJSONObject(i);
			JSONObject addressValue = address.optJSONObject("value");
			// A missing value object still writes an address row that carries only its type and
			// label.
			if (addressValue == null) {
				addressValue = new JSONObject();
			}
			String label = value(address, "label");
			// The custom type keeps the server label as text; known types store no label.
			int type = typeOfLabel("address", label, 1, 3, StructuredPostal.TYPE_CUSTOM);
			ops.add(newData(StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(StructuredPostal.TYPE, type)
					.withValue(StructuredPostal.LABEL, type == StructuredPostal.TYPE_CUSTOM ? label : null)
					.withValue(StructuredPostal.STREET, value(addressValue, "Street"))
					.withValue(StructuredPostal.POSTCODE, value(addressValue, "ZIP"))
					.withValue(StructuredPostal.CITY, value(addressValue, "City"))
					.withValue(StructuredPostal.COUNTRY, value(addressValue, "CountryCode"))
					.withValue(StructuredPostal.REGION, value(addressValue, "State"))
					.build());
		}

		try {
			// A failure is logged and returns false, so the caller does not count the contact as
			// new.
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "write downloaded contact failed", e);
			return false;
		}
		return true;
	}

	/**
	 * 有号码的联系人按号码(本机号码或 "+86" 形式)查找, 没有号码的按姓名查找.
	 */
	private boolean existsInLocal(JSONObject contact) {
		JSONArray phones = contact.optJSONArray("phone");
		// A contact with numbers counts as existing if any one number matches; when none match,
		// the result is false and names are never compared.
		if (phones != null && phones.length() > 0) {
			for (int i = 0; i < phones.length(); i++) {
				String number = value(phones.optJSONObject(i), "value");
				if (number == null) {
					continue;
				}
				// Each number is tried raw and after PhoneNumberFormatter, against both the stored
				// and the normalized column, so a match in any of the four counts.
				String formatted = PhoneNumberFormatter.formatPhoneNum(number);
				Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
						new String[] { Phone.CONTACT_ID },
						Phone.NUMBER + "=? or " + Phone.NORMALIZED_NUMBER + "=? or " + Phone.NUMBER + "=? or " + Phone.NORMALIZED_NUMBER + "=?",
						new String[] { number, number, formatted, formatted }, null);
				boolean found = cursor.getCount() > 0;
				cursor.close();
				if (found) {
					return true;
				}
			}
			return false;
		}

		// For name matching, each of the three parts must equal the server value, or be null where
		// the server has none; prefix and suffix are not compared.
		String[] columns = { StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME, StructuredName.MIDDLE_NAME };
		String[] keys = { "first_name", "last_name", "middle_name" };
		StringBuilder selection = new StringBuilder(Data.MIMETYPE + "=?");
		List<String> args = new ArrayList<String>();
		args.add(StructuredName.CONTENT_ITEM_TYPE);
		for (int i = 0; i < columns.length; i++) {
			String part = value(contact, keys[i]);
			if (part == null) {
				// For example, a contact with only first_name "Ann" gives GIVEN_NAME=? with
				// FAMILY_NAME and MIDDLE_NAME required to be null, and args [mime type, "Ann"].
				selection.append(" and ").append(columns[i]).append(" is null");
			} else {
				selection.append(" and ").append(columns[i]).append("=?");
				args.add(part);
			}
		}
		// A size of 1 means only the mime type was added, because all three name parts were null.
		if (args.size() == 1) {
			// 既没有号码也没有姓名, 无从比较
			return false;
		}
		Cursor cursor = getContentResolver().query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID },
				selection.toString(), args.toArray(new String[args.size()]), null);
		boolean found = cursor.getCount() > 0;
		cursor.close();
		return found;
	}

	/**
	 * Each data row points back to result 0 of the batch, which is the raw contact insert, so the
	 * row lands on the new contact.
	 */
	private ContentProviderOperation.Builder newData(String mimeType) {
		return ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
	}

	/**
	 * 每个 {"label", "value"} 一行: data1 为 value, typeColumn 为标签对应的类型, 自定义类型的标签放在 data3.
	 */
	private void addLabeledRows(ArrayList<ContentProviderOperation> ops, JSONArray array, String serverKey,
			String mimeType, String typeColumn, int firstType, int lastType, int customType) {
		// A null array adds nothing; an item without a value gets a null DATA1.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			String label = value(item, "label");
			int type = typeOfLabel(serverKey, label, firstType, lastType, customType);
			ops.add(newData(mimeType)
					.withValue(Data.DATA1, value(item, "value"))
					.withValue(typeColumn, type)
					.withValue(Data.DATA3, type == customType ? label : null)
					.build());
		}
	}

	/**
	 * 服务器标签转回 Android 的类型代码(ContactsCommonDataType 的反向), 不认识的标签为自定义类型.
	 */
	private int typeOfLabel(String serverKey, String label, int firstType, int lastType, int customType) {
		// Tries each code from firstType to lastType. For example, a phone label equal to
		// serverLabel("phone", "2") returns 2. A null label returns customType at once, and the
		// custom code itself is skipped so it only serves as the fallback.
		for (int type = firstType; label != null && type <= lastType; type++) {
			if (type != customType && label.equals(serverLabel(serverKey, String.valueOf(type)))) {
				return type;
			}
		}
		return customType;
	}

	/**
	 * serverKey selects the mapping, and any other key, including "date_of_event", uses the event
	 * mapping; the type code is passed as text with a null default.
	 */
	private String serverLabel(String serverKey, String type) {
		if (serverKey.equals("phone")) {
			return ContactsCommonDataType.phoneTypeForServer(type, null);
		} else if (serverKey.equals("email")) {
			return ContactsCommonDataType.emailTypeForServer(type, null);
		} else if (serverKey.equals("im")) {
			return ContactsCommonDataType.imProtocolForServer(type, null);
		} else if (serverKey.equals("address")) {
			return ContactsCommonDataType.addressTypeForServer(type, null);
		} else if (serverKey.equals("related_names")) {
			return ContactsCommonDataType.relationTypeForServer(type, null);
		} else if (serverKey.equals("website")) {
			return ContactsCommonDataType.webSiteTypeForServer(type, null);
		} else {
			return ContactsCommonDataType.eventTypeForServer(type, null);
		}
	}

	/**
	 * Returns true as soon as one key has a non-null value; empty strings count as present.
	 */
	private static boolean hasAny(JSONObject json, String... keys) {
		for (String key : keys) {
			if (value(json, key) != null) {
				return true;
			}
		}
		return false;
	}

	/** 字段的文本, 没有或为null时为null. */
	private static String value(JSONObject json, String key) {
		// isNull covers both absent keys and JSON null, so JSON null is never turned into the text
		// "null" here.
		return json == null || json.isNull(key) ? null : json.optString(key);
	}
}
