/*
 * Holds the shared values that other parts of the app agree on: string keys and action names for
 * intents, extras and notifications, int request and event codes, limits on message length and
 * port numbers, and two enums for contact filters and tabs. There are no methods, so a sender and
 * a receiver work together only by naming the same constant. Most fields are static final with
 * constant initializers, so Java copies their values into calling classes at compile time, and a
 * changed value takes effect only after those callers are recompiled. Three ints and one String
 * are static but not final, so any code can reassign them at run time.
 */
package com.lanvino.common.util;

/**
 * Only static members are declared and no constructor is written, so the default public
 * constructor exists, but an instance carries no state of its own.
 */
public class GlobalConstants {

	public static final String EXTRA_KEY_NOTIFICATION_TAB = "tab";
	public static final int REMOTE_SYNC_COUNT = 50;
	/**
	 * The stored key is "INTENT_ACTION_DO_NOT_RESTORE_STATE", which differs from the field name,
	 * so reads and writes of this extra must both go through the constant and never through a
	 * string built from the field name.
	 */
	public static final String INTENT_EXTRA_DO_NOT_RESTORE_STATE = "INTENT_ACTION_DO_NOT_RESTORE_STATE";
	public static final String CONTACT_EXT_LABEL = "Sip";
	public static final String UNKNOWN_ACC = "unknownAcc";
	public static final String BUDDY_SUBTYPE_SIP = "SIP";
	public static final String BUDDY_SUBTYPE_XMPP = "XMPP";
	/**
	 * These call-log ids are negative numbers held as Strings, not ints, so they must be compared
	 * with equals against other String ids; -3, -4, -5 and -6 are all distinct.
	 */
	public static final String CALL_LOG_XMPP_BUDDY_ID = "-5";
	public static final String CALL_LOG_GENBAND_FRIEND_ID = "-3";
    public static final String CALL_LOG_LDAP_CONTACT = "-4";
	public static final String CALL_LOG_VCCS_CONFERENCE = "-6";
	

	
	/**
	 * Both ranges run from 0 to 65535, the whole 16-bit port space, so a check such as port >=
	 * START && port <= END accepts 0 as well as 65535.
	 */
	public static final int RTP_PORT_RANGE_END = 65535;
	public static final int RTP_PORT_RANGE_START = 0;
	public static final int SIP_PORT_RANGE_END = 65535;
	public static final int SIP_PORT_RANGE_START = 0;
	/**
	 * These small event and request codes (7, 6, 1, 9, and the pin code 8 further down) are
	 * distinct from each other, but they share numbers with unrelated ints in this class, so a raw
	 * int only means something within the set it was issued from.
	 */
	public static final int SHOW_TOAST_EVENT = 7;
	public static final int DND_PRIORITY_PERMISSION_REQUIRED = 6;
	public static final int GENBAND_REQUEST_DIALOG = 1;
	public static final int GENBAND_REQUEST_MOBILE_DN = 9;
	public static final String DIRECTORY_LIST_INDEX = "DIRECTORY_LIST_INDEX";
	
