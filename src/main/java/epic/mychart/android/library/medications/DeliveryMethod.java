/*
 * Models one way a medication can be delivered: a delivery type plus the payment methods offered
 * for it. parse fills both fields from an XML response. The Parcel constructor and writeToParcel
 * rebuild the object from a Parcel, reading fields in the same order they are written: the type's
 * enum name first, then the payment list.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.WPCategory;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A delivery option representing how a user can receive their medication.
 * Includes a list of delivery option payment methods.
 * 
 */
public class DeliveryMethod implements IParcelable {
	/**
	 * The delivery method type
	 */
	private DeliveryMethodType type;
	public DeliveryMethodType getType() { return type; }
	public void setType(DeliveryMethodType value) { this.type = value; }
	
	/**
	 * The list of payment methods
	 */
	private ArrayList<WPCategory> paymentMethods;
	public ArrayList<WPCategory> getCategories() { return paymentMethods; }
	public void setPaymentMethods(ArrayList<WPCategory> value) { paymentMethods = value; };
	
	/**
	 * Constructor for creating a new DeliveryMethod
	 */
	public DeliveryMethod() {};
	public DeliveryMethod(DeliveryMethodType value) {
		type = value;
	};
	
	@Override
	public void parse(XmlPullParser parser, String parentName)
			throws XmlPullParserException, IOException {
		// Reading starts at the event after the parent's start tag, and the loop runs until
		// ResponseParser.isInElement reports the parent element has closed.
		int xmlEvent = parser.next();
 		while(ResponseParser.isInElement(parser, xmlEvent, parentName)) {
 			switch(xmlEvent) {
 			case XmlPullParser.START_TAG:
 				// Names are lowercased with Locale.US, so "Type" and "TYPE" both match, whatever
 				// the device locale.
 				String elementName = ResponseParser.getElementName(parser).toLowerCase(Locale.US);
 				if(elementName.equals("type"))
 				{
 					// Text other than "1", "2" or "3" makes getEnum return null, so the type is
 					// left null.
 					setType(DeliveryMethodType.getEnum(parser.nextText()));
 				}
 				else if(elementName.equals("paymentmethods"))
 				{
 					// The payment list is read as Category objects from "WPObject" entries inside
 					// the "PaymentMethods" wrapper.
 					ParsedResultList<WPCategory> list = XmlUtils.readObjectWrapper(parser, "WPObject", "PaymentMethods", Category.class);
 					setPaymentMethods(list.getItems());
 				}
 				break;
 			}
 			xmlEvent = parser.next();
		}
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel destination, int flags)
	{
		// A null type is written as an empty string. Enum.valueOf("") throws
		// IllegalArgumentException, which the Parcel constructor catches to restore null.
		destination.writeString(type == null ? "" : type.name());
		destination.writeList(paymentMethods);
	}
	
	public DeliveryMethod(Parcel source)
	{
		try {
			type = DeliveryMethodType.valueOf(source.readString());	
		}
		catch (IllegalArgumentException e)
		{
			type = null;
		}
		
		paymentMethods = new ArrayList<>();
		// Category's class loader is passed so the list entries can be rebuilt as Category
		// objects.
		source.readList(paymentMethods, Category.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<DeliveryMethod> CREATOR
	        = new Parcelable.Creator<DeliveryMethod>() {
		public DeliveryMethod createFromParcel(Parcel in) {
		    return new DeliveryMethod(in);
		}
		
		public DeliveryMethod[] newArray(int size) {
		    return new DeliveryMethod[size];
		}
	};
	
	public enum DeliveryMethodType
	{
		Pickup(1),
		Mail(2),
		Courier(3);
		
		/**
		 * The id equals the numeric string that getEnum matches; for example, Mail has id 2 and is
		 * parsed from "2".
		 */
		private int id;
		private DeliveryMethodType(int id)
		{
			this.id = id;
		}
		
		/**
		 * Matching is exact string equality, so "2" gives Mail but " 2" or "02" gives null.
		 */
		public static DeliveryMethodType getEnum(String rawValue)
		{
			if(rawValue.equals("1"))
			{
				return Pickup;
			}
			if(rawValue.equals("2"))
			{
				return Mail;
			}
			if(rawValue.equals("3"))
			{
				return Courier;
			}
			
			return null;
			
		}
		
		public int getID()
		{
			return id;
		}
	}
}
