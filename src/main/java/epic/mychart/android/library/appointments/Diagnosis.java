package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class representing a diagnosis of a procedure used for scheduling appointments.
 */
public class Diagnosis implements IParcelable
{
    //region IParcelable Helpers

    private String name;
    /**
     * Sets the name of the diagnosis.
     *
     * @param name A String representing the name of the diagnosis.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    private String objectId;
    /**
     * Sets the object Id of the diagnosis.
     *
     * @param objectId A String representing the object id of the diagnosis.
     */
    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }

    //endregion IParcelable Helpers

    //region General Constructors

    /**
     * Default constructor.
     */
    public Diagnosis()
    {

    }

    /**
     * Constructs a new Diagnosis object from a parcel.
     *
     * @param in A Parcel object containing the data of the Diagnosis to construct.
     */
    public Diagnosis(Parcel in)
    {
        // Read order must match writeToParcel: name, then objectId. Nulls survive the round trip.
        name = in.readString();
        objectId = in.readString();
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
        out.writeString(name);
        out.writeString(objectId);
    }

    public static Parcelable.Creator<Diagnosis> CREATOR = new Parcelable.Creator<Diagnosis>()
    {
        public Diagnosis createFromParcel(Parcel in)
        {
            return new Diagnosis(in);
        }

        public Diagnosis[] newArray(int size)
        {
            return new Diagnosis[size];
        }
    };

    //endregion IParcelable

    //region IResultParser

    @Override
    public void parse(XmlPullParser parser, String expectedEndTag) throws XmlPullParserException, IOException
    {
        // Name and ObjectID match case-insensitively, and any other element is skipped until the
        // expected end tag. An absent tag leaves its field null on a new instance.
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
        // name has no getter, so this is the only way to read it. It returns null when no Name was
        // parsed or parcelled.
        return name;
    }

    //endregion Object Overrides
}
