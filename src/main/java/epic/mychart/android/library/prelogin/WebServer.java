/*
 * Holds one organization entry of the server phonebook and answers login, branding, locale and
 * feature questions about it. An instance is filled in one of three ways: parse reads a phonebook
 * XML element, getBrandedServer builds a cached singleton from app resources, or
 * createCustomServer builds one from the stored custom server URL; the Parcel constructor and
 * writeToParcel carry a subset of fields between components. Most behavior reads string options
 * from the settings map and caches the derived value in a field on first use, so the map must be
 * complete before those getters run. Static state (currentServer, the branded singleton and three
 * overrides) decides which server the app acts on, and feature checks delegate to the current
 * user's year-numbered service sets.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.content.res.AppCompatResources;

import com.brivitra.patientengagement.authentication.enums.WebServerTechnology;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2014;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2015;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2016;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2018;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2020;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2021;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2022;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2023;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2025;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2026;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.authentication.login.models.MyChartUser;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.locales.AndroidDeviceLocaleSettings;
import com.brivitra.patientengagement.core.locales.Language;
import com.brivitra.patientengagement.core.locales.LocaleSettings;
import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.locales.ServerLocaleSourceReader;
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralLoginInfo;
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralPreloginConfig;
import com.brivitra.patientengagement.core.rtt.RttSettings;
import com.brivitra.patientengagement.core.search.ISearchable;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.classes.WPAPIUserManager;
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.AppReviewModeHelper;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.general.ThemeProvider;
import epic.mychart.android.library.general.theme.BrandedTheme;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.locales.StaticLocaleSourceReader;
import epic.mychart.android.library.locales.PhonebookLocaleSourceReader;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.LoginAvailability;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.utilities.AccountUtils;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Object representing a single WebServer listing in the Phonebook.
 */
public class WebServer implements IParcelable, IPEOrganization, IPEPhonebookEntry, ISearchable {

    /**
     * Builds the list once, on the first call, from the comma-separated PRELOGINALLOWEDHOSTS
     * option and caches it; later changes to settings are not seen. Empty pieces are skipped and
     * each kept host is trimmed, so "a.org,,b.org" gives [a.org, b.org]. getBrandedServer and
     * createMyChartCentralCopy assign the field directly, so for those instances this parsing
     * never runs.
     */
    @Override
    public Collection getPreloginAllowedHosts() {
        if (preloginAllowedHosts == null) {
            preloginAllowedHosts = new ArrayList(0);
            String hostsKey = "PRELOGINALLOWEDHOSTS";
            // The settings map is raw, so values are cast to String here and everywhere else they
            // are read; a missing key yields an empty list.
            String val = (String) getSettings().getOrDefault(hostsKey, "");
            if (!StringUtils.isNullOrEmpty(val)) {
                String[] hosts = val.split(",");
                preloginAllowedHosts.ensureCapacity(hosts.length);
                for (String host : hosts) {
                    if (!StringUtils.isNullOrEmpty(host)) {
                        String trimmed = host.trim();
                        // A lone "." stands for the host of the stored custom server URL, and only
                        // when that URL points at a phonebook XML file; with any other server type
                        // the "." is kept as a literal host entry.
                        if (trimmed.equals(".") && getCustomServerType() == CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
                            Uri base = Uri.parse(PreferenceStore.getString(MyChartManager.sPrefKeyCustomServerUrl));
                            trimmed = base.getHost().trim();
                        }
                        preloginAllowedHosts.add(trimmed);
                    }
                }
            }
        }
        return preloginAllowedHosts;
    }

    /**
     * Any FORMATTERLOCALE value present in the map wins; only an absent key falls back to the
     * device locale identifier.
     */
    @Override
    public String getFormatterLocale() {
        String val = (String) getSettings().get("FORMATTERLOCALE");
        if (val != null)
            return val;
        return PELocale.getDeviceLocale().getIdentifier();
    }

    /**
     * The branding resource is trimmed before the check, so a resource holding only spaces also
     * falls back to the device locale.
     */
    public String getServerPrimaryLocale(Context context) {
        String override = context.getString(R.string.Branding_ServerPrimaryLocale).trim();
        if(!TextUtil.isNullOrEmpty(override))
            return override;

        return PELocale.getDeviceLocale().getIdentifier();
    }

    /**
     * Same pattern as getServerPrimaryLocale, reading the default-locale branding resource;
     * getBrandedServer turns the result into the default locale for initLocaleSettings.
     */
    public String getDefaultLocale(Context context) {
        String defaultLocale = context.getString(R.string.Branding_DefaultLocale).trim();
        if(!TextUtil.isNullOrEmpty(defaultLocale))
            return defaultLocale;

        return PELocale.getDeviceLocale().getIdentifier();
    }

    /**
     * Returns null, not a fallback, when the app is not branded or the resource is blank;
     * getBrandedServer checks for null before setting formatterLocaleOverride.
     */
    public String getBrandedFormatterLocale(Context context) {
        if (MyChartManager.isBrandedApp()) {
            String formatterLocale = context.getString(R.string.Branding_FormatterLocaleOverride).trim();
            if(!TextUtil.isNullOrEmpty(formatterLocale))
                return formatterLocale;
        }

        return null;
    }

    /**
     * Like getFormatterLocale, any DEFAULTLANGUAGE value in the map wins and only a missing key
     * falls back to the device language code.
     */
    @Override
    public String getDefaultLanguage() {
        String val = (String) getSettings().get("DEFAULTLANGUAGE");
        if (val != null)
            return val;
        return Language.getDeviceLanguage().getCode();
    }

    /**
     * Returns the raw option string as stored; without the option the result is the single device
     * language code.
     */
    @Override
    public String getAllowedLanguages() {
        String val = (String) getSettings().get("ALLOWEDLANGUAGES");
        if (val != null)
            return val;
        return Language.getDeviceLanguage().getCode();
    }

    /**
     * Only the whole resource string is trimmed before splitting, so each identifier is taken
     * exactly as written between commas. List.of returns an immutable list.
     */
    public List getBrandedAllowedLocales(Context context) {
        List locales = List.of(context.getString(R.string.Branding_AllowedLocales).trim().split(","));
        // Splitting a blank resource gives one empty element, which is replaced by the device
        // locale identifier, so the result is never an empty list.
        if(locales.size() == 1 && ((String) locales.get(0)).isEmpty()){
            locales = List.of(PELocale.getDeviceLocale().getIdentifier());
        }

        return locales;
    }

    /**
     * Delegates to LoginAvailability for this organization id; what is actually reset is decided
     * there.
     */
    @Override
    public void removeBiometricLogin(Context context) {
        LoginAvailability.initializeForOrg(context, getOrganizationId());
    }

    /**
     * Delegates to LoginAvailability.clearSessionForOrg with this organization id.
     */
    @Override
    public void removePasscodeLogin(Context context) {
        LoginAvailability.clearSessionForOrg(context, getOrganizationId());
    }

    /**
     * Delegates to LoginAvailability.clearAndInitializeForOrg with this organization id.
     */
    @Override
    public void clearSecondaryLogins(Context context) {
        LoginAvailability.clearAndInitializeForOrg(context, getOrganizationId());
    }

    /**
     * How the stored custom server URL is classified: NONE when there is no usable custom URL,
     * PHONEBOOK when its last path segment ends in ".xml", WEBSERVER otherwise.
     */
    public enum CustomServerType {
        CUSTOM_SERVER_NONE,
        CUSTOM_SERVER_WEBSERVER,
        CUSTOM_SERVER_PHONEBOOK
    }

    ///
    /// WebServer Fields
    ///

    private String organizationId;
    private String dxoId;
    private String hsi;
    private String organizationName;
    private String myChartBrandName;
    private String locations;
    private String url;
    private String imageHandle;
    private String loginIdLabel;
    private String loginPwLabel;
    private String websiteName;
    private boolean hasPreloginBuild;
    private boolean reviewFlag;
    private boolean passkeyEnabled;
    private String country;
    private Bitmap logoBitmap;
    /**
     * Filled on first call to getMnemonics from the pipe-separated MNEMONICS option and never
     * reset.
     */
    private String mnemonics[] = null;
    private String fkMnemonics[] = null;
    private boolean reviewEnabled;
    /**
     * Option key to string value map; parse fills it from ArrayOfOptions, the branded and custom
     * factories build it themselves, and a Parcel carries it whole.
     */
    private HashMap settings = new HashMap();
    private boolean useNewHomepage = false;
    private String androidCustomLoginUrl;
    private String loginImageUrl = null;
    /**
     * Null means not resolved yet; getLoginBgColor parses LOGINBGCOLOR into it on demand.
     */
    private Integer loginBgColor = null;
    private Integer defaultColor;
    /**
     * Zero means not resolved yet; getThemeColor parses THEMECOLOR into it, or uses white.
     */
    private int themeColor = 0;
    private String brandLogoUrl;
    private String websiteBrandingUrl = null;
    private String supportPhoneNumber;
    private String supportEmailAddress;
    private HashMap brandingOptions = null;
    private Bitmap headerBackground;
    private Bitmap actionBarLogo;
    private String loginUserId;
    /**
     * Filled by a Parcel or setAllowedLocales; nothing in parse writes it.
     */
    private ArrayList allowedLocales = new ArrayList();
    private String samlSecondaryMethod;
    private String usernamePasswordLoginDisabled;
    /**
     * Final list filled lazily by getSamlLoginCookiesToPersist; its emptiness is what triggers the
     * fill.
     */
    private final ArrayList samlLoginCookiesToPersist = new ArrayList();
    private String samlCookieDomain;
    private String signupUrl;
    private String passwordRecoveryUrl;
    private String usernameRecoveryUrl;
    private boolean suppressLogin;
    private boolean loadHomepageMenus = true;
    /**
     * Tri-state cache for isSecondaryLoginEnabled: null means the option has not been read since
     * the last prepare call.
     */
    private Boolean secondaryLoginDisabled;
    private String faqUrl;
    private String loginConfigUrl;
    private boolean reviewCardOff = false;
    /**
     * Null until getPreloginAllowedHosts builds it, unless a factory or copy assigns it directly.
     */
    private ArrayList preloginAllowedHosts;
    private MyChartCentralPreloginConfig preloginConfig = null;
    private String localPasskeyLoginUrl = null;
    private boolean onboardingSecondaryLoginOff = false;
    private String myChartCentralBaseUrl;
    /**
     * Starts as Unknown; getTechnology also maps a null field back to Unknown.
     */
    private WebServerTechnology technology = WebServerTechnology.Unknown;
    private RttSettings rttSettings;


   /**
    * Replaced by applyTheme; getBrandLogoUrl, getHeaderImageUrl and the color getters read it.
    */
   private BrandedTheme themeSettings = new BrandedTheme();

    private boolean hasCustomTheme;
    private PELocale formatterLocaleOverride;
    private PELocale primaryLocale;
    private LocaleSettings localeSettings;

    /**
     * Leaves every field at its declared default, including an empty settings map, so
     * settings-driven getters return their fallbacks until parse or a setter runs.
     */
    public WebServer() {
    }

    /**
     * The text comes from CustomStrings by the mapped string type; no field of this instance is
     * used.
     */
    @Override
    public String getCustomString(Context context, IPEOrganization.OrganizationCustomString customString) {
        return CustomStrings.getCustomString(context, CustomStrings.StringType.getStringType(customString));
    }

