/*
 * Holds the account-wide billing summary: paperless status, whether paperless can be cancelled,
 * the bill summaries and past statements. parse fills it from XML, and writeToParcel and the
 * Parcel constructor round-trip it using flags that mark which optional lists follow.
 */
package epic.mychart.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.customobjects.WPParcelableList;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Manages a list of billing account summaries.
 */
public class BillingAccountsSummary implements WPParcelable  {
	private PaperlessStatus paperlessStatus;
	private boolean allowCancelPaperless;
	private WPParcelableList<BillSummary> bills;
	private WPParcelableList<Statement> pastStatements;

	public BillingAccountsSummary() { }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Flags 1 and 2 record whether each list is null, so the reader knows whether a bundle
		// follows for it.
		dest.writeBooleanArray(new boolean[]{
				this.allowCancelPaperless,
				this.bills == null,
				this.pastStatements == null
		});

		// A null status is written as an empty string so that one string is always present to read
		// back.
		dest.writeString(this.paperlessStatus == null ? "" : this.paperlessStatus.name());

		if (bills != null)
			dest.writeBundle(getBills().toBundle());

		if (pastStatements != null)
			dest.writeBundle(getStatements().toBundle());
	}

	public BillingAccountsSummary(Parcel source) {
		boolean[] readBoolean = new boolean[3];
		source.readBooleanArray(readBoolean);

		this.setAllowCancelPaperless(readBoolean[0]);

		// If PaperlessStatus.getEnum throws IllegalArgumentException for the stored text, the
		// status is left null rather than failing the unparcel.
		try {
			this.paperlessStatus = PaperlessStatus.getEnum(source.readString());
		} catch (IllegalArgumentException ex) {
			this.paperlessStatus = null;
		}

		// A bundle is read only when the writer marked the list non-null, which keeps the later
		// reads aligned.
		if (!readBoolean[1])
			this.bills = new WPParcelableList<BillSummary>(source.readBundle());

		if (!readBoolean[2])
			this.setStatements(new WPParcelableList<Statement>(source.readBundle()));
	}

	@Override
	public void parse(XmlPullParser pullParser, String prefixedParentTagName) throws XmlPullParserException, IOException {
		int eventType = pullParser.next();

		while(WPXML.checkParseLoop(pullParser, eventType, prefixedParentTagName)) {
			if (eventType == XmlPullParser.START_TAG) {
				String tagName = WPXML.getElementNameWithoutNamespace(pullParser).toLowerCase(Locale.US);

				if (tagName.equals("paperlessstatus")) {
					this.setPaperlessStatus(PaperlessStatus.getEnum(pullParser.nextText()));
				} else if (tagName.equals("allowcancelpaperless")) {
					this.setAllowCancelPaperless(Boolean.valueOf(pullParser.nextText()));
				} else if (tagName.equals("bills")) {
					// Bills holds BillSummary items, and each item parses its own subtree.
					setBills(WPXML.parseParcelableList(pullParser, "BillSummary", "Bills", BillSummary.class));
				} else if (tagName.equals("paststatements")) {
					// Past statements go into pastStatements through setStatements, the same field
					// that getStatements returns.
					setStatements(WPXML.parseParcelableList(pullParser, "Statement", "PastStatements", Statement.class));
				}
			}

			eventType = pullParser.next();
		}

	}

	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * Creates BillingAccountsSummary objects from parcels.
     */
	public static final Parcelable.Creator<BillingAccountsSummary> CREATOR = new Parcelable.Creator<BillingAccountsSummary>() {
		@Override
		public BillingAccountsSummary createFromParcel(Parcel source) {
			return new BillingAccountsSummary(source);
		}

		/**
		 * Create a new array of length size.
		 */
		@Override
		public BillingAccountsSummary[] newArray(int size) {
			return new BillingAccountsSummary[size];
		}
	};


	public PaperlessStatus getPaperlessStatus() {
		return paperlessStatus;
	}

	public void setPaperlessStatus(PaperlessStatus paperlessStatus) {
		this.paperlessStatus = paperlessStatus;
	}

	public boolean isAllowCancelPaperless() {
		return allowCancelPaperless;
	}

	public void setAllowCancelPaperless(boolean allowCancelPaperless) {
		this.allowCancelPaperless = allowCancelPaperless;
	}

	public WPParcelableList<BillSummary> getBills() {
		return bills;
	}

	public void setBills(WPParcelableList<BillSummary> bills) {
		this.bills = bills;
	}

	public WPParcelableList<Statement> getStatements() {
		return pastStatements;
	}

	public void setStatements(WPParcelableList<Statement> statements) {
		this.pastStatements = statements;
	}
}
