package com.brivitra.patientengagement.authentication.login.models;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod;
import com.brivitra.patientengagement.authentication.login.utilities.IOrganizationUpdateListener;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginLoader;
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager;
import com.brivitra.patientengagement.authentication.login.utilities.SsoUtils;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralLoginInfo;
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralPreloginConfig;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Organization data that makes up the core of login for an organization.
 */
public class OrganizationLogin {

    /**
     * Type of a login attempt
     */
    public enum LoginAttemptType {
        /**
         * Default username and password login
         */
        UsernamePassword,

        /**
         * Standard biometric login
         */
        Biometric,

        /**
         * Standard passcode login
         */
        Passcode,

        /**
         * Passkey login to an org
         */
        Passkey,

        /**
         * Token-based login
         */
        Token,

        /**
         * OAuth token-based login
         */
        OAuthToken,

        /**
         * Login with a Central username/password
         */
        WithCentralPassword,

        /**
         * Login with a Central passkey
         */
        WithCentralPasskey,

        /**
         * Login with a Central access token
         */
        CentralAccessToken,

        /**
         * Login with a Central cloud IdP token
         */
        CentralCloudIdPToken,

        /**
         * Any other login method
         */
        Other
    }
    private String _backgroundImageUrl;
    private final transient IPEPhonebookEntry _phonebook;

    private String _longText;
    private boolean _longTextHtml;
    private String _shortText;
    private LoginFeature _bannerFeature;
    private String _usernameText;
    private String _passwordText;
    private BannerType _bannerType;
    private String _orgLoginLogoUrl;
    /**
     * Transient, so the loaded locale and last attempt type are excluded from serialization.
     */
    private transient String _loadedDataForLanguage;
    private transient LoginAttemptType _lastAttemptType;
    private LoginTheme _loginTheme = null;
    private final List<LoginFeature> _features = new ArrayList<>();
    private final List<LoginMethod> _loginMethods = new ArrayList<>();
    private final List<LoginFeature> _supportFeatures = new ArrayList<>();
    private boolean _hasConfigData = false;
    private boolean _hasBrandingData = false;
    private AvailablePreloginFeatures _availablePreloginFeatures;

    // region Default logic
    /**
     * @param item Org item to pre-populate with the appropriate labels and logo
     * @param preSelected If we need to skip adding custom data to this entry
     */
    public OrganizationLogin(IPEPhonebookEntry item, boolean preSelected) {
        _phonebook = item;
        _loadedDataForLanguage = null;
        _lastAttemptType = LoginAttemptType.Other;
        // A pre-selected entry keeps null labels and logo, so the getters fall back to default
        // strings and the phonebook logo.
        if (!preSelected) {
            setUsernameText(item.getLoginIdLabel());
            setPasswordText(item.getLoginPwLabel());
            setOrgLoginLogo(item.getOrganizationImageUrl());
            // The background stays empty until it is set, so getBackgroundImage returns null.
            setBackgroundImageUrl(null);
        }
    }

    /**
     * Return an instance of the organization login data based on the org's phonebook item
     * @param entry Org to generate instance from
     * @return Instance for the phonebook original
     */
    public static OrganizationLogin getSelfSubmittedInstance(IPEPhonebookEntry entry) {
        return new OrganizationLogin(entry, true);
    }

    // endregion

    // region Equality logic

    @Override
    public boolean equals(Object other) {
        // Equality rests only on the org id, so instances with different loaded banners, methods
        // or labels still compare equal.
        return other instanceof OrganizationLogin &&
                ((OrganizationLogin) other).getOrgId().equals(this.getOrgId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getOrgId());
    }
    // endregion Equality logic

    // region Getters
    /**
     * Return the ID of this org instance
     * @return Org id
     */
    public String getOrgId() {
        return _phonebook.getOrganizationId();
    }

    /**
     * Pull the org's name
     *
     * @return Org's name
     */
    public String getOrgName() {
        return _phonebook.getOrganizationName();
    }

