package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A data object that represents copay transactions.
 */
public class Copay implements IParcelable
{
    //region IParcelable Helpers

    private BigDecimal amount;
    /**
     * Gets the copay amount.
     *
     * @return A BigDecimal representing the copay amount.
     */
    public BigDecimal getAmount()
    {
        return amount;
    }
    /**
     * Sets the copay amount.
     *
     * @param amount A BigDecimal representing the copay amount.
     */
    public void setAmount(BigDecimal amount)
    {
        this.amount = amount;
    }

    private boolean askPatient;
    /**
     * Gets a value which determines whether or not the patient should be asked about the copay.
     *
     * @return A value which determines whether or not the patient should be asked about the copay.
     */
    public boolean isAskPatient()
    {
        return askPatient;
    }
    /**
     * Sets a value which determines whether or not the patient should be asked about the copay.
     *
     * @param askPatient A value which determines whether or not the patient should be asked about the copay.
     */
    public void setAskPatient(boolean askPatient)
    {
        this.askPatient = askPatient;
    }

    private boolean authorized;
    /**
     * Gets a value which determines whether or not the copay amount was authorized.
     *
     * @return A value which determines whether or not the copay amount was authorized.
     */
    public boolean isAuthorized()
    {
        return authorized;
    }
    /**
     * Sets a value which determines whether or not the copay amount was authorized.
     *
     * @param authorized A value which determines whether or not the copay amount was authorized.
     */
    public void setAuthorized(boolean authorized)
    {
        this.authorized = authorized;
    }

    private boolean enablePayment;
    /**
     * Gets a value which determines whether or not payment of the copay amount should be allowed.
     *
     * @return A value which determines whether or not payment of the copay amount should be allowed.
     */
    public boolean isEnablePayment()
    {
        return enablePayment;
    }
    /**
     * Sets a value which determines whether or not payment of the copay amount should be allowed.
     *
     * @param enablePayment A value which determines whether or not payment of the copay amount should be allowed.
     */
    public void setEnablePayment(boolean enablePayment)
    {
        this.enablePayment = enablePayment;
    }

    private BigDecimal amountPaid;

    /**
     * Gets a value which represents the amount of the copay that has been paid.
     *
     * @return value which represents the amount of the copay that has been paid.
     */
    public BigDecimal getAmountPaid() {return this.amountPaid; }

    /**
     * Set the amount that has been paid on the copay.
     *
     * @param amount value which represents the amount of the copay that has been paid.
     */
    public void setAmountPaid(BigDecimal amount) {this.amountPaid = amount; }


    private boolean paid;

    /**
     * Get a value for whether the copay has fully been paid.
     *
     * @return value for whether the copay has fully been paid.
     */
    public boolean isPaid() {return this.paid; }

    /**
     * Set if the copay has been paid in full.
     *
     * @param paid value for whether the copay has fully been paid.
     */
    public void setPaid(Boolean paid) {this.paid = paid; }


    //endregion IParcelable Helpers

    //region General constructors

    /**
     * Default constructor.
     */
    public Copay()
    {

    }

    /**
     * Constructs a new Copay object from a parcel.
     *
     * @param in A Parcel object containing the data of the Copay to construct.
     */
    public Copay(Parcel in)
    {
        // Flags are read as askPatient, enablePayment, authorized, amount-is-null, paid,
        // amountPaid-is-null. This order must match writeToParcel, not the field declaration order.
        // The fourth and sixth flags say whether an amount or amountPaid string follows.
        boolean[] booleanValues = new boolean[6];
        in.readBooleanArray(booleanValues);
        setAskPatient(booleanValues[0]);
        setEnablePayment(booleanValues[1]);
        setAuthorized(booleanValues[2]);

        if (booleanValues[3])
            setAmount((BigDecimal)null);
        else
            setAmount(new BigDecimal(in.readString()));

        setPaid(booleanValues[4]);
        if (booleanValues[5])
            setAmountPaid((BigDecimal)null);
        else
            setAmountPaid(new BigDecimal(in.readString()));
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
        out.writeBooleanArray(new boolean[]{ askPatient, enablePayment, authorized, amount == null, paid, amountPaid == null });
        // The amount is written as its BigDecimal string and is written only when non-null. new
        // BigDecimal(String) restores the same value and scale, so 12.50 comes back as 12.50
        // rather than 12.5.
        if (amount != null)
            out.writeString(amount.toString());
        if (amountPaid != null)
            out.writeString(amountPaid.toString());
    }

    public static final Parcelable.Creator<Copay> CREATOR
            = new Parcelable.Creator<Copay>()
    {
        public Copay createFromParcel(Parcel in)
        {
            return new Copay(in);
        }

        public Copay[] newArray(int size)
        {
            return new Copay[size];
        }
    };

    //endregion IParcelable

    //region IResultParser

    @Override
    public void parse(XmlPullParser parser, String expectedEndTag) throws XmlPullParserException, IOException
    {
        int event = parser.next();
        while (ResponseParser.isNotEndTag(parser, event, expectedEndTag))
        {
            if (event == XmlPullParser.START_TAG)
            {
                // Tags are lowercased with Locale.US so matching ignores case without
                // locale-specific rules such as the Turkish dotted and dotless i. The boolean tags
                // use Boolean.valueOf, so any text other than "true" in any case sets the flag
                // false.
                String name = ResponseParser.getTagName(parser).toLowerCase(Locale.US);
                if (name.equals("amount"))
                {
                    try
                    {
                        // An empty or non-numeric Amount throws NumberFormatException. The
                        // exception is ignored and amount is left unchanged, which is null on a
                        // new instance.
                        setAmount(new BigDecimal(parser.nextText()));
                    }
                    catch (NumberFormatException e)
                    {

                    }
                }
                else if (name.equals("askpatient"))
                    setAskPatient(Boolean.valueOf(parser.nextText()));
                else if (name.equals("enablepayment"))
                    setEnablePayment(Boolean.valueOf(parser.nextText()));
                else if (name.equals("authorized"))
                    setAuthorized(Boolean.valueOf(parser.nextText()));
                else if (name.equals("ispaid"))
                    setPaid(Boolean.valueOf(parser.nextText()));
                else if (name.equals("amountpaid"))
                {
                    // An empty or non-numeric "AmountPaid" leaves amountPaid unchanged.
                    try
                    {
                        setAmountPaid(new BigDecimal(parser.nextText()));
                    }
                    catch (NumberFormatException e)
                    {

                    }
                }

            }

            event = parser.next();
        }
    }

    //endregion IResultParser
}
