package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Defines an appointment pool option within a pool.
 */
public class SlotAppointmentPoolOption implements IParcelable
{
    ////////////////////
    // MEMBER VARIABLES
    ////////////////////

    private int line;         // The appointment line
    private String VisitTypeID;         // The visit type id
    private Date date;         // The date of the appointment
    private Date time;         // The start time of the appointment
    private int length;         // The length of the appointment
    /**
     * Final and created in the default constructor, so parse fills this one object in place and
     * never replaces it.
     */
    private final Resource resource; // The slot schedulable resources

    ////////////////////
    // CONSTRUCTORS
    ////////////////////

    /**
     * Default constructor
     */
    public SlotAppointmentPoolOption()
    {
        super();
        // parse calls resource.parse directly, so resource must exist before parsing starts.
        resource = new Resource();
    }

    /**
     * Parcelable object constructor
     * @param in The object used to reconstruct the class
     */
    public SlotAppointmentPoolOption(Parcel in)
    {
        long dateVal;

        // Fields are read in the order writeToParcel writes them: line, VisitTypeID, date, time,
        // length, resource.
        line = in.readInt();
        VisitTypeID = in.readString();
        dateVal = in.readLong();
        // Long.MIN_VALUE marks null, so any other timestamp, including a negative one, survives.
        if (dateVal != Long.MIN_VALUE)
            date = new Date(dateVal);
        dateVal = in.readLong();
        if (dateVal != Long.MIN_VALUE)
            time = new Date(dateVal);
        length = in.readInt();
        // The Resource class loader is passed so the nested parcelable can be rebuilt.
        resource = in.readParcelable(Resource.class.getClassLoader());
    }

    ////////////////////
    // WPPARCELABLE METHODS
    ////////////////////

    /**
     * Returns 0.  Required function
     * @return Object content description to known special values'
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Write the current data into a parcel object
     * @param dest Parcelable object
     * @param flags Additional parcel option flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(line);
        dest.writeString(VisitTypeID);
        // A null date or time is written as Long.MIN_VALUE and read back as null.
        dest.writeLong((date == null) ? Long.MIN_VALUE : date.getTime());
        dest.writeLong((time == null) ? Long.MIN_VALUE : time.getTime());
        dest.writeInt(length);
        // Resource is written last, matching the Parcel constructor, which reads it last.
        dest.writeParcelable(resource, flags);
    }

    /**
     * Parcelable object constructor.  Required method
     */
    public static final Parcelable.Creator<SlotAppointmentPoolOption> CREATOR
            = new Parcelable.Creator<SlotAppointmentPoolOption>() {
        public SlotAppointmentPoolOption createFromParcel(Parcel in) {
            return new SlotAppointmentPoolOption(in);
        }

        public SlotAppointmentPoolOption[] newArray(int size) {
            return new SlotAppointmentPoolOption[size];
        }
    };

    /**
     * Parses the given xml stream for data and fills the current elements
     * @param parser Object containing XML
     * @param endTag The current list's parent tag
     * @throws IOException Problem reading xml document
     * @throws XmlPullParserException XML format issue
     */
    @Override
    public void parse(XmlPullParser parser, String endTag) throws  IOException, XmlPullParserException
    {
        // Step past the opening tag. No list needs defaulting afterwards, because the only nested
        // object already exists.
        int currentEventType = parser.next();
        while (XmlUtils.isInsideElement(parser, currentEventType, endTag))
        {
            if(currentEventType == XmlPullParser.START_TAG)
            {
                String elementName = XmlUtils.getLocalName(parser);

                if (elementName.equals("Line"))
                    setLine(parser.nextText());
                else if (elementName.equals("VisitTypeID"))
                    setVisitTypeID(parser.nextText());
                else if (elementName.equals("Date"))
                    setDate(parser.nextText());
                else if (elementName.equals("Time"))
                    setTime(parser.nextText());
                else if (elementName.equals("Length"))
                    setLength(parser.nextText());
                else if (elementName.equals("Resource"))
                    resource.parse(parser, "Resource");
            }

            currentEventType = parser.next();
        }
    }

    ///////////////////
    // GETTER / SETTER METHODS
    ///////////////////

    public int getLine() {
        return line;
    }

    /**
     * Unparsable text becomes -1 rather than throwing, unlike Length. For example, "7" gives 7 and
     * "abc" gives -1.
     */
    private void setLine(String line) {
        try {
            this.line = Integer.parseInt(line);
        }
        catch (java.lang.NumberFormatException e) {
            this.line = -1;
        }
    }

    public String getVisitTypeID() {
        return VisitTypeID;
    }

    /**
     * Stored exactly as received, with no trimming or null check.
     */
    private void setVisitTypeID(String visitTypeID) {
        VisitTypeID = visitTypeID;
    }

    public Date getDate() {
        return date;
    }

    private void setDate(String date) {
        this.date = DateUtil.parseDate(date, DateUtil.DateFormatType.SERVER_DATE);
    }

    public Date getTime() {
        return time;
    }

    private void setTime(String time) {
        this.time = DateUtil.parseDate(time, DateUtil.DateFormatType.SERVER_TIME);
    }

    public int getLength() {
        return length;
    }

    /**
     * Unlike setLine, an empty or non-numeric Length throws NumberFormatException out of parse.
     */
    private void setLength(String length) {
        this.length = Integer.parseInt(length);
    }

    public Resource getResource() {
        return resource;
    }

    /////////////////
    // XML METHODS
    /////////////////

    /**
     * Collapses the needed data into an xml string
     * @param builder String builder
     */
    public void toXML(StringBuilder builder)
    {
        String elementName = "SlotAppointmentPoolOption";
        builder.append(XmlUtils.openTag(elementName))
            .append(XmlUtils.buildSimpleElement("Line", Integer.toString(line)))
            .append(XmlUtils.buildSimpleElement("VisitTypeID", VisitTypeID))
            .append(XmlUtils.buildSimpleElement("Date", DateUtil.formatDateWithType(null, date, DateUtil.DateFormatType.SERVER_DATE)))
            .append(XmlUtils.buildSimpleElement("Time", DateUtil.formatDateWithType(null, time, DateUtil.DateFormatType.SERVER_TIME)))
            .append(XmlUtils.buildSimpleElement("Length", Integer.toString(length)));

        // The Resource element is nested inside this option, after Length.
        resource.toXML(builder);

        builder.append(XmlUtils.closingTag(elementName));
    }
}