    /**
     * Same mapping as the two-argument form, with placeholders filled by
     * CustomStrings.getFormattedCustomString.
     */
    @Override
    public String getCustomString(Context context, IPEOrganization.OrganizationCustomString customString, Map placeholderValues) {
        return CustomStrings.getFormattedCustomString(context, CustomStrings.StringType.getStringType(customString), placeholderValues);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one side must
     * be added to the other at the same position. Fields not carried, such as dxoId, hsi, country,
     * the logo bitmap, support contacts and the FAQ URL, come back at their defaults.
     */
    public WebServer(Parcel in) {
        organizationId = in.readString();
        organizationName = in.readString();
        websiteName = in.readString();
        myChartBrandName = in.readString();
        url = in.readString();
        imageHandle = in.readString();
        loginIdLabel = in.readString();
        loginPwLabel = in.readString();
        // Goes through setLocations so a null string becomes an empty one.
        setLocations(in.readString());
        settings = (HashMap) in.readSerializable();
        in.readStringList(allowedLocales);

        // The array length and index order must match the array built in writeToParcel, seven
        // flags in the same order.
        boolean[] booleanArray = new boolean[7];
        in.readBooleanArray(booleanArray);
        useNewHomepage = booleanArray[0];
        reviewCardOff = booleanArray[1];
        onboardingSecondaryLoginOff = booleanArray[2];
        hasCustomTheme = booleanArray[3];
        suppressLogin = booleanArray[4];
        passkeyEnabled = booleanArray[5];
        reviewEnabled = booleanArray[6];
        // The technology travels as its integer value and is mapped back with
        // WebServerTechnology.getEnum.
        technology = WebServerTechnology.getEnum(in.readInt());
        loginConfigUrl = in.readString();
        websiteBrandingUrl = in.readString();
        themeSettings = (BrandedTheme) in.readSerializable();
    }

    /**
     * Returns NONE when the manager cannot be obtained (any exception) or custom servers are
     * turned off; otherwise classifies the stored custom URL.
     */
    public static CustomServerType getCustomServerType() {
        MyChartManager mcm;
        try {
            mcm = MyChartManager.getMyChartManager();
        } catch (Exception e) {
            return CustomServerType.CUSTOM_SERVER_NONE;
        }
        if (!mcm.isCustomServerEnabled()) {
            return CustomServerType.CUSTOM_SERVER_NONE;
        }
        String url = PreferenceStore.getString(MyChartManager.sPrefKeyCustomServerUrl);
        return getCustomServerTypeForUrl(url);
    }

    public static CustomServerType getCustomServerTypeForUrl(String url) {
        CustomServerType type;
        if (StringUtils.isNullOrEmpty(url)) {
            type = CustomServerType.CUSTOM_SERVER_NONE;
        } else {
            Uri uri = Uri.parse(url);
            String path = uri.getLastPathSegment();
            if (StringUtils.isNullOrEmpty(path) || !path.toLowerCase(Locale.US).endsWith(".xml")) {
                type = CustomServerType.CUSTOM_SERVER_WEBSERVER;
            } else {
                type = CustomServerType.CUSTOM_SERVER_PHONEBOOK;
            }
        }
        return type;
    }

    /**
     * The server the app is currently working with; getCurrent, matchesCurrentOrganization,
     * getCurrentTheme, isSelected and clearSession read it, and clearSession may null it.
     */
    public static WebServer currentServer;

    // The branded server object is a hard-coded WebServer object with
    // values from resources.
    private static WebServer brandedInstance;
    /**
     * The three overrides are only read when the branded singleton is built (org id, website name)
     * and by resolveServerUrl (URL); their setters null the singleton so a rebuild picks them up.
     */
    private static String orgIdOverride;
    private static String urlOverride;
    private static String websiteNameOverride;

    /**
     * Null until getBrandedServer has built the singleton, and again after an override setter
     * discards it.
     */
    public static WebServer getCachedBrandedServer() {
        return brandedInstance;
    }

    //creates the branded server singleton instance
    public static WebServer getBrandedServer(Context context) {
        // A cached singleton only has its URL refreshed, since the custom server preference may
        // have changed; every other field keeps the value from the first build.
        if (brandedInstance != null) {
            brandedInstance.setUrl(resolveServerUrl(context));
            return brandedInstance;
        }
        Resources resources = context.getResources();
        // Non-branded apps get null and nothing is cached.
        if (!MyChartManager.isBrandedApp()) return null;
        WebServer instance = new WebServer();
        // Org id precedence: override, then the trimmed resource, then "self-submitted" when the
        // resource is blank.
        String oid = context.getString(R.string.Branding_OrganizationID).trim();
        if (!StringUtils.isNullOrEmpty(orgIdOverride)) {
            instance.setOrganizationId(orgIdOverride);
        } else {
            instance.setOrganizationId((oid.isEmpty()) ? "self-submitted" : oid);
        }
        instance.setOrganizationName(context.getString(R.string.Branding_OrganizationName).trim());
        instance.setMyChartBrandName(context.getString(R.string.Branding_MyChartBrandName).trim());
        // The banner drawable must be a BitmapDrawable, otherwise the cast throws
        // ClassCastException.
        instance.setLogoBitmap(((BitmapDrawable) AppCompatResources.getDrawable(context, R.drawable.branding_login_banner)).getBitmap());
        // With an empty image handle and no LOGINIMAGEURL option, getLoginImageUrl resolves to an
        // empty string for the branded server.
        instance.setImageHandle("");
        instance.setLoginIdLabel(context.getString(R.string.Branding_Login_UsernameHint).trim());
        instance.setLoginPwLabel(context.getString(R.string.Branding_Login_PasswordHint).trim());
        instance.setUrl(resolveServerUrl(context));
        // Website name precedence: override, then the trimmed resource; when both are blank
        // websiteName stays null.
        String websiteName = context.getString(R.string.Branding_WebsiteName).trim();
        if (!StringUtils.isNullOrEmpty(websiteNameOverride)) {
            instance.setWebsiteName(websiteNameOverride);
        } else if (!TextUtil.isNullOrEmpty(websiteName)) {
            instance.setWebsiteName(websiteName);
        }
        // The map mirrors the option keys parse would read, so the settings-driven getters behave
        // the same for a branded build as for a parsed one.
        HashMap settings = new HashMap();

        // Setting the field directly means getAndroidCustomLoginUrl never falls back to the map
        // for the branded server, even if the resource is blank.
        instance.androidCustomLoginUrl = context.getString(R.string.Branding_Login_URL).trim();
        settings.put("ANDROIDCUSTOMLOGIN", instance.androidCustomLoginUrl);
        // Hosts from the resource array are used as they are, so the "." substitution in
        // getPreloginAllowedHosts does not apply to the branded server.
        String[] allowedHosts = resources.getStringArray(R.array.Branding_Login_AllowedHosts);
        ArrayList allowedHostsList = new ArrayList(allowedHosts.length);
        Collections.addAll(allowedHostsList, allowedHosts);
        instance.preloginAllowedHosts = allowedHostsList;
        // The hosts are also joined into PRELOGINALLOWEDHOSTS for readers of the settings map;
        // ["a.org", "b.org"] becomes "a.org,b.org", and an empty array leaves the key out.
        if (!allowedHostsList.isEmpty()) {
            StringBuilder keyValue = new StringBuilder((String) allowedHostsList.get(0));
            for (int i = 1; i < allowedHostsList.size(); i++) {
                keyValue.append(",");
                keyValue.append((String) allowedHostsList.get(i));
            }
            settings.put("PRELOGINALLOWEDHOSTS", keyValue.toString());
        }
        // Boolean resources become the string "true", which isSecondaryLoginEnabled accepts
        // through Boolean.parseBoolean after Integer.parseInt fails.
        if (context.getResources().getBoolean(R.bool.Branding_Disable_Secondary_Login)) {
            settings.put("DISABLESECONDARYLOGIN", "true");
        }
        if (context.getResources().getBoolean(R.bool.Branding_Disable_Username_Password_Login)) {
            settings.put("DISABLEUSERNAMEPASSWORDLOGIN", "true");
        }

        // The value "true" is one of the strings isSamlLoginSecondaryMethod accepts, compared
        // ignoring case.
        if (context.getResources().getBoolean(R.bool.Branding_SAML_Login_Is_Secondary_Method)) {
            settings.put("SAMLLOGINISSECONDARYMETHOD", "true");
        }

        // Each recovery or signup URL is stored only when non-blank, so the getters otherwise fall
        // back to their empty default.
        String signupUrl = context.getString(R.string.Branding_Signup_URL).trim();
        if (!signupUrl.isEmpty()) {
            settings.put("SIGNUPURL", signupUrl);
        }
        String account_password_recovery = context.getString(R.string.Branding_Recover_Password_URL).trim();
        if(!account_password_recovery.isEmpty()){
            settings.put("PASSWORDRECOVERYURL", account_password_recovery);
        }
        String username_recovery = context.getString(R.string.Branding_Recover_Username_URL).trim();
        if (!username_recovery.isEmpty()) {
            settings.put("USERNAMERECOVERYURL", username_recovery);
        }

        int loginBgColor;
        try {
            // ORing with 0xFF000000 forces full opacity: a resource color 0x00336699 becomes
            // 0xFF336699, stored in settings as "ff336699".
            loginBgColor = resources.getColor(R.color.Branding_LoginBackground) | 0xFF000000;
            instance.loginBgColor = loginBgColor;
        } catch (Resources.NotFoundException e) {
            // A missing color resource falls back to opaque white, stored as "ffffffff".
            instance.loginBgColor = Color.WHITE;
        }
        settings.put("LOGINBGCOLOR", Integer.toHexString(instance.loginBgColor));

        int themeColor;
        try {
            // Same full-opacity step as the login background; the field ends up non-zero, so
            // getThemeColor never re-parses THEMECOLOR for the branded server.
            themeColor = resources.getColor(R.color.Branding_ThemeColor) | 0xFF000000;
            instance.themeColor = themeColor;
        } catch (Resources.NotFoundException e) {
            instance.themeColor = Color.WHITE;
        }
        settings.put("THEMECOLOR", Integer.toHexString(instance.themeColor));

        // From here on the settings-driven getters see the map built above.
        instance.setSettings(settings);

        // The primary locale is the branding resource, or the device locale when that is blank.
        instance.setPrimaryLocale(PELocale.fromIdentifier(instance.getServerPrimaryLocale(context)));
        String formatterOverride = instance.getBrandedFormatterLocale(context);
        if(formatterOverride != null)
            instance.setFormatterLocaleOverride(PELocale.fromIdentifier(formatterOverride));
        // Locale settings are set up only when the default locale has an identifier and the
        // allowed list is non-empty; otherwise localeSettings stays null and the locale getters
        // fall back to the device locale.
        PELocale defaultLocale = PELocale.fromIdentifier(instance.getDefaultLocale(context));
        List allowedLocales = PELocale.fromIdentifiers(instance.getBrandedAllowedLocales(context));
        if(!StringUtils.isNullOrEmpty(defaultLocale.getIdentifier()) && !allowedLocales.isEmpty())
            instance.initLocaleSettings(context, defaultLocale, allowedLocales);

        instance.setUseNewHomepage(context.getResources().getBoolean(R.bool.Branding_Use_New_Homepage));
        instance.setLoadHomepageMenus(context.getResources().getBoolean(R.bool.Branding_Load_Homepage_Menus));
        instance.setReviewCardOff(context.getResources().getBoolean(R.bool.Branding_Turn_Off_Mobile_App_Review_Card));
        instance.setOnboardingSecondaryLoginOff(context.getResources().getBoolean(R.bool.Branding_Turn_Off_Onboarding_Secondary_Login));


        // The config file URL is stored only when non-empty.
        String configUrl = context.getResources().getString(R.string.Branding_Login_Config_File_Url);
        if (!StringUtils.isNullOrEmpty(configUrl)) {
            instance.setLoginConfigUrl(configUrl);
        }
        instance.setHasPreloginBuild(context.getResources().getBoolean(R.bool.Branding_Has_Prelogin_Build));
        String brandUrl = context.getResources().getString(R.string.Branding_Login_Website_Branding_Url);
        if (!StringUtils.isNullOrEmpty(brandUrl)) {
            instance.setWebsiteBrandingUrl(brandUrl);
        }
        // The phone number goes through StringUtils.getFormattedString before trimming, unlike the
        // other resources.
        String supportPhone = StringUtils.getFormattedString(context, R.string.Branding_Support_Phone_Number).trim();
        if (!StringUtils.isNullOrEmpty(supportPhone)) {
            instance.setSupportPhoneNumber(supportPhone);
        }
        String supportEmail = context.getResources().getString(R.string.Branding_Support_Email_Address).trim();
        if (!StringUtils.isNullOrEmpty(supportEmail)) {
            instance.setSupportEmailAddress(supportEmail);
        }
        String faqUrl = context.getResources().getString(R.string.Branding_FAQ_URL);
        if (!StringUtils.isNullOrEmpty(faqUrl)) {
            instance.setFaqUrl(faqUrl);
        }

        // The singleton is cached only after a complete build, so a failure part-way leaves
        // nothing cached and the next call starts over.
        brandedInstance = instance;
        return instance;
    }

    /**
     * Creates a WebServer instance for a custom server URL entered in a non-branded app.
     * Only the login background color is put into the settings.
     */
    public static WebServer createCustomServer(Context context,
                                               String mcServerName,
                                               String loginIdLabel,
                                               String loginPwLabel) {
        // Custom servers exist only in non-branded apps; branded apps get null.
        if (MyChartManager.isBrandedApp()) return null;

        WebServer instance = new WebServer();

        // Every custom server shares this fixed org id, so equals, hashCode and the
        // per-organization preference keys treat all custom servers as one organization.
        instance.setOrganizationId("CUSTOMSERVERORGID");
        instance.setLogoBitmap(((BitmapDrawable) AppCompatResources.getDrawable(context, R.drawable.branding_login_banner)).getBitmap());
        instance.setImageHandle("");
        instance.setOrganizationName(mcServerName);
        instance.setMyChartBrandName(mcServerName);
        instance.setLoginIdLabel(loginIdLabel);
        instance.setLoginPwLabel(loginPwLabel);
        // The URL comes from the stored custom server preference and goes through resolveUrl in
        // setUrl.
        instance.setUrl(PreferenceStore.getString(MyChartManager.sPrefKeyCustomServerUrl));
        instance.setCountry("US");
        // Locations is set to the URL itself; getLocations splits on commas, so a URL without
        // commas yields one location.
        instance.setLocations(instance.getUrl());
        HashMap settings = new HashMap();
        // A fixed login background color, kept both in the field and in settings as its hex
        // string.
        int loginBgColor = Color.parseColor("#F5EDEF");

        instance.loginBgColor = loginBgColor;
        settings.put("LOGINBGCOLOR", Integer.toHexString(loginBgColor));
        instance.setSettings(settings);

        return instance;
    }

    /**
     * Never returns null: with no current server a fresh empty instance is returned, which is not
     * stored, so changes to it are lost.
     */
    public static WebServer getCurrent() {
        return currentServer != null ? currentServer : new WebServer();
    }

    /**
     * Returns true if there is a current server and the given organization ID is empty or
     * matches the current server's organization ID.
     */
    public static boolean matchesCurrentOrganization(String orgId) {
        // Without a current server the answer is false even for an empty org id.
        if (currentServer == null) {
            return false;
        }
        if (TextUtil.isNullOrEmpty(orgId)) {
            return true;
        }
        return StringUtils.areEqual(currentServer.getOrganizationId(), orgId);
    }

    /**
     * Static utility method for getting the MyChart Server's URL.
     *
     * @return String containing the URL override, the custom server URL, or the branded URL
     */
    public static String getServerUrl(Context context) {
        return resolveServerUrl(context);
    }

    /**
     * Static utility method for getting the MyChart Server's theme data.
     *
     * @return IPETheme object containing the current server's theme data. If there is no currentServer,
     * then will get the default theme.
     */
    public static IPETheme getCurrentTheme() {
        // Falls back to the ThemeProvider singleton when there is no current server or its theme
        // is null.
        if (currentServer != null && currentServer.getTheme() != null) {
            return currentServer.getTheme();
        } else {
            return ThemeProvider.getInstance();
        }
    }

    //_____________________________________________________________________________________
    //Boolean Logic
    //_____________________________________________________________________________________

    @Override
    public boolean shouldSuppressHomepageOnboarding(Context context) {
        // isFeatureAvailable needs a current user, so before login this first check is false and
        // the branding flag decides for self-submitted apps.
        if (isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL)) {
            return true;
        }

        if (!MyChartManager.isSelfSubmittedApp()) return false;
        return context.getResources().getBoolean(R.bool.Branding_Suppress_Homepage_Onboarding);
    }

