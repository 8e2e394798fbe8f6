/*
 * A server-configured springboard entry that opens either a web page or another app. parse fills
 * the type, target, title, badge, image URL and version, security points and allowed hosts from
 * XML; isValidFeature and hasSecurity then decide whether the entry can be shown, getIntent builds
 * the launch intent and getIcon picks an icon. The feature image is cached on disk under a key
 * built from the org ID and image URL: loadImage reads the cache when its stored version is
 * current, and otherwise the caller can use downloadImage and pass the bitmap to
 * setFeatureImage(File, Bitmap), which saves both the file and the version.
 */
package epic.mychart.springboard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledWebViewActivity;
import epic.mychart.customobjects.WPObject;
import epic.mychart.general.CustomStrings;
import epic.mychart.utilities.Storage;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPDeviceUtil;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPUI;
import epic.mychart.utilities.WPUtil;
import epic.mychart.utilities.WPXML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * Custom springboard item used for Epic Springboard Feature type
 *
 */
public class WPCustomFeature extends WPFeature implements WPObject
{
  /**
   * The valid types of features
   */
  public enum WPFeatureType
  {
    APP(0),
    WEB(1),
    UNKNOWN(-1);

    private int value;

    WPFeatureType(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return value;
    }

    /**
     * Only 0 and 1 map to APP and WEB; any other number gives UNKNOWN, which getIntent and
     * isValidFeature treat as unusable.
     */
    public static WPFeatureType getEnum(int value)
    {
      WPFeatureType type;
      switch (value)
      {
        case 0:
          type = APP;
          break;
        case 1:
          type = WEB;
          break;
        default:
          type = UNKNOWN;
          break;
      }
      return type;
    }
  }

  protected Bitmap featureImage = null;
  /**
   * Stays UNKNOWN until parse reads a type element or the app constructor sets APP.
   */
  private WPFeatureType type = WPFeatureType.UNKNOWN;
  /**
   * Version the server gives for the image; loadImage compares it with the version saved alongside
   * the cached file.
   */
  private int imageVersion;
  private String imageUrl;
  private String uri;
  private Drawable icon = null;
  private String packageName = "";
  private String className = "";
  private final ArrayList<String> securityPoints;
  private final ArrayList<String> allowedHosts;

  /**
   * Constructor for an empty feature with no title or badge number
   */
  public WPCustomFeature()
  {
    super("", false, 0, new Bundle());
    securityPoints = new ArrayList<String>(0);
    allowedHosts = new ArrayList<String>(0);
  }

  /**
   * Constructor for a custom feature that is an app
   * @param packageName
   * @param activityName
   */

  public WPCustomFeature(String packageName, String activityName)
  {
    // The activity name doubles as the title; className stays empty unless parse later sets it.
    super(activityName, false, 0, new Bundle());
    type = WPFeatureType.APP;
    securityPoints = new ArrayList<String>(0);
    allowedHosts = new ArrayList<String>(0);
    this.packageName = packageName;
  }

