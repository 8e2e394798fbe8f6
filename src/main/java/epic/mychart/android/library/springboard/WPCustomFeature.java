package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.BaseApplication;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.general.WPUser;
import androidx.core.content.ContextCompat;
import com.brivitra.patientengagement.core.utilities.ListUtil;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.open.IWPCustomFeature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object that contains data for a custom feature that can be added to the springboard.
 */
public class WPCustomFeature extends SpringboardFeature implements IParcelable, IWPCustomFeature
{
    //region IParcelable
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This write order must match the read order in the Parcel constructor, field for field,
        // starting with the superclass data.
        super.writeToParcel(dest, flags);
        dest.writeString(this.uri);
        dest.writeString(this.packageName);
        dest.writeString(this.className);
        dest.writeStringList(this.securityPoints);
        dest.writeStringList(this.allowedHosts);
        dest.writeInt(this.imageVersion);
        dest.writeString(this.imageUrl);
        dest.writeByte(this.hidden ? (byte) 1 : (byte) 0);
        dest.writeString(this.fdiId);
        dest.writeSerializable(this.urlParams);
        // The enums are written by name and read back with valueOf, so a null value here would
        // fail when writing.
        dest.writeString(this.featureType.name());
        dest.writeString(this.urlType.name());
        dest.writeString(this.linkMode.name());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    protected WPCustomFeature(Parcel in)
    {
        super(in);
        this.uri = in.readString();
        this.packageName = in.readString();
        this.className = in.readString();
        this.securityPoints = in.createStringArrayList();
        this.allowedHosts = in.createStringArrayList();
        this.imageVersion = in.readInt();
        this.imageUrl = in.readString();
        this.hidden = in.readByte() != 0;
        this.fdiId = in.readString();
        // This cast is unchecked and depends on urlParams having been written as a HashMap.
        this.urlParams = (HashMap<String, String>) in.readSerializable();
        this.featureType = FeatureType.valueOf(in.readString());
        this.urlType = FeatureType.valueOf(in.readString());
        this.linkMode = GetExtensibleLinkResponse.LinkMode.valueOf(in.readString());
    }

    public static final Parcelable.Creator<WPCustomFeature> CREATOR = new Parcelable.Creator<WPCustomFeature>()
    {
        @Override
        public WPCustomFeature createFromParcel(Parcel source)
        {
            return new WPCustomFeature(source);
        }

        @Override
        public WPCustomFeature[] newArray(int size)
        {
            return new WPCustomFeature[size];
        }
    };
    //endregion

    /**
     * Maps base feature names to their corresponding springboard items.
     */
    private static final Map<String, SpringboardItem> lookupTable = SpringboardItem.getBaseFeatureMap();

    /**
     * The different types of custom features.
     */
    private FeatureType featureType = FeatureType.UNKNOWN;

    /**
     * The image to be shown on the springboard for the custom feature.
     */
    protected Bitmap featureImage = null;

    /**
     * The icon to be shown on the springboard for the custom feature.
     */
    private Drawable icon = null;

    /**
     * The package name of the app.
     */
    private String packageName = "";

    /**
     * The class name of the app.
     */
    private String className = "";

    /**
     * The URL of the feature.
     */
    private String uri;

    /**
     * The security points required to activate the feature.
     */
    private final ArrayList<String> securityPoints;

    /**
     * A list of hostnames for urls that may be opened in the in-app web view.
     */
    private ArrayList<String> allowedHosts = new ArrayList<>();

    /**
     * The version of the image file.
     */
    private int imageVersion;

    /**
     * The URL link of the image file.
     */
    private String imageUrl;

    /**
     * Whether the feature is hidden. Hidden features are treated as standard features.
     */
    private boolean hidden;

    /**
     * If the featuretype is FDI, this is the FDI link ID.
     */
    private String fdiId;

    /**
     * The type of link the feature's URL resolved to.
     */
    private FeatureType urlType = FeatureType.UNKNOWN;

    /**
     * For Web/FDI links, this indicates how we have to open the link.
     */
    private GetExtensibleLinkResponse.LinkMode linkMode = GetExtensibleLinkResponse.LinkMode.Internal;

    /**
     * A map for the arguments in the URL of the link.
     */
    private HashMap<String, String> urlParams = new HashMap<>();

    /**
     * If this value is a basefeature, this value is representing the springboard item we need to launch.
     */
    private SpringboardItem activity;