	/**
	 * Request codes run from 100 through 131 with no gaps or duplicates, so the code that issues a
	 * request can tell which request an answer belongs to; a new code should take 132 to stay
	 * unique.
	 */
	public static final int CP_PERMISSION_ASK_MULTIPLE = 100;
	public static final int CP_PERMISSION_READ_PHONE_STATE = 101;
	public static final int CP_PERMISSION_READ_CONTACTS = 102;
	public static final int CP_PERMISSION_INIT_CONTACTS = 103;
	public static final int CP_PERMISSION_CAMERA = 104;
	public static final int CP_PERMISSION_LOAD_CONTACTS = 105;
	public static final int CP_PERMISSION_CALL_PHONE = 106;
	public static final int CP_PERMISSION_CALL_NATIVE = 107;
	public static final int CP_PERMISSION_RECORD_AUDIO_FROM_OTHER = 108;
	public static final int CP_PERMISSION_RECORD_AUDIO_CALL_COMMAND = 109;
	public static final int CP_PERMISSION_RECORD_WRITE_EXTERNAL_STORAGE = 110;
	public static final int CP_PERMISSION_WRITE_CONTACTS = 111;
	public static final int CP_PERMISSION_CALL_CONTACT = 112;
	public static final int CP_PERMISSION_CALL_MICROPHONE = 113;
	public static final int CP_PERMISSION_ADD_CONTACT = 114;
	public static final int CP_PERMISSION_UPDATE_CONTACT = 115;
	public static final int CP_PERMISSION_VIEW_CONTACT = 116;
	public static final int CP_PERMISSION_ADD_SIP_BUDDY = 117;
	public static final int CP_PERMISSION_MICROPHONE_PRESS = 118;
	public static final int CP_PERMISSION_REQ_MIC = 119;
	public static final int CP_PERMISSION_OUT_MIC = 120;
	public static final int CP_PERMISSION_WRITE_CONTACTS_LDAP = 121;
	public static final int CP_PERMISSION_RECORD_AUDIO = 122;
	public static final int CP_PERMISSION_MIGRATE_CALL_RECORDING = 123;
	public static final int CP_PERMISSION_READ_EXTERNAL_RINGTONE = 124;
	public static final int CP_PERMISSION_WRITE_CONTACTS_BUDDIES = 125;
	public static final int CP_PERMISSION_READ_EXTERNAL_RINGTONE2 = 126;
	public static final int CP_PERMISSION_ACCESS_FINE_LOCATION = 127;
	public static final int CP_PERMISSION_WRITE_CONTACTS_EDIT_SCREEN = 128;
	public static final int CP_PERMISSION_READ_CONTACTS_EDIT_SCREEN = 129;
	public static final int CP_PERMISSION_READ_EXTERNAL_STORAGE = 130;
	public static final int CP_PERMISSION_WRITE_EXTERNAL_STORAGE = 131;
	
	
	/**
	 * Separate caps apply per channel: an SMS is limited to 160, an IM to 1000 and a presence note
	 * to 64, and callers enforce whichever one matches the message type.
	 */
	public final static int SMS_MAX_MESSAGE = 160;
	public final static int MAX_IM_MESSAGE_LENGTH = 1000;
	public static final int PRESENCE_MAX_NOTE = 64;

	public static final int COLLAB_PIN_REQUIRED = 8;
	public static final String COLORING_NO_RECOLOR = "NO_RECOLOR";
	/**
	 * The stored value is "PIN_ENTRY_RESULT", without the NO that appears in the field name, so
	 * the value and the field name cannot be used interchangeably.
	 */
	public static final String COLLAB_PIN_ENTRY_NO_RESULT = "PIN_ENTRY_RESULT";

	public static final String NOTIFICATION_FILE_TRANSFER_ID_EXTRA = "NOTIFICATION_FILE_TRANSFER_ID_EXTRA";
	public static final String ACTIVATION_CODE_QUERY_KEY = "activationCode";
	public static final String USERNAME_QUERY_KEY = "username";
	public static final String PASSWORD_QUERY_KEY = "password";
	public static final String SHOW_TOAST_KEY = "SHOW_TOAST_KEY";
	/**
	 * Most widget actions come in pairs, a plain one and an SMP one, for settings changed, call
	 * log, settings, IM, phone, contacts and update at start; PROBA and CALLMONITOR have no SMP
	 * partner.
	 */
	public static final String ACTION_WIDGET_SETTINGS_CHANGED = "ACTION_WIDGET_SETTINGS_CHANGED";
	public static final String ACTION_WIDGET_SMP_SETTINGS_CHANGED = "ACTION_WIDGET_SMP_SETTINGS_CHANGED";
	public final static String ACTION_WIDGET_CALL_LOG = "ACTION_WIDGET_CALL_LOG";
	public final static String ACTION_WIDGET_SMP_CALL_LOG = "ACTION_WIDGET_SMP_CALL_LOG";
	public final static String ACTION_WIDGET_SETTINGS = "ACTION_WIDGET_SETTINGS";
	public final static String ACTION_WIDGET_SMP_SETTINGS = "ACTION_WIDGET_SMP_SETTINGS";
	public final static String ACTION_WIDGET_IM = "ACTION_WIDGET_IM";
	public final static String ACTION_WIDGET_SMP_IM = "ACTION_WIDGET_SMP_IM";
	public final static String ACTION_WIDGET_PHONE = "ACTION_WIDGET_PHONE";
	public final static String ACTION_WIDGET_SMP_PHONE = "ACTION_WIDGET_SMP_PHONE";
	public final static String ACTION_WIDGET_CONTACTS = "ACTION_WIDGET_CONTACTS";
	public final static String ACTION_WIDGET_SMP_CONTACTS = "ACTION_WIDGET_SMP_CONTACTS";
	public final static String ACTION_WIDGET_PROBA = "ACTION_WIDGET_PROBA";
	public final static String ACTION_WIDGET_CALLMONITOR = "ACTION_WIDGET_CALLMONITOR";
	public final static String ACTION_WIDGET_UPDATE_AT_START = "ACTION_WIDGET_UPDATE_AT_START";
	public final static String ACTION_WIDGET_SMP_UPDATE_AT_START = "ACTION_WIDGET_SMP_UPDATE_AT_START";
	public static final String INTENT_NOTIFICATION_UNREAD_IM = "NOTIFICATION_UNREAD_IM";
	public static final String INTENT_NOTIFICATION_STATUS_TEMPORARY = "NOTIFICATION_STATUS_TEMPORARY";
	public static final String EXTRA_INTENT_SOURCE = "EXTRA_INTENT_SOURCE";
	public static final String INTENT_ACTION_PHONE_TAB = "com.lanvino.voip.action.PHONE_TAB";
	public static final String INTENT_ACTION_START_CHAT = "com.lanvino.voip.action.START_CHAT";

