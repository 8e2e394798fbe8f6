package epic.mychart.android.library.springboard;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.extensibility.ExtensibilityWebViewFragmentManager;
import com.brivitra.patientengagement.core.extensibility.interfaces.IExtensibilityWebServiceListener;
import com.brivitra.patientengagement.core.extensibility.models.GetExtensibleLinkResponse;
import com.brivitra.patientengagement.core.extensions.StringExtensionsKt;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.mychartweb.DirectUrlArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.appointments.Models.FeatureDetails;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.GetExtensibleLinkResponse.LaunchMode;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.TextUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import epic.mychart.android.library.utilities.UrlHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomFeature extends BaseFeature implements IParcelable, IImageDataSource, IExtensibilityWebServiceListener
{
    /**
     * The different types of links available for custom features.
     */
    public enum WPFeatureType {
        /**
         * Launches an installed app.
         */
        APP(0),

        /**
         * Launches a URL.
         */
        WEB(1),

        /**
         * Standard feature.
         */
        STANDARD(2),

        /**
         * Internal feature.
         */
        INTERNAL(3),

        /**
         * Launches an FDI link.
         */
        FDI(4),

        /**
         * Contextual FDI link.
         */
        CONTEXTUAL_FDI(5),

        /**
         * A custom feature type used for WebModeJump.
         */
        WEB_MODE_JUMP(6),

        /**
         * Used to launch features in the app from HTTP links.
         */
        EPIC_HTTP_JUMP(7),

        /**
         * The link type is unknown or unspecified.
         */
        UNKNOWN(-1);


        private final int mValue;
        WPFeatureType(int value) {
            mValue = value;
        }

        /**
         * Gets the type of link based on its associated integer value.
         *
         * @param value The integer value associated with the link type.
         * @return The WPFeatureType associated with the given integer.
         */
        public static WPFeatureType getEnum(int value) {
            // An unmatched value, including any the server adds later, maps to UNKNOWN. Callers
            // then see the feature as invalid and get no intent.
            for(WPFeatureType t : WPFeatureType.values())
                if(t.getValue() == value)
                    return t;
            return UNKNOWN;
        }

        /**
         * Gets the integer value associated with the enum.
         *
         * @return The integer associated with the enum.
         */
        public int getValue() {
            return mValue;
        }
    }

    /**
     * Callbacks for interacting with the result of a feature launch request.
     */
    public interface FeatureCallback
    {
        /**
         * Callback for when the feature launch is done processing.
         *
         * @param errorOccurred True if an error occurred during processing (the feature won't be launched), false if not.
         */
        void onResult(boolean errorOccurred);

        /**
         * Callback for when the link is confirmed and the feature is launched.
         */
        void onConfirmed();
    }

    public static final Parcelable.Creator<CustomFeature> CREATOR = new Parcelable.Creator<CustomFeature>() {
        @Override
        public CustomFeature createFromParcel(Parcel source) {
            return new CustomFeature(source);
        }

        @Override
        public CustomFeature[] newArray(int size) {
            return new CustomFeature[size];
        }
    };
    private int imageVersion;
    private String url;
    private WPFeatureType featureType = WPFeatureType.UNKNOWN;
    private String imageUrl;
    private Bitmap imageBitmap = null;
    private Drawable icon = null;
    private String packageName = "";
    private String className = "";
    private final ArrayList<String> securityPoints;
    private ArrayList<String> allowedHosts = new ArrayList<>();
    private String details;
    private String imageLabel;
    private String webMode;
    private BaseFeatureType activityType;
    private boolean hidden;
    private String fdiId;
    private boolean fdiFlag;
    private WPFeatureType resolvedType = WPFeatureType.UNKNOWN;
    private boolean useTitledWebView;
    private boolean webRtcEnabled;
    private boolean showPopupWarning;
    private String appStoreUrl;
    private LaunchMode launchMode = LaunchMode.Internal;
    private String featureKey;
    private String linkData;
    private String extraData;
    private String deepLinkUri;
    private String altUrl;
    private String relayUrl;
    private String relayPath;

    private FeatureCallback callback;
    private Activity activity;
    private boolean confirmBeforeLaunch;

    private void setLaunchMode(LaunchMode launchMode) {
        this.launchMode = launchMode;
    }

    private HashMap<String, String> extras = new HashMap<>();

    /**
     * Instantiates a generic custom feature with no pre-set attributes.
     */
    public CustomFeature() {
        // The base name and alert are empty or zero until setName or XML parsing fills them in.
        super("", 0);
        securityPoints = new ArrayList<>(0);
        allowedHosts = new ArrayList<>(0);
    }

    @Override
    public Intent buildLaunchIntent(Context context) {
        switch (this.featureType) {
            case APP:
                return createPackageIntent(context);
            case WEB:
                return buildWebModeJumpIntent(context);
            case INTERNAL:

                try {
                    // The activity class name is built as package + "." + class. A missing class
                    // gives a null intent instead of an exception.
                    Class activityClass = Class.forName(packageName + "." + className);
                    return new Intent(context, activityClass);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            case FDI:
            case CONTEXTUAL_FDI:
                // FDI and CONTEXTUAL_FDI have no target of their own. Until onWebServiceComplete
                // sets resolvedType, this returns null.
                if (resolvedType == WPFeatureType.APP) {
                    return createPackageIntent(context);
                } else if (resolvedType == WPFeatureType.WEB) {
                    return buildWebModeJumpIntent(context);
                } else {
                    return null;
                }
            case WEB_MODE_JUMP:
                return buildWebModeJumpIntentFor(context);
            case EPIC_HTTP_JUMP:
                // The route is looked up from the URL before the encoded title parameter is
                // appended to the deep link; url itself is left unchanged.
                BaseFeatureType feature = DeepLinkRouter.featureForUrl(url);
                DeepLink deepLink = new DeepLink(url + "&title="+ Uri.encode(getTitle()));
                return DeepLinkManager.createIntentForFeature(context, feature, deepLink);
            default:
                // if in doubt, just do nothing
                return null;
        }
    }

    /**
     * Creates a package intent using the information provided within the feature.
     *
     * @param context The current context.
     * @return A new app intent with the fully configured package information.
     */
    private Intent createPackageIntent(Context context) {

        // Extras are attached only for package launches. A deep-link URL carries its data in the
        // URI itself.
        if (!StringUtils.isNullOrEmpty(packageName)) {
            Intent ret = AuditLogger.createAppIntent(context, packageName, className);
            for (HashMap.Entry<String, String> entry : extras.entrySet()) {
                ret.putExtra(entry.getKey(), entry.getValue());
            }
            return ret;

        } else {
            // If there is no package name in the feature,
            // It's possible that the url is an app deep link
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

    }

    private boolean isInternalLaunch() {
        return launchMode == LaunchMode.Internal || launchMode == LaunchMode.InternalEmbed;
    }

    /**
     * Clears the resolved type, which is internally used to determine if the FDI feature, once processed, points to an
     * app or a web component.
     *
     * The resolved type should always be cleared after the feature has been processed as it is internally used.
     */
    private void clearResolvedType() {
        resolvedType = WPFeatureType.UNKNOWN;
    }

    @Override
    public void parse(final XmlPullParser parser, final String parentTag) throws IOException, XmlPullParserException {

        int eventType = parser.next();

        // Parse all of the xml elements until we either run out of data or we encounter the end tag
        // of the parent node
        while (XmlUtils.isInsideElement(parser, eventType, parentTag)) {
            // Tag names are matched case-insensitively. Unknown tags are ignored.
            String tagName = TextUtil.toLowerCase(XmlUtils.getLocalName(parser));

            switch (tagName) {
                case "imagelabel":
                    imageLabel = parser.nextText().trim();
                    break;
                case "imageurl":
                case "featureimage":
                    setImageUrl(parser.nextText().trim());
                    break;
                case "activity":
                    String activityName = parser.nextText().trim();
                    if (!activityName.isEmpty()) {
                        // A name that isn't in the custom feature map leaves activityType null,
                        // which makes a STANDARD feature invalid.
                        activityType = lookupActivityType(TextUtil.toLowerCase(activityName));
                    }
                    break;
                case "webmode":
                    webMode = parser.nextText().trim();
                    break;
                case "package":
                    setPackageName(parser.nextText().trim());
                    break;
                case "allowedhosts":
                    addAllowedHostList(parser.nextText().trim());
                    break;
                case "type":
                    // Only the first "type" element is applied, and a "hide" element that comes
                    // earlier also blocks it. Non-numeric text throws NumberFormatException.
                    if(featureType == WPFeatureType.UNKNOWN)
                        setFeatureType(WPFeatureType.getEnum(Integer.parseInt(parser.nextText().trim())));
                    break;
                case "featurename":
                case "name":
                    setName(parser.nextText().trim());
                    break;
                case "imageversion":
                    String strVersion = parser.nextText().trim();

                    // An empty element means version 0. Non-numeric text throws
                    // NumberFormatException.
                    int version = 0;
                    if (!TextUtil.isNullOrEmpty(strVersion)) {
                        version = Integer.parseInt(strVersion);
                    }

                    setImageVersion(version);
                    break;
                case "details":
                    details = parser.nextText().trim();
                    break;
                case "securitypoints":
                    addSecurityPointList(parser.nextText().trim());
                    break;
                case "classname":
                    className = parser.nextText().trim();
                    break;
                case "alert":
                    // Non-numeric alert text throws NumberFormatException.
                    setAlertType(Integer.parseInt(parser.nextText().trim()));
                    break;
                case "fdiid":
                    fdiId = parser.nextText().trim();
                    break;
                case "uri":
                    setUrl(parser.nextText().trim());
                    break;
                case "hide":
                    // Only the exact text "1" hides the feature. A hidden feature becomes
                    // STANDARD, replacing any type read before it.
                    hidden = parser.nextText().trim().equals("1");
                    if (hidden) {
                        featureType = WPFeatureType.STANDARD;
                    }
                    break;
                case "appstoreurl":
                    setAppStoreUrl(parser.nextText().trim());
                default:
                    // Don't do anything by default
            }

            eventType = parser.next();
        }
    }

    private void setPackageName(String nextText) {
        packageName = nextText;
    }


    private void addSecurityPointList(String securityStr) {
        // Empty entries are skipped. For example, "A,,B" gives [A, B].
        String[] securityValues = securityStr.split(",");
        for (String security : securityValues) {
            if (!StringUtils.isNullOrEmpty(security))
                securityPoints.add(security.trim());
        }
    }

    private void addAllowedHostList(String allowedHostStr) {
        // Empty entries are skipped and the rest are trimmed, the same as security points.
        String[] allowedhostValues = allowedHostStr.split(",");
        for (String allowedHostValue : allowedhostValues) {
            if (!StringUtils.isNullOrEmpty(allowedHostValue))
                allowedHosts.add(allowedHostValue.trim());
        }
    }

    private void setImageVersion(int imageVersion) {
        this.imageVersion = imageVersion;
    }

    public String getDetails() {
        return details;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Gets the type of the feature.
     *
     * @return The feature type.
     */
    public WPFeatureType getFeatureType() {
        return featureType;
    }

    /**
     * Gets the flag associated with the FDI ID.
     *
     * @return The FDI flag.
     */
    public boolean isFdiFlag() {
        return fdiFlag;
    }

    /**
     * Ensures that the CustomFeature created from the webservice, contains enough/correct data for display.
     *
     * @return true if the feature contains the minimum required data for display, false if not
     */
    public boolean isValid() {

        // Every non-STANDARD feature needs both a title and an image URL to be shown. STANDARD
        // features depend only on activityType below.
        if ( getFeatureType() != WPFeatureType.STANDARD && ( StringUtils.isNullOrEmpty(getTitle()) || StringUtils.isNullOrEmpty(getImageURL()) ) )
            return false;

        switch (featureType) {
            case APP:
                // An app feature is valid without a package when its URL has a custom scheme. This
                // matches the ACTION_VIEW fallback in createPackageIntent.
                return !TextUtil.isNullOrEmpty(packageName) || isCustomSchemeUrl(url);
            case EPIC_HTTP_JUMP:
            case WEB:
                return !TextUtil.isNullOrEmpty(url);
            case INTERNAL:
                return !TextUtil.isNullOrEmpty(packageName) && !TextUtil.isNullOrEmpty(className);
            case FDI:
                // Only the plain FDI type is checked for an ID. CONTEXTUAL_FDI falls to the
                // default and is never valid here.
                return !TextUtil.isNullOrEmpty(fdiId);
            case WEB_MODE_JUMP:
                return !TextUtil.isNullOrEmpty(webMode);
            case STANDARD:
                return activityType != null;
            default:
                return false;
        }
    }

    /**
     * Sets the FDI ID and flag associated with this feature.
     *
     * @param fdiId The feature FDI ID.
     * @param fdiFlag The flag associated with the FDI ID.
     */
    public void setFdiDetails(String fdiId, boolean fdiFlag) {
        this.fdiId = fdiId;
        this.fdiFlag = fdiFlag;
    }

    /**
     * Sets the flag for if the feature is WebRTC enabled.
     *
     * @param enabled true if the feature is enabled for WebRTC, false if not
     */
    public void setWebRtcEnabled(boolean enabled) {
        webRtcEnabled = enabled;
        // Once either WebRTC or the popup warning turns this on, it stays on. Only
        // setUseTitledWebView can clear it.
        useTitledWebView = useTitledWebView || enabled;
    }

    /**
     * Sets the flag for if the WebRTC warning dialog will be displayed when the feature is loaded in an embedded webview.
     *
     * @param showPopupWarning true if the warning dialog will be shown, false if not
     */
    public void setShowPopupWarning(boolean showPopupWarning) {
        this.showPopupWarning = showPopupWarning;
        useTitledWebView = useTitledWebView || showPopupWarning;
    }


    @Override
    public boolean hasSecurityAccess(IWPPatient patient) {
        if (securityPoints.isEmpty()) {
            // If there are no security points, there are no security points to check
            // so the user must have access
            return true;
        }

        // Some features list a deny security point to deny visibility of that feature
        // if a user has a certain security point.
        ArrayList<String> allowPoints = new ArrayList<>();
        ArrayList<String> denyPoints = new ArrayList<>();

        // Split the security points into allow and deny points
        for (String securityPoint : securityPoints) {
            // Any point containing "deny", in any case, is a deny point. For example,
            // "DenyBilling" is a deny point.
            if (securityPoint.toLowerCase().contains("deny")) {
                denyPoints.add(securityPoint);
            } else {
                allowPoints.add(securityPoint);
            }
        }

        // If there are no allow security points, then grant access by default.
        boolean hasAccess = allowPoints.isEmpty();

        // If the user has any allow points, then grant access
        for (String allowPoint : allowPoints) {
            if (MyChartPerson.hasSecurityPoint(TextUtil.normalize(allowPoint), (com.brivitra.patientengagement.core.session.IPEPerson) patient)) {
                hasAccess = true;
                break;
            }
        }

        // If the user has a deny point, then deny access
        // Deny points always have a priority over allow points, so if there are both, the user
        // will be denied access
        for (String denyPoint : denyPoints) {
            if (MyChartPerson.hasSecurityPoint(TextUtil.normalize(denyPoint), (com.brivitra.patientengagement.core.session.IPEPerson) patient)) {
                hasAccess = false;
                break;
            }
        }
        return hasAccess;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the feature key.
     * @return Feature Key
     */
    public String getFeatureKey() {
        return featureKey;
    }

    /**
     * Returns the link data.
     * @return Link Data
     */
    public String getLinkData() {
        return linkData;
    }

    /**
     * Gets the image associated with the feature.
     *
     * @param context The current context
     * @return A drawable (typically a Bitmap) of the image associated with the feature.
     */
    @Override
    public Drawable getIcon(Context context) {
        // Once computed, the icon is cached and returned for every later call. A supplied bitmap
        // takes priority over the installed app's icon.
        if (icon == null) {
            PackageManager pm = context.getPackageManager();

            if (imageBitmap != null) {
                icon = new BitmapDrawable(context.getResources(), imageBitmap);
            }

            if ((icon == null) && (featureType == WPFeatureType.APP)) {
                try {
                    // A lookup failure leaves icon null, so the next call tries again.
                    icon = pm.getApplicationIcon(packageName);
                } catch (Exception ignored) {
                }
            }

        }

        return icon;
    }

    /**
     * Gets the URL of the image associated with the feature.
     *
     * @return The string URL of the image associated with the feature.
     */
    @Override
    public String getImageURL() {
        return imageUrl;
    }

    /**
     * Gets the URL of the image associated with the feature.
     *
     * @return The string URL of the image associated with the feature.
     */
    public String getFeatureImageUrl() {
        return getImageURL();
    }

    /**
     * Gets the extra data associated with the feature.
     *
     * @return The extra data.
     */
    public String getExtraData() {
        return extraData;
    }

    /**
     * Gets the feature FDI ID.
     *
     * @return The FDI ID string associated with the feature.
     */
    public String getFdiId() {
        return fdiId;
    }

    /**
     * Gets the image for the feature.
     *
     * @return The bitmap for the feature icon.
     */
    public Bitmap getImage() {
        return imageBitmap;
    }

    /**
     * Gets the base feature type.
     *
     * @return The base feature as a standard feature type.
     */
    public BaseFeatureType getActivityType() {
        return activityType;
    }

    /**
     * Sets the value of the label for the feature.
     *
     * @param imageLabel The label value for the icon.
     */
    public void setImageLabel(String imageLabel) {
        this.imageLabel = imageLabel;
    }

    /**
     * Gets the label for the feature.
     *
     * @return The label value for the icon.
     */
    public String getImageLabel() {
        return imageLabel;
    }

    public void setUseTitledWebView(boolean useTitledWebView)
    {
        this.useTitledWebView = useTitledWebView;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the Parcel constructor exactly. Adding, removing or
        // reordering a field here requires the same change there.
        super.writeToParcel(parcel, flags);

        parcel.writeString(url);
        // Enums are written by name and read back with valueOf, so renaming a constant breaks
        // restoring instances saved earlier.
        parcel.writeString(featureType.name());
        parcel.writeString(packageName);
        parcel.writeString(className);
        parcel.writeStringList(securityPoints);
        parcel.writeStringList(allowedHosts);
        parcel.writeInt(imageVersion);
        parcel.writeString(imageUrl);
        parcel.writeString(details);
        parcel.writeString(imageLabel);
        parcel.writeString(webMode);
        // A null activityType is written as "", and the reader turns that back into null.
        if(activityType != null)
            parcel.writeString(activityType.name());
        else
            parcel.writeString("");
        parcel.writeByte((byte) (hidden ? 1 : 0));
        parcel.writeString(fdiId);
        // A one-element array is used to carry the single boolean.
        parcel.writeBooleanArray(new boolean[]{fdiFlag});
        parcel.writeString(resolvedType.name());
        parcel.writeString(launchMode.name());
        parcel.writeSerializable(extras);
        parcel.writeString(featureKey);
        parcel.writeString(linkData);
        parcel.writeString(extraData);
        parcel.writeString(appStoreUrl);
        parcel.writeString(deepLinkUri);
        parcel.writeString(altUrl);
        parcel.writeString(relayUrl);
        parcel.writeString(relayPath);

    }

    /**
     * Constructs a new feature based on the passed in data.
     *
     */
    protected CustomFeature(Parcel parcel) {
        super(parcel);

        url = parcel.readString();
        // This throws IllegalArgumentException if the stored name no longer matches a constant.
        featureType = WPFeatureType.valueOf(parcel.readString());
        packageName = parcel.readString();
        className = parcel.readString();

        // These lists come from the parcel, not from field initialisers, so securityPoints can be
        // null if null was written.
        securityPoints = parcel.createStringArrayList();
        allowedHosts = parcel.createStringArrayList();
        imageVersion = parcel.readInt();
        imageUrl = parcel.readString();
        details = parcel.readString();
        imageLabel = parcel.readString();
        webMode = parcel.readString();
        String activityName = parcel.readString();
        if(!StringUtils.isNullOrEmpty(activityName))
            activityType = BaseFeatureType.valueOf(activityName);
        hidden = parcel.readByte() != 0;
        fdiId = parcel.readString();
        boolean[] booleans = new boolean[1];
        parcel.readBooleanArray(booleans);
        fdiFlag = booleans[0];
        resolvedType = WPFeatureType.valueOf(parcel.readString());
        launchMode = LaunchMode.valueOf(parcel.readString());
        extras = (HashMap<String, String>)parcel.readSerializable();
        featureKey = parcel.readString();
        linkData = parcel.readString();
        extraData = parcel.readString();
        appStoreUrl = parcel.readString();
        deepLinkUri = parcel.readString();
        altUrl = parcel.readString();
        relayUrl = parcel.readString();
        relayPath = parcel.readString();
    }

    public String getDeepLinkUri() {
        return deepLinkUri;
    }

    public String getAltUrl() {
        return altUrl;
    }

    public String getRelayPath() {
        return relayPath;
    }

    /**
     * Sets the URL to be launched when the feature is activated.
     *
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setFeatureType(WPFeatureType featureType) {
        this.featureType = featureType;
    }

    /**
     * Sets the image for the feature.
     *
     * @param image The Bitmap object for the feature icon.
     */
    public void setImage(Bitmap image) {
        imageBitmap = image;
    }

    /**
     * Sets the image URL for the feature.
     *
     * @param imageUrl The URL pointing to the image data for the feature.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    private static BaseFeatureType lookupActivityType(String rawString) {
        BaseFeatureType type = null;
        if (!StringUtils.isNullOrEmpty(rawString)) {
            type = BaseFeatureType.getAllCustomFeatureMap().get(rawString);
        }
        return type;
    }

    /**
     * Creates an FDI feature with the given launch information.
     *
     * @param fdiId The FDI ID of the feature.
     * @param fdiFlag The flag associated with the FDI ID.
     * @param featureKey The feature key.
     * @param linkData The link data.
     * @param extraData The extra data.
     * @param deepLinkUri The deep link URI.
     * @param altUrl The alternate URL.
     * @param relayUrl The relay value added to the link returned by the server.
     * @param relayPath The relay path.
     */
    public static CustomFeature createFull(String fdiId, boolean fdiFlag, String featureKey, String linkData, String extraData, String deepLinkUri, String altUrl, String relayUrl, String relayPath) {
        CustomFeature feature = new CustomFeature();

        // Every factory below creates an FDI feature. Fields not passed in stay null.
        feature.featureType = WPFeatureType.FDI;
        feature.fdiId = fdiId;
        feature.fdiFlag = fdiFlag;
        feature.featureKey = featureKey;
        feature.linkData = linkData;
        feature.extraData = extraData;
        feature.deepLinkUri = deepLinkUri;
        feature.altUrl = altUrl;
        feature.relayUrl = relayUrl;
        feature.relayPath = relayPath;

        return feature;
    }

    /**
     * Creates an FDI feature with the given launch information.
     *
     * @param fdiId The FDI ID of the feature.
     * @param featureKey The feature key.
     * @param linkData The link data.
     * @param extraData The extra data.
     */
    public static CustomFeature createWithDetails(String fdiId, boolean fdiFlag, String featureKey, String linkData, String extraData) {
        return createWithExtras(fdiId, fdiFlag, featureKey, linkData, extraData, null, null);
    }

    /**
     * Creates an FDI feature with the given launch information.
     *
     * @param fdiId The FDI ID of the feature.
     * @param featureKey The feature key.
     * @param linkData The link data.
     * @param extraData The extra data.
     * @param deepLinkUri The deep link URI.
     * @param relayPath The relay path.
     */
    public static CustomFeature createWithExtras(String fdiId, boolean fdiFlag, String featureKey, String linkData, String extraData, String deepLinkUri, String relayPath) {
        return createFull(fdiId, fdiFlag, featureKey, linkData, extraData, deepLinkUri, null, null, relayPath);
    }

    public static CustomFeature createWithLabel(String fdiId, boolean fdiFlag, String altUrl) {
        return createFull(fdiId, fdiFlag, null, null, null, null, altUrl, null, null);
    }

    /**
     * Creates an FDI feature for the given FDI ID.
     *
     * @param fdiId The FDI ID of the feature.
     */
    public static CustomFeature createFromUrl(String fdiId, boolean fdiFlag) {
        return createWithDetails(fdiId, fdiFlag, null, null, null);
    }

    /**
     * Creates a custom feature with the data from feature details
     *
     * @param details Feature details object
     * @param fdiFlag FDI flag
     */
    public static CustomFeature createFromFeatureDetails(FeatureDetails details, boolean fdiFlag) {
        CustomFeature feature = new CustomFeature();

        feature.fdiId = details.getFeatureId();
        feature.fdiFlag = fdiFlag;
        feature.featureType = WPFeatureType.FDI;
        feature.imageUrl = details.getIcon();
        feature.setName(details.getLabel());

        return feature;
    }

    /**
     * Returns a copy of the given features. Internal features are left out unless this is a branded app.
     *
     * @param features The features to filter.
     * @return The filtered list of features.
     */
    public static List<CustomFeature> filterFeatures(List<CustomFeature> features) {
        // Null or empty input gives a new empty list, never the caller's list.
        if (features != null && !features.isEmpty()) {
            // Branded apps keep INTERNAL features. Other apps drop them.
            if (MyChartManager.isBrandedApp()) {
                return new ArrayList<>(features);
            }
            List<CustomFeature> filtered = new ArrayList<>();
            for (CustomFeature feature : features) {
                if (feature.getFeatureType() != WPFeatureType.INTERNAL) {
                    filtered.add(feature);
                }
            }
            return filtered;
        }
        return new ArrayList<>();
    }

    /**
     * Builds an intent for the "web mode jump" feature type.
     *
     * @param context The current context
     * @return An intent that can be used by the activity manager to launch the feature.
     */
    private Intent buildWebModeJumpIntentFor(Context context) {
        return CustomWebModeJumpActivity.createIntent(context, getTitle(), webMode);
    }

    /**
     * Builds an intent for the web view activity.
     *
     * @param context The current context
     * @return An intent that can be used by the activity manager to launch the feature.
     */
    private Intent buildWebIntent(Context context) {
        Intent intent = TitledWebViewActivity.createWebIntent(context, url, allowedHosts);
        // setPackage keeps the web intent inside this app. CLEAR_TOP reuses an existing instance
        // on the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setPackage(context.getPackageName());

        intent.putExtra("is WebRTC", webRtcEnabled);
        intent.putExtra("show popup warning for embedded WebRTC", showPopupWarning);
        intent.putExtra("open links externally", true);

        return intent;
    }

    /**
     * Builds an intent for the feature's URL, either in an external browser or in an in-app web view,
     * depending on the launch mode.
     *
     * @param context The current context.
     * @return An intent that can be used by the activity manager to launch the feature.
     */
    private Intent buildWebModeJumpIntent(Context context) {

        Intent intent;

        // External and Popup launch through the system view handler in a new task. Otherwise the
        // titled web view is used if required, and the embedded fragment in all other cases.
        if (launchMode == LaunchMode.External || launchMode == LaunchMode.Popup) {
            intent = IntentUtil.createViewIntent(url);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        } else if (useTitledWebView) {
            return buildWebIntent(context);
        } else {
            return ComponentActivity.createIntent(context, MyChartWebViewFragment.createDirectUrlFragment(new DirectUrlArgs(url, allowedHosts, null, WPUser.getUserContext()), new ExtensibilityWebViewFragmentManager(), null, MyChartWebViewFragment.ButtonStyle.CLOSE));
        }


    }

    /**
     * Checks whether the URL uses a custom (non-HTTP) scheme.
     *
     * @param url The URL to check.
     * @return true if the URL has a custom scheme, false if not
     */
    private boolean isCustomSchemeUrl(String url) {

        boolean isCustomSchemeUrl = false;
        String normalizedUrl = StringUtils.normalize(url);

        if (!StringUtils.isNullOrEmpty(normalizedUrl)) {

            if (!normalizedUrl.startsWith("http://") && !normalizedUrl.startsWith("https://")) {
                isCustomSchemeUrl = url.matches("[a-zA-Z]([a-zA-Z]|\\d|\\+|-|\\.)*://.*");
            }

        }

        return isCustomSchemeUrl;
    }

    /**
     * Launches the intent for the given feature.
     *
     * @param activity The activity to launch from.
     */
    static void startFeature(CustomFeature feature, Activity activity, Intent intent, boolean errorOccurred) {
        feature.launchIntent(activity, intent, errorOccurred);
    }

    /**
     * Shows an error that occurs when the server fails to respond.
     *
     * @param ex The WebServiceFailedException that caused the error to be thrown.
     */
    @Override
    public void onWebServiceError(WebServiceFailedException ex) {
        // Without a callback, the error is shown as a toast when an activity is available. With a
        // callback, it is reported as onResult(true) and the caller decides what to show.
        if (callback == null) {
            if (activity != null) {
                Toast.makeText(activity, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        } else {
            callback.onResult(true);
        }
    }

    /**
     * Parses the options of the custom feature available for the package type to build an installed
     * app.
     *
     * @param url The raw URL of the custom feature.
     */
    private void parsePackageUrl(String url) {
        // Earlier class and extras values are cleared first, so a later resolution can't inherit
        // values from a previous link.
        className = "";
        extras.clear();
        if (StringUtils.isNullOrEmpty(url)) {
            throw new AssertionError("Invalid URL as a package.");
        }

        // Expected form "package=P[&class=C][&key=value...]". For
        // "package=com.a.b&class=Main&x=1&y", packageName is com.a.b, className is Main and extras
        // is {x=1}. The entry "y" is dropped because it has no '='.
        String[] options = url.split("&");
        // A non-empty string can still split to zero options, for example "&&".
        if (options.length == 0) {
            throw new AssertionError("The Package is missing in the URL.");
        }

        // First one is always package.
        String[] pkg = options[0].split("=");
        // The key is matched case-insensitively, but exactly one '=' is required, so a package
        // value that contains '=' is rejected with an AssertionError.
        if (pkg.length != 2 || !TextUtil.toLowerCase(pkg[0]).equals("package")) {
            throw new AssertionError("The URL for package is not in a correct format.");
        }
        packageName = pkg[1];
        resolvedType = WPFeatureType.APP;

        int index = 1;
        if (options.length != 1) {

            // Second optional one is always class name.
            if (TextUtil.toLowerCase(options[1]).startsWith("class=")) {
                pkg = options[1].split("=");
                if (pkg.length != 2) {
                    throw new AssertionError("The URL for "
                            + "package is not in a correct format.");
                }
                className = pkg[1];
                index = 2;
            }


            for (int i = index; i < options.length; i++) {
                pkg = options[i].split("=");
                // Extras whose value contains '=' or is missing are skipped without error.
                if (pkg.length == 2) {
                    extras.put(pkg[0], pkg[1]);
                }
            }
        }
    }

    /**
     * Sets the URL of the app store version of the app for the feature.
     *
     * @param appStoreUrl The URL of the app store.
     */
    private void setAppStoreUrl(String appStoreUrl) {
        this.appStoreUrl = appStoreUrl;
    }

    /**
     * Shows the open in browser dialog and launches the link if the user confirms.
     *
     * @param activity The activity to launch the feature from.
     * @param intent   The intent to launch.
     * @param feature The link to launch.
     * @param callback Callback with a boolean for if an error occurred.
     */
    private void showLaunchPrompt(final Activity activity, final Intent intent, final CustomFeature feature, final FeatureCallback callback) {
        // Holder that the anonymous listeners can change. The dismiss listener uses it to tell a
        // confirmed launch apart from a cancel, so confirming doesn't also report onResult(false).
        final AtomicBoolean launched = new AtomicBoolean(false);
        MyChartWebViewFragment.showOpenInBrowserDialog(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is set before the launch so that the dismiss which follows doesn't
                // report a cancel.
                launched.set(true);
                startFeature(feature, activity, intent, true);
                if (callback != null) {
                    callback.onConfirmed();
                }
            }
        }, new DialogInterface.OnClickListener() {
            // Cancel does nothing here. The dismiss listener reports the outcome.
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null && !launched.get()) {
                    callback.onResult(false);
                }
            }
        });

    }


    /*
     * Handles the link returned by the server and launches the feature.
     *
     * @param result The result of the server call to process.
     */
    @Override
    public void onWebServiceComplete(GetExtensibleLinkResponse result) {
        // The relay parameter is added only when both the returned link and relayUrl are
        // non-empty; otherwise the link is used exactly as the server returned it.
        final String rawLink = StringUtils.isNullOrEmpty(result.getUrl()) || StringUtils.isNullOrEmpty(relayUrl) ? result.getUrl() : StringExtensionsKt.appendQueryParamWithEncoding(result.getUrl(), "relay",
                relayUrl, true);
        // Lowercased copy used only for classifying the link; the original casing is kept for the
        // package name and the stored URL.
        String linkType = TextUtil.toLowerCase(rawLink);

        // The checks run in this order: a "package=" prefix means an installed app, then a
        // custom-scheme deep link, and anything else is treated as a web URL.
        if (linkType.startsWith("package=")) {
            parsePackageUrl(rawLink);
        } else if (isCustomSchemeUrl(rawLink)) {
            // This is a deep link, likely pointing to another app
            setUrl(rawLink);
            setAppStoreUrl(result.getAppStoreUrl());
            setResolvedType(WPFeatureType.APP);
        } else {
            // The host is taken from the lowercased link, while the URL that is launched keeps its
            // original casing.
            String host = WebUtil.normalizeUrl(linkType);
            setResolvedType(WPFeatureType.WEB);
            // A web result with no launch mode defaults to External, which opens in an outside
            // browser rather than an in-app web view.
            setLaunchMode(result.getLaunchMode() != null ? LaunchMode.getEnum(result.getLaunchMode().getValue()) : LaunchMode.External);

            setUrl(WebUtil.normalizeUrl(rawLink));
            addAllowedHosts(result.getAllowedHosts());
            // The link's own host is added after the server's allowed hosts, so the web view can
            // always load the page it was sent to.
            addParsedHost(host);
            setWebRtcEnabled(result.isWebRTC());
        }

        // The intent must be built before clearResolvedType below, because the FDI branch of
        // buildLaunchIntent picks app or web from resolvedType and would return null once it is
        // cleared.
        Intent launchIntent = null;
        if (activity != null) {
            launchIntent = buildLaunchIntent(activity);
        }

        // An FDI link that resolved to web and opens inside the app (Internal or InternalEmbed)
        // skips the confirmation prompt. This reads resolvedType, so it also has to run before the
        // clear.
        if (confirmBeforeLaunch && featureType == WPFeatureType.FDI && resolvedType == WPFeatureType.WEB && isInternalLaunch()) {
            confirmBeforeLaunch = false;
        }

        // Clearing here makes every launch resolve again from the server response. It also means a
        // parcel written afterwards records UNKNOWN.
        clearResolvedType();

        // A missing activity or an unbuildable intent is reported through onResult(true). Without
        // a callback, nothing is shown.
        if (launchIntent != null && activity != null) {
            // INTERNAL features never prompt, even when confirmation was requested.
            if (confirmBeforeLaunch && featureType != WPFeatureType.INTERNAL) {
                showLaunchPrompt(activity, launchIntent, CustomFeature.this, callback);
            } else {
                launchIntent(activity, launchIntent, callback != null);
                if (callback != null) {
                    callback.onConfirmed();
                }
            }
        } else if (callback != null) {
            callback.onResult(true);
        }
    }

    /**
     * Sets the type the feature resolved to after processing.
     *
     * @param resolvedType The type to resolve to.
     */
    private void setResolvedType(WPFeatureType resolvedType) {
        this.resolvedType = resolvedType;
    }

    /**
     * Launches the associated feature.
     *
     * @param activity The activity to use to start the feature.
     * @param features All the features saved for the server to check.
     */
    public void launchWithOrganization(Activity activity, List<FeatureContextParameter> features, OrganizationInfo organizationInfo) {
        launchWithCallback(activity, features, organizationInfo, null);
    }

    /**
     * Launches the associated feature, passing data received from the server through the callback.
     *
     * @param activity The activity to use to start the feature.
     * @param features All the features saved for the server to check.
     * @param callback The callback for passing data back from the server.
     */
    public void launchWithCallback(Activity activity, List<FeatureContextParameter> features, OrganizationInfo organizationInfo, FeatureCallback callback) {
        launchWithOptions(activity, features, organizationInfo, callback, false);
    }

    /**
     * Launches the associated feature, passing data received from the server through the callback.
     *
     * @param activity The activity to use to start the feature.
     * @param features All the features saved for the server to check.
     * @param callback The callback for passing data back from the server.
     * @param shouldConfirmIfExternal A flag indicating whether or not an alert should be shown when the link launches outside the app
     */
    public void launchWithOptions(Activity activity, List<FeatureContextParameter> features, OrganizationInfo organizationInfo, FeatureCallback callback, boolean shouldConfirmIfExternal) {
        // Launch state is stored on the instance until the server replies. Starting a second
        // launch on the same feature before then replaces the first launch's activity and
        // callback.
        this.callback = callback;
        this.activity = activity;
        confirmBeforeLaunch = shouldConfirmIfExternal;

        FeatureLauncher.fetchLink(activity, this, this, features, organizationInfo);
    }

    /**
     * Uses the provided intent to take the user to the associated feature.
     *
     * @param intent The intent used to launch the feature.
     */
    public void launch(Activity activity, Intent intent) {
        launchIntent(activity, intent, false);
    }

    /**
     * Uses the provided intent to log and launch the feature.
     *
     * @param activity   The activity to launch the feature from.
     * @param intent     The intent to launch.
     */
    private void launchIntent(Activity activity, Intent intent, boolean errorOccurred) {
        // A missing activity makes the launch a no-op, and no audit entry is written.
        if (activity == null) {
            return;
        }

        AuditLogger.launchFeature(activity, intent, getTitle(), false, 423, getFeatureType(), errorOccurred, appStoreUrl);
    }

    /**
     * Adds the host string to the list of allowed hosts.
     *
     * @param host The host string to add to the list.
     */
    private void addParsedHost(String host) {
        UrlHelper.addHost(host, allowedHosts);
    }

    /**
     * Adds the list of allowed hosts to the list.
     *
     * @param hosts The list of host strings to add.
     */
    private void addAllowedHosts(List<String> hosts) {
        // A null host list from the server is ignored.
        if (hosts != null)
            allowedHosts.addAll(hosts);
    }
}
