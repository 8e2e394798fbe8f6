package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.utilities.ResponseParser;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Defines an appointment pool within an appointment.
 */
public class SlotAppointmentPool implements IParcelable
{
    ////////////////////
    // MEMBER VARIABLES
    ////////////////////

    private int index;         // The index of the pool
    private ArrayList<SlotAppointmentPoolOption> options;   // The pool options of the pool

    ////////////////////
    // CONSTRUCTORS
    ////////////////////

    /**
     * Default constructor
     */
    public SlotAppointmentPool()
    {
        super();
    }

    /**
     * Parcelable object constructor
     * @param in The object used to reconstruct the class
     */
    public SlotAppointmentPool(Parcel in)
    {
        // Must mirror writeToParcel: index first, then the typed list of options.
        index = in.readInt();
        // A new list is always created, so options is non-null after unparceling.
        options = new ArrayList<>();
        in.readTypedList(options, SlotAppointmentPoolOption.CREATOR);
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
        // The Parcel constructor depends on this order; add new fields at the same position on
        // both sides.
        dest.writeInt(index);
        dest.writeTypedList(options);
    }

    /**
     * Parcelable object constructor.  Required method
     */
    public static final Parcelable.Creator<SlotAppointmentPool> CREATOR
            = new Parcelable.Creator<SlotAppointmentPool>() {
        public SlotAppointmentPool createFromParcel(Parcel in) {
            return new SlotAppointmentPool(in);
        }

        public SlotAppointmentPool[] newArray(int size) {
            return new SlotAppointmentPool[size];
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
        // Step past the opening tag; Index and Options may come in either order, and a second
        // Options element replaces the first.
        int currentEventType = parser.next();
        while (XmlUtils.isInsideElement(parser, currentEventType, endTag))
        {
            if(currentEventType == XmlPullParser.START_TAG)
            {
                String elementName = XmlUtils.getLocalName(parser);

                if(elementName.equals("Index"))
                    setIndex(parser.nextText());
                else if(elementName.equals("Options"))
                    options = ResponseParser.parseList(parser, "SlotAppointmentPoolOption", "Options", SlotAppointmentPoolOption.class).getItems();
            }

            currentEventType = parser.next();
        }

        // List Initialization
        if(options == null) options = new ArrayList<>(0);
    }

    ///////////////////
    // GETTER / SETTER METHODS
    ///////////////////

    public int getIndex() {
        return index;
    }

    /**
     * Integer.parseInt throws NumberFormatException on empty or non-numeric text, which propagates
     * out of parse.
     */
    private void setIndex(String index) {
        this.index = Integer.parseInt(index);
    }

    /**
     * Null only when the object came from the default constructor and was never parsed.
     */
    public ArrayList<SlotAppointmentPoolOption> getOptions() {
        return options;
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
        String elementName = "SlotAppointmentPool";
        builder.append(XmlUtils.openTag(elementName))
            .append(XmlUtils.buildSimpleElement("Index", Integer.toString(index)))
            .append(XmlUtils.openTag("Options"));

        // options must be non-null here; a default-constructed, unparsed pool would fail at this
        // loop.
        for (SlotAppointmentPoolOption option : options)
            option.toXML(builder);

        builder.append(XmlUtils.closingTag("Options"))
            .append(XmlUtils.closingTag(elementName));
    }
}