	/**
	 * The product 60 * 1000 is folded to 60000 at compile time, and that value is inlined wherever
	 * the constant is read.
	 */
	public static final int ONBOARDING_REQUEST_TIME_OUT = 60 * 1000;
	public static final String INTENT_ACTION_DECLINE_REMINDER = "com.lanvino.voip.action.DECLINE_REMINDER";
	public static final String NOTIFICATION_EXTRA_CONVERSATION_ID = "NOTIFICATION_EXTRA_CONVERSATION_ID";
	public static final String INTENT_NOTIFICATION_FILE_TRANSFER = "INTENT_NOTIFICATION_FILE_TRANSFER";
	public static final String INTENT_NOTIFICATION_NEW_BUDDY_REQUEST = "NOTIFICATION_NEW_BUDDY_REQUEST";
	/**
	 * The voice mail and missed call values carry a VOIP segment that the field names lack, for
	 * example "NOTIFICATION_VOIP_VOICE_MAIL".
	 */
	public static final String INTENT_NOTIFICATION_VOICE_MAIL = "NOTIFICATION_VOIP_VOICE_MAIL";
	public static final String INTENT_NOTIFICATION_MISSED_CALL = "NOTIFICATION_VOIP_MISSED_CALL";
	public static final String INTENT_NOTIFICATION_UNREAD_SMS = "NOTIFICATION_UNREAD_SMS";
	public static final String INTENT_NOTIFICATION_REMOTE_SYNC = "NOTIFICATION_REMOTE_SYNC_IM";
	public static final String INTENT_NOTIFICATION_HELP_DESK_ASSISTANT = "NOTIFICATION_HDA";
	public static final String INTENT_NOTIFICATION_REGISTERED_ACCOUNT = "NOTIFICATION_REGISTERED_ACCOUNT";
	public static final String INTENT_NOTIFICATION_UNREGISTERED_ACCOUNT = "NOTIFICATION_UNREGISTERED_ACCOUNT";
	public static final String NOTIFICATION_EXTRA_IM_SESSION_KEY = "NOTIFICATION_EXTRA_IM_SESSION_KEY";

	public static final String NOTIFICATION_DISMISSED = "NOTIFICATION_DISMISSED";
	public static final String NOTIFICATION_REPLY_ACTION = "NOTIFICATION_REPLY_ACTION";
	public static final String NOTIFICATION_MARK_AS_READ = "NOTIFICATION_MARK_AS_READ";
	public static final String NOTIFICATION_SNOOZE = "NOTIFICATION_SNOOZE";
	public static final String NOTIFICATION_ANSWER_CALL = "NOTIFICATION_ANSWER_CALL";
	public static final String NOTIFICATION_DECLINE_CALL = "NOTIFICATION_DECLINE_CALL";
	public static final String NOTIFICATION_ACCEPT_FILE_TRANSFER = "NOTIFICATION_ACCEPT_FILE_TRANSFER";
	public static final String NOTIFICATION_DECLINE_FILE_TRANSFER = "NOTIFICATION_DECLINE_FILE_TRANSFER";
    /**
     * This key is lower case, unlike the upper-case values around it, so any lookup must match it
     * exactly.
     */
    public static final String NOTIFICATION_KEY_TEXT_REPLY = "notification_key_text_reply";
    public static final String NOTIFICATION_KEY_CALL_BACK = "NOTIFICATION_KEY_CALL_BACK";

