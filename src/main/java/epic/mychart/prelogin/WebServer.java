package epic.mychart.prelogin;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is for holding the critical information about a particular server that the app
 * will communicate with.
 *
 */
@SuppressWarnings({ "unused" })
public class WebServer implements WPParcelable {
	// Identity is orgID alone: equals and hashCode ignore all other fields.
	private String orgID;
	private String name;
	private String MyChartBrandName;
	private String url;

	private Integer defaultColor;

	private ArrayList<String> allowedHosts;
	private String locationString; // string representation of the locations
	private String[] locations; // locations for a list of facilities
	private String[] keywords = null;
	// Options are read by exact uppercase key and filled while parsing. The derived getters below
	// cache their first result, so later map changes are not seen.
	private HashMap<String, String> arrayOfOptions = new HashMap<String,String>();
	private String imageHandle; // loaded from XML
	private String loginIDLabel;
	private String loginPWLabel;

	private String loginImageURL = null;

	/**
	 * This is the bitmap held in memory. It isn't written to the parcel.
	 */
	private Bitmap image;

	/**
	 * This is the LoginImage bitmap
	 */
	private Bitmap loginImage;

	// -1 is the "not computed" sentinel. A parsed hex value is never negative, so it cannot
	// collide.
	private int loginColor = -1; // color value, negative until computed
	private boolean isCustom = false; // Indicates if an instance is "Other," "Custom," or "Manual Entry"
	private boolean disabled = false;

	private String customName;
	private String customPackage;
	private String customLogin;

	// Used when parsing the ArrayOfOptions node
	private static final String OPTIONS_KEY_MNEMONICS = "MNEMONICS";
	private static final String OPTIONS_KEY_LOGINBGCOLOR = "LOGINBGCOLOR";
	private static final String OPTIONS_KEY_LOGINIMAGEURL = "LOGINIMAGEURL";
	private static final String OPTIONS_KEY_CUSTOMAPPPACKAGE = "ANDROIDCUSTOMAPPPACKAGE";
	private static final String OPTIONS_KEY_CUSTOMAPPNAME = "ANDROIDCUSTOMAPPNAME";
	private static final String OPTIONS_KEY_CUSTOMLOGIN = "ANDROIDCUSTOMLOGIN";
	// Declared as Object, which still works because HashMap.containsKey and get take Object.
	private static final Object OPTIONS_KEY_ALLOWEDHOSTS = "ANDROIDALLOWEDHOSTS";
	private static final Object OPTIONS_KEY_DEFAULTCOLOR = "DEFAULTCOLOR";

	public WebServer() {
		//Do nothing, just create an empty object
	}

	/**
	 * For use when the user wants to manually specify their web server.
	 *
	 * @param name    The name of the server that the user entered.
	 * @param url     The URL of the server that the user entered.
	 * @param isCustom Whether this is a custom web server.
	 */
	public WebServer(String name, String url, boolean isCustom) {
		this.name = name;
		this.url = url;
		this.isCustom = isCustom;
	}

	// Reads from the next event until WPXML.checkParseLoop ends the parentName element; unknown
	// tags are skipped.
	public void parse(XmlPullParser xpp, String parentName) throws XmlPullParserException, IOException {
		int eventType = xpp.next();

		while (WPXML.checkParseLoop(xpp, eventType, parentName)) {
			String name;

			if (eventType == XmlPullParser.START_TAG) {
				name = WPXML.getElementNameWithoutNamespace(xpp);

				if (name.equalsIgnoreCase("OrgID")) {
					setOrgID(xpp.nextText());
				} else if (name.equalsIgnoreCase("name")) {
					setName(xpp.nextText());
				} else if (name.equalsIgnoreCase("MyChartBrandName")) {
					setMyChartBrandName(xpp.nextText());
				} else if (name.equalsIgnoreCase("locations")) {
					setLocations(xpp.nextText());
				} else if (name.equalsIgnoreCase("url")) {
					setUrl(xpp.nextText());
				} else if (name.equalsIgnoreCase("imageHandle")) {
					setImageHandle(xpp.nextText());
				} else if (name.equalsIgnoreCase("loginIDlabel")) {
					setLoginIDLabel(xpp.nextText());
				} else if (name.equalsIgnoreCase("loginPWlabel")) {
					setLoginPWLabel(xpp.nextText());
				} else if (name.equalsIgnoreCase("ArrayOfOptions")) {
					// Entries are added to the existing map, so options from earlier parses stay.
					WPXML.populateMap("ArrayOfOptions", "key", "value", xpp, arrayOfOptions);
				} else if (name.equalsIgnoreCase("AndroidDisabled")) {
					//Marks this web server as disabled.
					setDisabled(xpp.nextText());
				}
			}
			eventType = xpp.next();
		} // end of while loop
	}

