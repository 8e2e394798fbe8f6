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
 * A response object to request to save the user's notification preferences.
 */
public class SaveNotificationPreferencesResponse implements IParcelable {

    /**
     * All five flags are false until parsing or the parcel constructor sets them.
     */
    private boolean isPhoneValid;
    private boolean success;
    private boolean hasMismatchedEmail;
    private boolean hasMismatchedPhone;
    private boolean contactVerificationDisabled;

    /**
     * Creator (required when implementing {@link Parcelable}
     */
    public static final Parcelable.Creator<SaveNotificationPreferencesResponse> CREATOR = new Parcelable.Creator<SaveNotificationPreferencesResponse>() {
        @Override
        public SaveNotificationPreferencesResponse createFromParcel(Parcel source) {
            return new SaveNotificationPreferencesResponse(source);
        }

        @Override
        public SaveNotificationPreferencesResponse[] newArray(int size) {
            return new SaveNotificationPreferencesResponse[size];
        }
    };

    /**
     * Constructor which takes a {@link Parcel} instance, reads the object's contents, and instantiates a new {@link SaveNotificationPreferencesResponse} object.
     *
     * @param in the {@link Parcel} instance representing the serialized {@link SaveNotificationPreferencesResponse} object.
     */
    public SaveNotificationPreferencesResponse(Parcel in) {
        // The size 5 must equal the length of the array written by writeToParcel.
        // Parcel.readBooleanArray throws when the lengths differ. The indices 0 to 4 map to
        // isPhoneValid, success, hasMismatchedEmail, hasMismatchedPhone and
        // contactVerificationDisabled.
        boolean[] booleans = new boolean[5];
        in.readBooleanArray(booleans);
        isPhoneValid = booleans[0];
        success = booleans[1];
        hasMismatchedEmail = booleans[2];
        hasMismatchedPhone = booleans[3];
        contactVerificationDisabled = booleans[4];
    }

    /**
     * Public constructor.
     */
    public SaveNotificationPreferencesResponse() {
    }
    //region Parsing

    /**
     * The tag names within a SaveNotificationPreferencesResponse object.
     */
    private static class SaveNotificationPreferencesResponseXmlTags {
        static final String IS_PHONE_VALID = "isphonevalid";
        static final String SUCCESS = "success";
        /**
         * These three constants are mixed case while tagName is lowercased, so they are compared
         * with equalsIgnoreCase. The first two are already lowercase and use equals.
         */
        static final String HAS_MISMATCHED_EMAIL = "hasMismatchedEmail";
        static final String HAS_MISMATCHED_PHONE = "hasMismatchedPhone";
        static final String CONTACT_VERIFICATION_DISABLED = "contactVerificationDisabled";
    }

    /**
     * Parses a {@link SaveNotificationPreferencesResponse} instance from XML.
     *
     * @param xml           The {@link XmlPullParser} instance to parse from.
     * @param parentTagName the name of the parent XML tag.
     * @throws IOException            when the file stream cannot be read.
     * @throws XmlPullParserException when the XML file cannot be parsed.
     */
    @Override
    public void parse(XmlPullParser xml, String parentTagName) throws IOException, XmlPullParserException {
        // Calls next() before the loop, so the event the parser is on when called, usually the
        // parent start tag, is skipped. PasswordResetResponse does not skip it.
        int currentEventType = xml.next();

        // Continues consuming XML until the parent tag ends
        while (XmlUtils.isInsideElement(xml, currentEventType, parentTagName)) {
            switch (currentEventType) {
                case XmlPullParser.START_TAG: {
                    // Lowercased here, so tag matching does not depend on the server's casing.
                    String tagName = TextUtil.toLowerCase(XmlUtils.getLocalName(xml));

                    // If parser is current on boolean tag, updates this tag's value accordingly
                    if (tagName.equals(SaveNotificationPreferencesResponseXmlTags.IS_PHONE_VALID)) {
                        String text = xml.nextText().trim();
                        // Boolean.valueOf returns true only for "true" in any case. Any other
                        // text, including an empty tag, sets the flag to false rather than leaving
                        // it unchanged.
                        isPhoneValid = Boolean.valueOf(text);
                    } else if (tagName.equals(SaveNotificationPreferencesResponseXmlTags.SUCCESS)) {
                        String text = xml.nextText().trim();
                        success = Boolean.valueOf(text);
                    } else if (tagName.equalsIgnoreCase(SaveNotificationPreferencesResponseXmlTags.HAS_MISMATCHED_EMAIL)) {
                        String text = xml.nextText().trim();
                        hasMismatchedEmail = Boolean.valueOf(text);
                    } else if (tagName.equalsIgnoreCase(SaveNotificationPreferencesResponseXmlTags.HAS_MISMATCHED_PHONE)) {
                        String text = xml.nextText().trim();
                        hasMismatchedPhone = Boolean.valueOf(text);
                    } else if (tagName.equalsIgnoreCase(SaveNotificationPreferencesResponseXmlTags.CONTACT_VERIFICATION_DISABLED)) {
                        String text = xml.nextText().trim();
                        contactVerificationDisabled = Boolean.valueOf(text);
                    }
                    break;
                }
            }

            currentEventType = xml.next();
        }
    }

    //endregion

    //region Public Getters

    /**
     * Retrieves whether the response has a mismatched email notification
     */
    public boolean getHasMismatchedEmail() {
        return hasMismatchedEmail;
    }

    /**
     * Retrieves whether the response has a mismatched phone notification
     */
    public boolean getHasMismatchedPhone() {
        return hasMismatchedPhone;
    }

    /**
     * Returns as an integer a description of the contents of this Parcelable object.
     *
     * @return an integer representing how this Parcelable item is to be marshalled (0 or 1).
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Retrieves whether the response has contact verification disabled
     */
    public boolean getContactVerificationDisabled() {
        return contactVerificationDisabled;
    }

    /**
     * Retrieves whether the phone is valid.
     *
     * @return boolean
     */
    public boolean getIsPhoneValid() {
        return isPhoneValid;
    }

    /**
     * Retrieves whether the notification preference save was successful.
     *
     * @return boolean
     */
    public boolean getSuccess() {
        return success;
    }

    //endregion

    /**
     * Marshalls the contents of this object to a parcel.
     *
     * @param dest  The parcel to write to.
     * @param flags Additional flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The element order must match the indices read in the parcel constructor. Adding a flag
        // means changing both sides and the array size there.
        boolean[] booleans = { getIsPhoneValid(), getSuccess(), getHasMismatchedEmail(),
                getHasMismatchedPhone(), getContactVerificationDisabled() };
        dest.writeBooleanArray(booleans);
    }
}
