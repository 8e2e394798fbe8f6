/*
 * Holds the summary fields of one test result, filled from an XML response by parse and carried
 * between Android components as a Parcel. parse walks events up to endTag, matches element names
 * case-insensitively and sends each element's text to the matching setter, skipping names it does
 * not know. The Parcel constructor reads fields in exactly the order writeToParcel writes them:
 * five strings, one three-element boolean array, then the date as milliseconds. CREATOR rebuilds
 * instances through that constructor, so changing either side's order or count breaks unparceling.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.DateUtil;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/***
 * TestResultHeader contains all general information regarding a single test result
 */
public class TestResultHeader implements IParcelable {

	private String objectId;
	private String name;
	private String dat;
	private String orderedBy;
	private String status;
	private boolean isAbnormal;
	/**
	 * Filled from the IsResultTimeNull element and read back only through isDateOnly, not through
	 * a getter of its own name.
	 */
	private boolean isResultTimeNull;
	private boolean read;
	/**
	 * Stays null when no ResultDate element was parsed; it then travels through a Parcel as -1.
	 */
	private Date resultDate;
	
	
	/***
	 * Public Attribute setters and getters
	 */
	public void setObjectId(String objectId) { this.objectId = objectId; }
	public String getObjectId() { return objectId; }

	public void setName(String name) { this.name = name; }
	public String getName() { return name; }

	public void setDat(String dat) { this.dat = dat; }
	public String getDat() { return dat; }
	
	public void setOrderedBy(String orderedBy) { this.orderedBy = orderedBy; }
	public String getOrderedBy() { return orderedBy; }
	
	public void setStatus(String status) { this.status = status; }
	public String getStatus() { return status; }
		
	public void setIsAbnormal(boolean isAbnormal) { this.isAbnormal = isAbnormal; }
	public boolean getIsAbnormal() { return isAbnormal; }
	
	public void setIsResultTimeNull(boolean isResultTimeNull) { this.isResultTimeNull = isResultTimeNull; }
	public boolean isDateOnly() { return isResultTimeNull; }
	
	public void setRead(boolean read) { this.read = read; }
	public boolean getRead() { return read; }
	
	public void setResultDate(Date resultDate) { this.resultDate = resultDate; }
	public Date getResultDate() { return resultDate; }
	
	/***
	 * Constructors
	 */
	public TestResultHeader() { }
	/**
	 * Constructor used for unpacking parcel
	 * @param in is the parcel being unpacked
	 */
	public TestResultHeader(Parcel in) {
		// The length must equal the three booleans written in writeToParcel, because
		// Parcel.readBooleanArray rejects an array whose length differs from the stored one.
		boolean[] bools = new boolean[3];
		
		objectId = in.readString();
		name = in.readString();
		dat = in.readString();
		orderedBy = in.readString();
		status = in.readString();
		
		in.readBooleanArray(bools);
		isAbnormal = bools[0];
		isResultTimeNull = bools[1];
		read = bools[2];
		
		// -1 is the marker for a null date, so a stored -1 leaves resultDate null rather than one
		// millisecond before the epoch.
		long msDate = in.readLong();
		if(msDate != -1)
		    resultDate = new Date(msDate);
	}
	
	/***
	 * Parcelable Methods
	 */
	public int describeContents() { return 0; }
	/***
	 * Writes TestResultHeader data to parcel for consumption by newly created object
	 */
	public void writeToParcel(Parcel out, int flags) {		
		// Index order here must match the indices read back in the Parcel constructor: 0 abnormal,
		// 1 result-time-null, 2 read.
		boolean[] bools = new boolean[3];
		
		out.writeString(objectId);
		out.writeString(name);
		out.writeString(dat);
		out.writeString(orderedBy);
		out.writeString(status);
		
		bools[0] = isAbnormal;
		bools[1] = isResultTimeNull;
		bools[2] = read;
		out.writeBooleanArray(bools);
		
		out.writeLong(resultDate==null? -1 : resultDate.getTime());
	}
	/**
	 * Interface instance required for creation based on parcel data
	 */
	public static final Parcelable.Creator<TestResultHeader> CREATOR = new Parcelable.Creator<TestResultHeader>() {
		public TestResultHeader createFromParcel(Parcel source) {
			return new TestResultHeader(source);
		}
		public TestResultHeader[] newArray(int size) {
			return new TestResultHeader[size];
		}
	};
	
	
	/**
	 * The first next() moves off the event the caller left the parser on, and the loop runs until
	 * ResponseParser.hasMoreContent reports no more content for endTag; fields with no element
	 * keep their current values.
	 */
	public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
		int event = xpp.next();
		while (ResponseParser.hasMoreContent(xpp, event, endTag)) {
			if (event == XmlPullParser.START_TAG) {
				String tag = ResponseParser.getTagName(xpp);
				if (tag.equalsIgnoreCase("Name")) {
					setName(xpp.nextText());
				} else if (tag.equalsIgnoreCase("ObjectID")) {
					setObjectId(xpp.nextText());
				} else if (tag.equalsIgnoreCase("DAT")) {
					setDat(xpp.nextText());
				} else if (tag.equalsIgnoreCase("IsAbnormal")) {
					// Boolean.valueOf gives true only for "true" in any letter case, so empty or
					// other text sets false.
					setIsAbnormal(Boolean.valueOf(xpp.nextText()));
				} else if (tag.equalsIgnoreCase("IsResultTimeNull")) {
					setIsResultTimeNull(Boolean.valueOf(xpp.nextText()));
				} else if (tag.equalsIgnoreCase("OrderedBy")) {
					setOrderedBy(xpp.nextText());
				} else if (tag.equalsIgnoreCase("Read")) {
					setRead(Boolean.valueOf(xpp.nextText()));
				} else if (tag.equalsIgnoreCase("ResultDate")) {
					setResultDate(DateUtil.parseDate(xpp.nextText()));
				} else if (tag.equalsIgnoreCase("Status")) {
					setStatus(xpp.nextText());
				}
			}
			
			// nextText leaves the parser on the element's end tag, so this next() moves to the
			// following element; children of unknown elements are walked too.
			event = xpp.next();
		}	
	}
	
}
