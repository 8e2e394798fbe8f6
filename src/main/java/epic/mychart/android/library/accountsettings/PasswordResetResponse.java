package epic.mychart.android.library.accountsettings;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Defines a response object to a password set or reset request.
 */
public class PasswordResetResponse implements IParcelable {

    /**
     * Stays null unless the parcel constructor sets it or parseFromXml finds a non-empty
     * passwordstatus tag. writeToParcel writes the unknown code when it is null.
     */
    private PasswordStatus passwordStatus;
    private int minPasswordLength;
    private int maxPasswordLength;

    /**
     * Password status
     */
    enum PasswordStatus {
        /**
         * Each constant carries the numeric code used in the XML and the parcel. getEnum matches
         * on mValue, not ordinal, so constants may be reordered, but the codes must stay unique.
         */
        PasswordStatusUnknown(0),
        PasswordStatusSuccess(1),
        PasswordStatusErrorIncorrectOld(2),
        PasswordStatusErrorIncorrectLength(3),
        PasswordStatusErrorAlphanumeric(4),
        PasswordStatusErrorCase(5),
        PasswordStatusErrorSpecialCharacters(6),
        PasswordStatusErrorID(7),
        PasswordStatusTooManyAttempts(8),
        PasswordStatusExpired(9),
        PasswordStatusErrorReusedTooSoon(10);

        int mValue;

        PasswordStatus(int value)
        {
            mValue = value;
        }

        int getValue() {
            return mValue;
        }

        /**
         * Linear search over all constants. Any code not listed, such as 11 or -1, maps to
         * PasswordStatusUnknown instead of throwing.
         */
        static PasswordStatus getEnum(int value)
        {
            for (PasswordStatus type: values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }

            return PasswordStatusUnknown;
        }
    }

    // Creator (required for Parcelable support)
    public static final Parcelable.Creator<PasswordResetResponse> CREATOR = new Parcelable.Creator<PasswordResetResponse>() {
        @Override
        public PasswordResetResponse createFromParcel(Parcel in) {
            return new PasswordResetResponse(in);
        }

        @Override
        public PasswordResetResponse[] newArray(int size) {
            return new PasswordResetResponse[size];
        }
    };

    // Public constructor
    public PasswordResetResponse()
    {
    }

    // Parcelling constructor
    public PasswordResetResponse(Parcel in)
    {
        // The read order must match writeToParcel: status code, then minimum length, then maximum
        // length.
        passwordStatus = PasswordStatus.getEnum(in.readInt());
        minPasswordLength = in.readInt();
        maxPasswordLength = in.readInt();
    }

    //region Parsing

    /**
     * The tag names within a password reset response object.
     */
    private static class PasswordResetXmlTags {
        static final String PASSWORD_STATUS = "passwordstatus";
        static final String MIN_PASSWORD_LENGTH = "minpasswordlength";
        static final String MAX_PASSWORD_LENGTH = "maxpasswordlength";
    }

    /**
     * Parses a {@link PasswordResetResponse} from XML.
     * @param xml The XmlPullParser object to parse from.
     * @param parentTagName The name of the parent tag to consume until.
     * @throws IOException If the xml stream cannot be read.
     * @throws XmlPullParserException If the xml stream cannot be parsed.
     */
    @Override
    public void parse(XmlPullParser xml, String parentTagName) throws IOException, XmlPullParserException {
        // Starts from the parser's current event rather than calling next(), so the event the
        // caller is positioned on is examined first.
        int currentEventType = xml.getEventType();

        // Goes through the entire xml section to parse out info.
        while (XmlUtils.isInsideElement(xml, currentEventType, parentTagName)) {
            switch (currentEventType) {
                case XmlPullParser.START_TAG: {
                    // The tag name is lowercased so matching against the lowercase constants
                    // ignores case.
                    String tagName = TextUtil.toLowerCase(XmlUtils.getLocalName(xml));
                    // If the parser is currently on a known tag, updates the matching value accordingly
                    if (tagName.equals(PasswordResetXmlTags.PASSWORD_STATUS)) {
                        // Empty text leaves the previous value. Non-numeric text makes
                        // Integer.valueOf throw NumberFormatException.
                        String type = xml.nextText().trim();
                        if (!type.isEmpty()) {
                            passwordStatus = PasswordStatus.getEnum(Integer.valueOf(type));
                        }
                    }
                    else if (tagName.equals(PasswordResetXmlTags.MIN_PASSWORD_LENGTH)) {
                        String length = xml.nextText().trim();
                        if (!length.isEmpty()) {
                            // If this tag is missing or empty, the length stays at its default of
                            // 0.
                            minPasswordLength = Integer.valueOf(length);
                        }
                    }
                    else if (tagName.equals(PasswordResetXmlTags.MAX_PASSWORD_LENGTH)) {
                        String length = xml.nextText().trim();
                        if (!length.isEmpty()) {
                            maxPasswordLength = Integer.valueOf(length);
                        }
                    }
                    break;
                }
            }

            // Advances to the next tag in the xml file
            currentEventType = xml.next();
        }
    }

    //endregion

    //region Public Getters

    /**
     * Returns the maximum length that a password may be.
     * @return an int representing the maximum length for a password.
     */
    @SuppressWarnings("unused")
    public int getMaxPasswordLength()
    {
        return maxPasswordLength;
    }

    /**
     * Returns the minimum length that a password may be.
     * @return an int representing the minimum length for a password.
     */
    @SuppressWarnings("unused")
    public int getMinPasswordLength()
    {
        return minPasswordLength;
    }

    /**
     * Returns an int representing how the Parcelable object should be marshalled.
     * @return not beneficial in our context, returns 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the set password status as a PasswordStatus object.
     * @return a PasswordStatus object representing the password status.
     */
    @SuppressWarnings("unused")
    public PasswordResetResponse.PasswordStatus getPasswordStatus()
    {
        return passwordStatus;
    }

    //endregion

    //region Marshalling

    /**
     * Marshalls the contents of this object to a parcel.
     * @param dest The parcel to write to.
     * @param flags Additional flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the numeric code, not the ordinal, so getEnum in the parcel constructor restores
        // it. The field order must match the constructor.
        dest.writeInt(passwordStatus != null ? passwordStatus.getValue() : PasswordStatus.PasswordStatusUnknown.getValue());
        dest.writeInt(minPasswordLength);
        dest.writeInt(maxPasswordLength);
    }

    //endregion
}