    /**
     * Creates a new empty instance of the WPCustomFeature class.
     */
    public WPCustomFeature()
    {
        super("", 0);

        securityPoints = new ArrayList<>(0);
        allowedHosts = new ArrayList<>(0);
    }

    /**
     * Takes the list of features and removes features that should not be shown based on app type.
     * Internal features should only appear on branded apps.
     *
     * @param features a list of the custom features.
     */
    public static List<WPCustomFeature> filterFeatures(List<WPCustomFeature> features)
    {
        List<WPCustomFeature> filteredFeature = new ArrayList<>();

        // Null or empty input gives a new empty list, never null.
        if(features == null || features.isEmpty())
        {
            return filteredFeature;
        }

        if(BaseApplication.isBrandedApp())
        {
            // The result is always a new list, so changing it leaves the caller's list untouched.
            filteredFeature = new ArrayList<>(features);
        }
        else
        {
            // Internal links should only be available for branded apps.
            for(WPCustomFeature feature : features)
            {
                if(feature.getFeatureType() != FeatureType.INTERNAL)
                {
                    filteredFeature.add(feature);
                }
            }
        }

        return filteredFeature;
    }

    /**
     * Adds hosts to the allowed host list.
     *
     * @param hosts The hostnames to add.
     */
    public void addAllowedHosts(List<String> hosts)
    {
        // The hosts are added as given, with no trimming or duplicate check. A null list throws
        // NullPointerException.
        allowedHosts.addAll(hosts);
    }

    /**
     * Adds a host to the list of those allowed to be opened in the app.
     *
     * @param hostname The hostname to add.
     */
    public void addAllowedHost(String hostname)
    {
        ListUtil.addItem(hostname, allowedHosts);
    }

    /**
     * Converts the passed in base feature to a SpringboardItem.
     *
     * @param baseFeatureName The name of the base feature.
     * @return The SpringboardItem for that base feature.
     */
    private static SpringboardItem lookupBaseFeature(String baseFeatureName)
    {
        // Blank or unknown names throw AssertionError, which is an Error, so catch (Exception)
        // does not stop it. parseXml lowercases the name first, so the table keys must be
        // lowercase.
        if(!StringUtil.isNullOrWhitespace(baseFeatureName))
        {
            SpringboardItem item = lookupTable.get(baseFeatureName);
            if(item != null)
            {
                return item;
            }
        }

        // Unknown base features are treated as a fatal error.
        throw new AssertionError("Invalid base feature type!");
    }

    @Override
    public void parse(XmlPullParser xpp, String version) throws XmlPullParserException, IOException
    {
        // This moves past the feature's start tag so the loop reads its child elements.
        int eventType = xpp.next();

        while(ResponseParser.isWithinElement(xpp, eventType, version))
        {
            String tag = ResponseParser.getElementName(xpp);

            // Tag names are matched without regard to case. Unknown tags are skipped one event at
            // a time.
            switch(StringUtil.toLowerCase(tag))
            {
                case "uri":
                    setUri(xpp.nextText().trim());
                    break;
                // Tags can arrive in either order and the result matches: if Hide=1 came first,
                // featureType is already STANDARD and Type is skipped; if Type came first, a later
                // Hide=1 overwrites it. A Type number with no match yields UNKNOWN, so a later
                // Type tag could still set it. Non-numeric text throws NumberFormatException.
                case "type":
                    // Only set this in case we haven't set the featureType to STANDARD based on the Hide value.
                    if(featureType == FeatureType.UNKNOWN)
                    {
                        setFeatureType(FeatureType.fromValue(Integer.valueOf(xpp.nextText().trim())));
                    }
                    break;
                case "featureimage":
                    setImageUrl(xpp.nextText().trim());
                    break;
                case "imageversion":
                    String value = xpp.nextText().trim();
                    // An empty version becomes 0. Non-numeric text throws NumberFormatException.
                    setImageVersion(StringUtil.isNullOrEmpty(value) ? 0 : Integer.valueOf(value));
                    break;
                case "featurename":
                    setTitle(xpp.nextText().trim());
                    break;
                case "package":
                    setPackageName(xpp.nextText().trim());
                    break;
                case "classname":
                    className = xpp.nextText().trim();
                    break;
                case "alert":
                    // Empty or non-numeric text throws NumberFormatException.
                    setAlertCount(Integer.valueOf(xpp.nextText().trim()));
                    break;
                case "fdiid":
                    fdiId = xpp.nextText().trim();
                    break;
                case "securitypoints":
                    parseSecurityPoints(xpp.nextText().trim());
                    break;
                case "allowedhosts":
                    parseAllowedHosts(xpp.nextText().trim());
                    break;
                case "activity":
                    String activityBaseFeature = xpp.nextText().trim();
                    // An empty Activity tag leaves activity null.
                    if(!activityBaseFeature.isEmpty())
                    {
                        activity = lookupBaseFeature(StringUtil.toLowerCase(activityBaseFeature));
                    }
                    break;
                case "hide":
                    // Only the exact text "1" marks the feature hidden.
                    hidden = xpp.nextText().trim().equals("1");

                    if(hidden)
                    {
                        featureType = FeatureType.STANDARD;
                    }
                    break;
            }

            eventType = xpp.next();
        }
    }

