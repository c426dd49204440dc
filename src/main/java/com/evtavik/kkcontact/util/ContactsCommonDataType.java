/*
 * Translates Android contact data type codes, which arrive as text, into the labels sent to the
 * server. The static block fills one map per data kind, keyed by each code's decimal string. Each
 * public method passes its kind's map and custom code to typeForServer. The custom code returns
 * the user's own label, and any code missing from the map, including null, becomes "other".
 */
package com.evtavik.kkcontact.util;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

import java.util.HashMap;
import java.util.Map;

/**
 * 通讯录数据类型(Android 的 type 代码, 以文本读出)转换为上传到服务器的标签.
 * 自定义类型(TYPE_CUSTOM)用用户填写的标签; 没有或不认识的类型为 "other".
 */
public class ContactsCommonDataType {

	/**
	 * Fallback label for codes that are not in a map; the TYPE_OTHER entries below map to the same
	 * text.
	 */
	private static final String OTHER = "other";

	/**
	 * Keys are the String forms of the int constants, so lookups work directly on type values
	 * supplied as text, without parsing.
	 */
	private static final Map<String, String> PHONE_TYPES = new HashMap<String, String>();
	private static final Map<String, String> EMAIL_TYPES = new HashMap<String, String>();
	private static final Map<String, String> IM_PROTOCOLS = new HashMap<String, String>();
	private static final Map<String, String> ADDRESS_TYPES = new HashMap<String, String>();
	private static final Map<String, String> RELATION_TYPES = new HashMap<String, String>();
	private static final Map<String, String> WEBSITE_TYPES = new HashMap<String, String>();
	private static final Map<String, String> EVENT_TYPES = new HashMap<String, String>();

	static {
		// Filled once during class initialization, before any lookup method can run. Adding a data
		// kind means a new map, its entries here and a new public method that passes its custom
		// code.
		put(PHONE_TYPES, Phone.TYPE_HOME, "home");
		put(PHONE_TYPES, Phone.TYPE_MOBILE, "mobile");
		put(PHONE_TYPES, Phone.TYPE_WORK, "work");
		put(PHONE_TYPES, Phone.TYPE_FAX_WORK, "fax_work");
		put(PHONE_TYPES, Phone.TYPE_FAX_HOME, "fax_home");
		put(PHONE_TYPES, Phone.TYPE_PAGER, "pager");
		put(PHONE_TYPES, Phone.TYPE_OTHER, "other");
		put(PHONE_TYPES, Phone.TYPE_CALLBACK, "callback");
		put(PHONE_TYPES, Phone.TYPE_CAR, "car");
		put(PHONE_TYPES, Phone.TYPE_COMPANY_MAIN, "company_main");
		put(PHONE_TYPES, Phone.TYPE_ISDN, "isdn");
		put(PHONE_TYPES, Phone.TYPE_MAIN, "main");
		put(PHONE_TYPES, Phone.TYPE_OTHER_FAX, "other_fax");
		put(PHONE_TYPES, Phone.TYPE_RADIO, "radio");
		put(PHONE_TYPES, Phone.TYPE_TELEX, "telex");
		put(PHONE_TYPES, Phone.TYPE_TTY_TDD, "tty_tdd");
		put(PHONE_TYPES, Phone.TYPE_WORK_MOBILE, "work_mobile");
		put(PHONE_TYPES, Phone.TYPE_WORK_PAGER, "work_pager");
		put(PHONE_TYPES, Phone.TYPE_ASSISTANT, "assistant");
		put(PHONE_TYPES, Phone.TYPE_MMS, "mms");

		put(EMAIL_TYPES, Email.TYPE_HOME, "home");
		put(EMAIL_TYPES, Email.TYPE_WORK, "work");
		put(EMAIL_TYPES, Email.TYPE_OTHER, "other");
		put(EMAIL_TYPES, Email.TYPE_MOBILE, "mobile");

		// These entries are keyed by protocol codes rather than type codes, so imProtocolForServer
		// pairs this map with PROTOCOL_CUSTOM.
		put(IM_PROTOCOLS, Im.PROTOCOL_AIM, "aim");
		put(IM_PROTOCOLS, Im.PROTOCOL_MSN, "msn");
		put(IM_PROTOCOLS, Im.PROTOCOL_YAHOO, "yahoo");
		put(IM_PROTOCOLS, Im.PROTOCOL_SKYPE, "skype");
		put(IM_PROTOCOLS, Im.PROTOCOL_QQ, "qq");
		put(IM_PROTOCOLS, Im.PROTOCOL_GOOGLE_TALK, "google_talk");
		put(IM_PROTOCOLS, Im.PROTOCOL_ICQ, "icq");
		put(IM_PROTOCOLS, Im.PROTOCOL_JABBER, "jabber");
		put(IM_PROTOCOLS, Im.PROTOCOL_NETMEETING, "netmeeting");

		put(ADDRESS_TYPES, StructuredPostal.TYPE_HOME, "home");
		put(ADDRESS_TYPES, StructuredPostal.TYPE_WORK, "work");
		put(ADDRESS_TYPES, StructuredPostal.TYPE_OTHER, "other");

		put(RELATION_TYPES, Relation.TYPE_ASSISTANT, "assistant");
		put(RELATION_TYPES, Relation.TYPE_BROTHER, "brother");
		put(RELATION_TYPES, Relation.TYPE_CHILD, "child");
		put(RELATION_TYPES, Relation.TYPE_DOMESTIC_PARTNER, "domestic_partner");
		put(RELATION_TYPES, Relation.TYPE_FATHER, "father");
		put(RELATION_TYPES, Relation.TYPE_FRIEND, "friend");
		put(RELATION_TYPES, Relation.TYPE_MANAGER, "manager");
		put(RELATION_TYPES, Relation.TYPE_MOTHER, "mother");
		put(RELATION_TYPES, Relation.TYPE_PARENT, "parent");
		put(RELATION_TYPES, Relation.TYPE_PARTNER, "partner");
		put(RELATION_TYPES, Relation.TYPE_REFERRED_BY, "referred_by");
		put(RELATION_TYPES, Relation.TYPE_RELATIVE, "relative");
		put(RELATION_TYPES, Relation.TYPE_SISTER, "sister");
		put(RELATION_TYPES, Relation.TYPE_SPOUSE, "spouse");

		// Labels such as home, work and other repeat across maps, because each kind's codes are
		// looked up only in that kind's own map.
		put(WEBSITE_TYPES, Website.TYPE_HOMEPAGE, "homepage");
		put(WEBSITE_TYPES, Website.TYPE_BLOG, "blog");
		put(WEBSITE_TYPES, Website.TYPE_PROFILE, "profile");
		put(WEBSITE_TYPES, Website.TYPE_HOME, "home");
		put(WEBSITE_TYPES, Website.TYPE_WORK, "work");
		put(WEBSITE_TYPES, Website.TYPE_FTP, "ftp");
		put(WEBSITE_TYPES, Website.TYPE_OTHER, "other");

		put(EVENT_TYPES, Event.TYPE_ANNIVERSARY, "anniversary");
		put(EVENT_TYPES, Event.TYPE_OTHER, "other");
		put(EVENT_TYPES, Event.TYPE_BIRTHDAY, "birthday");
	}

