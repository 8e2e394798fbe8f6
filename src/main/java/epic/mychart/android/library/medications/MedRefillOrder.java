/*
 * Holds the result of a refill order: order ID, estimated price, pre-authorization amount and
 * whether the refill can be ordered. parse fills these fields from XML child elements.
 * writeToParcel and the Parcel constructor must keep one layout: a three-flag boolean array, then
 * orderID, then only the amounts that are non-null, written as strings. The flags tell the reader
 * which amount strings follow.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The result of a medication refill order: whether the refill can be ordered,
 * along with its order ID and prices.
 * 
 */
public class MedRefillOrder implements IParcelable {
	/**
	 * The order number for this refill order
	 */
	private String orderID;
	/**
	 * Returns orderID.
	 */
	public String getMedicationId() { return this.orderID; }
	public void setOrderID(String value) { this.orderID = value; }
	
	/**
	 * An estimate of the cost for this refill order
	 */
	private BigDecimal estimatedPrice;
	public BigDecimal getPrice() { return this.estimatedPrice; }
	public void setEstimatedPrice(BigDecimal value) { this.estimatedPrice = value; }
	
	/**
	 * The pre-authorized amount due for this refill order
	 */
	private BigDecimal preAuthorizationAmount;
	public BigDecimal getPreAuthorizationAmount() { return this.preAuthorizationAmount; }
	public void setPreAuthorizationAmount(BigDecimal value) { this.preAuthorizationAmount = value; }
	
	/**
	 * Whether or not the user can order this refill 
	 */
	private boolean canOrder;
	public boolean isCanOrder() { return this.canOrder; }
	public void setCanOrder(boolean value) { this.canOrder = value; }
	
	/**
	 * Constructor for creating a new MedRefillOrder object
	 */
	public MedRefillOrder() {};
	
	@Override
	public void parse(XmlPullParser parser, String parentName)
			throws XmlPullParserException, IOException {
		int xmlEvent = parser.next();
 		while(XmlUtils.isInsideElement(parser, xmlEvent, parentName)) {
 			switch(xmlEvent) {
 			case XmlPullParser.START_TAG:
 				// Names are lowercased with Locale.US, so matching ignores case.
 				String elementName = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);
 				if(elementName.equals("orderid"))
 				{
 					setOrderID(parser.nextText());
 				}
 				else if(elementName.equals("estimatedprice"))
 				{
 					try {
 						// If the text is not a valid decimal, the NumberFormatException is
 						// swallowed and the field keeps its previous value, which is null on a new
 						// object.
 						setEstimatedPrice(new BigDecimal(parser.nextText()));
 					} catch(NumberFormatException ex) {
 					}
 				} else if(elementName.equals("preauthorizationamount")) {
 					try {
 						setPreAuthorizationAmount(new BigDecimal(parser.nextText()));
 					} catch(NumberFormatException ex) {
 					}
 				} else if(elementName.equals("canorder")) {
 					// Boolean.valueOf gives true only for "true" in any letter case; any other
 					// text gives false.
 					setCanOrder(Boolean.valueOf(parser.nextText()).booleanValue());
 				}
 				break;
 			}
 			xmlEvent = parser.next();
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Index 0 holds canOrder itself, and indexes 1 and 2 are true when that amount is null.
		// Example: canOrder true, price 12.50 and no pre-authorization give {true, false, true},
		// and only "12.50" is written after orderID.
		boolean[] nullCheck = { canOrder, estimatedPrice == null, preAuthorizationAmount == null };
		dest.writeBooleanArray(nullCheck);
		dest.writeString(orderID);
		
		// Amounts travel as toString text, which new BigDecimal(String) parses back to the same
		// value and scale.
		if (estimatedPrice != null)
			dest.writeString(estimatedPrice.toString());
		if (preAuthorizationAmount != null)
			dest.writeString(preAuthorizationAmount.toString());
	}
	
	public MedRefillOrder(Parcel source)
	{
		// The array length must match the three flags written by writeToParcel.
		boolean[] nullCheck = new boolean[3];
		source.readBooleanArray(nullCheck);
		
		this.setCanOrder(nullCheck[0]);
		this.setOrderID(source.readString());
		
		// A true flag means no string was written for that amount, so no read is made; this keeps
		// the next read aligned.
		if (nullCheck[1])
			setEstimatedPrice(null);
		else
			setEstimatedPrice(new BigDecimal(source.readString()));
		
		if (nullCheck[2])
			this.setPreAuthorizationAmount(null);
		else
			this.setPreAuthorizationAmount(new BigDecimal(source.readString()));
	}
	
	public static final Parcelable.Creator<MedRefillOrder> CREATOR
	        = new Parcelable.Creator<MedRefillOrder>() {
		public MedRefillOrder createFromParcel(Parcel in) {
		    return new MedRefillOrder(in);
		}
		
		public MedRefillOrder[] newArray(int size) {
		    return new MedRefillOrder[size];
		}
	};
}
