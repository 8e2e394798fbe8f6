/*
 * Models the appointments linked to one appointment, the cancel reasons offered for them, and two
 * flags: whether comments are allowed and whether a cancel reason is required. buildRequest
 * produces the XML request body, parse fills the object from the response, and writeToParcel and
 * the Parcel constructor move it between Android components. The parcel layout is a two-element
 * boolean array, then one bundle for the appointment list and one for the cancel reasons, and both
 * sides must keep that order.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.customobjects.ParcelableList;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LinkedAppointments implements IParcelable
{
	//region Variables and Properties

    private boolean allowComments;
    /**
     * Returns true if the patient has the ability to add comments to a linked appointment
     *
     * @return A boolean
     */
    public boolean getAllowComments()
    {
        return allowComments;
    }
    /**
     * Enables the patient to add comments to a linked appointment
     *
     * @param allowComments The boolean that determines if users can comment on linked
     *                      appointments
     */
    public void setAllowComments(boolean allowComments)
    {
        this.allowComments = allowComments;
    }

    /**
     * Stored as a ParcelableList so it can be written to a bundle, but the getter exposes it only
     * as an ObjectList.
     */
    private ParcelableList<Appointment> appointments;
    public ObjectList<Appointment> getAppointments()
    {
        return appointments;
    }
    public void setAppointments(ParcelableList<Appointment> appointments)
    {
        this.appointments = appointments;
    }

    private boolean cancelReasonRequired;
    public boolean isCancelReasonRequired()
    {
        return cancelReasonRequired;
    }
    public void setCancelReasonRequired(boolean cancelReasonRequired)
    {
        this.cancelReasonRequired = cancelReasonRequired;
    }


    private ParcelableList<CancelReason> cancelReasons;
    public ObjectList<CancelReason> getCancelReasons()
    {
        return cancelReasons;
    }
    public void setCancelReasons(ParcelableList<CancelReason> cancelReasons)
    {
        this.cancelReasons = cancelReasons;
    }

	//endregion Variables and Properties

    //region Constructors

    public LinkedAppointments()
    {

    }

    /**
     * Reads in writeToParcel's order: the flags array of length 2 (allowComments, then
     * cancelReasonRequired), the appointments bundle, then the cancel reasons bundle.
     */
    public LinkedAppointments(Parcel in)
    {
        boolean[] boolArray = new boolean[2];
        in.readBooleanArray(boolArray);
        setAllowComments(boolArray[0]);
        setCancelReasonRequired(boolArray[1]);
        ParcelableList<Appointment> appointments = new ParcelableList<Appointment>(in.readBundle());
        setAppointments(appointments);
        ParcelableList<CancelReason> cancelReasons = new ParcelableList<CancelReason>(in.readBundle());
        setCancelReasons(cancelReasons);
    }

    //endregion Constructors

    //region IParcelable

    public static final Parcelable.Creator<LinkedAppointments> CREATOR = new Parcelable.Creator<LinkedAppointments>()
    {
        public LinkedAppointments createFromParcel(Parcel in)
        {
            return new LinkedAppointments(in);
        }

        public LinkedAppointments[] newArray(int size)
        {
            return new LinkedAppointments[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeBooleanArray(new boolean[]{allowComments, cancelReasonRequired});
        // Both lists must have been set, by parse or the setters, before parcelling, since
        // toBundle is called on each of them.
        out.writeBundle(appointments.toBundle());
        out.writeBundle(cancelReasons.toBundle());

    }

    //endregion IParcelable

    //region IResultParser

    @Override
    public void parse(XmlPullParser parser, String expectedEndTag) throws XmlPullParserException, IOException
    {
        int event = parser.next();
        // Tag names are matched ignoring case; start tags not listed are stepped through without
        // effect until the closing expectedEndTag.
        while (ResponseParser.isNotEndTag(parser, event, expectedEndTag))
        {
            if (event == XmlPullParser.START_TAG)
            {
                String name = ResponseParser.getTagName(parser);
                // Boolean.parseBoolean gives true only for "true" in any case; any other text
                // gives false.
                if (name.equalsIgnoreCase("AllowComments"))
                    setAllowComments(Boolean.parseBoolean(parser.nextText()));
                else if (name.equalsIgnoreCase("Appointments"))
                {
                    // Each Appointments element replaces any earlier list with a fresh one, whose
                    // items are read from the Appointment elements inside Appointments.
                    appointments = new ParcelableList<Appointment>();
                    appointments.setObjectList(ResponseParser.parseList(parser, "Appointment", "Appointments", Appointment.class).getItems());
                }
                else if (name.equalsIgnoreCase("CancelReasonRequired"))
                    setCancelReasonRequired(Boolean.parseBoolean(parser.nextText()));
                else if (name.equalsIgnoreCase("CancelReasons"))
                {
                    cancelReasons = new ParcelableList<CancelReason>();
                    // Cancel reasons arrive as WPObject elements inside CancelReasons, and each is
                    // parsed into a CancelReason.
                    cancelReasons.setObjectList(ResponseParser.parseList(parser, "WPObject", "CancelReasons", CancelReason.class).getItems());
                }
            }

            event = parser.next();
        }
    }

    //endregion IResultParser

    /**
     * The request for the appointments linked to the given appointment (and the cancel reasons),
     * at the appointment's organization.
     */
    public static String buildRequest(String appointmentKey, OrganizationInfo organizationInfo) throws IOException
    {
        // A null organization falls back to a default OrganizationInfo, so IsExternal and OrgID
        // then come from its default values.
        if (organizationInfo == null)
        {
            organizationInfo = new OrganizationInfo();
        }
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2018_Service);
        writer.startUtf8Document();
        // For key "A1" at an external organization, the body is a LinkedAppointmentsRequest
        // element holding AppointmentKey A1, IsExternal true and OrgID, in that order.
        writer.startTag("LinkedAppointmentsRequest");
        writer.writeTextElement("AppointmentKey", appointmentKey);
        writer.writeTextElement("IsExternal", Boolean.toString(organizationInfo.isExternal()));
        writer.writeTextElement("OrgID", organizationInfo.getOrganizationID());
        writer.endTag("LinkedAppointmentsRequest");
        writer.endDocument();
        return writer.toString();
    }
}
