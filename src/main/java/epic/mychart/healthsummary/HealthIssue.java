package epic.mychart.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Object for health issues
 */
public class HealthIssue implements WPParcelable
{
    private String name;
    private Date date;

    public HealthIssue() {
        // Starts as null and stays that way unless a Date element is parsed.
        date = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // A null date is written as -1, and the Parcel constructor reads that back as null.
        dest.writeLong(date == null ? -1 : date.getTime());
    }

    /**
     * Read order must match writeToParcel: name, then date. Here the date stays null on -1, as in
     * the no-arg constructor.
     */
    public HealthIssue(Parcel parcel) {
        name = parcel.readString();
        long dateTicks = parcel.readLong();
        // -1 marks a missing date
        if (dateTicks != -1)
            date = new Date(dateTicks);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public Date getDate()
    {
        return this.date;
    }

    /**
     * Parse from XML
     * @param parser XMLPullParser
     * @param endTag XMLPullParser.endTag
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Walks child elements until endTag. Names are matched case-insensitively with the
        // namespace stripped, and unknown elements are skipped.
        int event = parser.next();

        while (WPXML.checkParseLoop(parser, event, endTag)){
            if (event == XmlPullParser.START_TAG){
                String name = WPXML.getElementNameWithoutNamespace(parser);
                if (name.equalsIgnoreCase("Date")){
                    // nextText consumes the element's text and stops on its end tag, so the
                    // following next() moves past it.
                    this.setDate(WPDate.StringToDate(parser.nextText()));
                } else if (name.equalsIgnoreCase("Name")) {
                    this.setName(parser.nextText());
                }
            }
            event = parser.next();
        }
    }

    public static final Parcelable.Creator<HealthIssue> CREATOR = new Parcelable.Creator<HealthIssue>() {
        public HealthIssue createFromParcel(Parcel in) {
            return new HealthIssue(in);
        }

        public HealthIssue[] newArray(int size) {
            return new HealthIssue[size];
        }
    };
}