    /**
     * In a branded app with a built singleton the singleton's value is returned whatever this
     * instance holds.
     */
    public boolean isReviewCardOff() {
        if (MyChartManager.isBrandedApp() && brandedInstance != null) {
            return brandedInstance.reviewCardOff;
        } else {
            return reviewCardOff;
        }
    }

    /**
     * Readies the server for a device check: its secondary-login settings are read again from the
     * server settings, so the check sees the current configuration.
     */
    public void prepare() {
        // Only these three caches are reset, so the next isSecondaryLoginEnabled,
        // isSamlLoginSecondaryMethod and isUsernamePasswordLoginDisabled read settings again; the
        // other lazy caches keep their values.
        secondaryLoginDisabled = null;
        samlSecondaryMethod = null;
        usernamePasswordLoginDisabled = null;
    }

    /**
     * The option is read once and cached until prepare: an integer counts as disabled only when it
     * equals 1, anything else goes through Boolean.parseBoolean. "1" and "TRUE" disable, "0", "2"
     * and "yes" leave enabled, and a missing key leaves enabled.
     */
    public boolean isSecondaryLoginEnabled() {
        if (secondaryLoginDisabled == null) {
            String key = "DISABLESECONDARYLOGIN";
            String val = (String) settings.get(key);
            if (val != null) {
                try {
                    secondaryLoginDisabled = (Integer.parseInt(val) == 1);
                } catch (NumberFormatException e) {
                    secondaryLoginDisabled = Boolean.parseBoolean(val);
                }
            } else {
                secondaryLoginDisabled = false;
            }
        }

        return !secondaryLoginDisabled;
    }

    @Override
    public boolean isSamlLoginSecondaryMethod() {
        // Cached until prepare; "1" or, ignoring case, "true", "android" or "both" count as on, so
        // "ios" or a missing key give false.
        if (samlSecondaryMethod == null) {
            String key = "SAMLLOGINISSECONDARYMETHOD";
            String defaultVal = "false";
            samlSecondaryMethod = (String) settings.getOrDefault(key, defaultVal);
        }

        return (samlSecondaryMethod != null && (samlSecondaryMethod.equals("1") || samlSecondaryMethod.equalsIgnoreCase("true")
                || samlSecondaryMethod.equalsIgnoreCase("android") || samlSecondaryMethod.equalsIgnoreCase("both")));
    }

    public boolean isUsernamePasswordLoginDisabled() {
        // The isAppReviewModeEnabled check runs before the cache, so switching that mode takes
        // effect on the next call without a prepare.
        if(MyChartManager.isAppReviewModeEnabled())
            return false;

        if (usernamePasswordLoginDisabled == null) {
            String key = "DISABLEUSERNAMEPASSWORDLOGIN";
            String defaultVal = "false";
            usernamePasswordLoginDisabled = (String) settings.getOrDefault(key, defaultVal);
        }

        if (usernamePasswordLoginDisabled == null) {
            return false;
        }
        // Accepts the same four values as isSamlLoginSecondaryMethod.
        return usernamePasswordLoginDisabled.equals("1") ||
                usernamePasswordLoginDisabled.equalsIgnoreCase("true") ||
                usernamePasswordLoginDisabled.equalsIgnoreCase("android") ||
                usernamePasswordLoginDisabled.equalsIgnoreCase("both");
    }

    /**
     * Whether arrival at appointments is detected by Bluetooth beacons: the USEBEACONARRIVAL
     * option of the phonebook entry, "1" or "true" in any case.
     */
    public boolean usesBeaconArrival() {
        // Read from settings on every call; nothing is cached.
        String val = (String) getSettings().get("USEBEACONARRIVAL");
        return val != null && (val.equals("1") || val.equalsIgnoreCase("true"));
    }

    /**
     * Whether the server itself records which proxy wrote a message, so the app adds no "sent by
     * proxy" notice: the PROXYMESSAGESUPPORT option of the phonebook entry, "1" or "true" in any case.
     */
    public boolean hasProxyMessageSupport() {
        // Read from settings on every call; nothing is cached.
        String val = (String) getSettings().get("PROXYMESSAGESUPPORT");
        return val != null && (val.equals("1") || val.equalsIgnoreCase("true"));
    }

    public boolean isPasskeyEnabled() {
        return passkeyEnabled;
    }

    @Override
    public ArrayList getSamlLoginCookiesToPersist() {
        // The fill is guarded by emptiness, so when the option is missing or blank the map is
        // consulted again on every call. "a, b" yields [a, b].
        if (samlLoginCookiesToPersist.isEmpty()) {
            String key = "SAMLLOGINCOOKIESTOPERSIST";
            String defaultVal = "";
            String cookies = (String) settings.getOrDefault(key, defaultVal);
            if(!StringUtils.isNullOrEmpty(cookies)) {
                String[] cookiesArray = cookies.split(",");
                ArrayList<String> cookiesList = new ArrayList<>(Arrays.asList(cookiesArray));
                for(String value : cookiesList) {
                    samlLoginCookiesToPersist.add(value.trim());
                }
            }
        }

        // The live field is returned, so additions by a caller persist in this instance.
        return samlLoginCookiesToPersist;
    }

    @Override
    public String getSamlLoginDomainToUseForCookiesToPersist() {
        // A missing key caches an empty string, so the map is not consulted again.
        if (samlCookieDomain == null)
            samlCookieDomain = (String) settings.getOrDefault("SAMLLOGINDOMAINTOUSEFORCOOKIESTOPERSIST", "");

        return samlCookieDomain;
    }

    public boolean isSuppressLogin() {
        return suppressLogin;
    }

    public boolean isLoadHomepageMenus() {
        return loadHomepageMenus;
    }

    public boolean isOnboardingSecondaryLoginOff() {
        return onboardingSecondaryLoginOff;
    }

    /**
     * Needs a self-submitted app, the HOME_PAGE feature and useNewHomepage; HOME_PAGE alone also
     * passes through UseHomePage, but this method still requires the local flag.
     */
    public boolean shouldShowHomePage() {
        if (!MyChartManager.isSelfSubmittedApp()) {
            return false;
        }
        return isFeatureAvailable(SupportedFeature.HOME_PAGE) && isUseNewHomepage();
    }

    public boolean hasLocaleSettings() {
        return localeSettings != null;
    }

    /**
     * Only "true" in any case counts; "1" gives false. Read from settings on every call.
     */
    public boolean isMyChartCentralAuthority() {
        String centralAuthKey = "ISMYCHARTCENTRALAUTHORITY";
        String defaultVal = "false";
        String isCentralAuth = (String)settings.getOrDefault(centralAuthKey, defaultVal);
        return "true".equalsIgnoreCase(isCentralAuth);
    }

