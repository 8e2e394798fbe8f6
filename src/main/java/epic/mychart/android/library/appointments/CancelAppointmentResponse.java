/*
 * Carries whether an appointment cancel request succeeded. parse reads it from the response XML,
 * and it moves between Android components as a Parcelable, with writeToParcel and the Parcel
 * constructor sharing a one-element boolean array layout.
 */
package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Response from a request to Cancel an appointment request
 */
public class CancelAppointmentResponse implements IParcelable
{
    private boolean success;

    public boolean getSuccess()
    {
        return success;
    }
    /**
     * Private, so success can only change through parse or unparcelling.
     */
    private void setSuccess(boolean success)
    {
        this.success = success;
    }

    //region General Constructors

    /**
     * Default constructor
     */
    public CancelAppointmentResponse()
    {

    }

    /**
     * Constructor
     * @param in
     */
    public CancelAppointmentResponse(Parcel in)
    {
        // The length must be 1 to match the array written in writeToParcel.
        boolean[] booleanArray = new boolean[1];
        in.readBooleanArray(booleanArray);
        success = booleanArray[0];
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
        out.writeBooleanArray(new boolean[]{ success });
    }

    public static final Parcelable.Creator<CancelAppointmentResponse> CREATOR
            = new Parcelable.Creator<CancelAppointmentResponse>()
    {
        public CancelAppointmentResponse createFromParcel(Parcel in)
        {
            return new CancelAppointmentResponse(in);
        }

        public CancelAppointmentResponse[] newArray(int size)
        {
            return new CancelAppointmentResponse[size];
        }
    };

    //endregion IParcelable

    //region IResultParser

    @Override
    public void parse(XmlPullParser parser, String expectedEndTag) throws XmlPullParserException,
            IOException
    {
        // Reads just one event: when the element holds text, "true" in any case sets success and
        // anything else sets false. An empty element yields no TEXT event and leaves success
        // false, and the end tag is not consumed here.
        if (parser.next() == XmlPullParser.TEXT)
        {
            setSuccess(Boolean.parseBoolean(parser.getText()));
        }
    }

    //endregion IResultParser
}
