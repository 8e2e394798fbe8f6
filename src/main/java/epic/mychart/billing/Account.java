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
 * Represents an account.
 */
public class Account implements WPParcelable
{
    /**
     * Implement parcelable.
     */
    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>()
    {
        public Account createFromParcel(Parcel in)
        {
            return new Account(in);
        }

        public Account[] newArray(int size)
        {
            return new Account[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Field order here must match the read order in the Parcel constructor; the strings are
        // written by position with no keys.
        dest.writeString(myChartIdentifier);
        dest.writeString(myChartDescription);
        dest.writeString(myChartName);
        dest.writeString(myChartWPIDIdentifier);
    }

    /**
     * Unparcel the account
     *
     * @param in
     *      The parcel we're reading from.
     */
    public Account(Parcel in)
    {
        // Reads in the same order writeToParcel writes. Reordering either side silently swaps
        // fields.
        myChartIdentifier = in.readString();
        myChartDescription = in.readString();
        myChartName = in.readString();
        myChartWPIDIdentifier = in.readString();
    }

    /**
     * Instantiates a new account.
     */
    public Account()
    {
    }

    /**
     * The account id
     */
    private String myChartIdentifier;

    /**
     * Sets the account id.
     *
     * @param value the new id
     */
    public void setId(String value)
    {
        myChartIdentifier = value;
    }

    /**
     * Get the account id.
     *
     * @return The account id
     */
    public String getId()
    {
        return myChartIdentifier;
    }

    /**
     * The patient name
     */
    private String myChartDescription;

    /**
     * Sets the patient name.
     *
     * @param value the new patient name
     */
    public void setPatientName(String value)
    {
        myChartDescription = value;
    }

    /**
     * Gets the patient name.
     *
     * @return The patient name
     */
    public String getPatientName()
    {
        return myChartDescription;
    }

    /**
     * The service area name
     */
    private String myChartName;

    /**
     * Sets the service area name
     *
     * @param value the new name
     */
    public void setServiceAreaName(String value)
    {
        myChartName = value;
    }

    /**
     * Gets the service area name.
     *
     * @return The service area name
     */
    public String getServiceAreaName()
    {
        return myChartName;
    }

    /**
     * The service area id
     */
    private String myChartWPIDIdentifier;

    /**
     * Sets the service area id.
     *
     * @param value the new service area id
     */
    public void setServiceAreaId(String value)
    {
        myChartWPIDIdentifier = value;
    }

    /**
     * Gets the service area id.
     *
     * @return The service area id
     */
    public String getServiceAreaId()
    {
        return myChartWPIDIdentifier;
    }

    /**
     * Reads child elements until WPXML.checkParseLoop ends the loop for elementEnd. Unrecognized
     * elements are skipped, and a field whose element is absent keeps its previous value.
     */
    public void parse(XmlPullParser parser, String elementEnd) throws XmlPullParserException, IOException
    {
        for (int type = parser.next(); WPXML.checkParseLoop(parser, type, elementEnd); type = parser.next())
        {
            if (type == XmlPullParser.START_TAG)
            {
                // Lowercasing with Locale.US makes tag matching case-insensitive without depending
                // on the device locale. Locale rules such as the Turkish dotted and dotless i
                // would otherwise break the comparisons below.
                String tagName = WPXML.getElementNameWithoutNamespace(parser).toLowerCase(Locale.US);

                if (tagName.equals("patientname"))
                {
                    setPatientName(parser.nextText());
                }
                else if (tagName.equals("id"))
                {
                    // The id element fills the same field that toString returns.
                    setId(parser.nextText());
                }
                else if (tagName.equals("serviceareaname"))
                {
                    setServiceAreaName(parser.nextText());
                }
                else if (tagName.equals("serviceareaid"))
                {
                    setServiceAreaId(parser.nextText());
                }
            }
        }
    }

    @Override
    public String toString()
    {
        // Null if no id was set or parsed.
        return myChartIdentifier;
    }
}
