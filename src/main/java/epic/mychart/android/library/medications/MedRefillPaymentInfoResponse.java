/*
 * Holds a medication refill's price totals, a gateway flag and a list of refill orders, filled
 * either by parse from XML or from a Parcel. writeToParcel and the Parcel constructor must keep
 * the same order. First comes a three-element boolean array: the gateway flag, then a null flag
 * for each price. Next comes each non-null price as a string, then the order list. parse walks the
 * children of the token element by lowercased name and sets fields through the setters. The
 * getters expose the fields under other names: getOrders, getPaymentAmount and getAuthAmount.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The object of class contains pricing and payment information for a med refill.
 */
public class MedRefillPaymentInfoResponse implements IParcelable
{
    /**
     * Null when no price was given; the parcel records null through a separate flag rather than as
     * a string.
     */
    private BigDecimal totalEstimatedPrice;
    /**
     * Null when absent; parse leaves it unchanged when the element text is not a number.
     */
    private BigDecimal totalPreAuthorizationAmount;
    private boolean gatewayConfigured;

    /**
     * Stays null after the no-argument constructor until parse meets the payment information
     * element; the Parcel constructor always creates a list.
     */
    private ArrayList<MedRefillOrder> medRefillOrderList;

    //********************************************************************************************
    // Constructor, Parcelable
    //********************************************************************************************

    public MedRefillPaymentInfoResponse() { super(); }

    /**
     * Constructor that parses the parcel passed into it.
     *
     * @param parcel The parcel.
     */
    public MedRefillPaymentInfoResponse(Parcel parcel)
    {
        super();

        // Element 0 is the gateway flag, not a null flag; elements 1 and 2 say whether each price
        // was null, matching the array built in writeToParcel.
        boolean[] isNullPrices = new boolean[3];
        parcel.readBooleanArray(isNullPrices);

        setGatewayConfigured(isNullPrices[0]);

        if (isNullPrices[1])
        {
            setTotalEstimatedPrice(null);
        }
        else
        {
            // The string came from BigDecimal.toString, so value and scale round-trip, e.g.
            // "12.50" comes back as 12.50 and not 12.5.
            setTotalEstimatedPrice(new BigDecimal(parcel.readString()));
        }

        if (isNullPrices[2])
        {
            setTotalPreAuthorizationAmount(null);
        }
        else
        {
            // A string is read only when its flag is false, so strings are consumed in the order
            // written: estimated price first, then pre-authorization amount.
            setTotalPreAuthorizationAmount(new BigDecimal(parcel.readString()));
        }

        medRefillOrderList = new ArrayList<MedRefillOrder>();
        // The MedRefillOrder class loader lets the parcelled orders be recreated into the freshly
        // created list.
        parcel.readList(medRefillOrderList, MedRefillOrder.class.getClassLoader());
    }

    //********************************************************************************************
    // WPParcelable Implementation
    //********************************************************************************************

    @SuppressWarnings("JavadocReference")
    @Override
    public int describeContents() { return 0; }

    @SuppressWarnings("JavadocReference")
    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Save the prices by converting BigDecimal to String unless the value is null, in which case we need to record the BigDecimal as null
        parcel.writeBooleanArray(new boolean[] {gatewayConfigured, totalEstimatedPrice == null, totalPreAuthorizationAmount == null});
        // Null prices write nothing, which keeps the reader in step because the constructor reads
        // a string only where the matching flag is false.
        if (totalEstimatedPrice != null) {parcel.writeString(totalEstimatedPrice.toString());}
        if (totalPreAuthorizationAmount != null) {parcel.writeString(totalPreAuthorizationAmount.toString());}

        // Written last, so the constructor reaches it after both optional price strings.
        parcel.writeList(medRefillOrderList);
    }

    public static final Parcelable.Creator<MedRefillPaymentInfoResponse> CREATOR = new Parcelable.Creator<MedRefillPaymentInfoResponse>() {
        @Override
        public MedRefillPaymentInfoResponse createFromParcel(Parcel in) { return new MedRefillPaymentInfoResponse(in); }
        @Override
        public MedRefillPaymentInfoResponse[] newArray(int size) { return new MedRefillPaymentInfoResponse[size]; }
    };

    @Override
    public void parse(XmlPullParser parser, String token) throws XmlPullParserException, IOException
    {
        // Each pass advances one parser event and stops once XmlUtils reports that the parser has
        // left the element named by token.
        for (int event = parser.next(); XmlUtils.isInsideElement(parser, event, token); event = parser.next())
        {
            if (event == XmlPullParser.START_TAG)
            {
                // Lowercasing with Locale.US keeps the matching independent of the device locale.
                String name = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);
                if (name.equals("medicationsrefillpaymentinformation"))
                {
                    // readObject is given the singular and plural element names; the items it
                    // returns replace any list set earlier.
                    ArrayList<MedRefillOrder> medRefillOrderList =
                        XmlUtils.readObject(parser, "MedicationRefillPaymentInformation", "MedicationsRefillPaymentInformation", MedRefillOrder.class).getItems();
                    setMedRefillOrderList(medRefillOrderList);
                }
                else if (name.equals("gatewayconfigured"))
                {
                    // Boolean.valueOf gives true only for "true" in any case; other text such as
                    // "1" gives false.
                    setGatewayConfigured(Boolean.valueOf(parser.nextText()));
                }
                else if(name.equals("totalestimatedprice"))
                {
                    try
                    {
                        // Empty or non-numeric text throws NumberFormatException, which is
                        // swallowed, leaving the previous value (null on a new object).
                        setTotalEstimatedPrice(new BigDecimal(parser.nextText()));
                    }
                    catch(NumberFormatException e){}    // if price not available
                }
                else if (name.equals("totalpreauthorizationamount"))
                {
                    try
                    {
                        // Same handling as the estimated price: unparseable text keeps the earlier
                        // value.
                        setTotalPreAuthorizationAmount(new BigDecimal(parser.nextText()));
                    }
                    catch(NumberFormatException e){}    // if price not available
                }
            }
        }
    }

    //********************************************************************************************
    // Getters, Setters
    //********************************************************************************************

    public ArrayList<MedRefillOrder> getOrders() { return medRefillOrderList; }
    public void setMedRefillOrderList(ArrayList<MedRefillOrder> medRefillOrderList) { this.medRefillOrderList = medRefillOrderList; }

    public BigDecimal getPaymentAmount() { return totalEstimatedPrice; }
    public void setTotalEstimatedPrice(BigDecimal totalEstimatedPrice) { this.totalEstimatedPrice = totalEstimatedPrice; }

    public BigDecimal getAuthAmount() { return this.totalPreAuthorizationAmount; }
    public void setTotalPreAuthorizationAmount(BigDecimal totalPreAuthorizationAmount) { this.totalPreAuthorizationAmount = totalPreAuthorizationAmount; }

    public boolean isGatewayConfigured() { return this.gatewayConfigured; }
    public void setGatewayConfigured(boolean gatewayConfigured) { this.gatewayConfigured = gatewayConfigured; }
}
