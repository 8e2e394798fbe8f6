/*
 * Holds the server's card payment settings together with the user's saved cards. parse fills it
 * from one response element, and it is carried between components as a Parcel. The getters return
 * the live lists, so callers share and can change the stored cards and brands.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CreditCardsAndSettings implements IParcelable {

	/**
	 * Whether a security code must be entered; exposed as isCvvRequired.
	 */
	private boolean drawSecurityCode;
	private boolean allowSavingCards;
	private final ArrayList<CreditCard> cards = new ArrayList<CreditCard>(10);
	private final ArrayList<Category> allowedCardBrands = new ArrayList<Category>(5);

	
	public CreditCardsAndSettings() {
		
	}
	
	// WPParcelable

	public static final Parcelable.Creator<CreditCardsAndSettings> CREATOR = new Parcelable.Creator<CreditCardsAndSettings>() {
		public CreditCardsAndSettings createFromParcel(Parcel in) {
			return new CreditCardsAndSettings(in);
		}

		public CreditCardsAndSettings[] newArray(int size) {
			return new CreditCardsAndSettings[size];
		}
	};

	/**
	 * Reads in writeToParcel's order: the two flags as one boolean array, then cards, then brands.
	 */
	public CreditCardsAndSettings(Parcel in) {
		boolean[] booleans = new boolean[2];
		in.readBooleanArray(booleans);
		this.setDrawSecurityCode(booleans[0]);
		this.setAllowSavingCards(booleans[1]);

		// readList appends into the still-empty final lists, using each element class's loader to
		// find its creator.
		in.readList(this.cards, CreditCard.class.getClassLoader());
		in.readList(this.allowedCardBrands, Category.class.getClassLoader());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBooleanArray(new boolean[] { this.isCvvRequired(),
				this.isSavingCardAllowed() });

		dest.writeList(this.cards);
		dest.writeList(this.allowedCardBrands);
	}

	@Override
	public void parse(XmlPullParser parser, String parent)
			throws XmlPullParserException, IOException {
		int eventType = parser.next();

		while (XmlUtils.isInsideElement(parser, eventType, parent)) {
			if (eventType == XmlPullParser.START_TAG) {
				String nodeName = XmlUtils.getLocalName(parser)
						.toLowerCase(Locale.US);
				if (nodeName.equals("requiresecuritycode")) {
					// Boolean.valueOf yields true only for "true" in any letter case, so any other
					// or empty text turns the flag off.
					this.setDrawSecurityCode(Boolean.valueOf(parser.nextText()));
				} else if (nodeName.equals("allowsavingcards")) {
					this.setAllowSavingCards(Boolean.valueOf(parser.nextText()));
				} else if (nodeName.equals("brands")) {
					// Reads each Brand child of the Brands element into a Category.
					ParsedResultList<Category> brands = XmlUtils.readObject(parser, "Brand", "Brands", Category.class);
					// A Brands or Cards element replaces the current list rather than adding to
					// it, so a repeated element keeps only its last items.
					this.allowedCardBrands.clear();
					this.allowedCardBrands.addAll(brands.getItems());
				} else if (nodeName.equals("cards")) {
					// Reads each Card child of the Cards element into a CreditCard.
					ParsedResultList<CreditCard> creditCards = XmlUtils.readObject(parser, "Card", "Cards", CreditCard.class);
					this.cards.clear();
					this.cards.addAll(creditCards.getItems());
				}
			}
			eventType = parser.next();
		}

	}

	public ArrayList<CreditCard> getCards() {
		return cards;
	}

	public ArrayList<Category> getAllowedCardBrands() {
		return allowedCardBrands;
	}

	public boolean isCvvRequired() {
		return drawSecurityCode;
	}

	public void setDrawSecurityCode(boolean drawSecurityCode) {
		this.drawSecurityCode = drawSecurityCode;
	}

	public boolean isSavingCardAllowed() {
		return allowSavingCards;
	}

	public void setAllowSavingCards(boolean allowSavingCards) {
		this.allowSavingCards = allowSavingCards;
	}

}
