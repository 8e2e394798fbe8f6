package epic.mychart.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents a copay for a certain appointment.
 */
public class Copay implements WPParcelable {

    // ***************************************
    // Attributes
    // ***************************************

    private BigDecimal amount;
    private boolean askPatient;
    private boolean enablePayment;
    private boolean authorized;


    // ***************************************
    // Getters and Setters
    // ***************************************


    /**
     * Returns the copay amount
     * @return The copay amount
     */
    public BigDecimal getAmount() { return amount; }

    /**
     * Sets the copay amount
     * @param amount The copay amount
     */
    public void setAmount(BigDecimal amount) { this.amount = amount; }

    /**
     * Gets whether or not the copay has been asked of the patient
     * @return True if the patient has been asked for a copay
     */
    public boolean isAskPatient() { return askPatient; }

    /**
     * Sets whether or not the copay has been asked of the patient
     * @param askPatient True if the patient has been asked for a copay
     */
    public void setAskPatient(boolean askPatient) { this.askPatient = askPatient; }

    /**
     * Gets whether or not payments can be made
     * @return True if payments can be made
     */
    public boolean isEnablePayment() { return enablePayment; }

    /**
     * Sets whether or not payments can be made
     * @param enablePayment True if payments can be made
     */
    public void setEnablePayment(boolean enablePayment) { this.enablePayment = enablePayment; }

    /**
     * Gets whether or not payments have been authorized
     * @return True if payments have been authorized
     */
    public boolean isAuthorized() { return authorized; }

    /**
     * Sets whether or not payments have been authorized
     * @param authorized True if payments have been authorized
     */
    public void setAuthorized(boolean authorized) { this.authorized = authorized; }


    // ***************************************
    // Constructors
    // ***************************************

    /**
     * Creates a new instance of Copay.
     */
    public Copay() {}

    /**
     * Creates a new instance of Copay.
     * @param in The parcel to create the Copay from.
     */
    public Copay(Parcel in)
    {
        // Parcel layout: a four-flag boolean array (the fourth marks a null amount), then the
        // amount string only when present. The order must match writeToParcel.
        boolean[] boolArray = new boolean[4];
        in.readBooleanArray(boolArray);
        setAskPatient(boolArray[0]);
        setEnablePayment(boolArray[1]);
        setAuthorized(boolArray[2]);

        // A null amount was written without a string, so nothing more is read.
        if(boolArray[3])
            setAmount(null);
        else
            setAmount(new BigDecimal(in.readString()));
    }


    // ***************************************
    // Overrides
    // ***************************************

    /**
    * For implementation of WPParcelable
    */
    public int describeContents() { return 0; }

    /**
     * For implementation of WPParcelable - splits a Copay into the parcel.
     * @param dest The parcel to put the Copay in.
     * @param flags Parcel flags
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        // toString keeps the scale, so 15.00 is written as "15.00" and read back as BigDecimal
        // 15.00.
        dest.writeBooleanArray(new boolean[] {askPatient, enablePayment, authorized, amount == null});

        if(amount != null)
            dest.writeString(amount.toString());
    }

    /**
     * Implementation of the static Parcelable.Creator interface.
     * Reconstructs the Copay from the Parcel and returns it.
     */
    public static final Parcelable.Creator<Copay> CREATOR
            = new Parcelable.Creator<Copay>() {

        // Creates a Copay from the Parcel
        public Copay createFromParcel(Parcel in)
        {
            return new Copay(in);
        }

        // Creates an array of copays of specified size
        public Copay[] newArray(int size)
        {
            return new Copay[size];
        }
    };


    // ***************************************
    // WPParcelable Overrides
    // ***************************************


    /**
     * For parcelable, populates the Copay from an xmlpullparser.
     * @param xpp XMLPullParser object with data.
     * @param endName END tag name to look for when parsing.
     * @throws XmlPullParserException, IOException if XML data cannot be parsed.
     */
    public void parse(XmlPullParser xpp, String endName) throws XmlPullParserException, IOException
    {
        // Track the event type
        int eventType = xpp.next();

        // Parse until we reach the end tag
        while(WPXML.checkParseLoop(xpp, eventType, endName))
        {
            // Handle Start Tags
            if(eventType == XmlPullParser.START_TAG)
            {
                // Lower-cased with Locale.US so tag matching ignores case the same way in every
                // device locale.
                String elementName = WPXML.getElementNameWithoutNamespace(xpp).toLowerCase(Locale.US);
                if(elementName.equals("amount"))
                {
                    try
                    {
                        // A non-numeric amount is ignored, leaving the earlier value (null if
                        // never set).
                        setAmount(new BigDecimal(xpp.nextText()));
                    }
                    catch (NumberFormatException e) {}
                }
                else if(elementName.equals("askpatient"))
                {
                    // Boolean.valueOf is true only for "true" in any case. Any other text,
                    // including empty, gives false.
                    setAskPatient(Boolean.valueOf(xpp.nextText()));
                }
                else if(elementName.equals("enablepayment"))
                {
                    setEnablePayment(Boolean.valueOf(xpp.nextText()));
                }
                else if(elementName.equals("authorized"))
                {
                    setAuthorized(Boolean.valueOf(xpp.nextText()));
                }
            }

            // Grab next event type
            eventType = xpp.next();
        }
    }


}
