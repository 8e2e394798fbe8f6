package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.utilities.ResponseParser;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Defines an appointment slot.
 */
public class Slot implements IParcelable
{
    ////////////////////
    // MEMBER VARIABLES
    ////////////////////

    private Date date;         // The date of the slot
    private Date time;         // The start time of the slot
    private int length;         // The length of the slot
    private ArrayList<SlotAppointment> appointments;   // The list of slot appointments

    ////////////////////
    // CONSTRUCTORS
    ////////////////////

    /**
     * Default constructor
     */
    public Slot()
    {
        super();
    }

    /**
     * Parcelable object constructor
     * @param in The object used to reconstruct the class
     */
    public Slot(Parcel in)
    {
        // Fields are read in exactly the order writeToParcel writes them; changing one side
        // requires changing the other.
        long value;

        value = in.readLong();
        // Long.MIN_VALUE marks a null date, so any other timestamp, including a negative one,
        // survives.
        if (value != Long.MIN_VALUE)
            date = new Date(value);
        value = in.readLong();
        if (value != Long.MIN_VALUE)
            time = new Date(value);
        length = in.readInt();
        // A fresh list is created for readTypedList to fill.
        appointments = new ArrayList<>();
        in.readTypedList(appointments, SlotAppointment.CREATOR);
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
        // Null dates are written as Long.MIN_VALUE, which the Parcel constructor turns back into null.
        dest.writeLong((date == null) ? Long.MIN_VALUE : date.getTime());
        dest.writeLong((time == null) ? Long.MIN_VALUE : time.getTime());
        dest.writeInt(length);
        dest.writeTypedList(appointments);
    }

    /**
     * Parcelable object constructor.  Required method
     */
    public static final Parcelable.Creator<Slot> CREATOR
            = new Parcelable.Creator<Slot>() {
        public Slot createFromParcel(Parcel in) {
            return new Slot(in);
        }

        public Slot[] newArray(int size) {
            return new Slot[size];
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
        // Step past the opening tag, then handle each child start tag until checkParseLoop sees
        // endTag.
        int currentEventType = parser.next();
        while (XmlUtils.isInsideElement(parser, currentEventType, endTag))
        {
            if(currentEventType == XmlPullParser.START_TAG)
            {
                String elementName = XmlUtils.getLocalName(parser);

                if (elementName.equals("Date"))
                    setDate(parser.nextText());
                else if (elementName.equals("Time"))
                    setTime(parser.nextText());
                else if (elementName.equals("Length"))
                    setLength(parser.nextText());
                else if (elementName.equals("Appointments"))
                    appointments = ResponseParser.parseList(parser, "SlotAppointment", "Appointments", SlotAppointment.class).getItems();
            }

            currentEventType = parser.next();
        }

        // List Initialization
        if(appointments == null) appointments = new ArrayList<>(0);
    }

    ///////////////////
    // GETTER / SETTER METHODS
    ///////////////////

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
     * An empty or non-numeric Length makes Integer.parseInt throw NumberFormatException, which
     * propagates out of parse.
     */
    private void setLength(String length) {
        this.length = Integer.parseInt(length);
    }

    public ArrayList<SlotAppointment> getAppointments() {
        return appointments;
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
        // Writes Date, Time and Length, then an Appointments element holding each SlotAppointment,
        // matching the tags that parse reads.
        String elementName = "Slot";
        builder.append(XmlUtils.openTag(elementName))
            .append(XmlUtils.buildSimpleElement("Date", DateUtil.formatDateWithType(null, date, DateUtil.DateFormatType.SERVER_DATE)))
            .append(XmlUtils.buildSimpleElement("Time", DateUtil.formatDateWithType(null, time, DateUtil.DateFormatType.SERVER_TIME)))
            .append(XmlUtils.buildSimpleElement("Length", Integer.toString(length)))
            .append(XmlUtils.openTag("Appointments"));

        // appointments must be non-null here. That holds after parse or unparceling, but not after
        // the default constructor alone.
        for (SlotAppointment sa : appointments)
            sa.toXML(builder);

        builder.append(XmlUtils.closingTag("Appointments"))
            .append(XmlUtils.closingTag(elementName));
    }
}
