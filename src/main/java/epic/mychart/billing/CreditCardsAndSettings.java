package epic.mychart.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPCategory;
import epic.mychart.customobjects.WPParcelable;
import epic.mychart.customobjects.WPParcelableList;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CreditCardsAndSettings implements WPParcelable {

	private boolean drawSecurityCode;
	private boolean allowSavingCards;
	/**
	 * These are initial capacities only, and the lists grow as needed. Both lists are final and
	 * returned live by their getters, so callers share them.
	 */
	private final ArrayList<CreditCard> cards = new ArrayList<CreditCard>(10);
	private final ArrayList<WPCategory> allowedCardBrands = new ArrayList<WPCategory>(5);

	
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

	public CreditCardsAndSettings(Parcel in) {
		// Must be an array of length 2 in the same order as writeToParcel, or readBooleanArray
		// throws.
		boolean[] booleans = new boolean[2];
		in.readBooleanArray(booleans);
		this.setDrawSecurityCode(booleans[0]);
		this.setAllowSavingCards(booleans[1]);

		// readList appends to the existing lists, so the read order must match the write order:
		// cards, then brands.
		in.readList(this.cards, CreditCard.class.getClassLoader());
		in.readList(this.allowedCardBrands, WPCategory.class.getClassLoader());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBooleanArray(new boolean[] { this.isDrawSecurityCode(),
				this.isAllowSavingCards() });

		dest.writeList(this.cards);
		dest.writeList(this.allowedCardBrands);
	}

	@Override
	public void parse(XmlPullParser parser, String parent)
			throws XmlPullParserException, IOException {
		int eventType = parser.next();

		while (WPXML.checkParseLoop(parser, eventType, parent)) {
			if (eventType == XmlPullParser.START_TAG) {
				String nodeName = WPXML.getElementNameWithoutNamespace(parser)
						.toLowerCase(Locale.US);
				if (nodeName.equals("requiresecuritycode")) {
					// Boolean.valueOf gives true only for "true" in any case. Any other text,
					// including empty, gives false.
					this.setDrawSecurityCode(Boolean.valueOf(parser.nextText()));
				} else if (nodeName.equals("allowsavingcards")) {
					this.setAllowSavingCards(Boolean.valueOf(parser.nextText()));
				} else if (nodeName.equals("brands")) {
					WPParcelableList<WPCategory> brands = WPXML.parseParcelableList(parser, "Brand", "Brands", WPCategory.class);
					// A Brands element replaces the brands from earlier elements rather than
					// merging with them. Cards below does the same.
					this.allowedCardBrands.clear();
					this.allowedCardBrands.addAll(brands.getObjectList());
				} else if (nodeName.equals("cards")) {
					WPParcelableList<CreditCard> creditCards = WPXML.parseParcelableList(parser, "Card", "Cards", CreditCard.class);
					this.cards.clear();
					this.cards.addAll(creditCards.getObjectList());
				}
			}
			eventType = parser.next();
		}

	}

	public ArrayList<CreditCard> getCards() {
		return cards;
	}

	public ArrayList<WPCategory> getAllowedCardBrands() {
		return allowedCardBrands;
	}

	public boolean isDrawSecurityCode() {
		return drawSecurityCode;
	}

	public void setDrawSecurityCode(boolean drawSecurityCode) {
		this.drawSecurityCode = drawSecurityCode;
	}

	public boolean isAllowSavingCards() {
		return allowSavingCards;
	}

	public void setAllowSavingCards(boolean allowSavingCards) {
		this.allowSavingCards = allowSavingCards;
	}

}
