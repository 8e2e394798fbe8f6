package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that contains information about a bill account
 */
public class Account implements IParcelable
{
	/**
	 * Every field may stay null when its tag is absent from the parsed XML.
	 */
	private String id;
	private String patientName;
	private String serviceAreaId;
	private String serviceAreaName;

	// used for string comparison when parsing XML
	private static final String STR_PATIENT_NAME = "patientname";
	/**
	 * Tags are lowercased with Locale.US before comparison, so these constants must stay lowercase
	 * and matching ignores case.
	 */
	private static final String STR_ID = "id";
	private static final String STR_SERVICE_AREA_NAME = "serviceareaname";
	private static final String STR_SERVICE_AREA_ID = "serviceareaid";

	//region XML Parsing

	@Override
	@SuppressWarnings("deprecation")
	public void parse(XmlPullParser xmlParser, String parentTag) throws IOException, XmlPullParserException
	{
		String currentTag;

		// Pull the first tag
		int eventType = xmlParser.next();

		// The loop runs until the parser leaves parentTag. Non-start events and unrecognised tags
		// are skipped.
		while (XmlUtils.isInsideElement(xmlParser, eventType, parentTag))
		{
			// Only process start tags
			if (eventType != XmlPullParser.START_TAG)
			{
				eventType = xmlParser.next();
				continue;
			}

			// Get the tag name
			currentTag = XmlUtils.getLocalName(xmlParser).toLowerCase(Locale.US);

			// Process tag
			if (currentTag.equals(STR_PATIENT_NAME))
			{
				// nextText consumes up to the matching end tag, so the next() below moves past
				// this element.
				setPatientName(xmlParser.nextText());
			}
			else if (currentTag.equals(STR_ID))
			{
				setId(xmlParser.nextText());
			}
			else if (currentTag.equals(STR_SERVICE_AREA_NAME))
			{
				setServiceAreaName(xmlParser.nextText());
			}
			else if (currentTag.equals(STR_SERVICE_AREA_ID))
			{
				setServiceAreaId(xmlParser.nextText());
			}

			// Pull next tag
			eventType = xmlParser.next();
		}
	}

	//endregion

	public String getId() {
		return id;
	}

	public String getPatientName() {
		return patientName;
	}

	public String getServiceAreaName() {
		return serviceAreaName;
	}

	/**
	 * Sets the id of this account
	 * @param Id
	 */
	public void setId(String Id) {
		this.id = Id;
	}

	/**
	 * Sets the patient name for this account
	 * @param PatientName
	 */
	public void setPatientName(String PatientName) {
		this.patientName = PatientName;
	}

	/**
	 * Sets the service area id of this account
	 * @param ServiceAreaId
	 */
	public void setServiceAreaId(String ServiceAreaId) {
		this.serviceAreaId = ServiceAreaId;
	}

	/**
	 * Sets the service area name of this account
	 * @param ServiceAreaName
	 */
	public void setServiceAreaName(String ServiceAreaName) {
		this.serviceAreaName = ServiceAreaName;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor.
		dest.writeString(id);
		dest.writeString(patientName);
		dest.writeString(serviceAreaId);
		dest.writeString(serviceAreaName);
	}

	/**
	 * Parcel constructor.
	 * @param source
	 */
	public Account(Parcel source) {
		this.id = source.readString();
		this.patientName = source.readString();
		this.serviceAreaId = source.readString();
		this.serviceAreaName = source.readString();
	}

	/**
	 * Empty constructor.
	 */
	public Account() {}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Returns the id alone, which is null if no id tag was parsed.
		return this.id;
	}

	/**
	 * Used to regenerate the Account object.
	 */
	public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
		public Account createFromParcel(Parcel in) {
			return new Account(in);
		}

		public Account[] newArray(int size) {
			return new Account[size];
		}
	};
}
