package epic.mychart.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import epic.mychart.general.CustomStrings;

/*
 * Static access to the application's shared preferences. Every setter commits its change
 * immediately. Settings are split into two categories: Application based (system storage)
 * and User based (default preferences).
 */
public abstract class Storage {
	/** Keys to system settings. **/
	public static final String PREF_ALLOWED_LANGUAGES = "Preference_Allowed_Langs";
	public static final String PREF_ARRAY_OF_OPTIONS = "Preference_Array_Of_Options";
	public static final String PREF_CUSTOM_SERVER = "Preference_CustomServer";
	public static final String PREF_DEFAULT_LANGUAGE = "Preference_Default_Lang";
	public static final String PREF_FORMATTER_LOCALE = "Preference_Format_Locale";
	public static final String PREF_HTTPS = "Preference_Https";
	public static final String PREF_IS_PATIENT = "Preferences_IsPatient";
	public static final String PREF_LOCALESET = "Preference_Locale_Set";
	public static final String PREF_PASSWORD_HINT = "PrefloginPWlabel";
	public static final String PREF_PHONE_BOOK = "Preference_CustomPhoneBook"; //Custom phone book string
	public static final String PREF_PHONEBOOK_INST = "Preference_Phonebook_Inst";
	public static final String PREF_PHONEBOOK_URL = "Preference_Phonebook_URL";
	public static final String PREF_PHONEBOOK_XML = "Preference_Phonebook_XML";
	public static final String PREF_REPORT_ADDRESS = "Preference_Report_Address";
	public static final String PREF_SAVEUSERNAME = "Preference_SaveUsername";
	public static final String PREF_SCHED_PROVIDER = "Preference_Scheduling_Provider";
	public static final String PREF_SCHED_REASON = "Preference_Scheduling_Reason";
	public static final String PREF_SERVER = "Preferences_Server";
	public static final String PREF_SERVER_BRAND_NAME = "prefSrvNm";
	public static final String PREF_SERVER_COLOR = "prefSrvColor";
	public static final String PREF_SERVER_IMAGE_HANDLE = "prefSrvImgHndl";
	public static final String PREF_SERVER_IS_CUSTOM = "Preference_IsCustomServer";
	public static final String PREF_SERVER_LOCATIONS = "prefSrvLocs";
	public static final String PREF_SERVER_ORG_ID = "PrefOrgId";
	public static final String PREF_SERVER_URL = "prefSrv";
	public static final String PREF_SIGNATURE = "Preference_Signature";
	public static final String PREF_TICKET = "Preference_Ticket";
	public static final String PREF_USERNAME = "Preference_UserName";
	public static final String PREF_USERNAME_HINT = "PrefloginIDlabel";
	public static final String PREF_USE_LOCALE_AWARE_SERVICES = "Preference_UseLocaleAware";
	public static final String PREF_USER_COLOR = "userColor";
	public static final String PREF_USER_INDEX = "Preference_LocalUserIndex";
	public static final String PREF_EULA_ACCEPTED = "Preference_EULAAccepted_01";
	public static final String PREF_WEBSERVERS = "Preference_Webservers";
	public static final String PREF_WEBSERVERS_IN_SYS = "Preference_Webservers_In_Sys";
	
	/** Keys to user settings that are default keys. **/
	public static final String USER_PREF_SAVEUSERNAME = "Preference_SaveUsername";
	
	public static final String SHARED_PREFS = "sharedPrefs";
	public static final String USERNAME_PREFIX = "Username_For_";
	
	public static final String TEMP_USER_ICON_LOCATION = "usericonlocation"; // cache key for where the profile pic is temporarily saved
	public static final String TEMP_CROPPED_USER_ICON_LOCATION = "croppedusericonlocation";
	
	/**
	 * Both stores stay null until initStorage runs, so every accessor below throws
	 * NullPointerException if it is called first. defaultPrefs holds user settings and
	 * systemStorage holds application settings.
	 */
	private static SharedPreferences defaultPrefs;
	private static SharedPreferences systemStorage;
	
	private static boolean isStorageSetup = false;
	
	/**
	 * These short key names are what the stored timestamps are saved under. Changing them orphans
	 * the stored values.
	 */
	private static final String KEY_DEVICE_TIMESTAMP = "dts";
	private static final String KEY_TICKET_TIMESTAMP = "tts";
	
	/** Delimiter between the parts of the storage prefix **/
	public static final String MAJOR_DELIMITER = "^"; 
	
	/** Delimiter between a flag and the value of a flag (or multiple flag values) **/
	public static final String LOW_DELIMITER = MAJOR_DELIMITER; 
	
	/** Delimiter between pieces (or flag values) inside a flag value **/
	public static final String MINOR_DELIMITER = "|"; 

