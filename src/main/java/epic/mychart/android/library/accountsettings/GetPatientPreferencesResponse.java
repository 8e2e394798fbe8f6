/*
 * Holds the patient's email address, phone number, password-change date and preview-features flag,
 * filled either by parse from an XML response or by the Parcel constructor. parse walks pull
 * events until ResponseParser.hasMoreContent reports the end tag and matches start tags after
 * lowercasing their names. writeToParcel and the Parcel constructor must keep the same field
 * order: two strings, a long for the date, then an int for the flag.
 */
package epic.mychart.android.library.accountsettings;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.api.WPAPIAccountSettingsManager;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.StringUtil;

import com.brivitra.patientengagement.core.utilities.DateUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Response object for a GetPatientPreferences request.
 */
public class GetPatientPreferencesResponse implements WPAPIAccountSettingsManager.IWPPatientPreferences, IParcelable
{
    private String emailAddress;
    private String phoneNumber;
    /**
     * Null when unset; written to a parcel as Long.MIN_VALUE.
     */
    private Date passwordChangedDate;
    private boolean previewFeaturesEnabled;

    /**
     * Constructor
     */
    public GetPatientPreferencesResponse() {}

    /**
     * Constructor that reads this object from the given parcel
     *
     * @param source The parcel from which this object is read.
     */
    public GetPatientPreferencesResponse(Parcel source)
    {
        emailAddress = source.readString();
        phoneNumber = source.readString();
        long changed = source.readLong();
        // Long.MIN_VALUE is the marker writeToParcel uses for a null date, so it maps back to
        // null; any other value, including 0, becomes a Date at that many milliseconds since the
        // epoch.
        passwordChangedDate = changed == Long.MIN_VALUE ? null : new Date(changed);
        // The flag travels as an int, 1 for true and 0 for false; any nonzero value reads back as
        // true.
        previewFeaturesEnabled = source.readInt() != 0;
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        // Advances once before the loop, so the event the parser is on when called is never
        // matched itself.
        int eventType = xpp.next();
        while (ResponseParser.hasMoreContent(xpp, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String currentNode = StringUtil.toLowerCase(ResponseParser.getTagName(xpp));
                // Tags outside these four are passed over, though a known tag nested inside them
                // is still read.
                if (currentNode.equals("emailaddress"))
                {
                    // Stored untrimmed, unlike the preview flag.
                    emailAddress = xpp.nextText();
                }
                else if (currentNode.equals("phonenumber"))
                {
                    phoneNumber = xpp.nextText();
                }
                else if (currentNode.equals("passwordchangeddate"))
                {
                    passwordChangedDate = DateUtil.parseDate(xpp.nextText());
                }
                else if (currentNode.equals("previewfeaturesenabled"))
                {
                    // Boolean.parseBoolean gives true only for "true" in any case, so empty text
                    // or "1" gives false.
                    previewFeaturesEnabled = Boolean.parseBoolean(xpp.nextText().trim());
                }
            }
            // nextText leaves the parser on the element's end tag, so this step moves past it.
            eventType = xpp.next();
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(emailAddress);
        dest.writeString(phoneNumber);
        // Must stay in step with the Parcel constructor's reads.
        dest.writeLong(passwordChangedDate == null ? Long.MIN_VALUE : passwordChangedDate.getTime());
        dest.writeInt(previewFeaturesEnabled ? 1 : 0);
    }

    public static final Parcelable.Creator<GetPatientPreferencesResponse> CREATOR = new Parcelable.Creator<GetPatientPreferencesResponse>()
            {
                @Override
                public GetPatientPreferencesResponse createFromParcel(Parcel source)
                {
                    return new GetPatientPreferencesResponse(source);
                }

                @Override
                public GetPatientPreferencesResponse[] newArray(int size)
                {
                    return new GetPatientPreferencesResponse[size];
                }
            };

    @Override
    public String getEmailAddress()
    {
        return emailAddress;
    }

    @Override
    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setEmailAddress(String value)
    {
        emailAddress = value;
    }

    public void setPhoneNumber(String value)
    {
        phoneNumber = value;
    }

    /**
     * Returns the stored Date itself, so changing it changes this object's value.
     */
    public Date passwordChangedDate()
    {
        return passwordChangedDate;
    }

    public boolean isPreviewFeaturesEnabled()
    {
        return previewFeaturesEnabled;
    }

    public void setPreviewFeaturesEnabled(boolean value)
    {
        previewFeaturesEnabled = value;
    }
}