	/**
	 * Stores the code under its decimal string, for example the int 2 under "2", which is the form
	 * typeForServer receives.
	 */
	private static void put(Map<String, String> map, int type, String label) {
		map.put(String.valueOf(type), label);
	}

	/**
	 * Checks the custom code first. If type equals the custom code's string, the label is returned
	 * as given, even if it is null; for example, phone type "0" with label "Gym" yields "Gym".
	 */
	private static String typeForServer(Map<String, String> map, int customType, String type, String label) {
		if (String.valueOf(customType).equals(type)) {
			return label;
		}
		// A miss returns "other", for example for an unknown code "99" or a null type.
		String result = map.get(type);
		return result == null ? OTHER : result;
	}

	/**
	 * Each public method only supplies its kind's map and custom code; type is the stored code as
	 * text and label is the custom label text.
	 */
	public static String phoneTypeForServer(String type, String label) {
		return typeForServer(PHONE_TYPES, Phone.TYPE_CUSTOM, type, label);
	}

	public static String emailTypeForServer(String type, String label) {
		return typeForServer(EMAIL_TYPES, Email.TYPE_CUSTOM, type, label);
	}

	public static String imProtocolForServer(String type, String label) {
		return typeForServer(IM_PROTOCOLS, Im.PROTOCOL_CUSTOM, type, label);
	}

	public static String addressTypeForServer(String type, String label) {
		return typeForServer(ADDRESS_TYPES, StructuredPostal.TYPE_CUSTOM, type, label);
	}

	public static String relationTypeForServer(String type, String label) {
		return typeForServer(RELATION_TYPES, Relation.TYPE_CUSTOM, type, label);
	}

	public static String webSiteTypeForServer(String type, String label) {
		return typeForServer(WEBSITE_TYPES, Website.TYPE_CUSTOM, type, label);
	}

	public static String eventTypeForServer(String type, String label) {
		return typeForServer(EVENT_TYPES, Event.TYPE_CUSTOM, type, label);
	}
}
