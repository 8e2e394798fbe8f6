/*
 * Holds the paperless billing signup options sent by the server and carries them between
 * components through a Parcel. parse reads child elements until finalTag, matching their names
 * without regard to case and storing each in a field, and it skips any element it does not know.
 * writeToParcel and the Parcel constructor have to agree on order: the status name string, then
 * email, then phone, then one three-element boolean array holding tickler-required, email-allowed
 * and phone-allowed. A null status is written as an empty string, and the constructor turns that
 * back into null.
 */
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
 * Used to keep track of the values needed for a paperless billing signup request.
 * The variables in this class get populated by the paperless signup settings response
 * and determine what sort of data we pass in our signup request later.
 */
public class PaperlessBillingSignupSettings implements WPParcelable
{
    /**
     * Null when the parsed ID matched no known status, when no status element was read, or when
     * the parcelled name was not a constant name.
     */
    private PaperlessStatus paperlessStatus;
    private String patientEmail;
    private String patientPhone;
    /**
     * All three flags default to false, so any flag whose element is missing from the XML stays
     * false.
     */
    private boolean ticklerSignUpRequired;
    private boolean isEmailAllowed;
    private boolean isPhoneAllowed;
    
    /**
	 * Returns the creator for this class implementing the <code>Parcelable</code> interface.
	 */
    public static final Parcelable.Creator<PaperlessBillingSignupSettings> CREATOR = new Parcelable.Creator<PaperlessBillingSignupSettings>() {
        public PaperlessBillingSignupSettings createFromParcel(Parcel in) {
            return new PaperlessBillingSignupSettings(in);
        }

        public PaperlessBillingSignupSettings[] newArray(int size) {
            return new PaperlessBillingSignupSettings[size];
        }
    };

    public PaperlessBillingSignupSettings()
    {
        //This constructor is used for generating a PaperlessBillingSignupSettings object for parsing.
    }

    public PaperlessBillingSignupSettings(Parcel in)
    {
        try
        {
            // valueOf matches constant names such as SignedUp, not the numeric IDs found in the
            // XML. The empty string written for a null status fails to match and lands in the
            // catch, which restores null.
            paperlessStatus = PaperlessStatus.valueOf(in.readString());
        }
        catch(IllegalArgumentException ignore)
        {
            paperlessStatus = null;
        }

        setPatientEmail(in.readString());
        setPatientPhone(in.readString());
        // The length 3 and the order tickler, email, phone have to match the array written in
        // writeToParcel.
        boolean[] boolArray = new boolean[3];
        in.readBooleanArray(boolArray);
        setTicklerSignUpRequired(boolArray[0]);
        setEmailAllowed(boolArray[1]);
        setPhoneAllowed(boolArray[2]);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The constant name is written rather than its ID so that valueOf in the Parcel
        // constructor can rebuild it.
        dest.writeString(paperlessStatus == null ? "" : paperlessStatus.name());

        dest.writeString(patientEmail);
        dest.writeString(patientPhone);

        dest.writeBooleanArray(new boolean[] {ticklerSignUpRequired, isEmailAllowed, isPhoneAllowed});
    }

    @Override
    public void parse(XmlPullParser parser, String finalTag) throws XmlPullParserException, IOException
    {
        int eventType;
        // The loop starts on the event after the parser's current position.
        eventType = parser.next();

        while (WPXML.checkParseLoop(parser, eventType, finalTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Lower-casing with Locale.US lets "PatientEmail" and "patientemail" match alike
                // and keeps locale rules, such as the Turkish dotless i, out of the comparison.
                String name = WPXML.getElementNameWithoutNamespace(parser).toLowerCase(Locale.US);

                if(name.equals("paperlessstatus"))
                {
                    // getEnum compares against IDs, for example "2" gives Declined; any unknown ID
                    // gives null.
                    setPaperlessStatus(PaperlessStatus.getEnum(parser.nextText()));
                }
                else if(name.equals("patientemail"))
                {
                    setPatientEmail(parser.nextText());
                }
                else if(name.equals("patientphone"))
                {
                    setPatientPhone(parser.nextText());
                }
                else if(name.equals("ticklersignuprequired"))
                {
                    // Boolean.valueOf is true only for "true" in any letter case; "1", "yes" or
                    // empty text all give false.
                    setTicklerSignUpRequired(Boolean.valueOf(parser.nextText()));
                }
                else if(name.equals("isemailallowed"))
                {
                    setEmailAllowed(Boolean.valueOf(parser.nextText()));
                }
                else if(name.equals("isphoneallowed"))
                {
                    setPhoneAllowed(Boolean.valueOf(parser.nextText()));
                }
            }
            // nextText leaves the parser on the element's END_TAG, so this advance moves on to the
            // next sibling.
            eventType = parser.next();
        }
    }

    public PaperlessStatus getPaperlessStatus()
    {
        return paperlessStatus;
    }

    public void setPaperlessStatus(PaperlessStatus paperlessStatus) {
        this.paperlessStatus = paperlessStatus;
    }

    public String getPatientEmail() {
        return patientEmail;
    }

    public void setPatientEmail(String patientEmail) {
        this.patientEmail = patientEmail;
    }

    public String getPatientPhone() {
        return patientPhone;
    }

    public void setPatientPhone(String patientPhone) {
        this.patientPhone = patientPhone;
    }

    public boolean isTicklerSignUpRequired() {
        return ticklerSignUpRequired;
    }

    public void setTicklerSignUpRequired(boolean ticklerSignUpRequired) {
        this.ticklerSignUpRequired = ticklerSignUpRequired;
    }

    public boolean isEmailAllowed() {
        return isEmailAllowed;
    }

    public void setEmailAllowed(boolean emailAllowed) {
        isEmailAllowed = emailAllowed;
    }

    public boolean isPhoneAllowed() {
        return isPhoneAllowed;
    }

    public void setPhoneAllowed(boolean phoneAllowed) {
        isPhoneAllowed = phoneAllowed;
    }
}