	public static final String CONNECTION_TEST_TIMEOUT = "ConnectionTestTimeout";
	
	/**
	 * This is the function that MUST be called before anything else in this class can work.
	 * Only the first call opens the preferences; later calls do nothing.
	 * 
	 * @param context The context used to open the preferences.
	 */
	public static void initStorage(Context context){
		// Only the first context opens the preferences. Contexts passed on later calls are
		// ignored.
		if(!isStorageSetup){
			defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The file name "_sys" locates all stored application settings. Renaming it leaves
			// earlier values behind in the old file.
			systemStorage = context.getSharedPreferences("_sys", Context.MODE_PRIVATE);
			
			isStorageSetup = true;
		}
	}
	
	/**
	 * Storing the current timestamp, in milliseconds from epoch. 
	 * @param longtime The timestamp to store.
	 */
	public static void setDeviceTimestamp(long longtime){
		// commit() writes synchronously before returning, so this and every other setter here
		// blocks the calling thread for the write.
		SharedPreferences.Editor edit = systemStorage.edit();
		edit.putLong(KEY_DEVICE_TIMESTAMP, longtime);
		edit.commit();
	}
	public static long getDeviceTimestamp(){
		// Returns 0 until a timestamp has been stored.
		return systemStorage.getLong(KEY_DEVICE_TIMESTAMP, 0);
	}
	public static void setTicketTimestamp(long longtime){
		SharedPreferences.Editor edit = systemStorage.edit();
		edit.putLong(KEY_TICKET_TIMESTAMP, longtime);
		edit.commit();
	}
	public static long getTicketTimestamp(){
		return systemStorage.getLong(KEY_TICKET_TIMESTAMP, 0);
	}
	
	public static boolean getApplicationBoolean(String key){
		return getApplicationBoolean(key,false);
	}
	public static boolean getApplicationBoolean(String key, boolean defValue){
		return systemStorage.getBoolean(key, defValue);
	}
	
	public static String getUserSettingString(String key){
		// A missing user string reads as an empty string, never null.
		return defaultPrefs.getString(key, "");
	}
	
	public static boolean getUserSettingBoolean(String key){
		return getUserSettingBoolean(key, false);
	}
	
	public static boolean getUserSettingBoolean(String key, boolean defValue){
		return defaultPrefs.getBoolean(key, defValue);
	}
	
	public static void setApplicationBoolean(String key, boolean val){
		SharedPreferences.Editor edit = systemStorage.edit();
		edit.putBoolean(key, val);
		edit.commit();
	}
	public static void setApplicationString(String key, String val){
		SharedPreferences.Editor edit = systemStorage.edit();
		edit.putString(key, val);
		edit.commit();
	}
	public static String getApplicationString(String key, String defValue){
		return systemStorage.getString(key,  defValue);
	}
	public static void setApplicationLong(String key, long val){
		SharedPreferences.Editor edit = systemStorage.edit();
		edit.putLong(key, val);
		edit.commit();
	}
	public static long getApplicationLong(String key, long defValue){
		return systemStorage.getLong(key, defValue);
	}
	
	public static String getStoragePrefix() {
	    // Each part is followed by MAJOR_DELIMITER. For example, parts a, b and c give "a^b^c^".
	    // Through string concatenation, a null part appears as "null".
	    return CustomStrings.getOrgID() + MAJOR_DELIMITER + WPUtil.getDelegateWPRID() + MAJOR_DELIMITER + WPUtil.getWPRid() + MAJOR_DELIMITER;
	}

	/**
	 * Nothing is committed here; the caller must commit or apply the returned editor.
	 */
	public static SharedPreferences.Editor getApplicationEditor() {
		return systemStorage.edit();
	}

	public static void setApplicationInteger(String key, int val){
		SharedPreferences.Editor edit = systemStorage.edit();
		edit.putInt(key, val);
		edit.commit();
	}
	public static int getApplicationInteger(String key, int defValue){
		return systemStorage.getInt(key, defValue);
	}	
	
	public static void removeApplicationSetting(String key){
		SharedPreferences.Editor edit = systemStorage.edit();
		edit.remove(key);
		edit.commit();
	}
	public static boolean containsApplicationSetting(String key){
		return systemStorage.contains(key);
	}
	/**
	 * Removes the phone book settings from system storage. 
	 */
	public static void nixPhonebook(){
		// Each removal commits on its own, so this makes three separate writes.
		removeApplicationSetting(PREF_PHONEBOOK_INST);
		removeApplicationSetting(PREF_PHONEBOOK_URL);
		removeApplicationSetting(PREF_PHONEBOOK_XML);
	}
}
