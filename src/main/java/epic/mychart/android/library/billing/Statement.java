/*
 * Holds one billing statement (balance, date, id, bill number, image path, viewed flag, service
 * area and account type). It is filled either by parse, which walks XML child elements of a parent
 * element, or from a Parcel through CREATOR and the Parcel constructor. writeToParcel and the
 * Parcel constructor must handle fields in exactly the same order. A static semaphore shared by
 * every instance lets only one thread at a time parse a date.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Statement implements IParcelable
{
    //region Members

    private BigDecimal balance; // e.g., "64.78"
    private Date date;
    private String id;
    private String billNumber;
    private String imagePath;

    /** Represents whether or not we have viewed an electronic statement */
    private boolean isViewed;

    /** Represents the name of the service area for this statement.  (Some models may specify null)*/
    private String serviceAreaName;

    /** Represents the account type for this statement.  (Some models may specify null)*/
    private BillSummary.BillingAccountType accountType;

    //endregion

    //region Getters/Setters

    public BigDecimal getBalance()
    {
        return this.balance;
    }

    public void setBalance(BigDecimal balance)
    {
        this.balance = balance;
    }

    public Date getDate()
    {
        return this.date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public String getId()
    {
        return this.id;
    }

    /**
     * True only once a balance is set; parse leaves it null when the balance text is not a valid
     * number.
     */
    public boolean hasBalance()
    {
        return this.balance != null;
    }

    public boolean isViewed()
    {
        return this.isViewed;
    }

    public void setViewed(boolean isViewed)
    {
        this.isViewed = isViewed;
    }

    public String getBillNumber()
    {
        return this.billNumber;
    }

    public void setBillNumber(String billNumber)
    {
        this.billNumber = billNumber;
    }

    public String getImagePath()
    {
        return this.imagePath;
    }

    public void setImagePath(String imagePath)
    {
        this.imagePath = imagePath;
    }

    public String getServiceAreaName()
    {
        return this.serviceAreaName;
    }

    public void setServiceAreaName(String serviceAreaName)
    {
        this.serviceAreaName = serviceAreaName;
    }

    public BillSummary.BillingAccountType getAccountType()
    {
        return this.accountType;
    }

    public void setAccountType(BillSummary.BillingAccountType accountType)
    {
        this.accountType = accountType;
    }

    //endregion

    public Statement() {}

    /** Constructor. */
    public Statement(Parcel parcel)
    {
        // The three flags are viewed, date-is-null and balance-is-null; they come first so the
        // reader knows whether a long or string follows for date and balance.
        boolean[] booleans = new boolean[3];
        parcel.readBooleanArray(booleans);
        setViewed(booleans[0]);

        //region Nullables

        if (booleans[1])
            date = null;
        else
            setDate(new Date(parcel.readLong()));

        // The balance travels as its toString text, so "64.78" is rebuilt exactly by new
        // BigDecimal without floating-point loss.
        if (booleans[2])
            setBalance(null);
        else
            setBalance(new BigDecimal(parcel.readString()));

        //endregion

        id = parcel.readString();
        // Read in the same order writeToParcel writes them: id, billNumber, imagePath,
        // serviceAreaName.
        setBillNumber(parcel.readString());
        setImagePath(parcel.readString());
        setServiceAreaName(parcel.readString());
    }

    //region Parcelable

    /** Required method for implementing parcelable. */
    @Override
    public int describeContents() { return 0; }

    /** Required method for implementing parcelable. */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Must stay in step with the Parcel constructor; reordering or adding a field on one side
        // only would shift every later read.
        dest.writeBooleanArray(new boolean[] { isViewed,
                date == null,
                balance == null
        });

        // Nothing is written for a null date; the reader uses the date-is-null flag to skip
        // reading a long.
        if (date != null)
            dest.writeLong(date.getTime());

        if (balance != null)
            dest.writeString(balance.toString());
        dest.writeString(id);
        dest.writeString(billNumber);
        dest.writeString(imagePath);
        dest.writeString(serviceAreaName);
    }

    // This field is needed for Android to be able to create new objects, individually or as arrays.
    // This also means that you can use use the default constructor to create the object and use another
    // method to hydrate it as necessary.
    public static final Parcelable.Creator<Statement> CREATOR = new Parcelable.Creator<Statement>()
    {
        public Statement createFromParcel(Parcel in)
        {
            // Delegates to the Parcel constructor, which reads fields in the order writeToParcel
            // wrote them.
            return new Statement(in);
        }

        public Statement[] newArray(int size)
        {
            return new Statement[size];
        }
    };

    //endregion

    private static Semaphore semaphore = new Semaphore(1);

    /** Parses a Statement XML DOM. */
    @Override
    public void parse(XmlPullParser parser, String parentElement) throws XmlPullParserException, IOException
    {
        // Moves past the parent's start tag; the loop then runs while XmlUtils.isInsideElement
        // reports the parser still inside parentElement.
        int xmlEventType = parser.next();
        while (XmlUtils.isInsideElement(parser, xmlEventType, parentElement))
        {
            if (xmlEventType == XmlPullParser.START_TAG)
            {
                // Lower-casing with Locale.US makes tag matching case-insensitive and keeps it the
                // same whatever the device locale is.
                String elementName = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);

                if (elementName.equals("balance"))
                {
                    try
                    {
                        // Non-numeric text throws and is ignored, so balance keeps its earlier
                        // value (null on a fresh object).
                        setBalance(new BigDecimal(parser.nextText()));
                    }
                    catch (NumberFormatException ignore)
                    {
                    }
                }
                else if (elementName.equals("date"))
                {
                    // The semaphore is static with one permit, so date parsing is serialized
                    // across all Statement instances and threads.
                    semaphore.acquireUninterruptibly();
                    try
                    {
                        // The finally block releases the permit even if parsing throws; otherwise
                        // every later date parse would block forever.
                        setDate(DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE));
                    }
                    finally
                    {
                        semaphore.release();
                    }
                }
                else if (elementName.equals("isviewed"))
                {
                    // Boolean.valueOf yields true only for "true" in any letter case; any other
                    // text, empty included, gives false.
                    setViewed(Boolean.valueOf(parser.nextText()));
                }
                else if (elementName.equals("id"))
                {
                    id = parser.nextText();
                }
                else if (elementName.equals("billnumber"))
                {
                    setBillNumber(parser.nextText());
                }
                else if (elementName.equals("imagepath"))
                {
                    setImagePath(parser.nextText());
                }
                else if (elementName.equals("serviceareaname"))
                {
                    setServiceAreaName(parser.nextText());
                }
                else if (elementName.equals("accounttype"))
                {
                    setAccountType(BillSummary.BillingAccountType.getEnum(parser.nextText()));
                }
            }

            // Tags with other names are not read here, so the loop just keeps stepping through
            // their events until the parent element ends.
            xmlEventType = parser.next();
        }
    }
}
