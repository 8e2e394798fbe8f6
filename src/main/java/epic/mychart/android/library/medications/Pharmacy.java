/*
 * Models a pharmacy that is parsed from XML and passed between screens as a Parcelable. equals and
 * hashCode identify a pharmacy by its id. The exception is two pharmacies with empty ids, such as
 * ones built from just a name, which match by name ignoring case. The name constructor and the
 * parser both fall back to a single Pickup delivery method when none is given. writeToParcel and
 * the Parcel constructor use one field order, with a pair of booleans carrying integrated and
 * whether the delivery list is null.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ParsedResultDetail;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Pharmacy implements IParcelable
{
    private String phone;
    private String address;
    private String id;
    private String name;
    private String hours;
    private boolean integrated;
    private String departmentId;
    /**
     * Raw list of DeliveryMethod objects; it stays null on a default-constructed pharmacy until
     * the pharmacy is parsed or the list is set.
     */
    private ArrayList deliveryMethods;

    /* Instantiates a new Pharmacy.*/
    public Pharmacy(){}

    /* Instantiate a new Pharmacy. */
    public Pharmacy(String pharmacyName)
    {
        // An empty id marks a pharmacy known only by name, and equals then compares names.
        this.id = "";
        this.name = pharmacyName;
        deliveryMethods = new ArrayList(1);
        deliveryMethods.add(new DeliveryMethod(DeliveryMethod.DeliveryMethodType.Pickup));
    }

    // Sets the pharmacy's departmentId
    private void setDepartmentId(String departmentId)
    {
        this.departmentId = departmentId;
    }

    /**
     * Reads the child elements of the given node into this pharmacy.
     */
    @Override
    public void parse(XmlPullParser parser, String startTag) throws IOException, XmlPullParserException
    {
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, startTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Lowercased with Locale.US so tag matching does not depend on the device locale,
                // such as the Turkish dotted i.
                String tagName = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);

                if (tagName.equals("address")){
                    setAddress(parser.nextText());
                }else if (tagName.equals("id")){
                    setId(parser.nextText());
                }else if (tagName.equals("name")){
                    setName(parser.nextText());
                }else if (tagName.equals("phone")){
                    setPhone(parser.nextText());
                }else if (tagName.equals("hours")){
                    setHours(parser.nextText());
                }else if (tagName.equals("isintegrated")){
                    // Boolean.valueOf yields true only for "true", ignoring case; any other text,
                    // including null, gives false.
                    setIntegrated(Boolean.valueOf(parser.nextText()));
                }else if (tagName.equals("deliverymethods")){
                    // A null result means no delivery methods were read.
                    ParsedResultList deliveryMethodsResults = XmlUtils.readObjectWrapper(parser, "DeliveryMethod", "DeliveryMethods", DeliveryMethod.class);

                    // If no delivery methods were read, add Pickup by default.
                    if (deliveryMethodsResults == null)
                    {
                        deliveryMethodsResults = new ParsedResultDetail();
                        deliveryMethodsResults.getItems().add(new DeliveryMethod(DeliveryMethod.DeliveryMethodType.Pickup));
                    }
                    setDeliveryMethods(deliveryMethodsResults.getItems());
                }
                else if (tagName.equals("departmentid"))
                {
                    setDepartmentId(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public void setDeliveryMethods(ArrayList deliveryMethods)
    {
        this.deliveryMethods = deliveryMethods;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        Pharmacy other = (Pharmacy) obj;
        // Two null ids count as equal, and a null id never equals a non-null one.
        if (id == null)
        {
            if (other.getId() != null)
            {
                return false;
            }
        }
        else if (this.isIdEmpty())
        {
            // When both ids are empty, names decide; for example, "Main St" and "main st" are
            // equal. An empty id never equals a non-empty one.
            if (other.getId() != null && other.isIdEmpty())
            {
                return this.name.equalsIgnoreCase(other.getName());
            }
            return false;
        }
        else
        {
            // Otherwise the ids must match exactly and the name is ignored.
            if (!this.id.equals(other.getId()))
            {
                return false;
            }
        }
        return true;
    }

    public void setIntegrated(boolean integrated)
    {
        this.integrated = integrated;
    }

    public ArrayList getDeliveryMethods()
    {
        return this.deliveryMethods;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // For example, id "123" gives 31 + "123".hashCode(). An empty id adds nothing but brings
        // in the lowercased name's hash below, so pharmacies that equals matches by name hash
        // alike.
        int result = prime + ((id == null) ? 0 : id.hashCode());
        result = result + ((id != null && this.isIdEmpty()) ? name.toLowerCase(Locale.US).hashCode() : 0);
        return result;
    }

    public String getDepartmentId()
    {
        return this.departmentId;
    }

    public void setHours(String hours)
    {
        this.hours = hours;
    }

    public String getHours()
    {
        return hours;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getPhone()
    {
        return phone;
    }

    public boolean isIntegrated()
    {
        return this.integrated;
    }

    /*
    Return true if pharmacy id is empty. False if pharmacy id has a value.
     */
    public boolean isIdEmpty(){
        // Throws NullPointerException when id is null; equals and hashCode check for null before
        // calling it.
        return this.id.equalsIgnoreCase("");
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(phone);
        out.writeString(address);
        out.writeString(id);
        out.writeString(name);
        out.writeString(hours);
        out.writeString(departmentId);

        // a value of true means that deliveryMethods is null
        out.writeBooleanArray(new boolean[] {integrated, deliveryMethods == null});
        // The list is written only when present, so the reader must check the flag before reading
        // it.
        if (deliveryMethods != null)
        {
            out.writeList(deliveryMethods);
        }
    }

    public static final Parcelable.Creator<Pharmacy> CREATOR = new Parcelable.Creator<Pharmacy>()
    {
        public Pharmacy createFromParcel(Parcel in)
        {
            return new Pharmacy(in);
        }

        public Pharmacy[] newArray(int size)
        {
            return new Pharmacy[size];
        }
    };

    public Pharmacy(Parcel in)
    {
        phone = in.readString();
        address = in.readString();
        id = in.readString();
        name = in.readString();
        hours = in.readString();
        departmentId = in.readString();
        // The array length must match the two values written, because readBooleanArray rejects a
        // length mismatch.
        boolean[] booleanBundle = new boolean[2];
        in.readBooleanArray(booleanBundle);
        integrated = booleanBundle[0];
        if (!booleanBundle[1]) { // see comment in writeToParcel
            deliveryMethods = new ArrayList();
            // Elements are restored with DeliveryMethod's class loader; when the flag marks the
            // list as null, deliveryMethods stays null.
            in.readList(deliveryMethods, DeliveryMethod.class.getClassLoader());
        }
    }
}
