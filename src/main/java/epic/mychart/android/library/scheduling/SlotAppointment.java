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
 * Defines an appointment within a slot.
 */
public class SlotAppointment implements IParcelable
{
    ////////////////////
    // MEMBER VARIABLES
    ////////////////////

    private int index;         // The index of the appointment
    private ArrayList<SlotAppointmentPool> pools;   // The pools of the appointment

    ////////////////////
    // CONSTRUCTORS
    ////////////////////

    /**
     * Default constructor
     */
    public SlotAppointment()
    {
        super();
    }

    /**
     * Parcelable object constructor
     * @param in The object used to reconstruct the class
     */
    public SlotAppointment(Parcel in)
    {
        // Read in the same order writeToParcel writes them: index first, then the typed pool list.
        index = in.readInt();
        // A fresh list is created for readTypedList to fill, so pools is non-null after
        // unparceling.
        pools = new ArrayList<>();
        in.readTypedList(pools, SlotAppointmentPool.CREATOR);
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
        // This order fixes the parcel layout; the Parcel constructor must read index before pools.
        dest.writeInt(index);
        dest.writeTypedList(pools);
    }

    /**
     * Parcelable object constructor.  Required method
     */
    public static final Parcelable.Creator<SlotAppointment> CREATOR
            = new Parcelable.Creator<SlotAppointment>() {
        public SlotAppointment createFromParcel(Parcel in) {
            return new SlotAppointment(in);
        }

        public SlotAppointment[] newArray(int size) {
            return new SlotAppointment[size];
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
        // Step past the opening tag; Index and Pools are accepted in either order, and a repeated
        // Pools replaces the earlier list.
        int currentEventType = parser.next();
        while (XmlUtils.isInsideElement(parser, currentEventType, endTag))
        {
            if(currentEventType == XmlPullParser.START_TAG)
            {
                String elementName = XmlUtils.getLocalName(parser);

                if(elementName.equals("Index"))
                    setIndex(parser.nextText());
                else if(elementName.equals("Pools"))
                    pools = ResponseParser.parseList(parser, "SlotAppointmentPool", "Pools", SlotAppointmentPool.class).getItems();
            }

            currentEventType = parser.next();
        }

        // List Initialization
        if(pools == null) pools = new ArrayList<>(0);
    }

    ///////////////////
    // GETTER / SETTER METHODS
    ///////////////////

    public int getIndex() {
        return index;
    }

    /**
     * A missing or non-numeric Index makes Integer.parseInt throw NumberFormatException, ending
     * the parse.
     */
    private void setIndex(String index) {
        this.index = Integer.parseInt(index);
    }

    /**
     * Non-null after parse or unparceling; still null after the default constructor alone.
     */
    public ArrayList<SlotAppointmentPool> getPools() {
        return pools;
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
        String elementName = "SlotAppointment";
        builder.append(XmlUtils.openTag(elementName))
            .append(XmlUtils.buildSimpleElement("Index", Integer.toString(index)))
            .append(XmlUtils.openTag("Pools"));

        // pools must be non-null here, so call toXML only on an instance that was parsed or
        // unparceled.
        for (SlotAppointmentPool pool : pools)
            pool.toXML(builder);

        builder.append(XmlUtils.closingTag("Pools"))
            .append(XmlUtils.closingTag(elementName));
    }
}
