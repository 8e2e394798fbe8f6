package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class representing a reason for why an appointment is being cancelled.
 */
public class CancelReason implements IParcelable
{
    //region IParcelable Helpers

    private String name;
    /**
     * Gets the name of the cancel reason.
     *
     * @return A String representing the name of the cancel reason.
     */
    public String getName()
    {
        return name;
    }
    /**
     * Sets the name of the cancel reason.
     *
     * @param name A String representing the name of the cancel reason.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    private String objectId;
    /**
     * Gets the object ID of the cancel reason.
     *
     * @return A String representing the object ID of the cancel reason.
     */
    public String getObjectId()
    {
        return objectId;
    }
    /**
     * Sets the object ID of the cancel reason.
     *
     * @param objectId A String representing the object ID of the cancel reason.
     */
    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }

    //endregion IParcelable Helpers

    //region General constructors

    /**
     * Default constructor.
     */
    public CancelReason()
    {

    }

    /**
     * Constructs a new CancelReason object from a parcel.
     *
     * @param in A Parcel object containing the data of the CancelReason to construct.
     */
    public CancelReason(Parcel in)
    {
        // Read order must match writeToParcel: name, then object ID. Either may be null, since
        // writeString and readString carry nulls through the round trip.
        setName(in.readString());
        setObjectId(in.readString());
    }

    //endregion

    //region IParcelable

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(getName());
        out.writeString(getObjectId());
    }

    public static final Parcelable.Creator<CancelReason> CREATOR
            = new Parcelable.Creator<CancelReason>()
    {
        public CancelReason createFromParcel(Parcel in)
        {
            return new CancelReason(in);
        }

        public CancelReason[] newArray(int size)
        {
            return new CancelReason[size];
        }
    };

    //endregion IParcelable

    //region IResultParser

    @Override
    public void parse(XmlPullParser parser, String expectedEndTag) throws XmlPullParserException, IOException
    {
        // Name and ObjectID match case-insensitively. Other elements are skipped until the
        // expected end tag. A field whose tag is absent keeps its prior value, which is null on a
        // new instance.
        int event = parser.next();
        while (ResponseParser.isNotEndTag(parser, event, expectedEndTag))
        {
            if (event == XmlPullParser.START_TAG)
            {
                String name = ResponseParser.getTagName(parser);
                if (name.equalsIgnoreCase("Name"))
                    setName(parser.nextText());
                else if (name.equalsIgnoreCase("ObjectID"))
                    setObjectId(parser.nextText());
            }

            event = parser.next();
        }
    }

    //endregion IResultParser

    //region Object Overrides

    @Override
    public String toString()
    {
        // The displayed text is the name alone, so this returns null when no Name was parsed or
        // parcelled.
        return getName();
    }

    //endregion Object Overrides
}
