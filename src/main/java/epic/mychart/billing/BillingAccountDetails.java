/*
 * Holds one billing account's details: demographics, payment plan, statement and payment lists,
 * balance and two statement flags. parse fills it from an XML pull parser, and the Parcel
 * constructor restores what writeToParcel wrote. The parcel format is positional, so the write
 * order and the read order must stay in step.
 */
package epic.mychart.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.customobjects.WPParcelableList;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Describes the details behind a single billing account.
 */
public class BillingAccountDetails implements WPParcelable {
	private AccountDemographics demographics;
	private PaymentPlan paymentPlan;
	private WPParcelableList<RecentPayment> recentPayments;
	private WPParcelableList<Statement> statements;
	private BigDecimal outstandingBalance;
	private boolean RecentStatementsEnabled;
	private boolean UnviewableStatementsAvailable;

	public BillingAccountDetails() {}

	/**
	 * Layout: demographics, payment plan, statements bundle, recent payments bundle, then a
	 * three-element flag array (balance null, recent statements enabled, unviewable statements
	 * available) and the balance string only when non-null. The Parcel constructor
	 * reads in this order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(demographics, flags);
		dest.writeParcelable(paymentPlan, flags);
		// toBundle is called directly, so both lists must be set before parceling. parse sets them
		// only when Statements or RecentPayments elements appear.
		dest.writeBundle(statements.toBundle());
		dest.writeBundle(recentPayments.toBundle());

		// The balance-null flag is written before any balance string so the reader knows whether a
		// string follows. For example, a balance of 12.50 writes {false, ...} and then "12.50",
		// while a null balance writes {true, ...} and no string.
		dest.writeBooleanArray(new boolean[] {
				outstandingBalance == null, RecentStatementsEnabled, UnviewableStatementsAvailable }
		);
		if (outstandingBalance != null) {
			dest.writeString(outstandingBalance.toString());
		}
	}

	public BillingAccountDetails(Parcel source) {
		// readParcelable gives back null when null was written, so an absent demographics or plan
		// survives the round trip.
		this.setDemographics((AccountDemographics) source.readParcelable(AccountDemographics.class.getClassLoader()));
		this.setPaymentPlan((PaymentPlan) source.readParcelable(PaymentPlan.class.getClassLoader()));
		this.setStatements(new WPParcelableList<Statement>(source.readBundle()));
		this.setRecentPayments(new WPParcelableList<RecentPayment>(source.readBundle()));

		// The whole flag array is read before the balance string because the writer wrote it
		// first. readBoolean[0] set means no string follows.
		boolean[] readBoolean = new boolean[3];
        source.readBooleanArray(readBoolean);
        this.setRecentStatementsEnabled(readBoolean[1]);
        this.setUnviewableStatementsAvailable(readBoolean[2]);

        // Set the outstandingBalance.
        if (readBoolean[0]) {
            this.setOutstandingBalance(null);
        } else {
            // new BigDecimal on the toString output restores the exact value and scale, so "12.50"
            // comes back with scale 2.
            this.setOutstandingBalance(new BigDecimal(source.readString()));
        }
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void parse(XmlPullParser pullParser, String prefixedParentTagName) throws XmlPullParserException, IOException {
		// The first next() moves off the current event. The loop then runs for as long as
		// WPXML.checkParseLoop allows for the given parent tag name.
		int eventType = pullParser.next();

		while(WPXML.checkParseLoop(pullParser, eventType, prefixedParentTagName)) {
			if (eventType == XmlPullParser.START_TAG) {
				// Lower-casing with Locale.US makes tag matching case-insensitive and keeps it
				// from depending on the device locale.
				String tagName = WPXML.getElementNameWithoutNamespace(pullParser).toLowerCase(Locale.US);

				if (tagName.equals("accountdemographics")) {
					AccountDemographics address = new AccountDemographics();
					// Each nested parse gets its own element name, so it consumes that subtree
					// before control returns here.
					address.parse(pullParser, "AccountDemographics");
					this.setDemographics(address);
				} else if (tagName.equals("paymentplan")) {
					PaymentPlan paymentPlan = new PaymentPlan();
					paymentPlan.parse(pullParser, "PaymentPlan");
					this.setPaymentPlan(paymentPlan);
				} else if (tagName.equals("statements")) {
					// The item tag and list tag are passed so the helper collects each Statement
					// inside Statements.
					setStatements(WPXML.parseParcelableList(pullParser, "Statement", "Statements", Statement.class));
				} else if (tagName.equals("recentpayments")) {
					setRecentPayments(WPXML.parseParcelableList(pullParser, "RecentPayment", "RecentPayments", RecentPayment.class));
				} else if (tagName.equals("outstandingbalance")) {
					// An unparseable balance is ignored and the earlier value stays, which is null
					// if no balance was set before.
					try {
						this.setOutstandingBalance(new BigDecimal(pullParser.nextText()));
					} catch (NumberFormatException ignored) {
					}
				} else if (tagName.equals("recentstatementsenabled")) {
					// Boolean.valueOf yields true only for "true" in any case; empty or other text
					// gives false.
					setRecentStatementsEnabled(Boolean.valueOf(pullParser.nextText()));
				} else if (tagName.equals("unviewablestatementsavailable")) {
					setUnviewableStatementsAvailable(Boolean.valueOf(pullParser.nextText()));
				}
			}

			// Unknown elements are skipped by simply stepping to the next event.
			eventType = pullParser.next();
		}
	}

	/**
	 * Creates BillingAccountDetails objects from parcels.
	 */
	public static final Parcelable.Creator<BillingAccountDetails> CREATOR = new Parcelable.Creator<BillingAccountDetails>() {
		@Override
		public BillingAccountDetails createFromParcel(Parcel source) {
			return new BillingAccountDetails(source);
		}

		/**
		 * Create a new array of length size.
		 */
		@Override
		public BillingAccountDetails[] newArray(int size) {
			return new BillingAccountDetails[size];
		}
	};

	public WPParcelableList<Statement> getStatements() {
		return this.statements;
	}

	public void setStatements(WPParcelableList<Statement> statements) {
		this.statements = statements;
	}
	
	public AccountDemographics getDemographics() {
		return this.demographics;
	}
	
	public void setDemographics(AccountDemographics address) {
		this.demographics = address;
	}
	
	public PaymentPlan getPaymentPlan() {
		return this.paymentPlan;
	}
	
	public void setPaymentPlan(PaymentPlan paymentPlan) {
		this.paymentPlan = paymentPlan;
	}

	public WPParcelableList<RecentPayment> getRecentPayments() {
		return this.recentPayments;
	}
	
	public void setRecentPayments(WPParcelableList<RecentPayment> recentPayments) {
		this.recentPayments = recentPayments;
	}

	public BigDecimal getOutstandingBalance() {
		return this.outstandingBalance;
	}

	public void setOutstandingBalance(BigDecimal outstandingBalance) {
		this.outstandingBalance = outstandingBalance;
	}

	public boolean isRecentStatementsEnabled() {
		return this.RecentStatementsEnabled;
	}

	public void setRecentStatementsEnabled(boolean recentStatementsEnabled) {
		RecentStatementsEnabled = recentStatementsEnabled;
	}

	public boolean isUnviewableStatementsAvailable() {
		return UnviewableStatementsAvailable;
	}

	public void setUnviewableStatementsAvailable(boolean unviewableStatementsAvailable) {
		UnviewableStatementsAvailable = unviewableStatementsAvailable;
	}
}
