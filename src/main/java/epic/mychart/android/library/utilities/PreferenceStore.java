package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The app's stored settings: one SharedPreferences file ("_sys", the file the app has always kept its
 * settings in). Global, application and user-setting reads all read this same file; per-user keys are
 * made with {@link #getUserPrefix()}. It must be initialized with a context before use.
 */
public final class PreferenceStore {
    private static final String PREFERENCES_NAME = "_sys";

    private static SharedPreferences sPreferences;

    private PreferenceStore() {}

    public static void initialize(Context context) {
        sPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the prefix of keys that belong to the signed-in user at the current organization.
     */
    public static String getUserPrefix() {
        WebServer server = WebServer.currentServer;
        String orgKey = server == null ? "" : server.getOrganizationId();
        String accountId = WPUser.getCurrentUser() == null ? "" : WPUser.getCurrentUser().accountId;
        return orgKey + accountId + "#";
    }

    // region booleans

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return sPreferences.getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        sPreferences.edit().putBoolean(key, value).apply();
    }

    public static void setFlag(String key) {
        putBoolean(key, true);
    }

    /**
     * @return true if a value was ever stored under the key (even false), which tells "never
     * written" apart from a stored default.
     */
    public static boolean contains(String key) {
        return sPreferences.contains(key);
    }

    // endregion

    // region strings

    @Nullable
    public static String getString(String key, @Nullable String defaultValue) {
        return sPreferences.getString(key, defaultValue);
    }

    @Nullable
    public static String getString(String key) {
        return getString(key, null);
    }

    public static void putString(String key, @Nullable String value) {
        sPreferences.edit().putString(key, value).apply();
    }

    /**
     * Writes the value at once (synchronously), for callers that may be stopped right after.
     */
    public static void putStringNow(String key, @Nullable String value) {
        sPreferences.edit().putString(key, value).commit();
    }

    // endregion

    // region numbers and sets

    public static int getInt(String key, int defaultValue) {
        return sPreferences.getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        sPreferences.edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return sPreferences.getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        sPreferences.edit().putLong(key, value).apply();
    }

    /**
     * @return a copy of the stored set (empty if none), which the caller may change.
     */
    public static Set<String> getStringSet(String key) {
        return new HashSet<>(sPreferences.getStringSet(key, new HashSet<>()));
    }

    public static void putStringSet(String key, Set<String> value) {
        sPreferences.edit().putStringSet(key, value).apply();
    }

    // endregion

    public static void remove(String key) {
        sPreferences.edit().remove(key).apply();
    }
}