    public ICacheableImageDataSource getBackgroundImage() {
        if (StringUtils.isNullOrEmpty(_backgroundImageUrl)) {
            return null;
        }

        // The lambda reads the field each time it is called, so a later setBackgroundImageUrl
        // changes what an already returned source yields.
        return () -> _backgroundImageUrl;
    }


    /**
     * Accessor for the image to use for this org on the orgs page
     *
     * @param context Context to access phonebook resources
     * @return Org logo to display for the org if set, local default if not
     */
    public IImageDataSource getOrgLogo(Context context) {
        IApplicationComponentAPI api = (IApplicationComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(
                ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // When the app is locked, the org id equals the application API's getBrandedOrganizationId value
        // and no login logo URL is set, the bundled banner drawable is used. This is checked
        // before the phonebook bitmap.
        if (api != null && api.isBrandedApp() && getOrgId().equals(api.getBrandedOrganizationId(context)) && StringUtils.isNullOrEmpty(_orgLoginLogoUrl)) {
            return new LocalImageDataSource(context, R.drawable.branding_login_banner);
        }
        // The phonebook bitmap is used only when no logo URL is set; a set URL always takes
        // precedence over it.
        if (_phonebook != null && StringUtils.isNullOrEmpty(_orgLoginLogoUrl) && _phonebook.getOrganizationLogo() != null) {
            return new LocalImageDataSource(new BitmapDrawable(_phonebook.getOrganizationLogo()));
        }
        // Reached when neither fallback applied, so the returned source can yield a null or empty
        // URL.
        return (ICacheableImageDataSource) () -> _orgLoginLogoUrl;
    }

    /**
     * Accessor for text to show with username field
     *
     * @param context Context to access phonebook resources
     * @return Text to show on username field or default text
     */
    public String getUsernameText(Context context) {
        if (StringUtils.isNullOrEmpty(_usernameText)) {
            return context.getResources().getString(R.string.wp_login_username);
        } else {
            return _usernameText;
        }
    }

    /**
     * Accessor for text to show with password field
     *
     * @param context Context to access phonebook resources
     * @return Text to show on password field or default text
     */
    public String getPasswordText(Context context) {
        if (StringUtils.isNullOrEmpty(_passwordText)) {
            return context.getResources().getString(R.string.wp_login_password);
        } else {
            return _passwordText;
        }
    }

    /**
     * Accessor to determine if this org has any secondary or custom login options
     *
     * @return Whether other login options available
     */
    public boolean areOtherLoginMethodsAvailable(Context context) {
        return areSecondaryLoginMethodsAvailable(context) || areCustomLoginMethodsAvailable();
    }

    /**
     * Are there other ways to login that are not a custom login method
     *
     * @param context android context
     * @return if a secondary login option is present
     */
    public boolean areSecondaryLoginMethodsAvailable(Context context) {
        // Either a secondary login on the phonebook entry or an alternate login is enough.
        return getPhonebookEntry().hasPasscode() || getPhonebookEntry().isBiometricLoginAvailable(context) || !StringUtils.isNullOrEmpty(getPhonebookEntry().getLocalPasskeyLoginUrl());
    }

    /**
     * Return if there's at least one custom login method available that isn't hidden
     *
     * @return if there's some custom login methods
     */
    public boolean areCustomLoginMethodsAvailable() {
        // Methods that SsoUtils hides do not count, so a list holding only hidden methods gives
        // false.
        return getLoginMethods().stream().anyMatch(method -> !SsoUtils.shouldHideLoginMethod(method));
    }

    public LoginMethod getLoginMethodMatch(String ssoUri) {
        if (ssoUri == null) return null;
        try {
            // Both the incoming URI and each method's URI are URL-decoded and lowercased, and a
            // match only needs the method URI to contain the incoming one. For example, "A%20B"
            // becomes "a b" and matches a method URI of "x/A B/y". The first match in list order
            // wins, and an empty ssoUri matches the first method that has a URI.
            ssoUri = URLDecoder.decode(ssoUri, "UTF-8").toLowerCase();
            for (LoginMethod loginMethod : getLoginMethods()) {
                String uri = loginMethod.getUri();
                if (uri != null && URLDecoder.decode(uri, "UTF-8").toLowerCase().contains(ssoUri)) {
                    return loginMethod;
                }
            }

        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // do nothing for now
        }
        return null;
    }

    /**
     * Check if the org has support features or support links
     *
     * @return Value of whether has support options or not
     */
    public boolean hasSupportOptions() {
        // Support links on the phonebook entry count even when no support features are loaded.
        return !getSupportFeatures().isEmpty() || getPhonebookEntry().hasSupportInfo();
    }

    /**
     * Check if this org is set to show a username text override
     *
     * @return If the custom username text is active
     */
    public boolean hasCustomUsernameLabel() {
        return !StringUtils.isNullOrEmpty(_usernameText);
    }

    /**
     * Check if this org is set to show a password text override
     *
     * @return If the custom password text is active
     */
    public boolean hasCustomPasswordLabel() {
        return !StringUtils.isNullOrEmpty(_passwordText);
    }

    /**
     * Check if the current clinic being viewed has long banner text or a banner feature set
     *
     * @return If more info is available
     */
    public boolean hasMoreInfo() {
        return !StringUtils.isNullOrEmpty(_longText) || _bannerFeature != null;
    }

    /**
     * Getter for the short banner text to show on the orgs page
     *
     * @param context Context to access phonebook resources
     * @return Ellipsized text if longer than 100 characters, full text if not
     */
    public String getInfoBannerText(Context context) {
        if (_shortText != null) {
            // Text longer than 100 characters is cut to its first 100 and passed into the
            // ellipsize format string; a 150-character text keeps its first 100. Null text is
            // returned as null.
            if (_shortText.length() > 100) {
                return context.getResources().getString(R.string.wp_ellipsize_long_banner,
                        _shortText.substring(0, 100));
            }
        }
        return _shortText;
    }

    /**
     * Getter for the link to the banner's more info
     *
     * @return The banner feature's link, a link to the long text, or empty if neither is set
     */
    public String getMoreInfoEpicHttp() {
        // A banner feature URI takes precedence over long text. Long text is URL-encoded into the
        // deep-link query parameter, and the HTML flag picks which feature name is used.
        if (_bannerFeature != null && !StringUtils.isNullOrEmpty(_bannerFeature.getUri())) {
            return _bannerFeature.getUri();
        } else if (!StringUtils.isNullOrEmpty(_longText)) {
            try {
                String encodedLong = URLEncoder.encode(_longText, "UTF-8");
                String featureName = (_longTextHtml) ? PreloginDeeplinkManager.LongStringHtmlFeature : PreloginDeeplinkManager.LongStringFeature;
                return PreloginDeeplinkManager.EpicHttpPrefix +
                        featureName + "?" +
                        PreloginDeeplinkManager.LongStringFeatureParameter + "=" +
                        encodedLong;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Returns an empty string, never null, when neither source is set or encoding fails.
        return "";
    }

    /**
     * Return the theme to use for this clinic
     *
     * @param context Context to use to get theme util class
     * @return Theme for this clinic
     */
    public LoginTheme getLoginTheme(Context context) {
        // The theme is built once and cached. One built without a context or phonebook stays in
        // place until setLoginTheme replaces it.
        if (_loginTheme != null) {
            return _loginTheme;
        }

        if (_phonebook != null && context != null) {
            _loginTheme = new LoginTheme(context, _phonebook);
        } else {
            _loginTheme = new LoginTheme();
        }

        return _loginTheme;
    }

    /**
     * Returns the live list, so changes made by callers change this instance.
     */
    public List<LoginMethod> getLoginMethods() {
        return _loginMethods;
    }

    /**
     * Returns the live list, so changes made by callers change this instance.
     */
    public List<LoginFeature> getSupportFeatures() {
        return _supportFeatures;
    }

    /**
     * Returns the live list, so changes made by callers change this instance.
     */
    public List<LoginFeature> getLoginFeatures() {
        return _features;
    }

    public boolean hasConfigData() {
        return _hasConfigData;
    }

    public boolean hasBrandingData() {
        return _hasBrandingData;
    }

    public LoginAttemptType getLastAttemptType() {
        return _lastAttemptType;
    }

    public AvailablePreloginFeatures getPreloginFeatures() {
        return _availablePreloginFeatures;
    }

    public boolean isBannerWarning() {
        return _bannerType == BannerType.WARNING;
    }

    public IPEPhonebookEntry getPhonebookEntry() {
        return _phonebook;
    }

    public MyChartCentralLoginInfo.PasskeyState getMyChartCentralPasskeyState() {
        MyChartCentralLoginInfo mcinfo;
        // The Central check comes first; an org that is only live on Central looks up login info
        // through its prelogin config's dxo id.
        if (isMyChartCentral()) {
            mcinfo = getPhonebookEntry().getCentralLoginInfo(getPhonebookEntry().getDxoId());
        } else if (isLiveOnMyChartCentral()) {
            MyChartCentralPreloginConfig preloginConfig = getPhonebookEntry().getPreloginConfig();
            if (preloginConfig == null) {
                return MyChartCentralLoginInfo.PasskeyState.NONE;
            }
            mcinfo = getPhonebookEntry().getCentralLoginInfo(preloginConfig.getMyChartCentralDxoId());
        } else {
            return MyChartCentralLoginInfo.PasskeyState.NONE;
        }
        // A passkey state is reported only when the stored login info has a non-empty username;
        // otherwise it is NONE.
        return mcinfo != null && mcinfo.getUsername() != null && !mcinfo.getUsername().isEmpty() ? mcinfo.getPasskeyState() : MyChartCentralLoginInfo.PasskeyState.NONE;
    }

    // endregion Getters

    // region Setters
    public void setInfoBannerShortText(String text) {
        _shortText = text;
    }

    public void setInfoBannerLongText(String longText, boolean isHtml) {
        _longText = longText;
        _longTextHtml = isHtml;
    }

    public void setPasswordText(String passwordText) {
        _passwordText = passwordText;
    }

    public void setUsernameText(String usernameText) {
        _usernameText = usernameText;
    }

    public void setBannerType(BannerType bannerType) {
        _bannerType = bannerType;
    }

    public void setInfoBannerFeature(LoginFeature bannerFeature) {
        _bannerFeature = bannerFeature;
    }

    public void setOrgLoginLogo(String orgLoginLogo) {
        _orgLoginLogoUrl = orgLoginLogo;
    }

    public void setBackgroundImageUrl(String backgroundImage) {
        _backgroundImageUrl = backgroundImage;
    }

    public void setLoginTheme(LoginTheme loginTheme) {
        _loginTheme = loginTheme;
    }

    public void setHasConfigData(boolean hasConfigData) {
        _hasConfigData = hasConfigData;
    }

    public void setHasBrandingData(boolean hasBrandingData) {
        _hasBrandingData = hasBrandingData;
    }

    public void setPreloginFeatures(AvailablePreloginFeatures availablePreloginFeatures) {
        _availablePreloginFeatures = availablePreloginFeatures;
    }

    public void setLastAttemptType(LoginAttemptType type) {
        _lastAttemptType = type;
    }

    public void addSupportFeature(LoginFeature loginFeature) {
        _supportFeatures.add(loginFeature);
    }

    public void clearSupportFeatures() {
        _supportFeatures.clear();
    }

    public void addLoginFeature(LoginFeature loginFeature) {
        _features.add(loginFeature);
    }

    public void clearLoginFeatures() {
        _features.clear();
    }

    public void addLoginMethod(LoginMethod loginFeature) {
        _loginMethods.add(loginFeature);
    }

    public void clearLoginMethods() {
        _loginMethods.clear();
    }

    /**
     * The banner type and the HTML flag are left as they are, so isBannerWarning can stay true
     * after this.
     */
    public void clearInfoBanner() {
        _shortText = null;
        _longText = null;
        _bannerFeature = null;
    }

    /**
     * Labels, logo, background, theme, banner type and the config and branding flags are left as
     * they are.
     */
    public void clearOutAllInfo() {
        clearInfoBanner();
        clearLoginFeatures();
        clearLoginMethods();
        clearSupportFeatures();
    }

    /**
     * Disable the secondary login method that matches the type of the last login attempt for this org
     *
     * @param actContext Context to use to load disabled data
     * @return true if the field was disabled, false if no action was taken
     */
    public boolean disableSecondaryLoginMethodForLastAttempt(Context actContext) {
        if (_phonebook == null) {
            return false;
        }

        // Only Biometric and Passcode have something to disable; every other type returns false.
        // The constructor starts at Other so this switch has a value; passing null to
        // setLastAttemptType would make it throw.
        switch (_lastAttemptType) {
            case Biometric: {
                _phonebook.removeBiometricLogin(actContext);
                return true;
            }
            case Passcode: {
                _phonebook.removePasscodeLogin(actContext);
                return true;
            }
            case WithCentralPasskey:
            case WithCentralPassword:
            case UsernamePassword:
            case Passkey:
            case Token:
            case OAuthToken:
            case CentralAccessToken:
            case CentralCloudIdPToken:
            case Other:
            default:
                return false;
        }
    }

    /**
     * Return if this instance should display the Central Login Button instead of the username-password fields.
     *
     * @return true to use MyChart Central login button, false to use org's login config
     */
    public boolean isMyChartCentral() {
        IApplicationComponentAPI api = (IApplicationComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(
                ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (api == null) {
            return false;
        }

        // Showing the Central button is turned off while the app is locked. Without a registered
        // application API, this is always false.
        return getPreloginFeatures() != null &&
                getPreloginFeatures().isPreloginFeatureAvailable(SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL) && !api.isBrandedApp();
    }

    /**
     * Return if this instance is live to see the Central Login Button before a login attempt to this specific instance.
     *
     * @return true to show MyChart Central login button, false not to show it
     */
    public boolean isLiveOnMyChartCentral() {
        IApplicationComponentAPI api = (IApplicationComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(
                ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (api == null) {
            return false;
        }

        // Unlike isMyChartCentral, this is turned off in a self-submitted app rather than
        // when it is locked.
        return getPreloginFeatures() != null &&
                getPreloginFeatures().isPreloginFeatureAvailable(SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL_ON) && !api.isSelfSubmittedApp();
    }
    // endregion Setters

    // region helpers

    /**
     * Load remote resources that affect the organization label
     *
     * @param context Context used for loading
     * @param localeId Locale to load data for; reloads only when it differs from the last loaded locale
     * @param listener Screen listener to refresh UI once loading completes
     */
    public void loadRemoteResources(Context context, String localeId, IOrganizationUpdateListener listener) {
        // A null context returns without loading or calling the listener.
        if (context == null || OrganizationLoginHelper.Companion.getFavoriteOrder(context, this) == -1) {
            // Only load for orgs in the favorites list
            return;
        }

        // The locale is recorded before the load starts, so another call with the same locale
        // never reloads, even if that load failed. A null localeId reloads on every call, because
        // the stored value stays null.
        if (_loadedDataForLanguage == null || !_loadedDataForLanguage.equals(localeId)) {
            _loadedDataForLanguage = localeId;

            OrganizationLoginLoader.Companion.loadOrgData(context, this, localeId, listener);
        }
    }
    // endregion
}
