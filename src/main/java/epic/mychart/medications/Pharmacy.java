/*
 * Models one pharmacy, with its contact details, hours, integration flag and delivery methods,
 * read from XML and passed between components as a Parcel. A pharmacy the user typed in carries a
 * fixed sentinel ID plus the typed name. isUserEntered, equals and hashCode compare such entries
 * by name, while other pharmacies are compared by ID alone. parse steps through child elements
 * until the caller's section closes, and it supplies a default Pickup method when the delivery
 * list parser returns null.
 */
package epic.mychart.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.customobjects.WPParcelableList;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Pharmacy implements WPParcelable
{
    /**
     * This sentinel ID marks a pharmacy the user typed in rather than picked from a list;
     * isUserEntered compares against it ignoring case.
     */
    private static final String FREE_TEXT_PHARMACY_ID = "FreeTextPharmacyID";

	private String phone;
	private String address;
	private String ID;
	private String name;
	private String hours;
	private boolean integrated;
    private ArrayList<DeliveryMethod> deliverymethods;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(phone);
        dest.writeString(address);
        dest.writeString(ID);
        dest.writeString(name);
        dest.writeString(hours);
        // Slot 0 carries integrated and slot 1 records whether the delivery list is null, so the
        // reader knows whether a list follows.
        boolean[] booleans = new boolean[2];
        booleans[0] = integrated;
        booleans[1] = (deliverymethods == null);

        dest.writeBooleanArray(booleans);

        // The list is written only when present, and the Parcel constructor reads one only when
        // slot 1 is false, which keeps both sides aligned.
        if (deliverymethods != null)
        {
            dest.writeList(deliverymethods);
        }
    }

    public static final Parcelable.Creator<Pharmacy> CREATOR = new Parcelable.Creator<Pharmacy>() {
        public Pharmacy createFromParcel(Parcel in)
        {
            return new Pharmacy(in);
        }

        public Pharmacy[] newArray(int size)
        {
            return new Pharmacy[size];
        }
    };

    /**
     * Reads in the same order writeToParcel wrote: five strings, the two-flag array, then the
     * delivery list if one was written. A null list on the writing side stays null after reading.
     */
    public Pharmacy(Parcel in)
    {
        phone = in.readString();
        address = in.readString();
        ID = in.readString();
        name = in.readString();
        hours = in.readString();
        boolean[] booleans = new boolean[2];
        in.readBooleanArray(booleans);

        integrated = booleans[0];

        if (!booleans[1])
        {
            deliverymethods = new ArrayList<DeliveryMethod>();
            in.readList(deliverymethods, DeliveryMethod.class.getClassLoader());
        }
    }

    public Pharmacy()
    {
    }

    /**
     * Creates a user-entered pharmacy. Only the sentinel ID and the name are set, so phone,
     * address, hours and the delivery list stay null and integrated stays false.
     */
    public Pharmacy(String freeTextPharmacyName)
    {
        ID = FREE_TEXT_PHARMACY_ID;
        name = freeTextPharmacyName;
    }

	public void setPhone(String value)
	{
		phone = value;
	}
	public String getPhone()
	{
		return(phone);
	}
	public void setAddress(String value)
	{
		address = value;
	}
	public String getAddress()
	{
		return(address);
	}
	public void setID(String value)
	{
		ID = value;
	}
	public String getID()
	{
		return(ID);
	}
	public void setName(String value)
	{
		name = value;
	}
	public String getName()
	{
		return(name);
	}
	
	public String getHours()
	{
		return hours;
	}

	public void setHours(String hours)
	{
		this.hours = hours;
	}

	public boolean isIntegrated()
	{
		return integrated;
	}
	
	public void setIntegrated(boolean integrated)
	{
		this.integrated = integrated;
	}
	
	public boolean isUserEntered()
	{
		return ID.equalsIgnoreCase(FREE_TEXT_PHARMACY_ID);
	}
	
	@Override
	public void parse(XmlPullParser parser, String sectionName)
		throws XmlPullParserException, IOException
	{
		int eventType;
		eventType = parser.next();
		
		while(WPXML.checkParseLoop(parser, eventType, sectionName)) {
			if(eventType == XmlPullParser.START_TAG) {
				String curNode = WPXML.getElementNameWithoutNamespace(parser).toLowerCase(Locale.US);
				
				if(curNode.equals("address")) {
					setAddress(parser.nextText());
				}
				else if(curNode.equals("id")) {
					setID(parser.nextText());
				}
				else if(curNode.equals("name")) {
					setName(parser.nextText());
				}
				else if(curNode.equals("phone")) {
					setPhone(parser.nextText());
				}
				else if(curNode.equals("hours")) {
					setHours(parser.nextText());
				}
				else if(curNode.equals("isintegrated")) {
					// Boolean.valueOf gives true only for "true" in any case; any other text,
					// including empty text, gives false.
					setIntegrated(Boolean.valueOf(parser.nextText()));
				}
                else if(curNode.equals("deliverymethods"))
                {
                    WPParcelableList<DeliveryMethod> deliveryMethodWPArrayList = WPXML.parseParcelableList(parser, "DeliveryMethod", "DeliveryMethods", DeliveryMethod.class);

                    // Example: when the list parser returns null, the pharmacy ends up with a
                    // one-item list that holds Pickup.
                    if(deliveryMethodWPArrayList == null) {   // Pharmacy has not supplied a list of delivery methods.  Assume default behavior.
                        deliveryMethodWPArrayList = new WPParcelableList<>();
                        deliveryMethodWPArrayList.getObjectList().add(new DeliveryMethod(DeliveryMethod.DeliveryMethodType.Pickup));
                    }


                    setDeliverymethods(deliveryMethodWPArrayList.getObjectList());
                }

            }
			eventType = parser.next();
		}
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// A null ID gives 31; otherwise the result is 31 plus the ID's hash.
		result = prime * result + ((ID == null) ? 0 : ID.hashCode());

		if(ID != null && isUserEntered())
		{
			// Free-text entries also add the lowercased name, so names that differ only in case
			// hash alike, in line with the case-insensitive name match in equals.
			result += name.toLowerCase(Locale.US).hashCode();
		}

		return result;

	}

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		Pharmacy other = (Pharmacy)obj;
		// Two pharmacies with null IDs count as equal regardless of any other field.
		if(ID == null)
		{
			if(other.getID() != null)
				return false;
		}

		else if(isUserEntered())
		{
			// A free-text entry equals only another free-text entry whose name matches ignoring
			// case, so "Corner Drug" equals "corner drug".
			return other.getID() != null && other.isUserEntered() && name.equalsIgnoreCase(other.getName());
		}

		else if(!ID.equals(other.getID()))
			return false;
		// This point is reached when both IDs are null or the IDs match; names, addresses and the
		// other fields play no part.
		return true;
	}

    public ArrayList<DeliveryMethod> getDeliverymethods()
    {
        return deliverymethods;
    }

    public void setDeliverymethods(ArrayList<DeliveryMethod> deliverymethods)
    {
        this.deliverymethods = deliverymethods;
    }
}