	public int getLoginColor() {
		if (loginColor < 0) {
			// 16777215 is 0x00FFFFFF.
			loginColor = 16777215; //White
			//This should be the ARGB color, but we are setting the alpha to 0, transparent
			if (getArrayOfOptions().containsKey(OPTIONS_KEY_LOGINBGCOLOR)) {
				String temp = getArrayOfOptions().get(OPTIONS_KEY_LOGINBGCOLOR);
				// The first character is dropped, e.g. "#FF0000" -> "FF0000" -> 16711680 with
				// alpha 0. Eight digits above 7FFFFFFF throw NumberFormatException.
				temp = temp.substring(1);
				loginColor = Integer.parseInt(temp, 16);
			}
		}
		return loginColor;
	}

	public String getLoginImageURL()
	{
		// A null or empty cache is recomputed on every call, so a missing imageHandle is looked up
		// again each time.
		if (loginImageURL == null || loginImageURL.length() == 0) {
			if (getArrayOfOptions().containsKey(OPTIONS_KEY_LOGINIMAGEURL))
			{
				loginImageURL = getArrayOfOptions().get(OPTIONS_KEY_LOGINIMAGEURL);
			}
			else
			{
				// No login image option, so use the imageHandle instead
				loginImageURL = getImageHandle();
			}
		}
		return loginImageURL;
	}

	public String[] getKeywords() {
		if (keywords == null) {
			if (getArrayOfOptions().containsKey(OPTIONS_KEY_MNEMONICS)) {
				// Splits on a literal pipe, e.g. "abc|xyz" -> ["abc","xyz"]. With no option the
				// result is one empty string, not an empty array.
				keywords = getArrayOfOptions().get(OPTIONS_KEY_MNEMONICS).split("\\|");
			} else {
				keywords = new String[]{""};
			}
		}
		return keywords;
	}

	public String getCustomAppPackage() {
		if (customPackage == null) {
			// "" caches the "not configured" result; null means not read yet.
			customPackage = getArrayOfOptions().containsKey(OPTIONS_KEY_CUSTOMAPPPACKAGE) ? getArrayOfOptions().get(OPTIONS_KEY_CUSTOMAPPPACKAGE) : "";
		}
		return customPackage;
	}

	public String getCustomAppName()
	{
		if(customName == null)
		{
			customName = getArrayOfOptions().containsKey(OPTIONS_KEY_CUSTOMAPPNAME) ? getArrayOfOptions().get(OPTIONS_KEY_CUSTOMAPPNAME) : "";
		}
		return customName;
	}

	public String getCustomLogin(){
		if(customLogin == null){
			customLogin = getArrayOfOptions().containsKey(OPTIONS_KEY_CUSTOMLOGIN) ? getArrayOfOptions().get(OPTIONS_KEY_CUSTOMLOGIN) : "";
		}
		return customLogin;
	}

	/**
	 * Gets the allowed hosts for this webserver.
	 *
	 * @return Returns a collection of the trimmed, comma separated host names configured for this webserver.
	 */
	public Collection<? extends String> getAllowedHosts() {
		if(allowedHosts == null) {
			String hosts = (getArrayOfOptions().containsKey(OPTIONS_KEY_ALLOWEDHOSTS) ? getArrayOfOptions().get(OPTIONS_KEY_ALLOWEDHOSTS) : "");
			// Cached even when empty. Blank entries are dropped, e.g. " a.org, ,b.org" ->
			// ["a.org","b.org"].
			allowedHosts = new ArrayList<String>(0);

			if (!WPString.isNullOrWhiteSpace(hosts)) {
				String []hostsArray = hosts.split(",");
				allowedHosts.ensureCapacity(hostsArray.length);
				for (String host : hostsArray) {
					if (!WPString.isNullOrWhiteSpace(host)) {
						allowedHosts.add(host.trim());
					}
				}
			}
		}

		return allowedHosts;
	}

