package epic.mychart.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPList;
import epic.mychart.customobjects.WPParcelable;
import epic.mychart.customobjects.WPParcelableList;
import epic.mychart.utilities.WPXML;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents several appointments linked together.
 */
public class LinkedAppointments implements WPParcelable {

    // ***************************************
    // Attributes
    // ***************************************

    private boolean allowComments;
    /**
     * When true, CancelAppointmentActivity keeps the cancel button disabled until a reason is
     * chosen.
     */
    private boolean cancelReasonRequired;

    // The list of appointments
    private WPParcelableList<Appointment> linkedAppointments;
    /**
     * Null unless parsed or read from a parcel. CancelAppointmentActivity checks for null before
     * using it.
     */
    private WPParcelableList<CancelReason> cancelReasons;//The list of cancellation reasons, if necessary

    // ***************************************
    // Getters and Setters
    // ***************************************

    /**
     * Gets whether or not the user may enter comments
     * @return  True if the user may enter comments
     */
    public boolean allowComments() { return allowComments; }

    /**
     * Sets whether or not the user may enter comments
     * @param  allowComments Boolean value representing whether comments are allowed.
     */
    public void setAllowComments(boolean allowComments) { this.allowComments = allowComments; }

    /**
     * Returns the Linked Appointments list
     * @return  The Linked Appointments WPList object
     */
    public WPList<Appointment> getLinkedAppointments() { return linkedAppointments;}

    /**
     * Sets the Linked Appointments list
     * @param   list The Linked Appointments list
     */
    public void setLinkedAppointmets(WPParcelableList<Appointment> list) { linkedAppointments = list; }

    /**
     * Gets whether a cancellation reason is required
     * @return True if the cancellation reason is necessary
     */
    public boolean isCancelReasonRequired() { return cancelReasonRequired; }

    /**
     * Sets whether a cancellation reason is required
     * @param cancelReasonRequired True if the cancellation reason is necessary
     */
    public void setCancelReasonRequired(boolean cancelReasonRequired) { this.cancelReasonRequired = cancelReasonRequired; }

    /**
     * Gets the list of cancellation reasons.
     * @return  The list of cancellation reasons
     */
    public WPList<CancelReason> getCancelReasons() { return cancelReasons; }

    /**
     * Sets the list of cancellation reasons
     * @param reasons The list of cancellation reasons
     */
    public void setCancelReasons(WPParcelableList<CancelReason> reasons) { this.cancelReasons = reasons; }

    // ***************************************
    // Constructors
    // ***************************************


    /**
     * Creates a new instance of LinkedAppointments.
     */
    public LinkedAppointments() {}


    /**
     * Creates a new instance of LinkedAppointments by reading from a Parcel.
     */
    public LinkedAppointments(Parcel in)
    {
        // Parcel order: a three-flag boolean array, then the linked appointments bundle, then the
        // cancel reasons bundle when the third flag is set. It must match writeToParcel.
        boolean[] bools = new boolean[3];
        in.readBooleanArray(bools);
        setAllowComments(bools[0]);
        setCancelReasonRequired(bools[1]);
        setLinkedAppointmets(new WPParcelableList<Appointment>(in.readBundle()));
        if (bools[2])
            setCancelReasons(new WPParcelableList<CancelReason>(in.readBundle()));
    }


    // ***************************************
    // Overrides
    // ***************************************

    /**
    * For implementation of Parcelable
    */
    public int describeContents() { return 0; }

    /**
     * For implementation of Parcelable - splits the LinkedAppointments into the parcel.
     * @param out The parcel to put the LinkedAppointments in.
     * @param flags Parcel flags
     */
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeBooleanArray(new boolean[]{allowComments, cancelReasonRequired, cancelReasons != null});
        // The linked appointments list must be set before parceling, since toBundle is called on it.
        out.writeBundle(linkedAppointments.toBundle());
        if (cancelReasons != null)
            out.writeBundle(cancelReasons.toBundle());
    }

    /**
     * Implementation of the static Parcelable.Creator interface.
     * Reconstructs the LinkedAppointments from the Parcel and returns it.
     */
    public static final Parcelable.Creator<LinkedAppointments> CREATOR
            = new Parcelable.Creator<LinkedAppointments>() {

        // Creates a LinkedAppointments from the Parcel
        public LinkedAppointments createFromParcel(Parcel in)
        {
            return new LinkedAppointments(in);
        }

        // Creates an array of LinkedAppointments of specified size
        public LinkedAppointments[] newArray(int size)
        {
            return new LinkedAppointments[size];
        }
    };

    /**
     * For Parcelable, populates the linked appointments list from an xmlpullparser.
     * @param xpp XMLPullParser object with data.
     * @param name End tag name to look for when parsing.
     * @throws XmlPullParserException, IOException if XML data cannot be parsed.
     */
    public void parse(XmlPullParser xpp, String name) throws XmlPullParserException, IOException
    {
        // Track the event type.
        int eventType = xpp.next();

        // Parse until we reach the end tag
        while(WPXML.checkParseLoop(xpp, eventType, name))
        {
            if(eventType == XmlPullParser.START_TAG)
            {
                String elementName = WPXML.getElementNameWithoutNamespace(xpp);
                // Tag names are matched ignoring case, and unknown elements are skipped. Both
                // lists are parsed up to their closing tag. Reason items are tagged WPObject and
                // appointment items Appointment.
                if(elementName.equalsIgnoreCase("AllowComments"))
                    setAllowComments(Boolean.parseBoolean(xpp.nextText()));
                else if(elementName.equalsIgnoreCase("Appointments"))
                    linkedAppointments = WPXML.parseParcelableList(xpp, "Appointment", "Appointments", Appointment.class);
                else if(elementName.equalsIgnoreCase("CancelReasonRequired"))
                    setCancelReasonRequired(Boolean.parseBoolean(xpp.nextText()));
                else if(elementName.equalsIgnoreCase("CancelReasons"))
                    cancelReasons = WPXML.parseParcelableList(xpp, "WPObject", "CancelReasons", CancelReason.class);
            }

            // Moves past the current event, including the end tag left by nextText or a nested
            // list parse.
            eventType = xpp.next();
        }
    }
}
