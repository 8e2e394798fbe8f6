/*
 * Holds an immunization's name and the dates it was given. parse reads these from XML, and
 * writeToParcel and the Parcel constructor carry them across a Parcel. In the Parcel the name
 * comes first, then the date count, then the dates as millisecond longs. The reader uses the count
 * to size the array before reading it.
 */
package epic.mychart.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Immunization implements WPParcelable  {
	private String name;

	private List<Date> dates;
	
	public Immunization()
	{
		// Starting with an empty list keeps dates non-null for writeToParcel and for adapters
		// before parse runs.
		dates = new ArrayList<Date>(0);
	}
	
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	
	public void setDates(List<Date> dates) { this.dates = dates; }
	public List<Date> getDates() { return dates; }
	
	public void parse(XmlPullParser parser, String parentName) throws XmlPullParserException, IOException {
		int xmlEvent = parser.next();

		while(WPXML.checkParseLoop(parser, xmlEvent, parentName)) {
			if (xmlEvent == XmlPullParser.START_TAG) {
				// Any namespace prefix is removed and names are compared ignoring case.
				String elementName = WPXML.getElementNameWithoutNamespace(parser);

				if (elementName.equalsIgnoreCase("Name")) {
					setName(parser.nextText());
				}
				else if (elementName.equalsIgnoreCase("Dates")) {
					// The inner loop starts on the Dates start tag and runs until Dates closes,
					// keeping only dateTime children. The outer loop then moves past that end tag.
					List<Date> dates = new ArrayList<Date>();
					
					while(WPXML.checkParseLoop(parser, xmlEvent, "Dates"))
					{
						if (xmlEvent == XmlPullParser.START_TAG)
						{
							elementName = WPXML.getElementNameWithoutNamespace(parser);
							
							if(elementName.equalsIgnoreCase("dateTime"))
							{
								String dateString = parser.nextText();
								// Each dateTime text is converted by WPDate.StringToDate and added
								// in document order.
								Date date = WPDate.StringToDate(dateString);
								dates.add(date);
							}
						}
						
						xmlEvent = parser.next();
					}
					
					// A later Dates element replaces the list rather than adding to it.
					setDates(dates);
				}
			}
			xmlEvent = parser.next();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		// The count is written separately because readLongArray needs an array of the same length
		// prepared in advance.
		dest.writeInt(dates.size());
		
		long[] writeDates = new long[dates.size()];
		int cnt = 0;
		for (Date date : dates)
		{
			// Each Date is stored as epoch milliseconds; for example, new Date(0) is written as 0
			// and read back as new Date(0).
			writeDates[cnt++] = date.getTime();
		}
		
		dest.writeLongArray(writeDates);
	}
	
	public static final Parcelable.Creator<Immunization> CREATOR
    		= new Parcelable.Creator<Immunization>() {
		@Override
		public Immunization createFromParcel(Parcel source) {
			return new Immunization(source);
		}

		@Override
		public Immunization[] newArray(int size) {
			return new Immunization[size];
		}
	};
	
	public Immunization(Parcel in)
	{
		name = in.readString();
		int length = in.readInt();
		
		long[] readDates = new long[length];
		in.readLongArray(readDates);
		
		dates = new ArrayList<Date>(readDates.length);
		
		for (long dateMillis : readDates)
		{
			dates.add(new Date(dateMillis));
		}
	}
}