    /**
     * Parses a string of allowed hosts listed in a Features.xml file.
     *
     * @param hosts The string of commas delimited hosts.
     */
    private void parseAllowedHosts(String hosts)
    {
         // Blank entries are skipped and the rest are trimmed, e.g. "a.com, ,b.com" adds [a.com,
         // b.com]. Duplicates are kept, and repeated tags add to the list.
         for(String host : hosts.split(","))
         {
             if(!StringUtil.isNullOrWhitespace(host))
             {
                allowedHosts.add(host.trim());
             }
         }
    }

    /**
     * Parses a string of security points.
     *
     * @param points The string of commas delimited security points.
     */
    private void parseSecurityPoints(String points)
    {
        // Entries are handled as in parseAllowedHosts, and repeated tags add to the list.
        for(String point: points.split(","))
        {
            if(!StringUtil.isNullOrWhitespace(point))
            {
                securityPoints.add(point.trim());
            }
        }
    }

    /**
     * Sets the version of the image for the feature
     *
     * @param version The version of the image
     */
    private void setImageVersion(int version)
    {
        imageVersion = version;
    }

    /**
     * Sets the URL for the image file. Does not take into account versioning.
     *
     * @param url The URL location of the image
     */
    private void setImageUrl(String url)
    {
        imageUrl = url;
    }

    /**
     * Gets the action to perform when this feature is selected.
     *
     * @param context The application context.
     * @return The action to perform when the feature is tapped.
     */
    @Override
    public Intent getIntent(Context context)
    {
        // The result is null for STANDARD and UNKNOWN, and for FDI while urlType is neither WEB
        // nor APP, for example before the link is resolved or after resetUrlType.
        Intent intent = null;

        switch(featureType)
        {
            case WEB:
                intent = buildWebIntent(context);
                break;
            case APP:
                intent = buildAppIntent(context);
                break;
            case INTERNAL:
                try
                {
                    // This loads packageName + "." + className by reflection. A missing class
                    // becomes an AssertionError rather than a null intent.
                    intent = new Intent(context, Class.forName(packageName + "." + className));
                }
                catch (ClassNotFoundException e)
                {
                    throw new AssertionError("Invalid PackageName or ClassName in AndroidFeatures.xml");
                }
                break;
            case FDI:
                // FDI features launch with the uri, packageName, className and urlParams set while
                // the link was resolved through setUri or parseUrl.
                if(urlType == FeatureType.WEB)
                {
                    intent = buildWebIntent(context);
                }
                else if(urlType == FeatureType.APP)
                {
                    intent = buildAppIntent(context);
                }
                break;
        }

        return intent;
    }

    /**
     * Constructs the intent to open a web URL.
     *
     * @param context The app context.
     * @return The intent to open the URL.
     */
    private Intent buildWebIntent(Context context)
    {
        Intent intent;

        // External and popup links are opened outside the in-app web view.
        if(linkMode == GetExtensibleLinkResponse.LinkMode.External || linkMode == GetExtensibleLinkResponse.LinkMode.Popup)
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // setFlags replaces any flags the browser intent already carried. NEW_TASK starts the
            // browser in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else
        {
            intent = TitledWebViewActivity.createWebIntent(context, uri, allowedHosts);
            // This replaces flags set by makeIntent. setPackage keeps the web view inside this
            // app.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setPackage(context.getPackageName());
        }

        return intent;
    }

