package epic.mychart.android.library.utilities;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Keeps track of the device and the current user account on that device.
 */
public final class ThisDevice {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ThisDevice(){
        //unused
    }

    //region Members
    /**
     * The mobile device
     */
    private static Device device = new Device(getOrCreateDeviceId(), getDeviceName(), getDeviceModelName());
    //endregion

    //region Private Methods
    /**
     * Get the device's name
     *
     * @return Device name as string
     */
    public static String getDeviceName() {
        // When there is no context, or the system device name is unset, the result is never empty
        // because the model name is used instead.
        String name = MyChartManager.applicationContext != null ? Settings.Global.getString(MyChartManager.applicationContext.getContentResolver(), Settings.Global.DEVICE_NAME) : "";
        if (StringUtils.isNullOrEmpty(name)) {
            name = getDeviceModelName();
        }

        return name;
    }

    /**
     * Gets the name of the device's model name, ie motorola droid
     */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. It keeps a model that already carries the manufacturer from
        // getting it twice. Otherwise the capitalized manufacturer is prefixed with a single space
        // between.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return epic.mychart.android.library.utilities.TextUtil.capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Get the key of the currently selected organization.
     *
     * @return the current user scope key, or null if there is no current server
     */
    private static String getCurrentUserKey() {
        WebServer server = WebServer.currentServer;
        // A null result means "no current organization". Every *ForCurrent and current-org wrapper
        // below returns early or returns a default on null.
        return server == null ? null : server.getEntryKey();
    }

    /**
     * @return the id of the organization whose stored login is current, "" with no current organization.
     */
    public static String getOrganizationId() {
        String userKey = getCurrentUserKey();
        return userKey == null ? "" : userKey;
    }

    /**
     * Decrypts an user name from storage
     *
     * @param userScope The user scope key
     * @return the user name for the specified organization
     */
    public static String getUsername(final String userScope) {
        // getStoredValue tries the lower-case key first and then the mixed-case key, so values
        // written before keys were lower-cased can still be read.
        final String usernameEncrypted = getStoredValue(userScope, USERNAME);
        // A missing value, or one that failed to decrypt on the way in, comes back as an empty
        // string, not null.
        if ((StringUtils.isNullOrEmpty(usernameEncrypted))) {
            return "";
        } else {
            return decryptToken(usernameEncrypted);
        }
    }

    /**
     * Replaces existing user name with the new one provided
     *
     * @param user      The new login
     * @param userScope The user scope key
     */
    private static void storeUsername(final String user, final String userScope) {
        if (StringUtils.isNullOrEmpty(user)) {
            return; //we're not going to blank out the username, this is probably in error
        }

        // If encryption fails, encryptString returns "" and that empty value is what gets stored.
        // Later reads then treat it as absent.
        final String userEncrypted = encryptToken(user);
        // Writes always use the lower-cased scope. Reads and clears also cover the mixed-case
        // form.
        final String encryptedTokenKey = StringUtils.toLowerCase(userScope) + USERNAME;
        PreferenceStore.putString(encryptedTokenKey, userEncrypted);
    }

    /**
     * Removes user name from our preference caches
     *
     * @param userScope The user scope key
     */
    private static void clearUsername(final String userScope) {
        //First the lower case version
        final String encryptedTokenLower = StringUtils.toLowerCase(userScope) + USERNAME;
        // Both spellings are removed because older entries may exist under the mixed-case scope.
        // This lower-case/mixed-case pair repeats in every clear* method below.
        PreferenceStore.remove(encryptedTokenLower);

        //Then mixed case, which may exist from before
        PreferenceStore.remove(userScope + USERNAME);
    }

    /**
     * Decrypts a stored token
     *
     * @param c An encrypted token.
     * @return The decrypted token
     */
    private static String decryptToken(String c) {
        // All tokens, user names and passcodes share TOKEN_KEY. Biometric tokens use
        // BIOMETRIC_TOKEN_KEY.
        return decryptString(TOKEN_KEY, c);
    }

    /**
     * Encrypts authentication token for persistence
     *
     * @param p The unencrypted token.
     */
    private static String encryptToken(String p) {
        return encryptString(TOKEN_KEY, p);
    }

    /**
     * Get the access token.
     *
     * @param userScope The user scope key
     * @return The decrypted access token, or an empty string if none is stored
     */
    public static String getToken(final String userScope) {
        final String tokenEncrypted = getStoredValue(userScope, TOKEN);
        if (StringUtils.isNullOrEmpty(tokenEncrypted)) {
            return "";
        } else {
            return decryptToken(tokenEncrypted);
        }
    }

    /**
     * Replaces existing access token with the new one provided
     *
     * @param token     The token we are storing
     * @param userScope The user scope key
     */
    private static void storeToken(final String token, final String userScope) {
        if (!StringUtils.isNullOrEmpty(token)) { //we're not going to blank out the token. It hides errors
            final String tokenEncrypted = encryptToken(token);
            final String encryptedTokenKey = StringUtils.toLowerCase(userScope) + TOKEN;
            PreferenceStore.putString(encryptedTokenKey, tokenEncrypted);
        }
        //update the biometric token in case biometrics is enabled for this org
        refreshBiometricToken(userScope);
    }

    /**
     * Stores the access token for the current organization
     *
     * @param token The token we are storing
     */
    public static void setToken(final String token) {
        final String userKey = getCurrentUserKey();
        if (userKey == null) {
            return;
        }
        storeToken(token, userKey);
    }

    /**
     * Removes access token from our preference caches
     * @param userScope The user scope key
     */
    private static void clearToken(final String userScope) {
        //Remove LC token
        final String encryptedTokenLower = StringUtils.toLowerCase(userScope) + TOKEN;
        PreferenceStore.remove(encryptedTokenLower);
        //Remove MC Token, just to be safe
        PreferenceStore.remove(userScope + TOKEN);
    }