  @Override
  public void parse(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException
  {
    int eventType = parser.next();
    while (WPXML.checkParseLoop(parser, eventType, tagName))
    {
      String elementName = WPXML.getElementNameWithoutNamespace(parser);

      // Text values are trimmed before use. The numeric elements (type, imageVersion, Alert) go
      // through Integer.valueOf, so non-numeric text throws NumberFormatException out of parse.
      if (elementName.equalsIgnoreCase("Uri"))
        this.uri = parser.nextText().trim();
      else if (elementName.equalsIgnoreCase("type"))
        this.type = WPFeatureType.getEnum(Integer.valueOf(parser.nextText().trim()));
      else if(elementName.equalsIgnoreCase("featureName"))
        setTitle(parser.nextText().trim());
      else if(elementName.equalsIgnoreCase("featureImage"))
        setFeatureImage(parser.nextText().trim());
      else if(elementName.equalsIgnoreCase("imageVersion"))
        setImageVersion(Integer.valueOf(parser.nextText().trim()));
      else if (elementName.equalsIgnoreCase("ClassName"))
        this.className = parser.nextText().trim();
      else if (elementName.equalsIgnoreCase("Package"))
        this.packageName = parser.nextText().trim();
      else if (elementName.equalsIgnoreCase("Alert"))
        setBadgeNum(Integer.valueOf(parser.nextText().trim()));
      else if(elementName.equalsIgnoreCase("SecurityPoints"))
        setSecurityPoints(parser.nextText().trim());
      else if(elementName.equalsIgnoreCase("AllowedHosts"))
        setAllowedHosts(parser.nextText().trim());

      eventType = parser.next();
    }
  }

  private void setAllowedHosts(String allowedHostsString)
  {
    // Splits on commas, skips blank entries and trims the rest, so " a.org, ,b.org" adds "a.org"
    // and "b.org". Entries are appended, so repeated AllowedHosts elements add up.
    String[] allowedHostsArray = allowedHostsString.split(",");
    for (String allowedHost : allowedHostsArray)
    {
      if(!WPString.isNullOrWhiteSpace(allowedHost))
      {
        this.allowedHosts.add(allowedHost.trim());
      }
    }
  }

  /**
   * Sets up the feature's security points based on the string that may be comma delimited
   * @param securityPointsString The string containing the informaton
   */
  private void setSecurityPoints(String securityPointsString) {
    // Same rule as setAllowedHosts: "A, ,B" adds "A" and "B", and repeated elements accumulate.
    String[] securityPointsArray = securityPointsString.split(",");
    for(String securityPoint : securityPointsArray){
      if(!WPString.isNullOrWhiteSpace(securityPoint)){
        this.securityPoints.add(securityPoint.trim());
      }
    }
  }

  private void setImageVersion(int imageVersion)
  {
    this.imageVersion = imageVersion;
  }

  private void setFeatureImage(String imageUrl)
  {
    this.imageUrl = imageUrl;
  }

  /*****************************************************************
   *                Implementation of WPFeature                    *
   *****************************************************************/

  @Override
  public Intent getIntent(Context context)
  {
    Intent intent = null;
    // UNKNOWN matches no case and returns null. WEB opens the in-app web view limited to
    // allowedHosts, with CLEAR_TOP so activities above an existing instance are cleared; APP
    // targets the parsed package and class.
    switch (type)
    {
      case WEB:
        intent = TitledWebViewActivity.makeIntent(context, uri, allowedHosts);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setPackage("epic.mychart.android");
        break;
      case APP:
        intent = WPUtil.makeIntentFromPackageAndClassName(context, packageName, className);
        break;
    }
    return intent;
  }

  /**
   * @return the type Custom Feature Type
   */
  public WPFeatureType getType()
  {
    return type;
  }

  /**
   * @return the featureImage
   */
  public Bitmap getFeatureImage()
  {
    return featureImage;
  }

  /**
   * @return True if this custom feature has no security points or at least one of them is enabled, otherwise false.
   */
  public boolean hasSecurity()
  {
    // With no security points the feature is always allowed; otherwise one enabled point is
    // enough. Points are uppercased in Locale.US so the lookup does not depend on the device
    // locale.
    if (securityPoints.isEmpty() == false)
    {
      for (String secPoint : securityPoints)
      {
        if (WPUtil.isFeatureEnabled(secPoint.toUpperCase(Locale.US)))
          return true;
      }
      return false;
    }
    return true;
  }

  @Override
  public Drawable getIcon(Context context)
  {
    // The chosen icon is cached, so this chain runs once per instance: downloaded feature image,
    // then the target app's own icon, then an icon resolved from a view intent for the web address
    // or the store page, then a bundled drawable by type. Exceptions in each step are swallowed so
    // a missing app or unresolved intent just falls through to the next step.
    if ( icon == null)
    {
      PackageManager pm = context.getPackageManager();

      if (featureImage != null)
        icon = WPUI.bitmapToPressableDrawable(featureImage);

      if (icon == null && type == WPFeatureType.APP)
        try
        {
          icon = WPUI.drawableToPressableDrawable(pm.getApplicationIcon(packageName));
        }
        catch (Exception e)
        {
        }

      if (icon == null)
      {
        Intent intent = null;
        switch (type)
        {
          case WEB:
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            break;
          case APP:
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=".concat(packageName)));
            break;
        }
        try
        {
          icon = WPUI.getIconFromIntent(pm, intent);
        }
        catch (Exception e)
        {
        }
      }

      if (icon == null)
      {
        int resourceId;
        switch (type)
        {
          case WEB:
            resourceId = R.drawable.myc_custom_website_icon;
            break;
          case APP:
            resourceId = R.drawable.myc_custom_app_icon;
            break;
          default:
            resourceId = R.drawable.icon;
        }
        icon = context.getResources().getDrawable(resourceId);
      }
    }

    return icon;
  }

  public boolean isValidFeature()
  {
    boolean valid = false;
    // Needs a non-blank title plus, for WEB, a non-empty uri or, for APP, a non-empty package
    // name; UNKNOWN is never valid.
    if (!WPString.isNullOrWhiteSpace(getTitle()))
    {
      switch (type)
      {
        case WEB:
          valid = !WPString.isNullOrEmpty(uri);
          break;
        case APP:
          valid = !WPString.isNullOrEmpty(packageName);
          break;
        default:
          valid = false;
      }
    }
    return valid;
  }

  public boolean loadImage(File cacheDir)
  {
    // Returns true when there is no image URL, since nothing needs fetching; false means the image
    // still has to be downloaded.
    boolean hasDownloadedImage = true;
    if(!WPString.isNullOrEmpty(imageUrl))
    {
      String imageName = keyFromUrl(imageUrl);
      File imageFile = new File(cacheDir, imageName);
      // The cached file is used only when its saved version is at least imageVersion; a key never
      // saved reads as 0. Example: imageVersion 3 with saved 2 returns false, while saved 3
      // decodes the file. A file that fails to decode also returns false.
      if(imageFile.exists() && imageVersion <= Storage.getApplicationInteger(imageName, 0))
      {
        featureImage = BitmapFactory.decodeFile(imageFile.getPath());
        if(featureImage == null)
          hasDownloadedImage = false;
      }
      else
        hasDownloadedImage = false;
    }
    return hasDownloadedImage;
  }

  private String keyFromUrl(String url)
  {
    return CustomStrings.getOrgID().concat("^").concat(url.replaceAll("\\p{Punct}", "_"));
  }

  public void downloadImage(WPAsyncListener<Bitmap> listener)
  {
    WPAsyncTask<Bitmap> task = new WPAsyncTask<Bitmap>(listener);
    task.getImageFromUrl(imageUrl);
  }

  public void setFeatureImage(File cacheDir, Bitmap data)
  {
    // The bitmap is kept in memory even if saving it fails below.
    this.featureImage = data;
    String imageName = keyFromUrl(imageUrl);
    File imageFile = new File(cacheDir, imageName);
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      featureImage.compress(Bitmap.CompressFormat.PNG, 100, bos);
      ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
      WPDeviceUtil.writeToFile(bis, imageFile);

      // The version is recorded only after the file is written, so a failed write never marks the
      // new version as cached and loadImage keeps reporting a download is needed. Any Throwable,
      // including one from a null bitmap, is swallowed.
      Storage.setApplicationInteger(imageName, imageVersion);
    }
    catch (Throwable e) { }
  }

}