	/**
	 * Gets the default color.
	 * @return default color, 0 if none is configured.
	 */
	public Integer getDefaultColor(){
		if(defaultColor == null){
			// Parsed as a decimal integer; a non-numeric option throws NumberFormatException.
			defaultColor = Integer.valueOf(getArrayOfOptions().containsKey(OPTIONS_KEY_DEFAULTCOLOR) ? getArrayOfOptions().get(OPTIONS_KEY_DEFAULTCOLOR) : "0");
		}
		return defaultColor;
	}

	public boolean isCustomLogin(){
		return !WPString.isNullOrEmpty(getCustomLogin());
	}

	public HashMap<String, String> getArrayOfOptions() {
		return arrayOfOptions;
	}

	public void setArrayOfOptions(HashMap<String, String> arrayOfOptions) {
		this.arrayOfOptions = arrayOfOptions;
	}

	public String getMyChartBrandName() {
		return MyChartBrandName;
	}

	public void setMyChartBrandName(String myChartBrandName) {
		MyChartBrandName = myChartBrandName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getLocationsArray() {
		return locations;
	}

	public String getLocationsString() {
		return locationString;
	}

	public void setLocations(String locationsString) {
		if (!WPString.isNullOrWhiteSpace(locationsString)) {
			// Parse the string into an array based on commas
			this.locationString = locationsString;
			// Empty entries are kept, e.g. "A, ,B" -> ["A","","B"].
			this.locations = locationsString.split(",");

			// Clean whitespace from before and after each entry
			for (int i = 0, length = this.locations.length; i < length; i++) {
				this.locations[i] = this.locations[i].trim();
			}
		} else {
			// Blank input leaves "" and a null array.
			this.locationString = "";
			this.locations = null;
		}
	}

	public String getOrgID() {
		return orgID;
	}

	public void setOrgID(String orgID) {
		this.orgID = orgID;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLoginIDLabel() {
		return loginIDLabel;
	}

	public void setLoginIDLabel(String loginIDLabel) {
		this.loginIDLabel = loginIDLabel;
	}

	public String getLoginPWLabel() {
		return loginPWLabel;
	}

	public void setLoginPWLabel(String loginPWLabel) {
		this.loginPWLabel = loginPWLabel;
	}

	public String getImageHandle() {
		return imageHandle;
	}

	public void setImageHandle(String imageHandle) {
		this.imageHandle = imageHandle;
	}

	public boolean isCustom() {
		return isCustom;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap data) {
		this.image = data;	
	}
	
	public void setDisabled(String nextText){
		// null gives false. Only "true", in any case, gives true.
		setDisabled(nextText == null ? false : Boolean.parseBoolean(nextText));
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isDisabled(){
		return disabled;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (orgID == null ? 0 : orgID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = this == obj;

		if (!result) {
			// Exact class match, so a subclass instance never equals a WebServer.
			result = (obj != null) && (getClass() == obj.getClass());
			if (result) {
				WebServer other = (WebServer) obj;
				result = orgID == null ? other.orgID == null : orgID.equals(other.orgID);
			}
		}

		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the reads in WebServer(Parcel). Bitmaps, the locations array
		// and cached option values are not written.
		dest.writeString(orgID);
		dest.writeString(name);
		dest.writeString(MyChartBrandName);
		dest.writeString(url);
		dest.writeString(imageHandle);
		dest.writeString(loginIDLabel);
		dest.writeString(loginPWLabel);
		dest.writeString(locationString);
		dest.writeSerializable(arrayOfOptions);
		// Two flags are written as one array; the reader allocates exactly two.
		dest.writeBooleanArray(new boolean[] { isCustom, disabled });
	}

	public Bitmap getLoginImage() {
		return loginImage;
	}

	public void setLoginImage(Bitmap loginImage) {
		this.loginImage = loginImage;
	}

	public static final Parcelable.Creator<WebServer> CREATOR = new Parcelable.Creator<WebServer>() {
		@Override
		public WebServer createFromParcel(Parcel source) {
			return new WebServer(source);
		}

		@Override
		public WebServer[] newArray(int size) {
			return new WebServer[size];
		}
	};

	public WebServer(Parcel in) {
		orgID = in.readString();
		name = in.readString();
		MyChartBrandName = in.readString();
		url = in.readString();
		imageHandle = in.readString();
		loginIDLabel = in.readString();
		loginPWLabel = in.readString();
		// Rebuilds the locations array from the string, since only the string is parceled.
		setLocations(in.readString());
		arrayOfOptions = (HashMap<String, String>) in.readSerializable();
		boolean[] bools = new boolean[2];
		in.readBooleanArray(bools);
		isCustom = bools[0];
		disabled = bools[1];
	}
}