    /**
     * @param userScope The user scope key
     * @return the decrypted time sensitive token
     */
    public static String getAccessToken(final String userScope) {
        // Unlike the other per-scope values, this key uses userScope exactly as given, with no
        // lower-casing. Reads must pass the same casing that storeAccessToken was given.
        String tokenWithDate = PreferenceStore.getString(userScope + ATANDEXPIRE, "");

        if (StringUtils.isNullOrEmpty(tokenWithDate)) {
            return "";
        } else {
            return epic.mychart.android.library.utilities.ThisDevice.decryptToken(tokenWithDate);
        }
    }

    /**
     * Stores the encrypted time sensitive token for the user
     *
     * @param userScope The user scope key
     * @param token     The time sensitive token
     */
    public static void storeAccessToken(final String userScope, final String token) {
        // An empty token is ignored, not stored. Use clearAccessToken to remove one.
        if (StringUtils.isNullOrEmpty(token)) {
            return;
        }
        final String tokenEncrypted = epic.mychart.android.library.utilities.ThisDevice.encryptToken(token);
        PreferenceStore.putString(userScope + ATANDEXPIRE, tokenEncrypted);
    }

    /**
     * Clears out time sensitive token for the specified host
     *
     * @param userScope The user scope key
     */
    public static void clearAccessToken(final String userScope) {
        PreferenceStore.remove(userScope + ATANDEXPIRE);
    }

    /**
     * Gets the passcode from storage for the specified organization
     *
     * @param userScope The user scope key
     * @return passcode to return
     */
    public static String getPasscode(final String userScope) {
        final String passcodeEncrypted = getStoredValue(userScope, PASSCODE);
        if (StringUtils.isNullOrEmpty(passcodeEncrypted)) {
            return "";
        } else {
            return decryptToken(passcodeEncrypted);
        }
    }

    /**
     * Checks if there is an encrypted passcode for the current organization.  If there isn't, then the user hasn't set up a passcode yet.
     *
     * @param userScope The user scope key
     * @return true if the passcode exists
     */
    public static boolean hasPasscode(final String userScope) {
        // The passcode is decrypted just to test for presence, so a value that fails to decrypt
        // counts as no passcode.
        final String passcodeEncrypted = getPasscode(userScope);

        return !StringUtils.isNullOrEmpty(passcodeEncrypted);
    }

    /**
     * Sets the passcode for the specified organization
     *
     * @param context The current context
     * @param passcode  The passcode
     * @param userScope The user scope key
     */
    public static void setPasscode(final Context context, final String passcode, final String userScope) {
        if (StringUtils.isNullOrEmpty(passcode)) {
            return;
        }

        final String passcodeEncrypted = encryptToken(passcode);


        final String encryptedTokenKey = StringUtils.toLowerCase(userScope) + PASSCODE;
        PreferenceStore.putString(encryptedTokenKey, passcodeEncrypted);

        // Alerts are refreshed after the write because they depend on whether a passcode is set.
        AlertManager.getInstance().refresh(context);
    }

    /**
     * Removes passcode from our preference caches
     *
     * @param context The current context
     * @param userScope The user scope key
     */
    private static void clearPasscode(final Context context, final String userScope) {
        //First the lower case version
        final String encryptedTokenLower = StringUtils.toLowerCase(userScope) + PASSCODE;
        PreferenceStore.remove(encryptedTokenLower);

        //Then mixed case, which may exist from before
        PreferenceStore.remove(userScope + PASSCODE);

        // The refresh happens after both keys are gone, so alerts see the passcode as removed.
        AlertManager.getInstance().refresh(context);
    }

    /**
     * @param userScope The user scope key
     * @return number of failed passcode attempts
     */
    public static int getPasscodeAttempts(final String userScope) {
        // Only the lower-cased key is read. The mixed-case key is only ever removed.
        return PreferenceStore.getInt(StringUtils.toLowerCase(userScope) + PASSCODE_ATTEMPTS, 0);
    }

    /**
     * Sets the number of passcode attempts to the number entered, or clears them if 0
     *
     * @param attempts the number of passcode retries to set
     * @param userScope  The user scope key
     */
    public static void recordPasscodeAttempts(int attempts, final String userScope) {
        // A count of zero removes the entry instead of storing 0. Reads default to 0, so the
        // result is the same.
        if (attempts == 0) {
            clearPasscodeAttempts(userScope);
        } else {
            final String locationKey = StringUtils.toLowerCase(userScope) + PASSCODE_ATTEMPTS;
            PreferenceStore.putInt(locationKey, attempts);
        }
    }

    /**
     * Removes passcode attempts from our preference caches
     *
     * @param userScope The user scope key
     */
    private static void clearPasscodeAttempts(final String userScope) {
        //First the lower case version
        final String encryptedTokenLower = StringUtils.toLowerCase(userScope) + PASSCODE_ATTEMPTS;
        PreferenceStore.remove(encryptedTokenLower);

        //Then mixed case, which may exist from before
        PreferenceStore.remove(userScope + PASSCODE_ATTEMPTS);
    }

    /**
     * Handles logic to store the biometric token for the specified organization
     *
     * @param tokenValue The token to store
     * @param userScope  The user scope key
     */
    private static void storeBiometricToken(final String tokenValue, final String userScope) {
        if (StringUtils.isNullOrEmpty(tokenValue)) {
            return;
        }

        // When the token differs from the current organization's token, it is also saved as the
        // current organization's plain token, but only if that organization has a passcode.
        if (!tokenValue.equals(getCurrentToken())) {
            storeTokenIfPasscodeSet(tokenValue);
        }

        // This is encrypted with the biometric key, kept separate from TOKEN_KEY.
        final String tokenEncrypted = encryptString(BIOMETRIC_TOKEN_KEY, tokenValue);
        final String encryptedTokenKey = StringUtils.toLowerCase(userScope) + BIOMETRIC_TOKEN;
        PreferenceStore.putString(encryptedTokenKey, tokenEncrypted);
    }

