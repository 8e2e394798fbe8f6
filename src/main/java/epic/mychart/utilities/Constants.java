package epic.mychart.utilities;

/**
 * @file Constants.java
 * A list of some of the general constants used in this application.
 */
final public class Constants {
    /**
     * The title bar size.
     */
    public final static int TITLE_BAR_SIZE = 35;
    /**
     * The user icon size.
     */
    public final static int USER_ICON_SIZE = 75;
    /**
     * The sharedPrefs file.
     */
    public final static String SHARED_PREFS = "sharedPrefs";
    /**
     * The user icon bitmap key.
     */
    public final static String ICON_BITMAP = "keep_iconBitmap";
    /**
     * The user icon Uri key.
     */
    public final static String PREF_ICON_URI = "iconUri";
    /**
     * The user icon location.
     */
    public final static String TEMP_USER_ICON_LOCATION = "tempIconLocation";

    /** The phone book offset: one hour, in milliseconds. */
    public static final long PHONEBOOK_OFFSET_IN_MILLI = 60 * 60 * 1000;

    // region Dialog Types
    /** The dialog id for loading screen. */
    public final static int LOADING_DIALOG = 5;
    /** The dialog id for logging in. */
    public final static int LOGGING_IN_DIALOG = 6;
    // endregion


    final public static String TYPEREPLY = "-1";
    final public static String TYPEMEDICALADVICE = "11";
    
    // region Extra names
    /** The name used for new message header info. */
    final public static String EXTRAS_TO = "extras_to";
    /** The Name used for new message Subject. */
    final public static String EXTRAS_SUBJECT = "extras_subject";
    final public static String EXTRAS_APPTBADGE = "extras_apptbadge";
    final public static String EXTRAS_ALLOW_ATTACHMENTS = "extras_allow_attachments";
    final public static String EXTRAS_BODY = "extras_body";
    final public static String EXTRAS_ORIGINALID = "extras_original";
    final public static String EXTRAS_DATESENT = "extras_datesent";
    final public static String EXTRAS_QUITTINGAPP = "extras_quittingapp";
    final public static String EXTRAS_LOGGINGOUT = "extras_loggingout";
    final public static String EXTRAS_TERMSCONDITIONS = "extras_termsconditionsresource";
    final public static String EXTRAS_PAST_APPT = "extras_pastappt";
    final public static String EXTRAS_SPRINGBOARD = "extras_springboard";
    final public static String EXTRAS_PROVIDERS = "extras_providers";
    final public static String EXTRAS_APPT_DAT = "apptDat";
    final public static String EXTRAS_APPOINTMENT = "appointment";
    final public static String EXTRAS_DIR_CANCEL = "isDirCancel";
    final public static String EXTRAS_COPAY_AUTH_APPT = "copayAuthAppt";
    final public static String EXTRAS_CONFIRMED_APPT = "confirmedAppt";
    final public static String EXTRAS_LOGIN_COLOR = "loginColor";
    final public static String EXTRAS_CANCELLED_APPTS = "cancldAppts";
    // endregion
    
    // region Activity extras
    /** The extra name for an account payment having been made. */
    final public static String EXTRAS_ACCOUNT_PAYMENT_MADE = "AccountPaymentMade";
    /** The name of the extra in the intent holding the paperless status. */
    final public static String EXTRAS_PAPERLESS_STATUS = "PaperlessStatus";
    /** The extra name for a successful paperless signup. */
    final public static String EXTRAS_PAPERLESS_SIGNUP_SUCCESS = "PaperlessSignupSuccess";
    /** The extra name for loading statement details failing. */
    final public static String EXTRAS_STATEMENT_LOAD_FAILED = "StatementLoadFailed";
    final public static String EXTRAS_FROM_ACTIVITY = "fromActivity";
    final public static String EXTRAS_STATEMENT_READ = "StatementRead";

    // region Activity Requesting Code
    /** The activity requesting code for {@link epic.mychart.messages.MessageDetailsActivity} */
    public static final int ACTIVITY_MESSAGE_DETAILS = 1;
    /** The activity requesting code for {@link epic.mychart.testresults.TestDetailsActivity} */
    public static final int ACTIVITY_TEST_DETAILS = 2;
    // endregion

    // region Request codes:
    /** A request code for when confirming or canceling an appointment. */
    public final static int REQUEST_CODE_APPT_CONFIRMCANCEL = 2;
    /** A request code for when selecting a photo from the library. */
    public final static int REQUEST_CODE_SELECT_PICTURE = 3;
    /** A request code for when a picture has been captured. */
    public final static int REQUEST_CODE_CAPTURE_PICTURE = 4;
    /** A request code for when a server has been selected. */
    public final static int REQUEST_CODE_SELECT_SERVER = 5;
    /** A request code for when an image is being cropped. */
    public final static int REQUEST_CODE_IMAGE_CROP = 6;
    /** A request code for when alerts are being updated. */
    public final static int REQUEST_CODE_UPDATE_ALERTS = 7;
    /** The request code for capturing a video. */
    public static final int REQUEST_CODE_CAPTURE_VIDEO = 8;
    /** The request code for when a video has been selected. */
    public static final int REQUEST_CODE_SELECT_VIDEO = 9;
    /** The request code for when attachments have been selected*/
    public static final int REQUEST_CODE_SELECT_ATTACHMENTS = 10;
    // endregion