    public static final String NOTIFICATION_GROUP_IM = "NOTIFICATION_GROUP_IM";
    public static final String NOTIFICATION_GROUP_SMS = "NOTIFICATION_GROUP_SMS";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String NOTIFICATION_MARK_AS_READ_EXTRA = "NOTIFICATION_MARK_AS_READ_EXTRA";
	public static final String NOTIFICATION_SNOOZE_EXTRA = "NOTIFICATION_SNOOZE_EXTRA";
	public static final String NOTIFICATION_VIEW_IM_EXTRA = "NOTIFICATION_VIEW_IM_EXTRA";
	public static final String NOTIFICATION_SNOOZE_IM_TEXT_EXTRA = "NOTIFICATION_SNOOZE_IM_TEXT_EXTRA";
	public static final String NOTIFICATION_ANSWER_CALL_ID_EXTRA = "NOTIFICATION_ANSWER_CALL_ID_EXTRA";
	public static final String NOTIFICATION_DECLINE_CALL_ID_EXTRA = "NOTIFICATION_DECLINE_CALL_ID_EXTRA";
    public static final String NOTIFICATION_UNREAD_IM_ACTION = "notification_unread_im_action";
    @Deprecated
    public static final String INTENT_ACTION_INCOMING_CALL = "INTENT_ACTION_INCOMING_CALL";
	public static final String INTENT_ACTION_CALL_BRANDED_NATIVE = "com.lanvino.voip.action.CALL_NATIVE_PROMPT";
    public static final String INTENT_ACTION_CALL_HEAD_CLICKED = "INTENT_ACTION_CALL_HEAD_CLICKED";
	/**
	 * This is the Android platform's privileged call action string, not an app-defined one, so it
	 * matches intents created by the system.
	 */
	public static final String INTENT_ACTION_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";
	public static final String INTENT_ACTION_CALL_BRANDED = "com.lanvino.voip.action.CALL";
	/**
	 * The string matches the Android Settings action for the battery optimization exemption
	 * screen, so launching it opens that system screen.
	 */
	public static final String INTENT_ACTION_DOZE_MODE_SETTINGS = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS";
	public static final String INTENT_ACTION_SHOW_CALL_STATISTICS = "INTENT_ACTION_SHOW_CALL_STATISTICS";
	public static final String INTENT_ACTION_SHOW_HELP = "INTENT_ACTION_SHOW_HELP";
	public static final String INTENT_ACTION_SHOW_CONTACT = "INTENT_ACTION_SHOW_CONTACT";
	public static final String INTENT_ACTION_SHOW_ACCOUNTS = "INTENT_ACTION_SHOW_ACCOUNTS";
	public static final String INTENT_ACTION_ACTIVE_CALL = "com.lanvino.voip.action.ACTIVE_CALL";
    public static final String INTENT_ACTION_ONBOARDING = "com.lanvino.voip.action.PROVISIONING_ONBOARDING";
    public static final String INTENT_DND_STATE_CHANGED = "DND_STATE_CHANGED";

	public static final String GOOD_INTENT_FILTER = "GdAuthIntent";
	public static final String FAST_SHORTCUT_ACTION_CALL = "FAST_SHORTCUT_ACTION_CALL";
	public static final String FAST_SHORTCUT_ACTION_MESSAGE = "FAST_SHORTCUT_ACTION_MESSAGE";

	/**
	 * The default mode has no initializer, so it holds 0; the other two hold 100 and 101, and
	 * because none of the three is final, assigning a new value changes what every later reader
	 * sees.
	 */
	public static int GENBAND_PRESENCE_MODE_DEFAULT;
    public static int GENBAND_PRESENCE_MODE_TELEFONICA = 100;
    public static int GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE = 101;
	/**
	 * Ordinals here are UNKNOWN 0, TEAM 1 through DIRECTORY 5, FAVORITES 6 and LDAP 7, while in
	 * ETab FAVORITES is 7 and LDAP is 5, so converting between the two enums must go by name and
	 * never by ordinal.
	 */
	public enum EContactsFilterType {
		UNKNOWN,
		TEAM,
		CONTACTS,
		BUDDIES,
        FRIENDS,
		DIRECTORY,
		FAVORITES,
        LDAP,
        BROADWORKS
	}

    /**
     * ETab has no UNKNOWN entry, so ETab.valueOf(filter.name()) throws IllegalArgumentException
     * for EContactsFilterType.UNKNOWN, and the caller must handle that case first.
     */
    public enum ETab {
        TEAM,
        CONTACTS,
        BUDDIES,
        FRIENDS,
        DIRECTORY,
        LDAP,
        BROADWORKS,
        FAVORITES
    }