    /**
     * Constructs the intent to launch an app, passing the URL arguments as extras.
     *
     * @param context The app context.
     * @return The intent to launch the app.
     */
    private Intent buildAppIntent(Context context)
    {
        Intent intent = ActivityUtil.getAppIntent(context, packageName, className);

        // Every parameter is passed as a String extra. An empty map adds none.
        for (Map.Entry<String, String> entry : urlParams.entrySet())
        {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        return intent;
    }

    /**
     * Resets the url type.
     */
    public void resetUrlType()
    {
        urlType = FeatureType.UNKNOWN;
    }

    /**
     * Gets the type of custom feature.
     *
     * @return The type of custom feature.
     */
    public FeatureType getFeatureType()
    {
        return featureType;
    }

    /**
     * Sets the type of feature for the class.
     *
     * @param type The feature type.
     */
    public void setFeatureType(FeatureType type)
    {
        this.featureType = type;
    }

    @Override
    public Bitmap getFeatureImage()
    {
        return featureImage;
    }

    @Override
    public boolean hasSecurity()
    {
        // An empty list means no restriction. Otherwise any one point is enough, and each is
        // upper-cased before the check.
        if(securityPoints.isEmpty())
        {
            return true;
        }

        for(String point : securityPoints)
        {
            if(WPUser.checkUserSecurityPoint(StringUtil.toUpperCase(point), WPUser.getSelectedPerson()))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public Drawable getIcon(Context context)
    {
        // The icon is built once and cached. A later setFeatureImage does not replace it. The
        // sources are tried in this order: the feature image, the installed app's icon, the icon
        // of the activity that handles the browser or store intent, and a bundled drawable chosen
        // by type.
        if (icon == null)
        {
            PackageManager pm = context.getPackageManager();

            if (featureImage != null)
            {
                icon = new BitmapDrawable(context.getResources(), featureImage);
            }

            if (icon == null && featureType == FeatureType.APP)
            {
                try
                {
                    // This throws when the package is not installed, and the fallbacks below take
                    // over.
                    icon = pm.getApplicationIcon(packageName);
                }
                catch (Exception exception)
                {
                    // Do nothing.
                }
            }

            if (icon == null)
            {
                Intent iconIntent = null;

                switch (featureType)
                {
                    case WEB:
                        iconIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        break;
                    case APP:
                        // The icon of whatever handles a store listing for the package stands in
                        // when the app is not installed.
                        iconIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=".concat(packageName)));
                        break;
                    default:
                        break;
                }

                if (iconIntent != null)
                {
                    try
                    {
                        icon = pm.getActivityIcon(iconIntent);
                    }
                    catch (Exception exception)
                    {
                        // Do nothing.
                    }
                }
            }

            if (icon == null)
            {
                int iconId;

                switch (featureType)
                {
                    case WEB:
                        iconId = R.drawable.wp_springboard_customwebsite;
                        break;
                    case APP:
                        iconId = R.drawable.wp_springboard_customapp;
                        break;
                    default:
                        iconId = R.drawable.icon;
                        break;
                }

                icon = ContextCompat.getDrawable(context, iconId);
            }
        }

        return icon;
    }

    @Override
    public boolean isValidFeature()
    {
        // A blank title makes any feature invalid. STANDARD and UNKNOWN always fail the type check
        // below.
        if (StringUtil.isNullOrWhitespace(getTitle()))
        {
            return false;
        }

        switch (featureType)
        {
            case WEB:
                if (StringUtil.isNullOrEmpty(uri))
                {
                    return false;
                }
                break;
            case APP:
                if (StringUtil.isNullOrEmpty(packageName))
                {
                    return false;
                }
                break;
            case INTERNAL:
                if (StringUtil.isNullOrEmpty(packageName) || StringUtil.isNullOrEmpty(className))
                {
                    return false;
                }
                break;
            // FDI needs only the id, since its uri or package comes from resolving the link later.
            case FDI:
                if(StringUtil.isNullOrEmpty(fdiId))
                {
                    return false;
                }
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void setFeatureImage(Bitmap featureImage)
    {
        this.featureImage = featureImage;
    }

    @Override
    public String getImageUrl()
    {
        return imageUrl;
    }

    @Override
    public int getImageVersion()
    {
        return imageVersion;
    }

    /**
     * Gets the associated activity for a custom base feature.
     *
     * @return The springboard item that maps to the default feature for a base feature.
     */
    public SpringboardItem getActivity()
    {
        return activity;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    public String getFdiId()
    {
        return fdiId;
    }

    /**
     * Sets the mode that the link response specified we should open the link in.
     *
     * @param linkMode The mode to open the link in.
     */
    public void setLinkMode(GetExtensibleLinkResponse.LinkMode linkMode)
    {
        this.linkMode = linkMode;
    }

    /**
     * Sets the URL type for the feature.
     *
     * @param urlType The URL type for the feature.
     */
    public void setUrlType(FeatureType urlType)
    {
        this.urlType = urlType;
    }

    /**
     * Parses a URL string for any package names, class names, and args.
     * package=packageName&class=className&arg1=val1&arg2=val2
     *
     * @param url The url string to parse.
     */
    public void parseUrl(String url)
    {
        // className and urlParams are cleared before any check, so a failed parse still leaves
        // them empty. packageName and urlType change only once the package part is valid.
        this.className = "";
        this.urlParams.clear();

        if(StringUtil.isNullOrWhitespace(url))
        {
            throw new AssertionError("Invalid URL as a package.");
        }

        // For example, "package=com.x&class=Main&a=1" gives packageName "com.x", className "Main"
        // and urlParams {a=1}. A string made only of '&' splits to an empty array, because
        // String.split drops trailing empty strings.
        String[] splitUrl = url.split("&");

        if(splitUrl.length == 0)
        {
            throw new AssertionError("The Package is missing in the URL.");
        }

        String[] packageWithType = splitUrl[0].split("=");

        // If the query param name, package, is not valid or the url doesn't contain a proper length of 2, the URL is malformed.
        if(packageWithType.length != 2 || !StringUtil.toLowerCase(packageWithType[0]).equals("package"))
        {
            throw new AssertionError("The URL for package is not in a correct format.");
        }

        this.packageName = packageWithType[1];
        this.urlType = FeatureType.APP;

        if(splitUrl.length == 1)
        {
            // There are no additional params specified.
            return;
        }

        int startingIndex = 1;

        // If the class is provided, it has to be the first param after the package, in the form class=className.
        if(StringUtil.toLowerCase(splitUrl[startingIndex]).startsWith("class="))
        {
            String[] classParam = splitUrl[startingIndex].split("=");

            if(classParam.length != 2)
            {
                throw new AssertionError("The URL for package is not in a correct format.");
            }

            // startingIndex is always 1 at this point, so this takes the part after '=' as the
            // class name.
            this.className = classParam[startingIndex];
            startingIndex++;
        }

        for(int i = startingIndex; i < splitUrl.length; i++)
        {
            String[] keyValue = splitUrl[i].split("=");

            // A parameter without exactly one '=' (e.g. "flag" or "a=b=c") is dropped without
            // error. A repeated key keeps its last value. Values are stored as written, with no
            // decoding.
            if(keyValue.length == 2)
            {
                this.urlParams.put(keyValue[0], keyValue[1]);
            }
        }
    }

    /**
     * An enum list for the different feature types. The <Type></Type> value of a feature
     * corresponds to the values of the enum.
     */
    public enum FeatureType
    {
        /**
         * Represents the <Type>0</Type> feature type.
         */
        APP(0),

        /**
         * Represents the <Type>1</Type> feature type.
         */
        WEB(1),

        /**
         * Represents the <Type>2</Type> feature type.
         */
        STANDARD(2),

        /**
         * Represents the <Type>3</Type> feature type.
         */
        INTERNAL(3),

        /**
         * Represents the <Type>4</Type> feature type, a link identified by an FDI id.
         */
        FDI(4),

        /**
         * The feature type has yet to be loaded or is an invalid feature type.
         */
        UNKNOWN(-1);

        private int value;

        /**
         * Creates a new instance of the FeatureType enum with given value.
         *
         * @param value The value for the enum.
         */
        FeatureType(int value)
        {
            this.value = value;
        }

        /**
         * Gets the value for the FeatureType enum.
         *
         * @return The value for the enum.
         */
        public int getValue()
        {
            return value;
        }

        /**
         * Gets the FeatureType enum from the given value from the Features.xml.
         *
         * @param value The value parsed from the Features.xml for the FeatureType.
         * @return The matching FeatureType enum or FeatureType.UNKNOWN if not found.
         */
        public static FeatureType fromValue(int value)
        {
            for(FeatureType featureType : FeatureType.values())
            {
                if(featureType.getValue() == value)
                {
                    return featureType;
                }
            }

            // The value -1 also maps here, since it is UNKNOWN's own value.
            return FeatureType.UNKNOWN;
        }
    }
}
