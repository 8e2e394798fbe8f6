/*
 * Holds the outcome of saving notification preferences: whether the phone number was accepted and
 * whether the save succeeded. parse fills both flags from XML elements. writeToParcel and the
 * Parcel constructor carry them as a two-element boolean array.
 */
package epic.mychart.android.library.device;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Response from saving notification preferences.
 */
public class SaveNotificationPreferencesResponse implements IParcelable
{
    private boolean phoneValid;
    private boolean success;

    public SaveNotificationPreferencesResponse(Parcel in)
    {
        // Index 0 is phoneValid and index 1 is success, matching writeToParcel. The array length
        // must equal the written length of two.
        boolean[] arr = new boolean[2];
        in.readBooleanArray(arr);

        phoneValid = arr[0];
        success = arr[1];
    }

    /**
     * Both flags stay false until parse sets them.
     */
    public SaveNotificationPreferencesResponse()
    {
    }

    @Override
    public void parse(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException
    {
        // This moves past the enclosing start tag. The loop stops when isWithinElement reports
        // that the enclosing element has ended.
        int eventType = parser.next();

        while (ResponseParser.isWithinElement(parser, eventType, namespace))
        {
            switch (eventType)
            {
            case XmlPullParser.START_TAG:
                // Names are lowercased, so "IsPhoneValid" also matches. Unrecognised elements are
                // skipped.
                String name = StringUtil.toLowerCase(ResponseParser.getElementName(parser));
                if(name.equals("isphonevalid"))
                {
                    // After trimming, Boolean.valueOf yields true only for "true" in any letter
                    // case. A value such as "1" or "yes" becomes false.
                    phoneValid = Boolean.valueOf(parser.nextText().trim());
                }
                else if (name.equals("success"))
                {
                    success = Boolean.valueOf(parser.nextText().trim());
                }
            }
            eventType = parser.next();
        }
    }

    public static final Parcelable.Creator<SaveNotificationPreferencesResponse> CREATOR = new Parcelable.Creator<SaveNotificationPreferencesResponse>()
    {
        @Override
        public SaveNotificationPreferencesResponse createFromParcel(Parcel in)
        {
            return new SaveNotificationPreferencesResponse(in);
        }

        @Override
        public SaveNotificationPreferencesResponse[] newArray(int size)
        {
            return new SaveNotificationPreferencesResponse[size];
        }
    };

    public boolean isSuccess() { return success; }
    public boolean isPhoneValid() { return phoneValid; }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeBooleanArray(new boolean[] {isPhoneValid(), isSuccess()});
    }
}