    /**
     * Stores the token for the current organization if a passcode has been set.
     *
     * @param tokenValue The token to store
     */
    private static void storeTokenIfPasscodeSet(String tokenValue) {
        if (hasPasscodeForCurrent()) {
            setToken(tokenValue);
        }
    }

    /**
     * Removes biometric token from our preference caches
     *
     * @param userScope The user scope key
     */
    private static void clearBiometricToken(final String userScope) {
        //First remove the lower case version
        final String encryptedTokenLower = StringUtils.toLowerCase(userScope) + BIOMETRIC_TOKEN;
        PreferenceStore.remove(encryptedTokenLower);

        //Then remove the mixed case version
        PreferenceStore.remove(userScope + BIOMETRIC_TOKEN);
    }

    /**
     * Gets the number of biometric failures for the specified organization
     *
     * @param userScope The user scope key
     */
    private static int getBiometricFailureCount(final String userScope) {
        return PreferenceStore.getInt(StringUtils.toLowerCase(userScope) + BIOMETRIC_FAILURE_COUNT, 0);
    }

    /**
     * Stores the biometric failure count for the specified organization
     *
     * @param failureCount The number of failures to store
     * @param userScope    The user scope key
     */
    private static void storeBiometricFailures(final String userScope, int failureCount) {
        // If we have 0 saved failures, just remove the saved value
        if (failureCount == 0) {
            removeBiometricFailureCount(userScope);
        } else {
            final String locationKey = StringUtils.toLowerCase(userScope) + BIOMETRIC_FAILURE_COUNT;
            PreferenceStore.putInt(locationKey, failureCount);
        }
    }

    /**
     * Removes biometric failures from our preference caches
     *
     * @param userScope The user scope key
     */
    private static void removeBiometricFailureCount(final String userScope) {
        //First make sure to remove the lower case version
        final String encryptedTokenLower = StringUtils.toLowerCase(userScope) + BIOMETRIC_FAILURE_COUNT;
        PreferenceStore.remove(encryptedTokenLower);

        //Then the mixed case, which may exist from before
        PreferenceStore.remove(userScope + BIOMETRIC_FAILURE_COUNT);
    }

    /**
     * Checks if there is a biometric token for the current organization
     *
     * @return boolean true if there is a biometric token for the current organization
     */
    public static boolean hasBiometricTokenForCurrent() {
        // With no current organization, the null scope makes getBiometricToken return null, so
        // this is false.
        return hasBiometricToken(getCurrentUserKey());
    }

    /**
     * Checks if there is a biometric token for the specified organization
     *
     * @param userScope The user scope key
     * @return boolean true if there is a biometric token for the specified organization
     */
    public static boolean hasBiometricToken(final String userScope) {
        final String tokenEncrypted = getBiometricToken(userScope);
        return !StringUtils.isNullOrEmpty(tokenEncrypted);
    }

    /**
     * Gets the default push registration for a selected org
     *
     * @param personId ID of the person receiving push messages
     * @param orgId    The org ID.
     */
    private static String getDefaultPerson(final String personId, final String orgId) {
        String defaultPerson = PreferenceStore.getString(orgId + personId + DEFAULT_PERSON, null);
        // A stored empty string is reported as null, the same as a missing entry.
        if (StringUtils.isNullOrEmpty(defaultPerson)) {
            return null;
        } else {
            return defaultPerson;
        }
    }

    /**
     * Sets or removes the default push registration for a selected org
     *
     * @param personId ID of the person receiving push messages
     * @param orgId    The org ID.
     */
    public static void setDefaultPersonWithKey(final String personId, String value, final String orgId) {
        // An empty or null value deletes the entry, so callers clear the default person by passing
        // "".
        if (StringUtils.isNullOrEmpty(value)) {
            PreferenceStore.remove(orgId + personId + DEFAULT_PERSON);
        } else {
            PreferenceStore.putString(orgId + personId + DEFAULT_PERSON, value);
        }
    }

    /**
     * Gets the default person for the current organization
     *
     * @param personId ID of the person receiving push messages
     */
    public static String getCurrentDefaultPerson(final String personId) {
        final String userKey = getCurrentUserKey();
        if (userKey == null) {
            return null;
        }
        return getDefaultPerson(personId, userKey);
    }

    /**
     * Records that the user has seen the EULA
     */
    public static void markEulaAccepted() {
        PreferenceStore.putBoolean(EULA_ACCEPTED, true);
    }

    /**
     * Set the flag in PreferenceCache for the key based on the userScope
     *
     * @param userScope The user scope key
     */
    public static void setAlertSuppressed(final String userScope, final String hostKey) {
        // The key is host key + scope + suffix. isAlertSuppressed must build it in the same order.
        final String key = hostKey + userScope + NO_ALERT;
        PreferenceStore.putBoolean(key, true);
    }

    /**
     * @return true if an alert preference indicates that alerts is turned off
     */
    public static boolean isAlertSuppressed(final String userScope, final String hostKey) {
        final String key = hostKey + userScope + NO_ALERT;
        return PreferenceStore.getBoolean(key, false);
    }

    /**
     * Global preference identifying the device
     */
    private static final String DEVICE_ID = "epic.mychart.android.library.utilities.ThisDevice#id";
    /**
     * Global preference identifying the user
     */
    static final String USERNAME = "epic.mychart.android.library.utilities.ThisDevice#username";
    /**
     * Global preference identifying the access token that lasts the length of the session
     */
    public static final String TOKEN = "epic.mychart.utilities.ThisDevice#token";
    /**
     * A little bit of randomness added to the encryption hash
     */
    private static final String TOKEN_KEY = "MyChart_TokenKey";
    /**
     * A little bit of randomness added to the biometric encryption hash
     */
    private static final String BIOMETRIC_TOKEN_KEY = "MyChart_BiometricTokenKey";
    /**
     * Global preference identifying the passcode
     */
    public static final String PASSCODE = "epic.mychart.utilities.ThisDevice#passcode";