    @Override
    public boolean isFeatureAvailable(SupportedFeature feature) {
        // Without a current user every feature is false, including the ones that do not otherwise
        // look at the user.
        MyChartUser user = WPUser.getCurrentUser();
        if (user == null)
            return false;

        // Each case checks one of the current user's year-numbered service sets for one flag; a
        // feature with no case falls to the default and is false.
        switch (feature) {
            case SHARE_EVERYWHERE:
                return user.getAvailable2017Features().contains(EpicServicesAvailable2017.SHARE_EVERYWHERE);
            case MYC3_NOTIFICATION_SETTINGS:
                return user.getAvailable2018Features().contains(EpicServicesAvailable2018.MYC3_NOTIFICATION_SETTINGS);
            case PATIENT_FRIENDLY_NAME:
                return user.getAvailable2016Features().contains(EpicServicesAvailable2016.PATIENT_FRIENDLY_NAME);
            case PATIENT_ENTERED_FLOWSHEETS:
                return user.getAvailable2014Features().contains(EpicServicesAvailable2014.PatientEnteredFlowsheets);
            case TO_DO:
                return user.getAvailable2017Features().contains(EpicServicesAvailable2017.TODO);
            case MYC3_PERSONALIZATION:
                return user.getAvailable2017Features().contains(EpicServicesAvailable2017.MYC3_PERSONALIZATION);
            case MARK_HMTOPIC_COMPLETE:
                return user.getAvailable2017Features().contains(EpicServicesAvailable2017.MARK_HMTOPIC_COMPLETE);
            case MOBILE_OPTIMIZED_WEB:
                return user.getAvailable2015Features().contains(EpicServicesAvailable2015.MobileOptimizedWeb);
            case MYC3_TIMEZONE_CUSTOMIZATION:
                  return user.getAvailable2018Features().contains(EpicServicesAvailable2018.MYCVC_TIMEZONE_CUSTOMIZATION);
            case CARETEAM_SCHEDULING:
                  return user.getAvailable2017Features().contains(EpicServicesAvailable2017.CARETEAM_SCHEDULING);
            case ENCOUNTERSPECIFIC_MEDICATIONS:
                return user.getAvailable2018Features().contains(EpicServicesAvailable2018.ENCOUNTERSPECIFIC_MEDICATIONS);
            case EDUCATION:
                return user.getAvailable2018Features().contains(EpicServicesAvailable2018.EDUCATION);
            case PROVIDER_PHOTOS:
                return user.getAvailable2016Features().contains(EpicServicesAvailable2016.PROVIDER_PHOTOS);
            case HAPPY_TOGETHER:
                return user.getAvailable2017Features().contains(EpicServicesAvailable2017.HAPPY_TOGETHER);
            case HAPPENING_SOON:
                return user.getAvailable2018Features().contains(EpicServicesAvailable2018.HAPPENING_SOON);
            case TEST_RESULTS:
                return user.getAvailable2016Features().contains(EpicServicesAvailable2016.TEST_RESULTS_LIST);
            case CLINICAL_INFO:
                return user.getAvailable2016Features().contains(EpicServicesAvailable2016.CLINICAL_INFO);
            case TREATMENT_TEAM:
                return user.getAvailable2018Features().contains(EpicServicesAvailable2018.TREATMENT_TEAM);
            case PROBLEM_LIST:
                return user.getAvailable2018Features().contains(EpicServicesAvailable2018.ENCOUNTER_PROBLEM_LIST);
            case MO_DIRECT_URL:
                return user.getAvailable2018Features().contains(EpicServicesAvailable2018.MO_DIRECT_URL);
            case NPP_MOBILE_OPTIMIZED_WEB:
                return user.getAvailable2018Features().contains(EpicServicesAvailable2018.NPP_MOBILE_OPTIMIZED_JUMP);

            case HOME_PAGE:
                // Needs the HomePage service plus either the server-side UseHomePage flag or this
                // instance's useNewHomepage.
                return user.getAvailable2019Features().contains(EpicServicesAvailable2019.HomePage)
                        && (user.getAvailable2019Features().contains(EpicServicesAvailable2019.UseHomePage)
                        || isUseNewHomepage());
            case TWO_FACTOR_OPT_IN:
                return user.getAvailable2019Features().contains(EpicServicesAvailable2019.TwoFactorOptIn);
            case HM_SCHEDULING:
                return user.getAvailable2019Features().contains(EpicServicesAvailable2019.HMScheduling);
            case H2G_ACTIONS:
                // Decided by AuditLogger alone once a user exists.
                return AuditLogger.isH2GActionsEnabled();
            case PATIENT_CREATED_TASK:
                return user.getAvailable2019Features().contains(EpicServicesAvailable2019.PATIENT_CREATED_TASK);
            case TO_DO_PROGRESS:
                return user.getAvailable2019Features().contains(EpicServicesAvailable2019.TODO_PROGRESS);
            case MYC3_TASK_TYPE_NOTIFICATIONS:
                return user.getAvailable2019Features().contains(EpicServicesAvailable2019.MYC3_TASK_TYPE_NOTIFICATIONS);
            case TREATMENT_TEAM_2019:
                return user.getAvailable2019Features().contains(EpicServicesAvailable2019.TREATMENT_TEAM);
            case PANEL_APPOINTMENTS:
                return user.getAvailable2019Features().contains(EpicServicesAvailable2019.PANEL_APPOINTMENTS);
           case MO_MESSAGES:
                return user.getAvailable2020Features().contains(EpicServicesAvailable2020.MO_MESSAGES);
           case MO_SHORTCUT_PERSONALIZATION:
                return user.getAvailable2020Features().contains(EpicServicesAvailable2020.MO_SHORTCUT_PERSONALIZATION);
           case EXPLORE_MORE_AUDITING:
                return user.getAvailable2020Features().contains(EpicServicesAvailable2020.EXPLORE_MORE_AUDITING);
            case COVID_STATUS:
                return user.getAvailable2020Features().contains(EpicServicesAvailable2020.COVID_STATUS);
            case MO_TO_DO_CHANGE_DETAILS:
                return user.getAvailable2020Features().contains(EpicServicesAvailable2020.MO_TO_DO_CHANGE_DETAILS);
            case BRANDING_PATHS_LOOKUP:
                return user.getAvailable2020Features().contains(EpicServicesAvailable2020.BRANDING_PATHS_LOOKUP);
           case TO_DO_PERSISTENT_QUESTIONNAIRES:
                return user.getAvailable2020Features().contains(EpicServicesAvailable2020.TO_DO_PERSISTENT_QUESTIONNAIRES);
            case TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS:
                return user.getAvailable2021Features().contains(EpicServicesAvailable2021.TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS);
            case UPCOMING_ORDERS:
                return user.getAvailable2021Features().contains(EpicServicesAvailable2021.UPCOMING_ORDERS);
            case HP_REMOVE_FUN_ICONS:
                return user.getAvailable2021Features().contains(EpicServicesAvailable2021.HP_REMOVE_FUN_ICONS);
            case HOW_TO_VIDEOS:
                return user.getAvailable2021Features().contains(EpicServicesAvailable2021.HOW_TO_VIDEOS);
            case MO_PERSONAL_INFORMATION:
                return user.getAvailable2021Features().contains(EpicServicesAvailable2021.MO_PERSONAL_INFORMATION);
            case LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT:
                // Uses the same HomePage service flag as the first part of HOME_PAGE.
                return user.getAvailable2019Features().contains(EpicServicesAvailable2019.HomePage);
            case MO_TO_DO:
                return user.getAvailable2021Features().contains(EpicServicesAvailable2021.MO_TO_DO);
            case MO_EDUCATION:
                return  user.getAvailable2021Features().contains(EpicServicesAvailable2021.MO_EDUCATION);
            case MO_EDUCATION_IP:
                return  user.getAvailable2022Features().contains(EpicServicesAvailable2022.MO_EDUCATION_IP);
            case COVID_PDF:
                return user.getAvailable2021Features().contains(EpicServicesAvailable2021.COVID_PDF);
            case MO_IMMUNIZATIONS:
                return user.getAvailable2021Features().contains(EpicServicesAvailable2021.MO_IMMUNIZATIONS);
            case EMMI_EDUCATION:
                return user.getAvailable2021Features().contains(EpicServicesAvailable2021.EMMI_EDUCATION);
            case HOME_PAGE_MENU_AUDIT:
                return user.getAvailable2021Features().contains(EpicServicesAvailable2021.HOME_PAGE_MENU_AUDIT);
            case COVID_REGISTRY_QUERY:
                return user.getAvailable2021Features().contains(EpicServicesAvailable2021.COVID_REGISTRY_QUERY);
            case COVID_VACCINE_RECONCILIATION:
                return user.getAvailable2021Features().contains(EpicServicesAvailable2021.COVID_VACCINE_RECONCILIATION);
            case COVID_STATUS_ALWAYS_ON:
                 return user.getAvailable2021Features().contains(EpicServicesAvailable2021.COVID_STATUS_ALWAYS_ON);
            case COVID_TEST_RESULTS:
                return user.getAvailable2021Features().contains(EpicServicesAvailable2021.COVID_TEST_RESULTS);
            case COVID_CREDENTIALS_HOW_TO_VIDEO:
                return user.getAvailable2021Features().contains(EpicServicesAvailable2021.COVID_CREDENTIALS_HOW_TO_VIDEO);
            case ENCOUNTER_SUMMARY_PDF_DOWNLOAD:
                return user.getAvailable2022Features().contains(EpicServicesAvailable2022.ENCOUNTER_SUMMARY_PDF_DOWNLOAD);
            case H2G_COVID_VACCINE_SYNC:
                return user.getAvailable2022Features().contains(EpicServicesAvailable2022.H2G_COVID_VACCINE_SYNC);
            case MO_COMMUNICATION_PREFERENCES:
                return user.getAvailable2022Features().contains(EpicServicesAvailable2022.MO_COMMUNICATION_PREFERENCES);
            case NEW_BDSD_QNR_SECURITY:
                return user.getAvailable2022Features().contains(EpicServicesAvailable2022.NEW_BDSD_QNR_SECURITY);
            case ACCOUNT_DEACTIVATION:
                return user.getAvailable2022Features().contains(EpicServicesAvailable2022.ACCOUNT_DEACTIVATION);
            case FEATURE_LIBRARY:
                return user.getAvailable2022Features().contains(EpicServicesAvailable2022.FEATURE_LIBRARY);
            case ARRIVAL_EVENT_AUDIT:
                return user.getAvailable2022Features().contains(EpicServicesAvailable2022.ARRIVAL_EVENT_AUDIT);
            case MO_APPOINTMENT_ARRIVAL:
                return user.getAvailable2022Features().contains(EpicServicesAvailable2022.MO_APPOINTMENT_ARRIVAL);
            case FEATURE_USAGE_LOGGING:
                return user.getAvailable2022Features().contains(EpicServicesAvailable2022.FEATURE_USAGE_LOGGING);
            case PATIENT_ESTIMATES:
                return user.getAvailable2017Features().contains(EpicServicesAvailable2017.PATIENT_ESTIMATES);
            case MO_TEST_RESULTS:
                return user.getAvailable2022Features().contains(EpicServicesAvailable2022.MO_TEST_RESULTS);
            case MO_PROVIDER_DETAILS:
                return user.getAvailable2022Features().contains(EpicServicesAvailable2022.MO_PROVIDER_DETAILS);
            case TWO_FACTOR_INFO_FOR_LOGIN:
                return user.getAvailable2022Features().contains(EpicServicesAvailable2022.TWO_FACTOR_INFO_FOR_LOGIN);
            case SELF_REPORTED_CLINICAL_UPDATES:
                return user.getAvailable2022Features().contains(EpicServicesAvailable2022.SELF_REPORTED_CLINICAL_UPDATES);
            case MO_APPOINTMENT_TICKET_DECLINE:
                return user.getAvailable2023Features().contains(EpicServicesAvailable2023.MO_APPOINTMENT_TICKET_DECLINE);
            case MO_PROVIDER_FINDER:
                return user.getAvailable2023Features().contains(EpicServicesAvailable2023.MO_PROVIDER_FINDER);
            case MO_MY_DOCUMENTS:
                return user.getAvailable2019Features().contains(EpicServicesAvailable2019.MO_MY_DOCUMENTS);
            case BDSD_MO_TEST_RESULTS:
                return user.getAvailable2023Features().contains(EpicServicesAvailable2023.BDSD_MO_TEST_RESULTS);
            case PERSONAL_NOTES:
                return user.getAvailable2023Features().contains(EpicServicesAvailable2023.PERSONAL_NOTES);
            case NPP_FDI_LINK:
                return user.getAvailable2023Features().contains(EpicServicesAvailable2023.NPP_FDI_LINK);
            case MYCHART_CENTRAL:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.MYCHART_CENTRAL);
            case MO_TRACK_MY_HEALTH:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.MO_TRACK_MY_HEALTH);
            case MO_PAPERLESS_SETTINGS:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.MO_PAPERLESS_SETTINGS);
            case HEALTH_CONNECT:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.HEALTH_CONNECT);
            case MO_PAST_VISIT_DETAILS:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.PAST_VISIT_DETAILS);
            case EXPANDED_HOMEPAGE_SHORTCUTS:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.EXPANDED_HOMEPAGE_SHORTCUTS);
            case REMOTE_PROXY_ACCESS:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.REMOTE_PROXY_ACCESS);
            case PATIENT_ACCESS_UPDATES:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.PATIENT_ACCESS_UPDATES);
            case MO_HEALTH_SUMMARY:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.MO_HEALTH_SUMMARY);
            case GET_MYCHART_URL_WITH_PATIENT_CONTEXT:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.GET_MYCHART_URL_WITH_PATIENT_CONTEXT);
            case OIDC_FEDERATED_LOGOUT:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.OIDC_FEDERATED_LOGOUT);
            case SHOULD_USE_ORG_LOGO_CE:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.SHOULD_USE_ORG_LOGO_CE);
            case MYCHART_CENTRAL_DTC:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.MYCHART_CENTRAL_DTC);
            case MO_SHARE_EVERYWHERE:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.MO_SHARE_EVERYWHERE);
            case MYCHART_CENTRAL_ON:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.MYCHART_CENTRAL_ON);
            case DRIVING_DIRECTIONS_CONSENT_ENABLED:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.DRIVING_DIRECTIONS_CONSENT_ENABLED);
            case DETAILED_PUSH_NOTIFICATIONS:
                return user.getAvailable2023Features().contains(EpicServicesAvailable2023.DETAILED_PUSH_NOTIFICATIONS);
            case MYCHART_CENTRAL_V1:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.MYCHART_CENTRAL_V1);
            case MYCHART_PREVIEW_FEATURES:
                return user.getAvailable2025Features().contains(EpicServicesAvailable2025.MYCHART_PREVIEW_FEATURES);
            case MO_BEDSIDE_MEDICATIONS:
                return user.getAvailable2025Features().contains(EpicServicesAvailable2025.MO_BEDSIDE_MEDICATIONS);
            case MOBILE_RTT:
                return user.getAvailable2026Features().contains(EpicServicesAvailable2026.MOBILE_RTT);
            case CARE_COMPANION:
                return user.getAvailable2026Features().contains(EpicServicesAvailable2026.CARE_COMPANION);
            case PATIENT_VISIT_GUIDE_2025_SERVICE:
                return user.getAvailable2025Features().contains(EpicServicesAvailable2025.PATIENT_VISIT_GUIDE_2025_SERVICE);
            case MYCHART_PERSONALIZED_HOMEPAGE:
                return user.getAvailable2025Features().contains(EpicServicesAvailable2025.PERSONALIZED_HOMEPAGE);
            case MO_BEDSIDE_CARE_TEAM:
                return user.getAvailable2026Features().contains(EpicServicesAvailable2026.MO_BEDSIDE_CARE_TEAM);
            case MYCHART_CENTRAL_SYNC:
                return user.getAvailable2025Features().contains(EpicServicesAvailable2025.MYCHART_CENTRAL_SYNC);
            case MYCHART_CENTRAL_DATA_ACCESS:
                return user.getAvailable2025Features().contains(EpicServicesAvailable2025.MYCHART_CENTRAL_DATA_ACCESS);
            case CENTRAL_PASSKEY_LOGIN:
                // Needs both the passkey flag and the central flag in the same service set.
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.PASSKEY_LOGIN_ENABLED)
                        && user.getAvailable2024Features().contains(EpicServicesAvailable2024.MYCHART_CENTRAL);
            case LOCAL_PASSKEY_LOGIN:
                // Local passkeys need the passkey flag without the central flag.
                boolean localPasskeyFeature = user.getAvailable2024Features().contains(EpicServicesAvailable2024.PASSKEY_LOGIN_ENABLED)
                        && !user.getAvailable2024Features().contains(EpicServicesAvailable2024.MYCHART_CENTRAL);
                // The instance also needs a login user id, unless the app is self-submitted; with
                // the flag on but no user id in a non-self-submitted app the answer is false.
                boolean eligibleForPasskey = !StringUtils.isNullOrEmpty(loginUserId) || MyChartManager.isSelfSubmittedApp();
                return localPasskeyFeature && eligibleForPasskey;
            case APP_HIBERNATION_ONBOARDING:
                return user.getAvailable2025Features().contains(EpicServicesAvailable2025.APP_HIBERNATION_ONBOARDING);
            case TMH_WOUNDS:
                return user.getAvailable2025Features().contains(EpicServicesAvailable2025.TMH_WOUNDS);
            case SEARCH_AS_YOU_TYPE_MENU:
                return user.getAvailable2025Features().contains(EpicServicesAvailable2025.SEARCH_AS_YOU_TYPE_MENU);
            case PAPERLESS_ALWAYS_ON:
                return user.getAvailable2025Features().contains(EpicServicesAvailable2025.PAPERLESS_ALWAYS_ON);
            case MYCHART_SEARCH:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.MYCHART_SEARCH);
            case MYCHART_EPIC_FUN_FACTS:
                return user.getAvailable2025Features().contains(EpicServicesAvailable2025.MYCHART_EPIC_FUN_FACTS);
            case DECLUTTERED_QNR_NAVIGATION_BUTTONS:
                return user.getAvailable2024Features().contains(EpicServicesAvailable2024.DECLUTTERED_QNR_NAVIGATION_BUTTONS);
            default:
                return false;
        }
    }

    @Override
    public boolean isLicensedFeatureEnabled(String key) {
        // Delegates to the current user; false without one.
        MyChartPerson currentUser = WPUser.getCurrentUser();
        if (currentUser == null) {
            return false;
        }
        return currentUser.isLicensedFeatureEnabled(key);
    }

    @Override
    public boolean hasPreloginBuild() {
        return hasPreloginBuild;
    }

    public boolean isUseNewHomepage() {
        return useNewHomepage;
    }

    public void enableReviewFlag() {
        this.reviewFlag = true;
    }

    @Override
    public boolean isReviewFlagSet() {
        return reviewFlag;
    }

    public void setReviewEnabled(boolean reviewEnabled) {
        this.reviewEnabled = reviewEnabled;
    }

    @Override
    public boolean hasPasscode() {
        // Device-stored passcode state is keyed by this organization id.
        return ThisDevice.hasPasscode(getOrganizationId());
    }


    @Override
    public boolean isBiometricLoginAvailable(Context context) {
        // A null context gives false without consulting BiometricUtils; otherwise the device must
        // support biometrics and hold a fingerprint entry for this organization id.
        return context != null && BiometricUtils.isBiometricAvailable(context) && ThisDevice.hasFingerprint(getOrganizationId());
    }

    @Override
    public boolean isKnownServer() {
        // Known means the organization id is among ServerRegistry's registered ids.
        return ServerRegistry.getRegisteredOrgIds().contains(getOrganizationId());
    }


    @Override
    public boolean isUsernamePasswordLoginEnabled() {
        return !isUsernamePasswordLoginDisabled();
    }

    public boolean hasCustomThemeSetting() {
        return hasCustomTheme;
    }

    public WebServerTechnology getTechnology() {
        // A null field, from setTechnology(null), is reported as Unknown.
        return Objects.requireNonNullElse(technology, WebServerTechnology.Unknown);
    }

    /**
     * Array generator used by the stream in getLocations.
     */
    private static String[] createStringArray(int i) {
        return new String[i];
    }

    ///
    /// Getters
    ///

    @Override
    public String getOrganizationName() {
        return organizationName;
    }

    @Override
    public String getMyChartBrandName() {
        // A null brand name is returned as an empty string.
        return Optional.ofNullable(myChartBrandName).orElse("");
    }

    private String getMyChartCentralBaseUrl() {
        return Optional.ofNullable(myChartCentralBaseUrl).orElse("");
    }

    public String[] getLocations() {
        // Recomputed on every call from the comma-separated field: pieces are trimmed, empties
        // dropped and the rest sorted in natural String order, so "Zeta, Alpha,,Beta" gives
        // [Alpha, Beta, Zeta].
        if (StringUtils.isNullOrEmpty(locations))
            return new String[0];
        String[] locationList = Arrays.stream(locations.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .sorted()
                .toArray(WebServer::createStringArray);
        return locationList;
    }


    @Override
    public String getUrl() {
        // While MyChartManager.isAppReviewModeEnabled() is true, the mode's server URL replaces
        // the stored one.
        if(MyChartManager.isAppReviewModeEnabled())
            return AppReviewModeHelper.getReviewServerUrl();

        // A null or empty URL is returned as an empty string; anything else goes through
        // WebUtil.normalizeUrl on every call.
        if (StringUtils.isNullOrEmpty(url)) {
            return "";
        } else {
            return WebUtil.normalizeUrl(url);
        }
    }

    public String getImageHandle() {
        return imageHandle;
    }

    /**
     * Falls back to the app's username string when no label was parsed.
     */
    public String getLoginUsernameLabel(Context context) {
        return StringUtils.isNullOrEmpty(loginIdLabel) ? context.getString(R.string.wp_login_username) : loginIdLabel;
    }

    /**
     * Falls back to the app's password string when no label was parsed.
     */
    public String getLoginPasswordLabel(Context context) {
        return StringUtils.isNullOrEmpty(loginPwLabel) ? context.getString(R.string.wp_login_password) : loginPwLabel;
    }

    @Override
    public String getLoginIdLabel() {
        return loginIdLabel;
    }

    @Override
    public String getLoginPwLabel() {
        return loginPwLabel;
    }

    @Override
    public String getWebsiteName() {
        // While MyChartManager.isAppReviewModeEnabled() is true, the mode's website name replaces
        // the stored one.
        if(MyChartManager.isAppReviewModeEnabled())
            return AppReviewModeHelper.getReviewWebsiteName();

        return websiteName;
    }

    public Bitmap getLogoBitmap() {
        return logoBitmap;
    }

    @Override
    public Bitmap getOrganizationLogo() {
        return getLogoBitmap();
    }

    public String[] getMnemonics() {
        // Splits on a literal "|" (escaped because split takes a regex), so "ABC|XYZ" gives [ABC,
        // XYZ]; without the option the cache holds one empty string, which getSearchTerms adds as
        // a term.
        if (mnemonics == null) {
            mnemonics = getSettings().containsKey("MNEMONICS") ?
                    ((String) getSettings().get("MNEMONICS")).split("\\|") : new String[]{""};
        }
        return mnemonics;
    }

    public String[] getFkMnemonics() {
        if (fkMnemonics == null) {
            // Same rule as getMnemonics for the FKAMNEMONICS option.
            fkMnemonics = getSettings().containsKey("FKAMNEMONICS") ?
                    ((String) getSettings().get("FKAMNEMONICS")).split("\\|") : new String[]{""};
        }
        return fkMnemonics;
    }

    public ArrayList getAllowedLocales() {
        return allowedLocales;
    }

    public String getCountry() {
        // A null or empty country is reported as "US".
        return !StringUtils.isNullOrEmpty(country) ? country : "US";
    }

    public Integer getLoginBgColor() {
        // Parsed from LOGINBGCOLOR with AccountUtils.parseHexColor on demand; with no such key the
        // field stays null and the check repeats on each call.
        if (loginBgColor == null && getSettings().containsKey("LOGINBGCOLOR")) {
            String hexColorStr = (String) getSettings().get("LOGINBGCOLOR");
            loginBgColor = AccountUtils.parseHexColor(hexColorStr);
        }
        return loginBgColor;
    }

    public Integer getDefaultColor()
    {
        // DEFAULTCOLOR is parsed as a decimal integer, unlike the hex color options, so "16777215"
        // gives 0xFFFFFF; without the key the cached value is 0.
        if (defaultColor == null) {
            if (getSettings().containsKey("DEFAULTCOLOR")) {
                defaultColor = Integer.valueOf((String) getSettings().get("DEFAULTCOLOR"));
            } else {
                defaultColor = 0;
            }
        }
        return defaultColor;
    }

    public String getHeaderImageUrl() {
        return getThemeSettings().getBackgroundImageLink();
    }

    public Bitmap getHeaderBackgroundBitmap(Context context) {
        // Loaded from the drawable resource once and cached; the cast needs a BitmapDrawable.
        if (headerBackground == null) {
            headerBackground = ((BitmapDrawable) AppCompatResources.getDrawable(context, R.drawable.branding_header_background)).getBitmap();
        }
        return headerBackground;
    }

    public int getThemeColor() {
        // Zero is the unresolved marker, so a color that parses to 0 is parsed again on every
        // call; without the option the color is white.
        if (themeColor == 0) {
            if (getSettings().containsKey("THEMECOLOR")) {
                String hexColorStr = (String) getSettings().get("THEMECOLOR");
                themeColor = AccountUtils.parseHexColor(hexColorStr);
            } else {
                themeColor = Color.WHITE;
            }
        }
        return themeColor;
    }

    @Override
    public String getBrandLogoUrl() {
        // BRANDLOGOURL is read once and cached, an empty string when missing.
        if (brandLogoUrl == null) {
            String key = "BRANDLOGOURL";
            String defaultVal = "";
            brandLogoUrl = (String) getSettings().getOrDefault(key, defaultVal);
        }

        if (!StringUtils.isNullOrEmpty(getThemeSettings().getImagesUrl()) && WPUser.getCurrentUser() != null
                && !StringUtils.isNullOrEmpty(WPUser.getCurrentUser().getBannerLogoFileName())) {
            brandLogoUrl = getThemeSettings().getImagesUrl() + WPUser.getCurrentUser().getBannerLogoFileName();
        }

        return brandLogoUrl;
    }

    @Override
    public String getAndroidCustomLoginUrl() {
        // Read from ANDROIDCUSTOMLOGIN on demand; with no such key the field stays null and the
        // map is read again next time.
        if (androidCustomLoginUrl == null) {
            androidCustomLoginUrl = (String) settings.get("ANDROIDCUSTOMLOGIN");
        }
        return androidCustomLoginUrl;
    }

    public HashMap getBrandingOptions() {
        return brandingOptions;
    }

    public Bitmap getBrandLogoBitmap(Context context, boolean onDarkBackground) {
        // Cached after the first call, so for non-branded apps onDarkBackground only matters on
        // that first call; branded apps always use the branding action bar drawable.
        if (actionBarLogo == null) {
            if (MyChartManager.isBrandedApp()) {
                Bitmap brandingLogo = ((BitmapDrawable) context.getDrawable(R.drawable.branding_actionbar_logo)).getBitmap();
                actionBarLogo = brandingLogo;
            } else {
                int logoResource = onDarkBackground ? R.drawable.wp_actionbar_logo_dark : R.drawable.wp_actionbar_logo_light;
                Bitmap communityLogo = ((BitmapDrawable) context.getDrawable(logoResource)).getBitmap();
                actionBarLogo = communityLogo;
            }
        }
        return actionBarLogo;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WebServer other = (WebServer) obj;
        if (getOrganizationId() == null) {
            if (other.getOrganizationId() != null)
                return false;
        } else if (!getOrganizationId().equals(other.getOrganizationId()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((organizationId == null) ? 0 : organizationId.hashCode());
        return result;
    }

    public String getLoginImageUrl() {
        // Uses LOGINIMAGEURL when present, else the image handle, then resolves a "./" relative
        // URL; the result is cached unless it is null.
        if (loginImageUrl == null) {
            String imageUrl;
            if (getSettings().containsKey("LOGINIMAGEURL")) {
                imageUrl = (String) getSettings().get("LOGINIMAGEURL");
            } else {
                imageUrl = getImageHandle();
            }
            loginImageUrl = imageUrl;
            loginImageUrl = resolveUrl(loginImageUrl);
        }
        return loginImageUrl;
    }

    @Override
    public boolean getHasAcordexLicense() {
        // A null theme gives false; otherwise the theme's local-asset check decides.
        BrandedTheme theme = getThemeSettings();
        if (theme == null) return false;
        return theme.hasLocalAssets();
    }

    public String getSignupUrl() {
        // Read once from SIGNUPURL, defaulting to an empty string, and resolved against the custom
        // phonebook URL when relative; the result is cached.
        if (signupUrl == null) {
            String account_signup_key = "SIGNUPURL";
            String default_url = "";
            signupUrl = (String) settings.getOrDefault(account_signup_key, default_url);
            signupUrl = resolveUrl(signupUrl);
        }
        return signupUrl;
    }

    public String getPasswordRecoveryUrl() {
        // Same rule as getSignupUrl for PASSWORDRECOVERYURL.
        if (passwordRecoveryUrl == null) {
            String password_recovery_key = "PASSWORDRECOVERYURL";
            String default_url = "";
            passwordRecoveryUrl = (String) settings.getOrDefault(password_recovery_key, default_url);
            passwordRecoveryUrl = resolveUrl(passwordRecoveryUrl);
        }
        return passwordRecoveryUrl;
    }

    public String getUsernameRecoveryUrl() {
        // Same rule as getSignupUrl for USERNAMERECOVERYURL.
        if (usernameRecoveryUrl == null) {
            String username_recovery_key = "USERNAMERECOVERYURL";
            String default_url = "";
            usernameRecoveryUrl = (String) settings.getOrDefault(username_recovery_key, default_url);
            usernameRecoveryUrl = resolveUrl(usernameRecoveryUrl);
        }
        return usernameRecoveryUrl;
    }

    public PELocale getPrimaryLocale() {
        return primaryLocale;
    }

    public PELocale getFallbackLocale() {
        // Without locale settings the device locale stands in.
        if (localeSettings == null)
            return PELocale.getDeviceLocale();
        return localeSettings.getFallbackLocale();
    }

    public PELocale getCurrentLocale() {
        // Without locale settings the device locale stands in.
        if (localeSettings == null)
            return PELocale.getDeviceLocale();
        return localeSettings.getCurrentLocale();
    }

    public List getAvailableLocales(Context context) {
        // Without locale settings a new empty list is returned.
        if (localeSettings == null)
            return new ArrayList();
        return localeSettings.getAvailableLocales(context);
    }

    public void refreshLocaleSettings(Context context) {
        // Does nothing until initLocaleSettings has run.
        if (localeSettings != null)
            localeSettings.reload(context, true);
    }

    public PELocale getFormatterLocaleOverride() {
        return formatterLocaleOverride;
    }

    public PELocale selectLocale(Context context, List measurements) {
        // Null when locale settings have not been set up.
        if (localeSettings == null)
            return null;
        return localeSettings.selectLocale(context, measurements);
    }

    public LocaleSettings getLocaleSettings() {
        return localeSettings;
    }

    /**
     * When the allow-all-locales preference is true, the given list is replaced by every locale
     * plus the test locale; if the preference read throws, the given list is kept.
     */
    public void initLocaleSettings(Context context, PELocale defaultLocale, List allowedLocales) {
        try {
            if (PreferenceStore.getBoolean(MyChartManager.sPrefKeyAllowAllLocales)) {
                List allLocales = PELocale.getAllLocales();
                allLocales.add(PELocale.getTestLocale());
                allowedLocales = allLocales;
            }
        } catch (Exception e) {
            // Keep the given locales if the preference can't be read
        }
        // A non-null default locale with a non-empty list gives a static source; otherwise locales
        // are read from this server's phonebook entry through PhonebookLocaleSourceReader.
        ServerLocaleSourceReader reader = defaultLocale != null && !allowedLocales.isEmpty()
                ? new StaticLocaleSourceReader(defaultLocale, allowedLocales)
                : new PhonebookLocaleSourceReader(this);
        AndroidDeviceLocaleSettings deviceSettings = new AndroidDeviceLocaleSettings();
        setLocaleSettings(new LocaleSettings(context, reader, deviceSettings));
    }

    ///
    /// Setters
    ///

    private void setUseNewHomepage(boolean useNewHomepage) {
        this.useNewHomepage = useNewHomepage;
    }

    public void setReviewCardOff(boolean offBoolean) {
        reviewCardOff = offBoolean;
    }

    public void setOnboardingSecondaryLoginOff(boolean onboardingSecondaryLoginOff) {
        this.onboardingSecondaryLoginOff = onboardingSecondaryLoginOff;
    }

    /**
     * Blank input leaves the setting unchanged; otherwise Boolean.parseBoolean decides, so "TRUE"
     * turns the card off and "1" turns it on.
     */
    public void applyReviewCardSetting(String onStr) {
        if (StringUtils.isNullOrEmpty(onStr)) return;
        setReviewCardOff(Boolean.parseBoolean(onStr));
    }

    /**
     * Same parsing as applyReviewCardSetting, for useNewHomepage.
     */
    private void applyNewHomepageSetting(String onStr) {
        if (StringUtils.isNullOrEmpty(onStr)) return;
        setUseNewHomepage(Boolean.parseBoolean(onStr));
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public void setDxoId(String dxoId) {
        this.dxoId = dxoId;
    }

    private void setOrganizationName(String name) {
        this.organizationName = name;
    }

    private void setMyChartBrandName(String mychartBrandName) {
        this.myChartBrandName = mychartBrandName;
    }

    private void setLocations(String locationsString) {
        // A null or empty string is stored as an empty string, which getLocations maps to no
        // locations.
        this.locations = StringUtils.isNullOrEmpty(locationsString) ? "" : locationsString;
    }

    private void setUrl(String url) {
        // A "./" relative URL is resolved when set, not when read.
        this.url = resolveUrl(url);
    }

    private void setImageHandle(String imageHandle) {
        // Resolved the same way as the URL.
        this.imageHandle = resolveUrl(imageHandle);
    }

    private void setLoginIdLabel(String loginIdLabel) {
        this.loginIdLabel = loginIdLabel;
    }

    private void setLoginPwLabel(String loginPwLabel) {
        this.loginPwLabel = loginPwLabel;
    }

    private void setWebsiteName(String webSitename) {
        this.websiteName = webSitename;
    }

    private void setHasPreloginBuild(boolean hasPreloginBuild) {
        this.hasPreloginBuild = hasPreloginBuild;
    }

    public void setHasCustomTheme(boolean hasCustomTheme) {
        this.hasCustomTheme = hasCustomTheme;
    }

    public void setPasskeyEnabled(boolean passkeyEnabled) {
        this.passkeyEnabled = passkeyEnabled;
    }

    public void setLogoBitmap(Bitmap logoBitmap) {
        this.logoBitmap = logoBitmap;
    }

    /**
     * Replaces the map reference; lazy caches filled from the old map keep their values.
     */
    private void setSettings(HashMap settings) {
        this.settings = settings;
    }

    public void setBrandingOptions(HashMap brandingOptions) {
        this.brandingOptions = brandingOptions;
    }

    public void setAllowedLocales(ArrayList allowedLocales) {
        this.allowedLocales = allowedLocales;
    }

    public void setSuppressLogin(boolean suppressLogin) {
        this.suppressLogin = suppressLogin;
    }

    private void setCountry(String country) {
        this.country = country;
    }

    private void setFaqUrl(final String faqUrl) {
        this.faqUrl = faqUrl;
    }

    private void setLoginConfigUrl(final String loginConfigUrl) {
        this.loginConfigUrl = loginConfigUrl;
    }

    public void setTechnology(WebServerTechnology technology) {
        this.technology = technology;
    }

    public void setFormatterLocaleOverride(PELocale formatterLocaleOverride) {
        this.formatterLocaleOverride = formatterLocaleOverride;
    }

    public void setPrimaryLocale(PELocale primaryLocale) {
        this.primaryLocale = primaryLocale;
    }

    public void setLocaleSettings(LocaleSettings localeSettings) {
        this.localeSettings = localeSettings;
    }

    private void setSupportPhoneNumber(final String supportPhoneNumber) {
        this.supportPhoneNumber = supportPhoneNumber;
    }

    private void setSupportEmailAddress(final String supportEmailAddress) {
        this.supportEmailAddress = supportEmailAddress;
    }


    private void setWebsiteBrandingUrl(final String websiteBrandingUrl) {
        this.websiteBrandingUrl = websiteBrandingUrl;
    }

    private void setLoadHomepageMenus(final boolean loadHomepageMenus) {
        this.loadHomepageMenus = loadHomepageMenus;
    }


    private void setMyChartCentralBaseUrl(String baseUrl){
        myChartCentralBaseUrl = baseUrl;
    }

    /**
     * Creates a copy of this server pointing at the MyChart Central base URL.
     */
    public WebServer createMyChartCentralCopy() {
        // The URL comes from MYCHARTCENTRALICBASEURL, or is empty when that option was absent, and
        // is assigned without resolveUrl.
        WebServer server = new WebServer();
        server.url = getMyChartCentralBaseUrl();
        server.organizationId = organizationId;
        server.dxoId = dxoId;
        server.hsi = hsi;
        server.organizationName = organizationName;
        server.websiteName = websiteName;
        server.myChartBrandName = myChartBrandName;
        server.logoBitmap = logoBitmap;
        server.loginConfigUrl = loginConfigUrl;
        server.hasPreloginBuild = hasPreloginBuild;
        server.websiteBrandingUrl = websiteBrandingUrl;
        // The cached SAML flag is carried over; fields not copied here, such as the theme, locale
        // settings and colors, start at their defaults.
        server.samlSecondaryMethod = samlSecondaryMethod;
        // The settings map and the allowed hosts list are shared by reference, so a change through
        // either instance shows in both.
        server.settings = settings;
        server.preloginAllowedHosts = preloginAllowedHosts;
        server.faqUrl = faqUrl;
        return server;
    }

    @Override
    public ArrayList getSearchTerms() {
        // Terms are the organization name, the brand name unless it equals the standard app name
        // ignoring case, and every mnemonic and former mnemonic, including the empty term added
        // when an option is missing.
        ArrayList terms = new ArrayList();
        terms.add(getOrganizationName());
        if (!MyChartManager.applicationContext.getString(R.string.wp_standard_app_name_name)
                .equalsIgnoreCase(getMyChartBrandName())) {
            terms.add(getMyChartBrandName());
        }
        terms.addAll(Arrays.asList(getMnemonics()));
        terms.addAll(Arrays.asList(getFkMnemonics()));
        return terms;
    }

    @Override
    public int getNeutralButtonTextColor(Context context) {
        // Taken from the shared ThemeProvider, not from this server's theme.
        return ThemeProvider.getInstance().getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR);
    }

    @Override
    public int getStatusBarTintColor(Context context) {
        // A color configured in this server's theme wins; otherwise ServerColors derives one from
        // this server.
        BrandedTheme platformTheme = getThemeSettings();
        Integer colorCode = platformTheme.getConfiguredColor(context, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR);
        if (colorCode != null) {
            return colorCode;
        }

        ServerColors serverThemeColors = new ServerColors(context, this);
        return serverThemeColors.getStatusBarTintColor();
    }

    @Override
    public int getNeutralButtonColor(Context context) {
        // Taken from the shared ThemeProvider, not from this server's theme.
        return ThemeProvider.getInstance().getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR);
    }

    @Override
    public int getBarTintColor(Context context) {
        // Same order as the status bar color: theme configuration first, then ServerColors.
        BrandedTheme platformTheme = getThemeSettings();
        Integer colorCode = platformTheme.getConfiguredColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR);
        if (colorCode != null) {
            return colorCode;
        }

        ServerColors serverThemeColors = new ServerColors(context, this);
        return serverThemeColors.getBarTintColor();
    }

    @Override
    public int getBarButtonColor(Context context) {
        // The theme resolves the color itself, with no ServerColors step.
        BrandedTheme platformTheme = getThemeSettings();
        return platformTheme.resolveBrandedColor(context, IPETheme.BrandedColor.BAR_BUTTON_COLOR);
    }

    @Override
    public int getBarTextColor(Context context) {
        BrandedTheme platformTheme = getThemeSettings();
        return platformTheme.resolveBrandedColor(context, IPETheme.BrandedColor.BAR_TEXT_COLOR);
    }

    @Override
    public int getAccentColor(Context context) {
        // Always derived by ServerColors from this server, with no theme check.
        ServerColors serverThemeColors = new ServerColors(context, this);
        return serverThemeColors.getAccentColor();
    }

    @Override
    public String getBaseImageUrlPath() {
        return getThemeSettings().getImagesUrl();
    }

    @Override
    public void getBrandLogo(Context context, IImageLoaderListener listener, boolean isSmall) {
        // With no logo URL the local bitmap is delivered at once with a null source, and isSmall
        // is passed on as onDarkBackground; otherwise ImageLoader fetches the URL captured in a
        // local.
        if (StringUtils.isNullOrEmpty(getBrandLogoUrl())) {
            Bitmap logoBitmap = getBrandLogoBitmap(context, isSmall);
            listener.onImageLoaded(new BitmapDrawable(context.getResources(), logoBitmap), null);
        } else {
            String brandedLogoUrl = getBrandLogoUrl();
            ImageLoader.loadImage(context, () -> brandedLogoUrl, listener);
        }
    }

    @Override
    public void getBrandHeader(Context context, IImageLoaderListener listener) {
        // With no header image URL the bundled background is delivered at once with a null source;
        // otherwise ImageLoader fetches the captured URL.
        if (StringUtils.isNullOrEmpty(getHeaderImageUrl())) {
            Bitmap background = getHeaderBackgroundBitmap(context);
            listener.onImageLoaded(new BitmapDrawable(context.getResources(), background), null);
        } else {
            String headerUrl = getHeaderImageUrl();
            ImageLoader.loadImage(context, () -> headerUrl, listener);
        }
    }

    @Override
    public String getIdentifier() {
        return organizationId;
    }

    public HashMap getSettings() {
        return settings;
    }

    @Override
    public String getOrganizationId() {
        return organizationId;
    }

    @Override
    public String getSupportEmailAddress() {
        return supportEmailAddress;
    }

    @Override
    public String getSupportPhoneNumber() {
        return supportPhoneNumber;
    }

    @Override
    public String getFaqUrl() {
        return faqUrl;
    }

    @Override
    public String getLoginConfigUrl() {
        return loginConfigUrl;
    }

    @Override
    public MyChartCentralLoginInfo getCentralLoginInfo(String userId) {
        // A blank user id gives null; otherwise the stored username defaults to an empty string
        // and the passkey state to NONE. A stored state name that is not a PasskeyState constant
        // makes valueOf throw IllegalArgumentException.
        if(StringUtils.isNullOrEmpty(userId))
            return null;

        String username = PreferenceStore.getString(getCentralUserNamePreferenceKey(userId), "");
        String defaultPasskeyState = MyChartCentralLoginInfo.PasskeyState.NONE.name();
        MyChartCentralLoginInfo.PasskeyState passkeyState = MyChartCentralLoginInfo.PasskeyState.valueOf(
                PreferenceStore.getString(getPasskeyStatePreferenceKey(userId), defaultPasskeyState));
        return new MyChartCentralLoginInfo(username, passkeyState, this);
    }

    @Override
    public void saveCentralLoginInfo(String userId, MyChartCentralLoginInfo loginInfo){
        // A blank user id saves nothing.
        if(StringUtils.isNullOrEmpty(userId))
            return;

        // A blank username, or username saving turned off, removes both stored values for this
        // user id.
        if (StringUtils.isNullOrEmpty(loginInfo.getUsername()) || MyChartManager.isSaveUsernameDisabled()) {
            PreferenceStore.remove(getCentralUserNamePreferenceKey(userId));
            PreferenceStore.remove(getPasskeyStatePreferenceKey(userId));
        } else {
            PreferenceStore.putString(getCentralUserNamePreferenceKey(userId), loginInfo.getUsername());
            PreferenceStore.putString(getPasskeyStatePreferenceKey(userId), String.valueOf(loginInfo.getPasskeyState()));
            // Once a central username is stored, the per-organization saved username is removed,
            // so only the central one remains.
            clearSavedUsername();
        }
    }

    private String getPasskeyStatePreferenceKey(String userId) {
        // Passkey state is stored per user id, not per organization.
        return "Preference_CentralPasskeyState" + userId;
    }

    private String getCentralUserNamePreferenceKey(String userId) {
        // The central username is stored per user id, not per organization.
        return "Preference_CentralUserName" + userId;
    }

    @Override
    public MyChartCentralPreloginConfig getPreloginConfig() {
        return preloginConfig;
    }

    @Override
    public void setPreloginConfig(MyChartCentralPreloginConfig config) {
        preloginConfig = config;
    }

    @Override
    public IPETheme getTheme() {
        return themeSettings;
    }

    @Override
    public void setTheme(IPETheme theme) {
        // Only a BrandedTheme is applied, and always with the replace flag set; any other theme
        // type is ignored.
        if (theme instanceof BrandedTheme) {
            this.applyTheme((BrandedTheme) theme, true);
        }
    }

    public BrandedTheme getThemeSettings() {
        return themeSettings;
    }

    public void applyTheme(BrandedTheme theme, boolean encryption) {
        // With the flag false, a theme that is already configured is kept; otherwise the new theme
        // replaces it and takes this server's theme color as its base color.
        if (encryption || !this.themeSettings.isConfigured()) {
            this.themeSettings = theme;
            themeSettings.setBaseColor(this.getThemeColor());
        }
    }

    @Override
    public boolean hasSupportInfo() {
        // Any one of email, phone or FAQ URL being non-blank is enough.
        return !StringUtils.isNullOrEmpty(this.getSupportEmailAddress()) || !StringUtils.isNullOrEmpty(this.getSupportPhoneNumber()) || !StringUtils.isNullOrEmpty(this.getFaqUrl());
    }

    @Override
    public String getHsi() {
        return hsi;
    }

    public void setHsi(String s) {
        hsi = s;
    }

    @Override
    public String getDxoId() {
        return dxoId;
    }

    @Override
    public String getOrganizationImageUrl() {
        return getLoginImageUrl();
    }

    @Override
    public String getWebsiteBrandingUrl() {
        return websiteBrandingUrl;
    }

    @Override
    public String getLoginUserId() {
        return loginUserId;
    }

    @Override
    public void setLoginUserId(String userId) {
        this.loginUserId = userId;
    }

    @Override
    public String getSavedUsername() {
        // Keyed by organization id; an empty string when nothing is stored.
        return PreferenceStore.getString(getUserNamePreferenceKey(), "");
    }

    @Override
    public void saveUsername(String userName) {
        // When saving is turned off nothing is written and any earlier value stays.
        if (!MyChartManager.isSaveUsernameDisabled()) {
            PreferenceStore.putString(getUserNamePreferenceKey(), userName);
        }
    }

    private String getUserNamePreferenceKey() {
        return "Preference_UserName" + getOrganizationId();
    }

    /**
     * Set from the organization's login configuration each time it is applied; not persisted.
     */
    @Override
    public String getLocalPasskeyLoginUrl() {
        return localPasskeyLoginUrl;
    }

    @Override
    public void setLocalPasskeyLoginUrl(String localPasskeyLoginUrl) {
        this.localPasskeyLoginUrl = localPasskeyLoginUrl;
    }

    @Override
    public void clearSavedUsername() {
        // Removes the same per-organization key that saveUsername writes.
        PreferenceStore.remove(getUserNamePreferenceKey());
    }

    /**
     * Wipes what the device keeps to sign this organization's user in: the saved username and the
     * stored access token.
     */
    @Override
    public void clearAuthData() {
        clearSavedUsername();
        ThisDevice.clearAccessToken(getOrganizationId());
    }

    /**
     * Saves the MyChart Central username under the Central DXO id the login card reads: the
     * prelogin config's for an organization live on Central, the entry's own for Central itself.
     * The passkey state is taken from the login's Central info (NONE without one), and so is the username when none
     * is given (the Central entry of a login made through Central saves none).
     */
    @Override
    public void saveCentralUsername(String username, MyChartCentralLoginInfo loginInfo) {
        // When the chosen DXO id is blank, saveCentralLoginInfo stores nothing.
        String centralDxoId = preloginConfig != null ? preloginConfig.getMyChartCentralDxoId() : getDxoId();
        MyChartCentralLoginInfo.PasskeyState passkeyState = loginInfo != null ? loginInfo.getPasskeyState() : MyChartCentralLoginInfo.PasskeyState.NONE;
        // A blank username with no login info stays blank, which makes saveCentralLoginInfo remove
        // both stored values.
        String centralUsername = StringUtils.isNullOrEmpty(username) && loginInfo != null ? loginInfo.getUsername() : username;
        saveCentralLoginInfo(centralDxoId, new MyChartCentralLoginInfo(centralUsername, passkeyState, this));
    }

    @Override
    public RttSettings getRttSettings() {
        return rttSettings;
    }

    @Override
    public void setRttSettings(RttSettings rttSettings) {
        this.rttSettings = rttSettings;
    }

    //region IPEPhonebookEntry
    // A WebServer is an organization entry of the phonebook. Its entry values come from the
    // organization fields; it has no account, parent entry, members or resources of its own.

    @Override
    public void initialize(Context context) {
        // Initializing the entry delegates to removeBiometricLogin.
        removeBiometricLogin(context);
    }

    @Override
    public boolean isSelected() {
        // Selection compares organization ids through equals, so any instance with the current
        // server's id counts as selected.
        return currentServer != null && equals(currentServer);
    }

    @Override
    public String getEntryKey() {
        return getOrganizationId();
    }

    @Override
    public String getId() {
        return getOrganizationId();
    }

    @Override
    public String getDisplayName() {
        return getOrganizationName();
    }

    @Override
    public void setDisplayName(String displayName) {
        setOrganizationName(displayName);
    }

    @Override
    public void setName(String name) {
        setOrganizationName(name);
    }

    @Override
    public String getTitle() {
        return getOrganizationName();
    }

    @Override
    public String getSubtitle() {
        return getMyChartBrandName();
    }

    @Override
    public String getSecondaryName() {
        return getMyChartBrandName();
    }

    @Override
    public String getNickname() {
        return null;
    }

    /**
     * The branded server is the default entry.
     */
    @Override
    public boolean isDefault() {
        // False while the branded singleton has not been built; otherwise compared by organization
        // id.
        return brandedInstance != null && equals(brandedInstance);
    }

    @Override
    public boolean isProxy() {
        return false;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        // Available unless login is suppressed for this entry.
        return !isSuppressLogin();
    }

    @Override
    public String getContactNumber() {
        return getSupportPhoneNumber();
    }

    @Override
    public String getSecureUrl() {
        return getUrl();
    }

    @Override
    public String getBaseUrl() {
        return getUrl();
    }

    @Override
    public String getHostName() {
        // Parses the normalized URL; an empty URL has no host, so the result is null.
        return getUrl() == null ? null : Uri.parse(getUrl()).getHost();
    }

    @Override
    public String getCountryCode() {
        return getCountry();
    }

    @Override
    public String getTimeZone() {
        return null;
    }

    @Override
    public String getEpicOrganizationKey() {
        return getDxoId();
    }

    @Override
    public boolean shouldShowOnboarding(Context context) {
        return !shouldSuppressHomepageOnboarding(context);
    }

    @Override
    public String getAccountType() {
        return null;
    }

    @Override
    public int getSortOrder(Context context) {
        return 0;
    }

    @Override
    public String getUserIdentifier() {
        return getLoginUserId();
    }

    @Override
    public String getSessionToken() {
        return null;
    }

    @Override
    public int getIconResourceId(Context context) {
        return 0;
    }

    @Override
    public int getColorResId(Context context) {
        return 0;
    }

    @Override
    public int getTextColorResId(Context context) {
        return 0;
    }

    @Override
    public int getBackgroundResId(Context context) {
        return 0;
    }

    @Override
    public int getTitleResourceId(Context context) {
        return 0;
    }

    @Override
    public int getSubtitleResourceId(Context context) {
        return 0;
    }

    @Override
    public Collection getMembers() {
        return Collections.emptyList();
    }

    @Override
    public IPEPhonebookEntry getParentEntry() {
        return null;
    }

    @Override
    public IPEPhonebookEntry getLinkedEntry() {
        // Builds a new copy on each call, so callers get distinct objects that share this entry's
        // settings map.
        return createMyChartCentralCopy();
    }

    @Override
    public Bitmap getLogo() {
        return getLogoBitmap();
    }

    @Override
    public void loadBrandImages(Context context) {
        updateLogo(context);
    }

    /**
     * Loads the organization logo into the logo bitmap.
     */
    @Override
    public void updateLogo(Context context) {
        // A loaded image replaces the logo bitmap; a failed load leaves the old bitmap in place.
        getBrandLogo(context, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable image, IImageDataSource source) {
                setLogoBitmap(image.getBitmap());
            }

            @Override
            public void onImageLoadFailed(IImageDataSource source) {
            }
        }, false);
    }

    /**
     * Ends the session with this organization by clearing it as the current server.
     */
    @Override
    public void clearSession() {
        // Only clears the current server when this entry is the selected one.
        if (isSelected()) {
            currentServer = null;
        }
    }

    @Override
    public boolean isLoggedIn() {
        // Logged in means selected and a current user exists.
        return isSelected() && WPUser.getCurrentUser() != null;
    }

    @Override
    public boolean isAuthenticated() {
        // Also requires the current user to be fully authenticated.
        return isLoggedIn() && WPUser.getCurrentUser().isFullyAuthenticated();
    }
    //endregion

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(organizationId);
        out.writeString(organizationName);
        out.writeString(websiteName);
        out.writeString(myChartBrandName);
        out.writeString(url);
        out.writeString(imageHandle);
        out.writeString(loginIdLabel);
        out.writeString(loginPwLabel);
        out.writeString(locations);
        out.writeSerializable(settings);
        out.writeStringList(allowedLocales);

        // The index of each flag here is the index the constructor reads it from.
        boolean[] handleBoolean = new boolean[]{useNewHomepage,
                reviewCardOff,
                onboardingSecondaryLoginOff,
                hasCustomTheme,
                suppressLogin,
                passkeyEnabled,
                reviewEnabled};
        out.writeBooleanArray(handleBoolean);
        out.writeInt(technology.getValue());
        out.writeString(loginConfigUrl);
        out.writeString(websiteBrandingUrl);
        out.writeSerializable(themeSettings);
    }

    /**
     * Creates instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<WebServer> CREATOR = new Parcelable.Creator<WebServer>() {
        @Override
        public WebServer createFromParcel(Parcel in) {
            return new WebServer(in);
        }

        @Override
        public WebServer[] newArray(int size) {
            return new WebServer[size];
        }
    };

    /////////////////////////////
    // Web Server Parsing
    /////////////////////////////

    @Override
    public void parse(XmlPullParser parser, String endTagName) throws IOException, XmlPullParserException {
        // Reads events until XmlUtils reports that the end tag has been left; element names are
        // matched ignoring case, and nextText moves the parser onto the element's end tag before
        // the next event is read.
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTagName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = XmlUtils.getLocalName(parser);

                // OrgID, DxoID and hsi are checked by separate ifs ahead of the else-if chain;
                // since all names differ, at most one branch runs per tag.
                if (name.equalsIgnoreCase("OrgID")) {
                    setOrganizationId(parser.nextText());
                }

                if (name.equalsIgnoreCase("DxoID")) {
                    setDxoId(parser.nextText());
                }

                if (name.equalsIgnoreCase("hsi")) {
                    setHsi(parser.nextText());
                }

                if (name.equalsIgnoreCase("country")) {
                    setCountry(parser.nextText());
                } else if (name.equalsIgnoreCase("name")) {
                    setOrganizationName(parser.nextText());
                } else if (name.equalsIgnoreCase("MyChartBrandName")) {
                   setMyChartBrandName(parser.nextText());
                } else if (name.equalsIgnoreCase("locations")) {
                    setLocations(parser.nextText());
                } else if (name.equalsIgnoreCase("url")) {
                    setUrl(parser.nextText());
                } else if (name.equalsIgnoreCase("imageHandle")) {
                    setImageHandle(parser.nextText());
                } else if (name.equalsIgnoreCase("loginIDlabel")) {
                    setLoginIdLabel(parser.nextText());
                } else if (name.equalsIgnoreCase("loginPWlabel")) {
                    setLoginPwLabel(parser.nextText());
                } else if (name.equalsIgnoreCase("ArrayOfOptions")) {
                    // Options replace the settings map's content. The lazy caches are not reset,
                    // so parsing must come before any getter caches a value. The derived fields
                    // below are then copied from their keys.
                    XmlUtils.readKeyValueMap("ArrayOfOptions", "key", "value", parser, settings);
                    // Boolean.parseBoolean means "true" in any case turns the new homepage on,
                    // while "1" leaves it off.
                    if (settings.containsKey("USENEWHOMEPAGE")) {
                        applyNewHomepageSetting(((String) settings.get("USENEWHOMEPAGE")));
                    }
                    if (settings.containsKey("TURNOFFARCARD")) {
                        applyReviewCardSetting(((String) settings.get("TURNOFFARCARD")));
                    }
                    // Unlike the two options above, a blank value is parsed rather than skipped,
                    // so it turns the flag off.
                    if (settings.containsKey("TURNOFFONBOARDINGSECONDARYLOGIN")) {
                        setOnboardingSecondaryLoginOff(Boolean.parseBoolean(((String) settings.get("TURNOFFONBOARDINGSECONDARYLOGIN"))));
                    }
                    if (settings.containsKey("SUPPORTPHONENUMBER")) {
                        setSupportPhoneNumber((String) settings.get("SUPPORTPHONENUMBER"));
                    }
                    if (settings.containsKey("SUPPORTEMAILADDRESS")) {
                        setSupportEmailAddress((String) settings.get("SUPPORTEMAILADDRESS"));
                    }
                    if (settings.containsKey("FAQURL")) {
                        setFaqUrl((String) settings.get("FAQURL"));
                    }
                    // A blank override is skipped, keeping any earlier formatter override.
                    if(settings.containsKey("FORMATTERLOCALEOVERRIDE") &&
                            !TextUtil.isNullOrEmpty((String)settings.get("FORMATTERLOCALEOVERRIDE"))) {
                        setFormatterLocaleOverride(PELocale.fromIdentifier((String) settings.get("FORMATTERLOCALEOVERRIDE")));
                    }
                    // This value becomes the URL of the copy made by createMyChartCentralCopy.
                    if(settings.containsKey("MYCHARTCENTRALICBASEURL")){
                        setMyChartCentralBaseUrl((String) settings.get("MYCHARTCENTRALICBASEURL"));
                    }
                } else if (name.equalsIgnoreCase("WebsiteName")) {
                    setWebsiteName(parser.nextText());
                } else if (name.equalsIgnoreCase("loginConfigUrl")) {
                    setLoginConfigUrl(parser.nextText());
                } else if (name.equalsIgnoreCase("hasPreloginBuild")) {
                    setHasPreloginBuild(Boolean.parseBoolean(parser.nextText()));
                } else if (name.equalsIgnoreCase("websiteBrandingUrl")) {
                    setWebsiteBrandingUrl(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Only URLs starting with "./" change, and only when the stored custom URL points at a
     * phonebook XML file; the scheme and authority of that custom URL are put on the relative URL,
     * whose path is kept as written rather than joined to the phonebook file's directory.
     */
    private String resolveUrl(String url) {
        if (url != null && url.startsWith("./") &&
                getCustomServerType() == CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            String startStr = PreferenceStore.getString(MyChartManager.sPrefKeyCustomServerUrl);
            Uri start = Uri.parse(startStr);
            Uri.Builder urlBuilder = Uri.parse(url).buildUpon();
            urlBuilder.scheme(start.getScheme());
            urlBuilder.authority(start.getAuthority());
            Uri withPrefix = urlBuilder.build();
            url = withPrefix.toString();
        }
        return url;
    }

    /**
     * URL precedence: the override, then the stored custom URL when it names a web server, then
     * the trimmed branding resource; a phonebook-type custom URL falls through to the branding
     * resource.
     */
    public static String resolveServerUrl(Context context) {
        if (!StringUtils.isNullOrEmpty(urlOverride)) return urlOverride;
        return getCustomServerType() == CustomServerType.CUSTOM_SERVER_WEBSERVER ?
                PreferenceStore.getString(MyChartManager.sPrefKeyCustomServerUrl) :
                context.getString(R.string.Branding_URL).trim();
    }

    /**
     * Ignored unless the user is not authenticated; a change drops the branded singleton so the
     * next getBrandedServer rebuilds it. A null or empty value disables the override, since
     * readers check for both.
     */
    public static void setOrgIdOverride(String s) {
        if (WPAPIUserManager.getAuthenticationStatus() !=
                WPAPIAuthenticationStatus.NOT_AUTHENTICATED) return;
        orgIdOverride = s;
        brandedInstance = null;
    }

    /**
     * Same guard and singleton reset as setOrgIdOverride; resolveServerUrl returns a non-empty
     * override ahead of every other source.
     */
    public static void setUrlOverride(String s) {
        if (WPAPIUserManager.getAuthenticationStatus() !=
                WPAPIAuthenticationStatus.NOT_AUTHENTICATED) return;
        urlOverride = s;
        brandedInstance = null;
    }

    /**
     * Same guard and singleton reset as setOrgIdOverride; the new name is used only when the
     * branded singleton is rebuilt.
     */
    public static void setWebsiteNameOverride(String s) {
        if (WPAPIUserManager.getAuthenticationStatus() !=
                WPAPIAuthenticationStatus.NOT_AUTHENTICATED) return;
        websiteNameOverride = s;
        brandedInstance = null;
    }
}
