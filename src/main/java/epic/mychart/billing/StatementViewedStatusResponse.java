package epic.mychart.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reply from the view statement web service. It carries a single integer status.
 */
public class StatementViewedStatusResponse implements WPParcelable
{
    //region Members

    private int status;

    //endregion

    //region Getters/Setters

    /** Gets the status of the view request.
     *
     * @return An integer representing the status of the view request.
     */
    public int getStatus()
    {
        return status;
    }

    /** Sets the status of the view request. */
    public void setStatus(int status)
    {
        this.status = status;
    }

    //endregion

    //region Parcelable

    // This field is needed for Android to be able to create new objects, individually or as arrays.
    // This also means that you can use use the default constructor to create the object and use another
    // method to hydrate it as necessary.
    public static final Parcelable.Creator<StatementViewedStatusResponse> CREATOR = new Parcelable.Creator<StatementViewedStatusResponse>()
    {
        public StatementViewedStatusResponse createFromParcel(Parcel in)
        {
            return new StatementViewedStatusResponse(in);
        }

        public StatementViewedStatusResponse[] newArray(int size)
        {
            return new StatementViewedStatusResponse[size];
        }
    };

    /** Constructor. */
    public StatementViewedStatusResponse() {}

    /** Constructor. */
    public StatementViewedStatusResponse(Parcel parcel)
    {
        // The parcel holds only the status int, in the form written by writeToParcel.
        status = parcel.readInt();
    }

    /** Required method for implementing parcelable. */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /** Required method for implementing parcelable. */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(status);
    }

    //endregion

    //region Parsing

    /** Parses a response from the server for the view statement web service. */
    @Override
    public void parse(XmlPullParser parser, String parentElement) throws XmlPullParserException, IOException
    {
        // Only the status element is read. Every other element is skipped until checkParseLoop
        // returns false.
        int xmlEventType = parser.next();
        while (WPXML.checkParseLoop(parser, xmlEventType, parentElement))
        {
            if (xmlEventType == XmlPullParser.START_TAG)
            {
                String elementName = WPXML.getElementNameWithoutNamespace(parser).toLowerCase(Locale.US);
                if (elementName.equals("status"))
                {
                    try
                    {
                        // A missing or non-numeric status leaves the field unchanged, which is 0
                        // for a new object. Integer.parseInt also rejects surrounding spaces, so "
                        // 1" is ignored.
                        setStatus(Integer.parseInt(parser.nextText()));
                    }
                    catch (NumberFormatException ignore)
                    {
                    }
                }
            }

            xmlEventType = parser.next();
        }
    }

    //endregion
}