    /**
     * Global preference identifying the current number of failed passcode attempts
     */
    static final String PASSCODE_ATTEMPTS = "epic.mychart.utilities.ThisDevice#passcode_attempts";
    /**
     * Global preference identifying the biometric token
     */
    static final String BIOMETRIC_TOKEN = "epic.mychart.utilities.ThisDevice#biometric_oken";
    /**
     * Global preference identifying the number of failed biometric attempts
     */
    private static final String BIOMETRIC_FAILURE_COUNT = "epic.mychart.utilities.ThisDevice#biometric_failure_count";
    /**
     * Global preference identifying a time sensitive token for accessing a web resource
     */
    private static final String ATANDEXPIRE = "ATAndExpire";
    /**
     * Preference identifying the default person for an organization
     */
    private static final String DEFAULT_PERSON = "epic.mychart.utilities.ThisDevice#default_person";
    /**
     * Preference identifying the users for which the push notification token was sent to the server
     */
    private static final String PN_TOKEN_SENT = "epic.mychart.utilities.ThisDevice#sent_pn_token_to_server";
    /**
     * Global preference that determines whether end user has accepted the EULA on this device or not
     */
    private static final String EULA_ACCEPTED = "Preference_EULAAccepted_01";

    /**
     * Preference suffix identifying that alerts are turned off
     */
    private static final String NO_ALERT = "epic.mychart.utilities.ThisDevice#noalert";

    /**
     * The key for which the number of times a user has successfully logged in will be stored.
     */
    private static final String NUMBER_OF_LOGINS = "epic.mychart.utilities.ThisDevice#number_of_logins";

    /**
     * Preference key to keep track of whether or not the user has been shown the App Review card
     */
    private static final String APP_REVIEW_CARD_DISMISSED = "epic.mychart.utilities.ThisDevice#app_review_card_dismissed";

    /**
     * Preference key prefix to keep track of whether or not the user has seen the alert for a new feature.
     */
    private static final String NEW_FEATURE_ALERTS = "epic.mychart.utilities.ThisDevice#new_feature_alerts";

    /**
     * Whether or not the user has enabled biometrics on their device.
     */
    private static final String FINGERPRINT = "epic.mychart.utilities.ThisDevice#fingerprint";

    /**
     * Whether or not the user has been shown the Secondary Log In onboarding for the current
     * org.
     */
    private static final String VIEWED_SECONDARY_LOGIN_ONBOARDING = "epic.mychart.utilities.ThisDevice#viewed_secondary_login_onboarding";

    /**
     * Number of logins after which the App Review card may be shown
     */
    private static final int APP_REVIEW_CARD_LOGINS = 3;

    /**
     * Number of biometric failures after which the device is locked out
     */
    private static final int MAX_BIOMETRIC_FAILURES = 3;

    /**
     * Number of passcode attempts after which the saved login is reset
     */
    private static final int MAX_PASSCODE_ATTEMPTS = 5;

    /**
     * Result of verifyPasscode when the passcode matched
     */
    private static final int CORRECT_PASSCODE = -1;

    /**
     * Appends the current user scope key to the PreferenceStore value.
     * This is what we use to determine whether or not the user has seen the onboarding.
     *
     * @param key Key for the onboarding flow for which the shown value will be set
     */
    private static void appendOnboardingFlag(String key) {
        // The flag value is a space-separated list of scope keys, one entry per user and
        // organization that has seen the flow.
        String userScopeKey = getUserScopeKey();
        String viewedValue = PreferenceStore.getString(key, "");
        // Membership is a substring test. For example, with a stored value of " abc_JDOE2", the
        // key "abc_JDOE" is also reported as present.
        if (!viewedValue.contains(userScopeKey)) {
            viewedValue += " " + userScopeKey;
            PreferenceStore.putString(key, viewedValue);
        }
    }

    /**
     * Checks whether or not the key's value in the PreferenceStore contains the current user scope key.
     *
     * @param key Key for the onboarding flow to check
     */
    private static boolean checkOnboardingFlag(String key) {
        String userScopeKey = getUserScopeKey();
        String viewedValue = PreferenceStore.getString(key, "");
        return viewedValue.contains(userScopeKey);
    }

    /**
     * @return The current organization key combined with the upper case user name
     */
    public static String getUserScopeKey() {
        // The user name is upper-cased and the organization key lower-cased. For example, org
        // "ABC" and user "jdoe" give "abc_JDOE".
        String username = WPUser.getCurrentUser().username.toUpperCase();
        return StringUtils.toLowerCase(getCurrentUserKey()) + "_" + username;
    }
    //endregion

    //region Private Utility Methods
    /**
     * Generate a unique ID for the device if one does not exist already
     *
     * @return The id for the device
     */
    public static synchronized String getOrCreateDeviceId() {
        String stored = PreferenceStore.getString(DEVICE_ID, "");

        if (!StringUtils.isNullOrEmpty(stored)) {
            return stored;
        }

        // The ID is created once and persisted, so it stays the same across launches and device
        // resets until the preference is removed.
        String newId = UUID.randomUUID().toString();
        PreferenceStore.putString(DEVICE_ID, newId);
        return newId;
    }

    /**
     * Gets the value stored under the lower case user scope key, falling back to the mixed case key.
     *
     * @param userScope The user scope key
     * @return the stored token value
     * @see #propagateToOrgs
     */
    private static String getStoredValue(final String userScope, final String keyType) {
        final String lowerCaseKey = StringUtils.toLowerCase(userScope);

        // The lower-case key is tried first. The mixed-case fallback is returned without
        // triggering propagation.
        String value = PreferenceStore.getString(lowerCaseKey + keyType, "");
        if (StringUtils.isNullOrEmpty(value)) {
            return PreferenceStore.getString(userScope + keyType, "");
        }
        /*
         * Already has a lower case token. We're good to propagate.
         */
        propagateToOrgs(lowerCaseKey, keyType);
        return value;
    }