    // region Result Codes:
    /** A result code for the returned result of confirming an appointment. */
    public static final int RESULT_CODE_CONFIRMAPPT = 100;
    /** A return code for the returned result of canceling an appointment. */
    public static final int RESULT_CODE_CANCELAPPT = 101;
    /** The result code for the returned result of the confirmations being
     * updated yes. */
    public static final int RESULT_CODE_UPDATE_ALERTS_YES = 102;
    /** The result code for the returned result of the confirmations being
     * updated no. */
    public static final int RESULT_CODE_UPDATE_ALERTS_NO = 103;
    // endregion

    // region Preferences
    /** The name of the PREF_SIGNATURE preference value. */
    final public static String PREF_SIGNATURE = "Preference_Signature";
    /** The name of the PREF_DEVICE_TIMEOUT preference value. */
    final public static String PREF_DEVICE_TIMEOUT = "Preference_Timeout";
    /** The name of the PREF_CUSTOM_SERVER preference value. */
    final public static String PREF_CUSTOM_SERVER = "Preference_CustomServer";
    /** The name of the PREF_USERNAME preference value. */
    final public static String PREF_USERNAME = "Preference_UserName";
    /** The name of the PREF_TICKET preference value. */
    final public static String PREF_TICKET = "Preference_Ticket";
    /** The name of the PREF_IS_PATIENT preference value. */
    final public static String PREF_IS_PATIENT = "Preferences_IsPatient";
    /** The name of the PREF_HTTPS preference value. */
    final public static String PREF_HTTPS = "Preference_Https";
    /** The name of the PREF_PHONE_BOOK preference value. */
    final public static String PREF_PHONE_BOOK = "Preference_CustomPhoneBook";
    /** The name of the PREF_SERVER preference value. */
    final public static String PREF_SERVER = "Preferences_Server";
    /** The name of the PREF_WEBSERVERS preference value. */
    final public static String PREF_WEBSERVERS = "Preference_Webservers";
    /** 
     * The current user index.
     */
    final public static String PREF_USER_INDEX = "Preference_LocalUserIndex";
    /**
     * The custom password hint label.
     */
    final public static String PREF_PASSWORD_HINT = "PrefloginPWlabel";
    /**
     * The custom username hint label.
     */
    final public static String PREF_USERNAME_HINT = "PrefloginIDlabel";
    /**
     * Whether or not the username should be saved.
     */
    final public static String PREF_SAVEUSERNAME = "Preference_SaveUsername";
    
    /**
     * Whether or not this server is a custom server object.
     */
    final public static String PREF_SERVER_IS_CUSTOM = "Preference_IsCustomServer";
    /**
     * The orgid for this server.
     */
    final public static String PREF_SERVER_ORG_ID = "PrefOrgId";
    /**
     * The url for this server object.
     */
    final public static String PREF_SERVER_URL = "prefSrv";
    /**
     * The image handle for this server object.
     */
    final public static String PREF_SERVER_IMAGE_HANDLE = "prefSrvImgHndl";
    /**
     * The color for this server object.
     */
    final public static String PREF_SERVER_COLOR = "prefSrvColor";
    /**
     * The brand name for this server object.
     */
    final public static String PREF_SERVER_BRAND_NAME = "prefSrvNm";
    /**
     * The possible locations for this server object.
     */
    final public static String PREF_SERVER_LOCATIONS = "prefSrvLocs";
    /**
     * The array of options.
     */
    final public static String PREF_ARRAY_OF_OPTIONS = "Preference_Array_Of_Options";
    
    final public static String PREF_USER_COLOR = "userColor";
    final public static int NUM_USER_COLORS = 7;
    
    //region Securemessages
    final public static String PARCEL_MESSAGES_IDS = "PARCEL_MESSAGES_IDS";
    final public static String PARCEL_MESSAGES_ITEMS = "PARCEL_MESSAGES_ITEMS";
    final public static String PARCEL_MESSAGES_OFFSET = "PARCEL_MESSAGES_OFFSET";
    final public static String PARCEL_MESSAGES_DOLOADMORE = "PARCEL_MESSAGES_DOLOADMORE";
    final public static String PARCEL_MESSAGES_NEXTMESSAGE = "PARCEL_MESSAGES_NEXTMESSAGE";
    final public static String PARCEL_MESSAGES_POSITION = "PARCEL_MESSAGES_POSITION";
    //endregion
    //region WebService Options
    final public static String WS_OPTIONS_ALLOWEDLANGUAGES = "ALLOWEDLANGUAGES";
    final public static String WS_OPTIONS_DEFAULTLANGUAGE = "DEFAULTLANGUAGE";
    final public static String WS_OPTIONS_FORMATTERLOCALE = "FORMATTERLOCALE";

    final public static String MEDICATIONS_LIST = "MedicationsList";
    //endregion

    public final static String EPIC_REPORT_SERVICE = "https://reporting.example/web/Report";

    /** The maximum amount of time, in milliseconds, that it will take for the client to check if it has
     * internet connectivity. */
    public final static int CONNECTION_TEST_TIMEOUT = 500;
    // endregion
}
