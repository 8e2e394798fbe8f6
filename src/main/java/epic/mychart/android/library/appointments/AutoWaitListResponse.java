/*
 * Holds the single success flag returned for an auto schedule or wait list request. parse fills it
 * from the XML response, and writeToParcel and the Parcel constructor move it between Android
 * components using a shared one-element boolean array layout.
 */
package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Response from a request to auto schedule/waitList
 */
public class AutoWaitListResponse implements IParcelable
{
    private boolean success;

    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }

    //region General Constructors

    /**
     * Default constructor
     */
    public AutoWaitListResponse()
    {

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
        // The flag travels as a one-element boolean array, and the Parcel constructor reads back
        // an array of the same length, so adding a field means changing both sides together.
        out.writeBooleanArray(new boolean[]{ success });
    }

    /**
     * Constructs a new AutoWaitListResponse object from a parcel.
     *
     * @param in A Parcel object containing the data of the AutoWaitListResponse to construct.
     */
    public AutoWaitListResponse(Parcel in)
    {
        boolean[] booleans = new boolean[1];
        in.readBooleanArray(booleans);
        success = booleans[0];
    }

    public static final Parcelable.Creator<AutoWaitListResponse> CREATOR
            = new Parcelable.Creator<AutoWaitListResponse>()
    {
        public AutoWaitListResponse createFromParcel(Parcel in)
        {
            return new AutoWaitListResponse(in);
        }

        public AutoWaitListResponse[] newArray(int size)
        {
            return new AutoWaitListResponse[size];
        }
    };

    //endregion IParcelable

    //region IResultParser

    @Override
    public void parse(XmlPullParser parser, String expectedEndTag) throws XmlPullParserException, IOException
    {
        int event = parser.next();
        // Walks events until the closing expectedEndTag; only a Success start tag is acted on, and
        // other tags are passed over event by event.
        while (ResponseParser.isNotEndTag(parser, event, expectedEndTag))
        {
            if (event == XmlPullParser.START_TAG)
            {
                String name = ResponseParser.getTagName(parser);
                // Boolean.valueOf gives true only for text equal to "true" ignoring case, so empty
                // or other text sets false.
                if (name.equalsIgnoreCase("Success"))
                    setSuccess(Boolean.valueOf(parser.nextText()));
            }

            event = parser.next();
        }
    }

    //endregion IResultParser
}