    private static String getPnStatusKey() {
        // With no current user, the account segment is empty. The key still has all five
        // '^'-separated parts.
        String accountId = WPUser.getCurrentUser() != null ? WPUser.getCurrentUser().accountId : "";
        // The device name is part of the key, so a renamed device reads a different stored status.
        return getDevice().getId() + "^" + getDevice().getName() + "^" +
                CustomStrings.getAppIdentifier() + "^" + accountId + "^pnstatus";
    }

    /**
     * Removes the value of the given key type from the favorited orgs whose key differs from the
     * given one, along with the matching fingerprint or passcode flag.
     *
     * @param key The user scope key.
     * @param keyType The string used to identify a certain value to be saved.
     */
    private static void propagateToOrgs(final String key, final String keyType) {
        // Without an authentication component nothing is removed.
        IAuthenticationComponentAPI authApi = (IAuthenticationComponentAPI)ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);

        if (authApi != null) {
            for (IPEPhonebookEntry org : authApi.getFavoritedOrgs()) {
                String orgKey = org.getEntryKey();

                // An organization is skipped when its key equals this key ignoring case. Otherwise
                // it is only touched when StringUtils.matches also holds.
                if (!orgKey.equalsIgnoreCase(key) &&
                        StringUtils.matches(orgKey, key)) {
                    //Remove the existing (possibly mixed case) token
                    PreferenceStore.remove(orgKey + keyType);
                    // Removing a biometric token also removes that organization's fingerprint
                    // flag. Removing a plain token also removes its passcode.
                    if (keyType.equalsIgnoreCase(ThisDevice.BIOMETRIC_TOKEN)) {
                        PreferenceStore.remove(orgKey + ThisDevice.FINGERPRINT);
                    } else if (keyType.equalsIgnoreCase(ThisDevice.TOKEN)) {
                        PreferenceStore.remove(orgKey + ThisDevice.PASSCODE);
                    }
                }
            }
        }
    }

    /**
     * For Security.  Turns off push notifications and clears the device's tokens.
     *
     */
    public static void clearSession() {
        // Push notifications are switched off before the device's push token is blanked (the
        // device keeps no session token).
        updatePnStatus(Device.PnStatus.OFF);

        ThisDevice.getDevice().setPnToken("");
    }

    /**
     * Resets the device by making a new instance of it.
     */
    public static void resetDevice() {
        // The persisted ID is reused, so the device keeps its identity. Only the name and model
        // are read again.
        device = new Device(getOrCreateDeviceId(), getDeviceName(), getDeviceModelName());
    }

    /**
     * Decrypt a string that has been encrypted by the specified key.
     *
     * @param key The key to decrypt with
     * @param c The encrypted token.
     * @return decrypted authentication token
     * @see CryptoHelper
     */
    private static String decryptString(String key, String c) {
        try {
            // The stored text is in AuditLogger's encoding and must be decoded before decryption.
            byte[] enc = AuditLogger.decode(c);
            byte[] dec = CryptoHelper.decrypt(key, enc);

            return new String(dec, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, whether in decoding, decryption or the key, yields "". Callers cannot
            // tell this apart from a value that was never stored.
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Decrypts a string token with the given cipher
     *
     * @param key                  the symmetric key
     * @param token                An encrypted token.
     * @param cipher the Cipher to decrypt the token with.
     * @return decrypted authentication token
     */
    private static String decryptWithCipher(String key, String token, Cipher cipher) {
        try {
            byte[] enc = AuditLogger.decode(token);
            // The key parameter is not used here. The supplied Cipher alone determines decryption.
            byte[] dec = CryptoHelper.decryptWithCipher(enc, cipher);
            return new String(dec, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Encrypt a string with the specified key
     *
     * @param key                  the symmetric key
     * @param p                An decrypted token.
     * @return encrypted authentication token
     */
    private static String encryptString(String key, String p) {
        try {
            byte[] dec = p.getBytes(StandardCharsets.UTF_8);
            byte[] enc = CryptoHelper.encrypt(key, dec);
            // The output is the form decryptString expects: AuditLogger.encode over the full
            // ciphertext length.
            return AuditLogger.encode(enc, enc.length);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Adds biometric failure to stored value for the specified organization, returns true if device should be locked out
     *
     * @param userScope The user scope key
     * @return Whether device should be locked out
     */
    public static boolean recordBiometricFailure(final String userScope) {
        // Example with MAX_BIOMETRIC_FAILURES = 3: stored counts 0 and 1 become 1 and 2 and return
        // false. A stored 2 becomes 3 and returns true.
        int failureCount = getBiometricFailureCount(userScope);
        failureCount++;

        if (failureCount >= MAX_BIOMETRIC_FAILURES) {
            // The count is cleared on lockout, so the next round of attempts starts from zero.
            removeBiometricFailureCount(userScope);
            return true;
        } else {
            //Gotta remember the count, the user may need more
            storeBiometricFailures(userScope, failureCount);
            return false;
        }
    }

    /**
     * Gets the access token for the current organization.
     *
     * @return the access token, or an empty string if there is no current organization
     */
    public static String getCurrentToken() {
        final String userKey = getCurrentUserKey();
        if (userKey == null) {
            return "";
        }
        return getToken(userKey);
    }

    /**
     * Stores a string value, optionally encrypted
     *
     * @param key The key to store the value under
     * @param p   Raw string to store
     */
    public static void storeValue(String p, String key, final boolean useEncryption) {
        // Empty values are ignored, not stored. Use removeValue to delete a key.
        if (StringUtils.isNullOrEmpty(p)) {
            return;
        }

        // A value stored with encryption must be read back with getStoredString(key, true).
        // Otherwise the encrypted text is returned as is.
        final String tokenEncrypted = useEncryption ? encryptToken(p) : p;
        PreferenceStore.putString(key, tokenEncrypted);
    }

    /**
     * Retrieves the stored string from preference cache.
     *
     * @param key The key to retrieve the string from
     * @return stored String value, decrypted if useEncryption is set
     */
    public static String getStoredString(String key, final boolean useEncryption) {
        String value = PreferenceStore.getString(key, "");
        if (StringUtils.isNullOrEmpty(value)) {
            return "";
        } else {
            return useEncryption ? decryptToken(value) : value;
        }
    }

    public static Device.PnStatus getPnStatus() {
        // If nothing has been saved under the current key, the status is UNKNOWN.
        return Device.PnStatus.toPnStatus(PreferenceStore.getInt(getPnStatusKey(), Device.PnStatus.UNKNOWN.getBackingInt()));
    }

    /**
     * Saves the push notification status, for self submitted apps only
     */
    public static void savePnStatus(Device.PnStatus pnStatus) {
        // Only self-submitted apps persist the status. For others it lives only on the in-memory
        // Device.
        if (!MyChartManager.isSelfSubmittedApp()) {
            return;
        }
        String key = getPnStatusKey();
        PreferenceStore.putInt(key, pnStatus.getBackingInt());
    }

    /**
     * Remove the specified value from the Preferences.
     *
     * @param key The key to delete the preference under
     */
    public static void removeValue(String key) {
        PreferenceStore.remove(key);
    }

    public static Device getDevice() {
        return device;
    }

    /**
     * Check for passcode enabled for current org
     *
     * @return true if passcode is enabled
     */
    public static boolean hasPasscodeForCurrent() {
        final String userKey = getCurrentUserKey();
        if (userKey == null) {
            return false;
        }
        return hasPasscode(userKey);
    }

    public static boolean hasFingerprint(String userScope) {
        // Both spellings are checked, and the flag is on if either is set.
        boolean oldValue = PreferenceStore.getBoolean(StringUtils.toLowerCase(userScope) + FINGERPRINT, false);
        boolean newValue = PreferenceStore.getBoolean(userScope + FINGERPRINT, false);

        return oldValue || newValue;
    }

    public static boolean isFingerprintEnabledForCurrent() {
        String userKey = getCurrentUserKey();
        if (userKey == null) {
            return false;
        }
        return ThisDevice.hasFingerprint(userKey);
    }

    /**
     * Sets the user for login for the current organization
     */
    public static void setUsername(String value){
        final String userKey = getCurrentUserKey();
        if(userKey == null){
            return;
        }
        storeUsername(value, userKey);
    }

    /**
     * Updates the passcode for the current organization
     *
     * @param context The current context
     * @param passcode  The passcode
     */
    public static void updatePasscode(Context context, String passcode){
        final String userKey = getCurrentUserKey();
        if(userKey == null){
            return;
        }
        setPasscode(context, passcode, userKey);
    }

    /**
     * Updates the default person for the current organization
     *
     * @param personId  The id of the person receiving push messages
     * @param value The default person to store
     */
    public static void setDefaultPerson (String personId, String value) {
        final String userKey = getCurrentUserKey();
        if(userKey == null){
            return;
        }
        setDefaultPersonWithKey(personId, value, userKey);
    }

    /**
     * Retrieves the passcode for current organization
     *
     */
    public static String getCurrentPasscode(){
        final String userKey = getCurrentUserKey();
        if(userKey == null){
            return "";
        }
        return getPasscode(userKey);
    }

    /**
     * Removes the biometric failures from storage for the specified organization.
     *
     * @param userScope The user scope key
     */
    public static void clearBiometricFailures(final String userScope){
        removeBiometricFailureCount(userScope);
    }

    /**
     * Resets the saved login for the current organization
     *
     */
    public static void clearAccountData(final Context context){
        final String userKey = getCurrentUserKey();
        if(userKey == null){
            return;
        }
        LoginAvailability.initializeForOrg(context, userKey);
    }

    /**
     * Resets the login availability for the current organization
     *
     * @param context The current context
     */
    public static void resetLoginForCurrent(final Context context){
        final String userKey = getCurrentUserKey();
        if(userKey == null){
            return;
        }
        LoginAvailability.clearAndInitializeForOrg(context, userKey);
    }

    /**
     * @param userScope The user scope key
     * @return The decrypted access token for the specified organization.
     */
    public static String getStoredToken(final String userScope){
        return getToken(userScope);
    }

    /**
     * @return The user name for the active organization.
     */
    public static String loadUsername(){
        final String userKey = getCurrentUserKey();
        if (userKey == null) {
            return "";
        }
        return getUsername(userKey);
    }

    /**
     * @param userScope The user scope key
     * @return The user name for the specified organization.
     */
    public static String getStoredUsername(final String userScope){
        return getUsername(userScope);
    }

    /**
     * Updates the fingerprint enabled flag for the specified org
     *
     * @param context The current context
     * @param isEnabled The specified value of the enabled flag
     */
    public static void setFingerprintEnabled(Context context, Boolean isEnabled, String orgID) {

        // isEnabled is unboxed, so a null value throws.
        if (isEnabled) {
            // Enabling writes only the lower-cased key.
            String keyOld = StringUtils.toLowerCase(orgID) + FINGERPRINT;
            PreferenceStore.putBoolean(keyOld, true);
        } else {
            //Remove the old flag
            String keyOld = StringUtils.toLowerCase(orgID) + FINGERPRINT;
            PreferenceStore.remove(keyOld);

            // Disabling removes both spellings, since hasFingerprint accepts either.
            String key = orgID + FINGERPRINT;
            PreferenceStore.remove(key);
        }
        // Alerts are refreshed after the flag changes because they depend on it.
        AlertManager.getInstance().refresh(context);
    }

    /**
     * Updates the fingerprint enabled flag for the current org
     *
     * @param context The current context
     */
    public static void enableFingerprint(final Context context) {
        final String userKey = getCurrentUserKey();
        if(userKey == null){
            return;
        }
        setFingerprintEnabled(context, true, userKey);
    }

    /**
     * Removes biometric token from storage
     *
     */
    public static void disableBiometrics(final Context context, final String userKey) {
        // The user name is kept while a passcode still exists for this organization, because
        // passcode login still needs it.
        if (!hasPasscode(userKey)) {
            clearUsername(userKey);
        }
        // The token is removed before the fingerprint flag is cleared.
        clearBiometricToken(userKey);
        setFingerprintEnabled(context, false, userKey);
        removeBiometricFailureCount(userKey);
    }

    /**
     * Decrypts the biometric token of the specified organization with the given cipher.
     *
     * @return The decrypted biometric token for the specified organization.
     */
    public static String decryptBiometricToken(final String userScope, final Cipher cipher){
        // A null or empty scope gives a null token here. What happens then depends on
        // decryptWithCipher's error handling, which returns "" on exception.
        return decryptWithCipher(BIOMETRIC_TOKEN_KEY, getBiometricToken(userScope), cipher);
    }

    /**
     * Decrypts the biometric token of the specified organization with the given cipher.
     *
     * @return The decrypted biometric token for the specified organization.
     */
    public static String loadBiometricToken(final String userScope, final Cipher cipher){
        return decryptBiometricToken(userScope, cipher);
    }

    /**
     * Gets the biometric token for a specific organization.
     *
     * @return The encrypted biometric token for the specified organization.
     */
    private static String getBiometricToken(final String userScope) {
        // A null or empty scope returns null instead of an empty string.
        if (StringUtils.isNullOrEmpty(userScope)) {
            return null;
        }
        String token = getStoredValue(userScope, BIOMETRIC_TOKEN);
        // The fingerprint check is for the current organization, not for userScope.
        if (StringUtils.isNullOrEmpty(token) && isFingerprintEnabledForCurrent()) {
            // The token is regenerated from the plain token and then re-read from the lower-case
            // key directly, which bypasses getStoredValue and its propagation.
            refreshBiometricToken(userScope);
            return PreferenceStore.getString(StringUtils.toLowerCase(userScope) + BIOMETRIC_TOKEN, "");
        }
        return token;
    }

    /**
     * Refreshes the biometric token based on the token currently stored.
     */
    public static void refreshBiometricToken(final String userScope) {
        String token = getToken(userScope);
        // Without a plain token there is nothing to copy into the biometric slot.
        if (StringUtils.isNullOrEmpty(token)) {
            return;
        }

        //If they have Fingerprint enabled, we should update the encrypted fingerprint token
        if (ThisDevice.hasFingerprint(userScope)) {
            try {
                //Make sure the biometric encryption key exists.
                CryptoHelper.ensureKeyExists(BIOMETRIC_TOKEN_KEY, true);
                // This must run before clearToken, because the plain token was read above and is
                // also compared against the current organization's token.
                storeBiometricToken(token, userScope);
                if (!hasPasscode(userScope)) {
                    // Without a passcode only the biometric copy of the token is kept
                    clearToken(userScope);
                }
            } catch (Throwable e) {
                // On any failure the plain token is not cleared, so it stays stored alongside
                // whatever biometric token already existed.
                Log.e("MyChart", "MyChart encountered an unhandled exception while updating biometric tokens");
            }

        }
    }

    /**
     * Records that the Secondary Log In onboarding has been viewed
     */
    static void markOnboardingViewedIfNeeded() {
        WebServer server = WebServer.currentServer;
        if (server == null) {
            return;
        }

        // The flag is only recorded when the onboarding is actually shown for this server.
        if (!server.isOnboardingSecondaryLoginOff() &&
                LoginAvailability.isSecondaryLoginEnabled()) {
            appendOnboardingFlag(VIEWED_SECONDARY_LOGIN_ONBOARDING);
        }
    }

    /**
     * @return true if the Secondary Login onboarding has been viewed for the current org.
     */
    static boolean isSecondaryLoginOnboardingViewed() {
        WebServer server = WebServer.currentServer;
        if (server == null) {
            return false;
        }

        // Check if the onboarding has been turned off or if Secondary Login isn't available.
        if (server.isOnboardingSecondaryLoginOff() ||
                !LoginAvailability.isSecondaryLoginEnabled()) {
            // When onboarding is off or Secondary Log In is unavailable, this reports it as
            // viewed, so the onboarding is never shown.
            return true;
        }

        return checkOnboardingFlag(VIEWED_SECONDARY_LOGIN_ONBOARDING);
    }

    /**
     * Updates push notification status value on the device and in settings
     *
     * @param pnStatus the new value for push notification status
     */
    public static void updatePnStatus(Device.PnStatus pnStatus) {
        // Only the latest status is kept in memory. Earlier values are overwritten.
        getDevice().setPnStatus(pnStatus);//only remember last one

        if (MyChartManager.isSelfSubmittedApp()) {
            //keep a push status for MyChart app
            ThisDevice.savePnStatus(pnStatus);
        }
    }

    /**
     * @return true once the user chose not to see the download warning again.
     */
    public static boolean isDownloadWarningSuppressed() {
        return PreferenceStore.getBoolean(DOWNLOAD_WARNING_SUPPRESSED, false);
    }

    /**
     * Records whether the download warning is suppressed.
     */
    public static void setDownloadWarningSuppressed(boolean suppressed) {
        PreferenceStore.putBoolean(DOWNLOAD_WARNING_SUPPRESSED, suppressed);
    }

    private static final String DOWNLOAD_WARNING_SUPPRESSED = "epic.mychart.android.library.utilities.ThisDevice#downloadWarningSuppressed";

    public static void setStoredFlag(Boolean val) {
        PreferenceStore.putBoolean(AuditLogger.getStoredFlagKey(), val);
    }

    public static boolean isStoredFlagSet() {
        return PreferenceStore.getBoolean(AuditLogger.getStoredFlagKey(), false);
    }

    /**
     * Identify that we sent the push notification token to the server
     */
    public static void markPnTokenSent() {
        if (WebServer.currentServer == null) {
            return;
        }

        // This reuses the space-separated scope-key list, so the sent mark is per user and
        // organization.
        appendOnboardingFlag(PN_TOKEN_SENT);
    }

    /**
     * @return true if the push notification token has been sent to server, or there is no current server.
     */
    public static boolean needsPnTokenSync() {
        if (WebServer.currentServer == null) {
            return true;
        }

        return checkOnboardingFlag(PN_TOKEN_SENT);
    }

    /**
     * Increments the stored number of user logins after successful login.
     */
    public static void incrementLoginCount() {
        int numberOfLogins = PreferenceStore.getInt(NUMBER_OF_LOGINS, 0);

        // The count stops at APP_REVIEW_CARD_LOGINS (3), so once it reaches 3 it is no longer
        // written.
        if (numberOfLogins >= APP_REVIEW_CARD_LOGINS) {
            return;
        }
        numberOfLogins++;

        PreferenceStore.putInt(NUMBER_OF_LOGINS, numberOfLogins);
    }

    /**
     * Records on disk that the user has dismissed the app review card
     * @param dismissed true if the user dismissed the card, false to reset
     */
    public static void setAppReviewCardDismissed(boolean dismissed) {
        PreferenceStore.putBoolean(APP_REVIEW_CARD_DISMISSED, dismissed);
    }

    /**
     * @return true if organization allows the card to show, and user still has not dismissed it and has completed at least 3 sessions
     */
    public static boolean shouldShowAppReviewCard() {
        // Dismissal is checked first and is global, not per organization.
        if (PreferenceStore.getBoolean(APP_REVIEW_CARD_DISMISSED, false)) {
            return false;
        }

        WebServer server = WebServer.currentServer;
        // The card needs a current server that allows it, plus at least APP_REVIEW_CARD_LOGINS (3)
        // recorded logins.
        return server != null && !server.isReviewCardOff() &&
                PreferenceStore.getInt(NUMBER_OF_LOGINS, 0) >= APP_REVIEW_CARD_LOGINS;
    }

    /**
     * Sets that a particular alert has been dismissed by the current user.
     *
     * @param alertId             An id that is unique to the alert.
     */
    public static void setNewFeatureAlert(String alertId) {
        if (getCurrentUserKey() == null || StringUtils.isNullOrEmpty(alertId)) {
            return;
        }
        // The key is prefix + alert ID + current organization key. hasNewFeatureAlert must use the
        // same order.
        PreferenceStore.putBoolean(NEW_FEATURE_ALERTS + alertId + getCurrentUserKey(), true);
    }

    /**
     * Gets whether or not a particular alert has been dismissed by the current user.
     *
     * @param alertId             An id that is unique to the alert.
     * @return boolean telling us whether the user has dismissed the alert before or not
     */
    public static boolean hasNewFeatureAlert(String alertId) {
        return getCurrentUserKey() != null && PreferenceStore.getBoolean(NEW_FEATURE_ALERTS + alertId + getCurrentUserKey(), false);
    }

    /**
     * When we clear a hot session, DO NOT clear the Eula as this alert is app based
     * not session based
     */
    public static void clearCredentials(final Context context, final String userKey){
        // The user name is kept when fingerprint login is enabled, because biometric login still
        // needs it.
        if(!hasFingerprint(userKey)){
            clearUsername(userKey);
        }
        // The biometric token and fingerprint flag are left in place. Only the plain token,
        // passcode and attempt count are removed.
        clearToken(userKey);
        clearPasscode(context, userKey);
        clearPasscodeAttempts(userKey);
    }

    /**
     * Returns CORRECT_PASSCODE (-1) on a match. Otherwise it returns the attempts left, and 0
     * means the saved login was just reset.
     */
    public static int verifyPasscode(final Context context, final String comparisonPasscode, final String userScope) {
        //Get the passcode of the current user
        final String retrievedPasscode = getPasscode(userScope);
        // comparisonPasscode is dereferenced, so it must not be null.
        if (comparisonPasscode.equals(retrievedPasscode)) {
            // A correct passcode clears the failure count.
            clearPasscodeAttempts(userScope);
            return CORRECT_PASSCODE;
        } else {
            // Retrieve the existing failed passcode attempts and increment the total
            final int failedAttempts = getPasscodeAttempts(userScope);
            final int newFailedAttempts = failedAttempts + 1;

            // Allow the user to enter a passcode a total of MAX_PASSCODE_ATTEMPTS,
            // once that number is reached, the saved login for the org is reset
            if (newFailedAttempts == MAX_PASSCODE_ATTEMPTS) {
                LoginAvailability.initializeForOrg(context, userScope);
                return 0;
            } else {
                // Only counts below the limit are stored, so the stored value stays between 1 and
                // 4.
                recordPasscodeAttempts(newFailedAttempts, userScope);
                return MAX_PASSCODE_ATTEMPTS - newFailedAttempts;
            }
        }
    }

    /**
     * Checks the passcode for the organization and returns a LoginResultCode value: SUCCESS (1) on
     * a match, INCORRECT_PASSCODE_DISABLED (10001) when the last attempt was used up and the saved
     * login was reset, else INCORRECT_PASSCODE (10000).
     */
    public static int tryPasscodeLogin(final Context context, final String orgId, final String passcode) {
        final int result = verifyPasscode(context, passcode, orgId);
        if (result == CORRECT_PASSCODE) {
            return 1;
        }
        return result == 0 ? 10001 : 10000;
    }

    public static void suppressAlerts(String accountId) {
        final String userKey = getCurrentUserKey();
        if (userKey == null) {
            return;
        }
        setAlertSuppressed(accountId, userKey);
    }

    public static boolean isAlertSuppressedForCurrent(String userScope) {
        final String userKey = getCurrentUserKey();
        return userKey != null && isAlertSuppressed(userScope, userKey);
    }
    //endregion

}
