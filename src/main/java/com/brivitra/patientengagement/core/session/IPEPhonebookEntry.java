/*
 * Declares what the app needs from one organization entry that it can list, brand and log into. It
 * covers selection and login state, login options and saved credentials, branding colors, images
 * and resource ids, support contact details, and links to other entries. Several values come in
 * get and set, or save and clear, pairs on the same entry. An entry can point to a parent entry, a
 * linked entry and a collection of member entries, so entries can form a tree that callers walk
 * through these methods.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralLoginInfo;
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralPreloginConfig;
import com.brivitra.patientengagement.core.rtt.RttSettings;

import java.util.Collection;

public interface IPEPhonebookEntry {
    void initialize(final Context context);
    boolean isSelected();
    String getEntryKey();
    /**
     * Reading and saving Central login info both take a keychain key string, which pairs the two
     * calls by that key.
     */
    MyChartCentralLoginInfo getCentralLoginInfo(final String keyInKeychain);
    void saveCentralLoginInfo(final String keyInKeychain, final MyChartCentralLoginInfo loginInfo);
    String getDisplayName();
    boolean isDefault();
    String getTitle();
    String getSubtitle();
    boolean isProxy();
    String getNickname();
    String getSecondaryName();
    void setDisplayName(final String displayName);
    String getContactNumber();
    String getSecureUrl();
    String getHostName();
    String getBaseUrl();
    String getUrl();
    String getCountryCode();
    MyChartCentralPreloginConfig getPreloginConfig();
    String getTimeZone();
    String getOrganizationId();

    /**
     * Gets the HSI (location identifier) of the organization in Epic's directory.
     */
    String getHsi();

    /**
     * Gets the key of the organization in Epic's directory.
     */
    String getEpicOrganizationKey();

    /**
     * Gets the organization's id in the MyChart Central directory.
     */
    String getDxoId();

    boolean shouldShowOnboarding(Context context);
    RttSettings getRttSettings();
    String getAccountType();

    String getId();

    /**
     * Sort order, icon, color, text color and background values are returned as ints and each
     * getter needs a Context argument.
     */
    int getSortOrder(Context context);
    void setPreloginConfig(final MyChartCentralPreloginConfig preloginConfig);
    void setRttSettings(final RttSettings rttSettings);
    boolean isAvailable();
    String getOrganizationName();
    String getUserIdentifier();
    String getSessionToken();
    String getMyChartBrandName();
    int getIconResourceId(Context context);
    int getColorResId(Context context);
    int getTextColorResId(Context context);
    /**
     * Returns a raw Collection, so the element type is not declared here and callers have to cast
     * each member they read.
     */
    Collection getMembers();
    IPEPhonebookEntry getParentEntry();
    boolean isHidden();
    void setName(final String name);
    String getWebsiteName();
    void setTheme(final IPETheme theme);
    Bitmap getLogo();
    void loadBrandImages(Context context);
    int getBackgroundResId(Context context);
    int getTitleResourceId(Context context);
    int getSubtitleResourceId(Context context);
    /**
     * Session clearing, auth data clearing and secondary login removal are separate calls, so each
     * must be invoked on its own where all of them are wanted.
     */
    void clearSession();
    boolean isLoggedIn();
    boolean isAuthenticated();
    void updateLogo(Context context);

    // Organization login, support and branding values of the entry.
    Collection getPreloginAllowedHosts();
    String getFormatterLocale();
    String getDefaultLanguage();
    String getAllowedLanguages();
    void removeBiometricLogin(Context context);
    void removePasscodeLogin(Context context);
    void clearSecondaryLogins(Context context);
    boolean isSamlLoginSecondaryMethod();
    boolean hasPreloginBuild();
    boolean isReviewFlagSet();
    boolean hasPasscode();
    boolean isBiometricLoginAvailable(Context context);
    boolean isKnownServer();
    boolean isUsernamePasswordLoginEnabled();
    String getLoginIdLabel();
    String getLoginPwLabel();
    Bitmap getOrganizationLogo();
    String getAndroidCustomLoginUrl();
    /**
     * The entry this one links to: for the MyChart Central organization, the copy of it that points
     * at the Central base URL, where Central logins are sent.
     */
    IPEPhonebookEntry getLinkedEntry();
    int getNeutralButtonTextColor(Context context);
    int getStatusBarTintColor(Context context);
    int getNeutralButtonColor(Context context);
    int getBarTintColor(Context context);
    int getBarButtonColor(Context context);
    int getBarTextColor(Context context);
    int getAccentColor(Context context);
    String getSupportEmailAddress();
    String getSupportPhoneNumber();
    String getFaqUrl();
    String getLoginConfigUrl();
    boolean hasSupportInfo();
    String getOrganizationImageUrl();
    String getWebsiteBrandingUrl();
    String getLoginUserId();
    void setLoginUserId(String userId);
    String getSavedUsername();
    void saveUsername(String userName);
    void clearSavedUsername();
    void clearAuthData();
    /**
     * Takes both the user name and the Central login info in one call, unlike saveUsername, which
     * takes only the name.
     */
    void saveCentralUsername(String username, MyChartCentralLoginInfo loginInfo);
    String getBrandLogoUrl();
    String getLocalPasskeyLoginUrl();
    void setLocalPasskeyLoginUrl(String localPasskeyLoginUrl);
}
