package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A {@link Parcelable} class holding information for the cancel reasons that the patient can choose from when canceling the appointment
 *
 */

public class CancelReason implements IParcelable {
    // XML tag constant strings
    private static final String NAME_TAG = "Name";
    /**
     * Tag names are compared ignoring case, so "objectid" or "OBJECTID" also match.
     */
    private static final String OBJECTID_TAG = "ObjectID";

    // Member variables
    private String m_objectId;
    private String m_name;

    /**
     * Constructor for the CancelReason class; it initialize an empty instance of CancelReason
     *
     */
    public CancelReason() {
        // Both fields stay null until XML, a Parcel or the setters fill them.
        super();

    }

    /**
     * Reads the relevant information that needs to be used when we cancel an appointment from the XML
     *
     * @param xpp the XmlPullParser instance holding the data read from the server
     * @param endTag the name of the XML tag we need to read until we stop reading
     * @throws IOException reading from the XmlPullParser instance before the end of the element was reached
     * @throws XmlPullParserException there was an error in the XML returning from the server
     */
    @Override
    public void parse(XmlPullParser xpp, String endTag) throws IOException, XmlPullParserException {
        int it = xpp.next();
        while (XmlUtils.isInsideElement(xpp, it, endTag)) {
            // Other elements inside the reason are skipped. A later Name or ObjectID overwrites an
            // earlier one.
            if (it == XmlPullParser.START_TAG) {
                // Parse apart the information in a specific form
                String tagName = XmlUtils.getLocalName(xpp);

                if (tagName.equalsIgnoreCase(NAME_TAG))
                {
                    setName(xpp.nextText());
                }
                else if (tagName.equalsIgnoreCase(OBJECTID_TAG))
                {
                    setObjectId(xpp.nextText());
                }
            }

            it = xpp.next();
        }
    }

    /**
     *
     * @return the objectId of the cancel reason
     */
    public String getObjectId() {
        return m_objectId;
    }

    /**
     * Set the objectId of the cancel reason
     * @param objectId the objectId represents the ID of this item
     */
    public void setObjectId(String objectId) {
        m_objectId = objectId;
    }

    /**
     *
     * @return the integer constant describing the contents of a parcel with this object
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     *
     * @return the name of the cancel reason
     */
    public String getName() {
        return m_name;
    }

    /**
     * Set the name of the cancel reason
     * @param name the name describes this particular type of cancel reason
     */
    public void setName(String name) {
        m_name = name;
    }

    /**
     * Initializes a CancelReason from a Parcel; here's where we read from the information stored in the parcel
     * @param source the Parcel holding the information for the cancel reason
     */
    public CancelReason(Parcel source) {
        // read from the parcel
        this.setName(source.readString());
        // Read after the name, matching the order used by writeToParcel.
        this.setObjectId(source.readString());
    }

    /**
     * Writes the information of the cancel reason to a parcel
     *
     * @param dest this is where we write the information to
     * @param flags integer describing the flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // write the information to the parcel
        dest.writeString(this.getName());
        // Written after the name, so this method and the Parcel constructor must change together.
        dest.writeString(this.getObjectId());
    }

    public static final Creator<CancelReason> CREATOR = new Creator<CancelReason>() {
        @Override
        public CancelReason createFromParcel(Parcel source) {
            return new CancelReason(source);
        }

        @Override
        public CancelReason[] newArray(int size) {
            return new CancelReason[size];
        }
    };

    @Override
    public String toString() {
        // May return null when no Name element was read.
        return this.getName();
    }

}