    /**
     * Because this label is not final, it is read at run time rather than inlined, and any
     * assignment to it replaces the text for all later readers.
     */
    public static String TELEFONICA_DND_TEXT = "Do Not Disturb";
   
	public static final String EXTRA_SEND_SMS_FROM = "SEND_SMS_FROM";
	public static final String EXTRA_SEND_SMS_TO = "SEND_SMS_TO";
	public static final String ACTION_SEND_SMS = "ACTION_SEND_SMS";
	public static final String ACTION_SEND_IM = "ACTION_SEND_IM";

	public static final String COMMAND_SHUT_DOWN = "COMMAND_SHUT_DOWN";

	public static final String CP_PROVISIONING_LOGIN_URL = "https://dev.provisioning.example/login";

	// Placeholders substituted in callback requests
	public static final String CallBackLocalNumber = "%callbacklocalnumber%";
	/**
	 * Each token begins and ends with a percent sign, and none of the five contains another, so
	 * replacing one token in a request string never alters another token.
	 */
	public static final String CallBackPassword = "%callbackpassword%";
	public static final String CallBackRemoteNumber = "%callbackremotenumber%";
	public static final String CallBackServiceId = "%callbackserviceid%";
	public static final String CallBackUserId = "%callbackuserid%";
	
	// Call Related Stuff
	public static final String CALL_ACTIVITY_ORIGIN = "CALL_ACTIVITY_ORIGIN";
	/**
	 * Every origin value below is a distinct string equal to its field name, so a receiver can
	 * compare the origin extra against each constant with equals.
	 */
	public static final String CALL_ACT_ORIGIN_PERMISSION = "CALL_ACT_ORIGIN_PERMISSION";
	public static final String CALL_ACT_ORIGIN_STATE_CHANGED = "CALL_ACT_ORIGIN_STATE_CHANGED";
	public static final String CALL_ACT_ORIGIN_FORCE_CALL_UI = "CALL_ACT_ORIGIN_FORCE_CALL_UI";
	public static final String CALL_ACT_ORIGIN_QUICK_START = "CALL_ACT_ORIGIN_QUICK_START";
	public static final String CALL_ACT_ORIGIN_NAVIGATION = "CALL_ACT_ORIGIN_NAVIGATION";
	public static final String CALL_ACT_ORIGIN_DIALER_PREFIX = "CALL_ACT_ORIGIN_DIALER_PREFIX";
	public static final String CALL_ACT_ORIGIN_DIALER_CALL = "CALL_ACT_ORIGIN_DIALER_CALL";
	public static final String CALL_ACT_ORIGIN_DIALER_ACC_CHOOSER = "CALL_ACT_ORIGIN_DIALER_ACC_CHOOSER";
	public static final String CALL_ACT_CALL_STATS = "CALL_ACT_CALL_STATS";	
	public static final String CALL_ACT_ORIGIN_INCOMING_NEED = "CALL_ACT_ORIGIN_INCOMING_NEED";
	public static final String CALL_ACT_ORIGIN_FAKE_CALL = "CALL_ACT_ORIGIN_FAKE_CALL";
	public static final String COLLABORATION_CALL_ORIGIN = "COLLABORATION_CALL_ORIGIN";
	public static final String DATA_COLLECTION_FROM_MAIN_COORDINATOR = "DATA_COLLECTION_FROM_MAIN_COORDINATOR";
	
	public static final String FRIEND_KEY = "FRIEND_KEY";
	public static final String FORCE_GO_UP = "FORCE_GO_UP";
	
	public static final String EXTRA_CLEAR_MISSED_CALL_NOTIFICATION = "CLEAR_MISSED_CALL_NOTIFICATION";
	public static final String FRIEND_TYPE = "FRIEND_TYPE";
	public static final String FRIEND_NAME = "FRIEND_NAME";
	public static final String FRIEND_SIP = "FRIEND_SIP";
	public static final String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";
	public static final String FRIEND_ACCOUNT_ID = "FRIEND_ACCOUNT_ID";
	public static final String EXTRA_REMOTE_ADDRESS = "EXTRA_REMOTE_ADDRESS";
	public static final String EXTRA_ROOM_ID = "EXTRA_ROOM_ID";
	
