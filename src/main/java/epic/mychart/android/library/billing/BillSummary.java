package epic.mychart.android.library.billing;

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
 * A class that contains summary information about bill accounts
 */
@SuppressWarnings("deprecation")
public class BillSummary extends CommunityNavigator implements IParcelable
{


	/**
	 * The numeric codes 0, 1 and 2 are the values that getEnum accepts from XML.
	 */
	public enum BillingAccountType {
		PB(0),
		HB(1),
		SBO(2);

		int value;
		BillingAccountType(int i) {
			this.value = i;
		}

		/**
		 * Any string other than "0", "1" or "2" returns null. A null argument throws
		 * NullPointerException from the string switch.
		 */
		public static BillingAccountType getEnum(String st) {
			switch(st) {
				case "0":
					return PB;
				case "1":
					return HB;
				case "2":
					return SBO;
			}
			return null;
		}

		public int getValue() {
			return value;
		}
	}

	private Account account;
	private RecentPayment recentPayment;
	private Statement recentStatement;
	private boolean hasNewInfo;
	private boolean acceptPayment;
	private BillingAccountType billingAccountType;

	/**
	 * Parses the bill summary from the XML inside the given parent tag.
	 */
	@Override
	public void parse(XmlPullParser xmlParser, String parentTag)
			throws IOException, XmlPullParserException {
		String currentTag;

		// Pull the first tag
		int eventType = xmlParser.next();
		Account act;
		RecentPayment rp;
		PaymentPlan pp;
		Statement rs;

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

			// Process the tag
            switch (currentTag)
            {
                case "amountdue":
                    try {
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
                case "billingaccounttype":
                    // An unknown type code sets the type to null.
                    setBillingAccountType(BillingAccountType.getEnum(xmlParser.nextText()));
                    break;
                case "acceptpayment":
                    setAcceptPayment(Boolean.valueOf(xmlParser.nextText()));
                    break;
                case "paymentplan":
                    pp = new PaymentPlan();
                    pp.parse(xmlParser, "PaymentPlan");
                    // The plan is kept only if it parsed an id, so an empty PaymentPlan element
                    // leaves the earlier plan unchanged.
                    if(pp.getId() != null) {
                        setPaymentPlan(pp);
                    }
                    break;
                case "recentpayment":
                    rp = new RecentPayment();
                    rp.parse(xmlParser, "RecentPayment");
                    setRecentPayment(rp);
                    break;
                case "account":
                    act = new Account();
                    act.parse(xmlParser, "Account");
                    setAccount(act);
                    break;
                case "recentstatement":
                    rs = new Statement();
                    // The Statement is parsed with RecentStatement as its parent tag, because that
                    // is the element being read here.
                    rs.parse(xmlParser, "RecentStatement");
                    // Likewise, a statement without an id is discarded.
                    if(rs.getId() != null) {
                        setRecentStatement(rs);
                    }
                    break;
                case "hasnewinfo":
                    setHasNewInfo(Boolean.valueOf(xmlParser.nextText()));
                    break;
            }

			// Get the next tag
			eventType = xmlParser.next();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public Account getAccount() {
		return account;
	}

	public Statement getLastStatement() {
		return recentStatement;
	}

	public BillingAccountType getAccountType() {
		return billingAccountType;
	}

	/**
	 * Sets the account associated to this BillSummary
	 * @param Account
	 */
	public void setAccount(Account Account) {
		this.account = Account;
	}

	/**
	 * Sets the type of the billing account.
	 * @param type
	 */
	public void setBillingAccountType(BillingAccountType type) {
		this.billingAccountType = type;
	}

	/**
	 * Sets the most recent payment made by the patient for this billing account.
	 * @param RecentPayment
	 */
	public void setRecentPayment(RecentPayment RecentPayment) {
		this.recentPayment = RecentPayment;
	}

	/**
	 * Sets the most recent statement received by the patient.
	 * @param RecentStatement
	 */
	public void setRecentStatement(Statement RecentStatement) {
		this.recentStatement = RecentStatement;
	}

	/**
	 * Sets whether the billing account allows the patient to make a payment in MyChart.
	 * @param acceptPayment
	 */
	public void setAcceptPayment(boolean acceptPayment) {
		this.acceptPayment = acceptPayment;
	}

	/**
	 * Flag indicating whether there is new information on the billing account
	 * @param hasNewInfo
	 */
	public void setHasNewInfo(boolean hasNewInfo) {
		this.hasNewInfo = hasNewInfo;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Three flags are packed in one array: [0] the balance is null, [1] acceptPayment, [2]
		// hasNewInfo. The constructor reads them by the same positions.
		dest.writeBooleanArray(new boolean[]{ outstandingBalance == null, acceptPayment, hasNewInfo });

		if (outstandingBalance != null) {
			dest.writeString(outstandingBalance.toString());
		}

		// The type is written by name(), not by its numeric value. A null type becomes "".
		dest.writeString((billingAccountType == null ? "" : billingAccountType.name()));
		dest.writeParcelable(account, flags);
		dest.writeParcelable(recentPayment, flags);
		dest.writeParcelable(this.paymentPlan, flags);
		dest.writeParcelable(recentStatement, flags);
		// A null amountDue is written as "" and read back as null.
		dest.writeString(this.amountDue == null ? "" : this.amountDue.toString());
	}

	/**
	 * Parcel based constructor.
	 * @param source
	 */
	public BillSummary(Parcel source){
		// The array length must equal the three flags written in writeToParcel.
		boolean[] boolArr = new boolean[3];
		source.readBooleanArray(boolArr);
		if (boolArr[0]) {
			this.setOutstandingBalance(null);
		} else {
			this.setOutstandingBalance(new BigDecimal(source.readString()));
		}
		setAcceptPayment(boolArr[1]);
		setHasNewInfo(boolArr[2]);
		try {
			// valueOf("") throws IllegalArgumentException, so a type written as null comes back as
			// null.
			this.billingAccountType = BillingAccountType.valueOf(source.readString());
		} catch (IllegalArgumentException ex) {
			this.billingAccountType = null;
		}

		// These reads must follow the order of the writeParcelable calls.
		this.account = source.readParcelable(Account.class.getClassLoader());
		this.recentPayment = source.readParcelable(RecentPayment.class.getClassLoader());
		this.paymentPlan = source.readParcelable(PaymentPlan.class.getClassLoader());
		this.recentStatement = source.readParcelable(Statement.class.getClassLoader());
		try {
			this.amountDue = new BigDecimal(source.readString());
		} catch (NumberFormatException e) { /* If this fails it'll be set the null which is intended */ }
	}

	/**
	 * Default constructor.
	 */
	public BillSummary() { }

	/**
	 * Used to regenerate the BillSummary object.
	 */
	public static final Parcelable.Creator<BillSummary> CREATOR = new Parcelable.Creator<BillSummary>() {
		public BillSummary createFromParcel(Parcel in) {
			return new BillSummary(in);
		}

		public BillSummary[] newArray(int size) {
			return new BillSummary[size];
		}
	};
}
