/*
 * Holds the outcome of a medication refill request: a status code, an on-shadow flag, the
 * medications that were refilled, a second list kept under the RAR name, and a payment response
 * that may be null. It is filled either by parse, which walks the XML element with a pull parser,
 * or by the Parcel constructor, which reads back what writeToParcel wrote. After either path both
 * medication lists are non-null. A default-constructed instance keeps them null until they are set
 * or parsed.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.billing.PaymentResponse;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MedicationRefillResponse implements IParcelable
{
    private String status;
    private boolean onShadow;
    private ArrayList<Medication> refilledMedications;
    private ArrayList<Medication> RARMedications;
    private PaymentResponse paymentResponse;
    
    /**
     * Field order here must match the Parcel constructor exactly: status, flag, payment response,
     * RAR list, refilled list. Reordering either side misreads every later value.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(status);
        // The flag travels as a one-element boolean array, which the constructor reads into an
        // array of length one and unpacks from index 0.
        dest.writeBooleanArray(new boolean[] {onShadow});
        dest.writeParcelable(getPaymentResponse(), flags);
        dest.writeList(RARMedications);
        dest.writeList(refilledMedications);
    }
    
    public MedicationRefillResponse(Parcel in)
    {
        boolean[] onShadowArray = new boolean[1];
        this.status = in.readString();
        in.readBooleanArray(onShadowArray);
        setOnShadow(onShadowArray[0]);
        // Class loaders are passed so the nested parcelable and the list items can be rebuilt. The
        // lists are created first because readList appends into an existing list.
        this.paymentResponse = in.readParcelable(PaymentResponse.class.getClassLoader());
        this.RARMedications = new ArrayList<Medication>();
        in.readList(RARMedications, Medication.class.getClassLoader());
        this.refilledMedications = new ArrayList<Medication>();
        in.readList(refilledMedications, Medication.class.getClassLoader());
    }

    public MedicationRefillResponse()
    {
    }

    /**
     * Exposes the status field under a result-code name. It is null until it is set, parsed or
     * unparcelled.
     */
    public String getResultCode()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }
    
    public boolean isOnShadow()
    {
        return onShadow;
    }
    
    public void setOnShadow(boolean onShadow)
    {
        this.onShadow = onShadow;
    }
    
    public ArrayList<Medication> getRefilledMedications()
    {
        return refilledMedications;
    }
    
    public void setRefilledMedications(ArrayList<Medication> refilledMedications)
    {
        this.refilledMedications = refilledMedications;
    }
    
    public ArrayList<Medication> getRARMedications()
    {
        return RARMedications;
    }
    
    public void setRARMedications(ArrayList<Medication> refilledMedications)
    {
        this.RARMedications = refilledMedications;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void parse(XmlPullParser xpp, String tagName) throws XmlPullParserException, IOException
    {
        // Starts from the event after the opening tag and stops once the parser leaves the element
        // named tagName. Child names are lower-cased with a US locale, so matching ignores case,
        // and unknown children are skipped.
        int eventType = xpp.next();
        while (XmlUtils.isInsideElement(xpp, eventType, tagName))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String element = XmlUtils.getLocalName(xpp).toLowerCase(Locale.US);
                // Status
                if (element.equals("status"))
                {
                    this.setStatus(xpp.nextText());
                }
                else if (element.equals("onshadow"))
                {
                    // Boolean.parseBoolean yields true only for "true" in any letter case; any
                    // other text, including an empty element, gives false.
                    this.setOnShadow(Boolean.parseBoolean(xpp.nextText()));
                }
                else if (element.equals("refilledmedications"))
                {
                    // Both lists share the same item tag and differ only in the container tag that
                    // ends the read. A second element of the same name replaces the earlier list
                    // instead of merging with it.
                    ParsedResultList<Medication> response = XmlUtils.readObject(xpp, "RefillMedication", "RefilledMedications", Medication.class);
                    this.refilledMedications = response.getItems();
                }
                else if (element.equals("rarmedications"))
                {
                    ParsedResultList<Medication> response = XmlUtils.readObject(xpp, "RefillMedication", "RARMedications", Medication.class);
                    this.RARMedications = response.getItems();
                }
                else if (element.equals("paymentresponse"))
                {
                    PaymentResponse paymentResponse = new PaymentResponse();
                    paymentResponse.parse(xpp, "PaymentResponse");
                    setPaymentResponse(paymentResponse);
                }
            }
            // Move to the next event
            eventType = xpp.next();
        }
        // If the refill medication lists were not parsed, create empty array lists
        if (refilledMedications == null)
        {
            // Callers get a non-null list after parsing even when the response omitted the
            // element.
            refilledMedications = new ArrayList<Medication>();
        }
        if (RARMedications == null)
        {
            RARMedications = new ArrayList<Medication>();
        }
    }

    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor; newArray only
     * allocates an empty typed array.
     */
    public static final Parcelable.Creator<MedicationRefillResponse> CREATOR = new Parcelable.Creator<MedicationRefillResponse>()
    {
        public MedicationRefillResponse createFromParcel(Parcel in)
        {
            return new MedicationRefillResponse(in);
        }

        public MedicationRefillResponse[] newArray(int size)
        {
            return new MedicationRefillResponse[size];
        }
    };

    public PaymentResponse getPaymentResponse()
    {
        return paymentResponse;
    }

    public void setPaymentResponse(PaymentResponse paymentResponse)
    {
        this.paymentResponse = paymentResponse;
    }
}