	/**
	 * The coordinated codes 13500417, 13500419 and 13500420 are distinct from each other and far
	 * above the other int codes here, so a switch on them cannot collide with those codes.
	 */
	public static final int COORDINATED_PUSH_SHUTTING_DOWN = 13500419;

	public static final int COORDINATED_RUNTIME_BRANDING = 13500417;
	public static final int COORDINATED_SUBSCRIPTION_STATE_CHANGED = 13500420;
	
	

	public static final String KEY_BUDDY_IDS = "BUDDY_IDS";
	public static final String KEY_SENDER_NAME = "SENDER_NAME";
	public static final String KEY_IMAGES_TO_SEND = "IMAGES_TO_SEND";
	public static final String KEY_FILES_TO_SEND = "FILES_TO_SEND";

	public static final String KEY_BUDDY_ID = "KEY_BUDDY_ID";

	public static final String KEY_CONTACT_TYPE = "CONTACT_TYPE";
	public static final String KEY_CONTACT_ID = "CONTACT_ID";
	public static final String KEY_CONTACT_SUB_TYPE = "CONTACT_SUB_TYPE";
	

	/**
	 * Most stored chat keys drop the KEY_ prefix, for example "CHAT_USERNAME", but the account key
	 * is stored as "KEY_ACCOUNT", so the stored key cannot be derived from the field name.
	 */
	public static final String KEY_CHAT_USERNAME = "CHAT_USERNAME";
	public static final String KEY_CHAT_PASSWORD = "CHAT_PASSWORD";
	public static final String KEY_CHAT_DOMAIN = "CHAT_DOMAIN";
	public static final String KEY_CHAT_PROXY = "CHAT_PROXY";
	public static final String KEY_CHAT_PORT = "CHAT_PORT";
	public static final String KEY_CHAT_JID = "CHAT_JID";
	public static final String KEY_CHAT_SMS_NUMBERS = "SMS_NUMBERS";
	public static final String KEY_CHAT_SMS_CONTACT_IDS = "SMS_CONTACT_IDS";
	public static final String KEY_CHAT_RAW_SMS_NUMBERS = "RAW_SMS_NUMBERS";
	public static final String KEY_CHAT_ACCOUNT = "KEY_ACCOUNT";
	public static final String KEY_CHAT_ROOM_ID = "CHAT_ROOM";
	public static final String KEY_CHAT_INPUT_TEXT = "INPUT_TEXT";
    public static final String KEY_CONVERSATION_ID = "CONVERSATION_ID";
    public static final String KEY_CONVERSATION_TYPE = "CONVERSATION_TYPE";


    public static final String EXTRA_KEY_DOZE_MODE_SETTINGS = "DOZE_MODE_SETTINGS";
	/**
	 * The stored value is "DOZE_MODE_EXIT", which shares the DOZE_MODE prefix with the doze
	 * settings key above, so the two are told apart only by their suffix.
	 */
	public static final String EXTRA_KEY_APP_EXIT = "DOZE_MODE_EXIT";

	public static final String DIRECT_BOOT_MODE = "DIRECT_BOOT_MODE";
	
	//Mobile network type values
	public static final int UMTS = 3;
	/**
	 * The numbers skip 7 and 11, so these are fixed codes, not consecutive indexes. Some of them,
	 * for example 3 for UMTS, equal call recording states below, so a bare int does not say which
	 * set it belongs to.
	 */
	public static final int CDMA = 4;
	public static final int EVDO_0 = 5;	
	public static final int EVDO_A = 6;	
	public static final int HSDPA = 8;	
	public static final int HSUPA = 9;	
	public static final int HSPA = 10;
	public static final int EVDO_B = 12;
	public static final int LTE = 13;
	public static final int EHRPD = 14;
	public static final int HSPA_PLUS = 15;
	
	//Call recording state changed according to permission or recorded from command
	public static final int CALL_RECORDING_STATE_CHANGED = 2;
	/**
	 * The recording states 2 through 5 are distinct from each other, and a receiver tells them
	 * apart by exact equality.
	 */
	public static final int CALL_RECORDING_FROM_CALL_COMMAND = 3;
	public static final int CALL_RECORDING_FROM_AUTO = 4;
	public static final int CALL_RECORDING_WITH_PERMISSION = 5;

	/**
	 * The voice input codes 523 and 524 lie outside the 100 to 131 permission request range, so
	 * neither can be mistaken for a permission code.
	 */
	public static final int INTENT_CODE_VOICE_INPUT_SMS = 523;
	public static final int INTENT_CODE_VOICE_INPUT_IM = 524;

	
}
