/*
 * Holds one payment card, filled either from a server card element by parse or field by field
 * through its setters, and sent back as a CardDetails element by getXML or writeCard. Saved cards
 * from the server carry only their last four digits, while a new card set through setCardnumber
 * has them derived from the full number. The object moves between Android components as a Parcel,
 * so writeToParcel and the Parcel constructor must keep the same field order.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Model class for a data structure representing a credit card.
 *
 */
public class CreditCard implements IParcelable {

    /**
     * Server id of a saved card, read from PaymentCardID; it stays -1 for a card not yet saved or
     * when that element is not a whole number.
     */
    private int evpID;
    private String cardnumber;
    private String cardHolderName;
    private Category brand;
    private String expirationYear;
    private String expirationMonth;
    private String cvv;
    private String lastFourDigits;
    /**
     * Whether the user asked to keep this card; false unless setSaveCard changes it.
     */
    private boolean saveCard;


    /**
     * Instantiates a new Credit card.
     */
    public CreditCard() {
        evpID = -1;
        saveCard = false;
    }

    /**
     * Reads child elements until the end tag of parent; names are matched case-insensitively, and
     * unknown elements are passed over because only start tags with known names are acted on.
     */
    public void parse(XmlPullParser parser, String parent)
            throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, parent)) {
            if (eventType == XmlPullParser.START_TAG) {
                String nodeName = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);
                if (nodeName.equals("paymentcardid")) {
                    try {
                        // A non-numeric id is dropped, and evpID keeps its earlier value.
                        this.setEvpID(Integer.parseInt(parser.nextText()));
                    }
                    catch (NumberFormatException e) {
                        // ignore error
                    }
                }
                else if (nodeName.equals("lastfourdigits")) {
                    this.setLastFourDigits(parser.nextText());
                }
                else if (nodeName.equals("brand")) {
                    Category category = new Category();
                    // The nested Brand element is handed to Category with its own tag name as
                    // the parent.
                    category.parse(parser, "Brand");
                    this.setBrand(category);
                }
                else if (nodeName.equals("expirationyear")) {
                    this.setExpirationYear(parser.nextText());
                }
                else if (nodeName.equals("expirationmonth")) {
                    try {
                        // Pads the month to two digits, so "3" becomes "03" and "11" stays "11"; a
                        // non-numeric month leaves the field unchanged.
                        this.setExpirationMonth(String.format("%02d", Integer.parseInt(parser.nextText())));
                    }
                    catch (NumberFormatException e) {
                        // ignore error
                    }
                }
                else if (nodeName.equals("cardholdername")) {
                    this.setCardHolderName(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }
    
    /**
     * Builds the CardDetails element as a string. The brand must be set because its id text is
     * read, and the holder name goes inside a CDATA section.
     */
    public String getXML() {
        StringBuilder xml = new StringBuilder();
        
        xml.append(XmlUtils.openTag("CardDetails"))
        .append(XmlUtils.buildSimpleElement("Number", this.getCardnumber()))
        .append(XmlUtils.buildSimpleElement("Brand", this.getCardType().getIdText()))
        .append(XmlUtils.buildSimpleElement("ExpirationMonth", this.getExpirationMonth()))
        .append(XmlUtils.buildSimpleElement("ExpirationYear", this.getExpirationYear()))
        .append(XmlUtils.buildSimpleElement("CardHolderName", "<![CDATA["+this.getCardHolderName()+"]]>"))
        .append(XmlUtils.closingTag("CardDetails"));
        
        return xml.toString();
    }

    /** Writes the new card's details (the elements of getXML) into a request being written. */
    public void writeCard(XmlWriter xml) {
        xml.startTag("CardDetails");
        xml.writeTextElement("Number", getCardnumber());
        xml.writeTextElement("Brand", getCardType().getIdText());
        xml.writeTextElement("ExpirationMonth", getExpirationMonth());
        xml.writeTextElement("ExpirationYear", getExpirationYear());
        xml.writeTextElement("CardHolderName", getCardHolderName());
        xml.endTag("CardDetails");
    }

    // WPParcelable
    public static final Parcelable.Creator<CreditCard> CREATOR =
            new Parcelable.Creator<CreditCard>() {
                @Override
                public CreditCard createFromParcel(Parcel in) {
                    return new CreditCard(in);
                }

                @Override
                public CreditCard[] newArray(int size) {
                    return new CreditCard[size];
                }
            };

    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the exact order the Parcel constructor reads them; saveCard goes in as a
     * one-element boolean array.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(evpID);
        dest.writeString(cardnumber);
        dest.writeString(cardHolderName);
        dest.writeString(lastFourDigits);
        dest.writeString(expirationMonth);
        dest.writeString(expirationYear);
        dest.writeParcelable(brand, flags);
        dest.writeBooleanArray(new boolean[] {saveCard});
        dest.writeString(cvv);
    }
    
    /**
     * Reads fields back in the order writeToParcel wrote them; any change to one order must be
     * made in the other.
     */
    public CreditCard(Parcel in) {
        boolean[] boolAry = new boolean[1];
        evpID = in.readInt();
        cardnumber = in.readString();
        cardHolderName = in.readString();
        lastFourDigits = in.readString();
        expirationMonth = in.readString();
        expirationYear = in.readString();
        // The brand is read with Category's class loader so that its Parcelable creator can be
        // found.
        brand = in.readParcelable(Category.class.getClassLoader());
        in.readBooleanArray(boolAry);
        saveCard = boolAry[0]; 
        cvv = in.readString();
    }

    public int getCardId() {
        return evpID;
    }

    public void setEvpID(int evpID) {
        this.evpID = evpID;
    }

    public String getCardnumber() {
        return cardnumber;
    }

    public void setCardnumber(String cardnumber){
    	this.cardnumber = cardnumber;
    	// Setting the full number also recomputes the last four digits, replacing any value the
    	// server gave.
    	setLastFourDigits();
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }
    
    public Category getCardType() {
    	return brand;
    }
    
    public void setBrand(Category brand) {
    	this.brand = brand;
    }

    public String getLastFourDigits() {
    	// Derives the last four digits lazily, only when none were set and the number is longer
    	// than four characters; for example, "4111111111111111" gives "1111". A number of four or
    	// fewer characters leaves the result null here.
    	if ((lastFourDigits == null) && (cardnumber != null) && (cardnumber.length() > 4)) {
    		lastFourDigits = cardnumber.substring(cardnumber.length() - 4);
    	}
        return lastFourDigits;
    }
    
    public void setLastFourDigits(String lastFour){
    	this.lastFourDigits = lastFour;
    }
    
    private void setLastFourDigits() {
    	if (cardnumber != null) {
    		// Math.max keeps short numbers whole, so "123" gives "123" instead of throwing; a null
    		// number clears the digits.
    		this.lastFourDigits = cardnumber.substring(Math.max(0, cardnumber.length() - 4));
    	} else {
    		this.lastFourDigits = null;
    	}
    }

    public String getExpirationMonth() {
        return expirationMonth;
    }

    public void setExpirationMonth(String expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public String getExpirationYear() {
        return expirationYear;
    }

    public void setExpirationYear(String expirationYear) {
        this.expirationYear = expirationYear;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public boolean isStoreCard() {
        return saveCard;
    }

    public void setSaveCard(boolean saveCard) {
        this.saveCard = saveCard;
    }
}
