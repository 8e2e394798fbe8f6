package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.ParsedResultDetail;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that contains detailed information about bill account
 */
public class BillDetail extends CommunityNavigator implements IParcelable
{
	/**
	 * amountDue, outstandingBalance and paymentPlan are inherited from CommunityNavigator.
	 */
	private AccountDemographics accountDemographics;
	private ParsedResultDetail statements;
	private ParsedResultDetail recentPayments;
	private boolean unviewableStatementsAvailable;
	@SuppressWarnings("unused")
    private boolean recentStatementsEnabled;

	/**
	 * Assigns the {@link AccountDemographics Demographics} for the billing account.
	 * @param demographics
	 */
	private void setAccountDemographics(AccountDemographics demographics) {
		this.accountDemographics = demographics;
	}

	/**
	 * Sets the {@link ParsedResultDetail} for each {@link RecentPayment} associated with the billing account.
	 * @param recentPayments
	 */
	private void setRecentPayments(ParsedResultDetail recentPayments) {
		this.recentPayments = recentPayments;
	}

	/**
	 * Sets the status (enabled or not) of the recent statement on the billing account.
	 * @param recentStatementsEnabled
	 */
	private void setRecentStatementsEnabled(boolean recentStatementsEnabled) {
		this.recentStatementsEnabled = recentStatementsEnabled;
	}

	/**
	 * Sets the avaliability of unviewable statements for the billing account.
	 * @param unviewableStatementsAvailable
	 */
	private void setUnviewableStatementsAvailable(boolean unviewableStatementsAvailable) {
		this.unviewableStatementsAvailable = unviewableStatementsAvailable;
	}

    //region XML Parsing

	@SuppressWarnings("deprecation")
    @Override
	public void parse(XmlPullParser xmlParser, String parentTag) throws IOException, XmlPullParserException
	{
		String currentTag;

		// Pull the first tag
		int eventType = xmlParser.next();

		while (XmlUtils.isInsideElement(xmlParser, eventType, parentTag))
		{
			// Only process start tags
			if (eventType != XmlPullParser.START_TAG)
			{
				eventType = xmlParser.next();
				continue;
			}

			// Get the tag name
			currentTag = XmlUtils.getLocalName(xmlParser).toLowerCase(Locale.US);

			// Process tag
			switch (currentTag)
			{
				// A malformed amount is dropped and the earlier value kept. nextText has already
				// consumed the element either way.
				case "amountdue":
					try
					{
						setAmountDue(new BigDecimal(xmlParser.nextText()));
					}
					catch (NumberFormatException ignored) { }
					break;
				case "outstandingbalance":
					try {
						setOutstandingBalance(new BigDecimal(xmlParser.nextText()));
					}
					catch (NumberFormatException ignored) { }
					break;
				case "accountdemographics":
					AccountDemographics demographics = new AccountDemographics();
					// AccountDemographics.parse consumes nothing, so this element's children are
					// read by this loop and matched against these cases.
					demographics.parse(xmlParser, "AccountDemographics");
					setAccountDemographics(demographics);
					break;
				case "unviewablestatementsavailable":
					// Boolean.valueOf yields true only for "true", ignoring case. Any other text
					// gives false.
					setUnviewableStatementsAvailable(Boolean.valueOf(xmlParser.nextText()));
					break;
				case "recentstatementsenabled":
					setRecentStatementsEnabled(Boolean.valueOf(xmlParser.nextText()));
					break;
				case "paymentplan":
					PaymentPlan plan = new PaymentPlan();
					plan.parse(xmlParser, "PaymentPlan");
					setPaymentPlan(plan);
					break;
				case "recentpayments":
					setRecentPayments(XmlUtils.readObjectWrapper(xmlParser, "RecentPayment", "RecentPayments", RecentPayment.class));
					break;
				case "statements":
					setStatements(XmlUtils.readObjectWrapper(xmlParser, "Statement", "Statements", Statement.class));
					break;
			}

			// Pull next tag
			eventType = xmlParser.next();
		}
	}

	//endregion

    /*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcel based constructor.
	 */
	private BillDetail(Parcel source) {
		// The read order must match writeToParcel: demographics, plan, the two bundles, the null
		// and unviewable statements flags, the optional balance, then amountDue.
		this.accountDemographics = source.readParcelable(AccountDemographics.class.getClassLoader());
		this.paymentPlan = source.readParcelable(PaymentPlan.class.getClassLoader());
		this.setStatements(new ParsedResultDetail(source.readBundle()));
		this.setRecentPayments(new ParsedResultDetail(source.readBundle()));

		// A true first flag means the balance was null and no balance string follows.
		boolean[] boolArr = new boolean[2];
		source.readBooleanArray(boolArr);
		this.unviewableStatementsAvailable = boolArr[1];
		if (boolArr[0]) {
			this.setOutstandingBalance(null);
		} else {
			this.setOutstandingBalance(new BigDecimal(source.readString()));
		}

		try {
			// A null amountDue is written as "". new BigDecimal("") throws here, so amountDue
			// stays null.
			this.amountDue = new BigDecimal(source.readString());
		} catch (NumberFormatException e) { /* If this fails it'll be set to null which is intended */ }
	}

	/**
	 * Default constructor.
	 */
    public BillDetail() {}

	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(accountDemographics, flags);
		dest.writeParcelable(this.paymentPlan, flags);
		// Both statements and recentPayments must be set before parceling, because toBundle is
		// called on them directly.
		dest.writeBundle(statements.toBundle());
		dest.writeBundle(recentPayments.toBundle());
		// The first flag tells the reader whether a balance string follows.
		dest.writeBooleanArray(new boolean[]{outstandingBalance == null, unviewableStatementsAvailable});
		if (outstandingBalance != null) {
			dest.writeString(outstandingBalance.toString());
		}
		dest.writeString(this.amountDue == null ? "" : this.amountDue.toString());
	}

	/**
	 * Used to regenerate the BillDetail object.
	 */
	public static final Parcelable.Creator<BillDetail> CREATOR
			= new Parcelable.Creator<BillDetail>() {
		public BillDetail createFromParcel(Parcel in) {
			return new BillDetail(in);
		}

		public BillDetail[] newArray(int size) {
			return new BillDetail[size];
		}
	};

	public boolean getUnviewableStatementsAvailable(){
		return this.unviewableStatementsAvailable;
	}

	public ParsedResultDetail getStatements() {
		return statements;
	}

	public void setStatements(ParsedResultDetail statements) {
		this.statements = statements;
	}
}
