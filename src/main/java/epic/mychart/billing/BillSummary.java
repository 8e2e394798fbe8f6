package epic.mychart.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class representing the details of a bill.
 */
public class BillSummary implements WPParcelable {

    private BigDecimal outstandingBalance;
    private boolean acceptPayment;
    private boolean hasNewInfo;
    private BillingAccountType billingAccountType;
    private Account account;
    private RecentPayment recentPayment;
    private PaymentPlan paymentPlan;
    private Statement recentStatement;

    public BillSummary() { }

    /**
     * Parcelable Constructor.
     * This constructor allows a BillSummary object to be created from a Parcel.
     * The parcel is constructed in the method, <strong>writeToParcel</strong>, documented
     * below.
     * @param source The parcel info to create this object from.
     */
    public BillSummary(Parcel source) {
        // Parcel layout, read back in write order: a boolean array {balance is null,
        // acceptPayment, hasNewInfo}; the balance string, only when non-null; the account type
        // name or ""; then account, recent payment, payment plan and recent statement.
        boolean[] readBoolean = new boolean[3];
        source.readBooleanArray(readBoolean);

        // Set the outstandingBalance.
        if (readBoolean[0]) {
            // A true first flag means no balance string was written, so none is read here.
            setOutstandingBalance(null);
        } else {
            setOutstandingBalance(new BigDecimal(source.readString()));
        }

        setAcceptPayment(readBoolean[1]);
        setHasNewInfo(readBoolean[2]);

        // An empty name, which is written for a null type, makes valueOf throw
        // IllegalArgumentException. Catching it restores null.
        try {
            this.billingAccountType = BillingAccountType.valueOf(source.readString());
        } catch (IllegalArgumentException ex) {
            this.billingAccountType = null;
        }

        this.account = source.readParcelable(Account.class.getClassLoader());
        this.recentPayment = source.readParcelable(RecentPayment.class.getClassLoader());
        this.paymentPlan = source.readParcelable(PaymentPlan.class.getClassLoader());
        this.recentStatement = source.readParcelable(Statement.class.getClassLoader());
    }

    /**
     * Returns the outstanding balance for this bill.
     * @return The outstanding balance.
     */
    public BigDecimal getOutstandingBalance() {
        return outstandingBalance;
    }

    /**
     * Sets the outstanding balance for the bill.
     * @param outstandingBalance The outstanding balance to set.
     */
    public void setOutstandingBalance(BigDecimal outstandingBalance) {
        this.outstandingBalance = outstandingBalance;
    }

    /**
     * Gets whether or not payment should be accepted on the bill.
     * @return True if payment should be accepted, and false otherwise.
     */
    public boolean isAcceptPayment() {
        return acceptPayment;
    }

    /**
     * Sets whether or not payment should be accepted on the bill.
     * @param acptPayment True if payment should be accepted, and false otherwise.
     */
    public void setAcceptPayment(boolean acptPayment) {
        this.acceptPayment = acptPayment;
    }

    @Override
    public void parse(XmlPullParser pullParser, String prefixedParentTagName) throws XmlPullParserException, IOException {
        // Reads events until checkParseLoop ends the element. Unknown tags are skipped, and absent
        // tags leave their fields as they were.
        int eventType = pullParser.next();

        while(WPXML.checkParseLoop(pullParser, eventType, prefixedParentTagName)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Lowercasing with a fixed locale makes matching case-insensitive and independent
                // of the device locale.
                String tagName = WPXML.getElementNameWithoutNamespace(pullParser).toLowerCase(Locale.US);
                if (tagName.equals("outstandingbalance")) {
                    // An unparsable balance is ignored, which keeps the earlier value (null for a
                    // fresh object).
                    try {
                        setOutstandingBalance(new BigDecimal(pullParser.nextText()));
                    } catch (NumberFormatException ignored) { }
                } else if (tagName.equals("hasnewinfo")) {
                    // Boolean.valueOf gives true only for "true" in any case. Any other text gives
                    // false.
                    setHasNewInfo(Boolean.valueOf(pullParser.nextText()));
                } else if (tagName.equals("acceptpayment")) {
                    setAcceptPayment(Boolean.valueOf(pullParser.nextText()));
                } else if (tagName.equals("billingaccounttype")) {
                    // The XML carries the numeric code, while the parcel carries the constant
                    // name.
                    setBillingAccountType(BillingAccountType.getEnum(pullParser.nextText()));
                } else if (tagName.equals("recentpayment")) {
                    RecentPayment payment = new RecentPayment();
                    payment.parse(pullParser, "RecentPayment");
                    setRecentPayment(payment);
                } else if (tagName.equals("account")) {
                    Account account = new Account();
                    account.parse(pullParser, "Account");
                    setAccount(account);
                } else if (tagName.equals("paymentplan")) {
                    PaymentPlan paymentPlan = new PaymentPlan();
                    paymentPlan.parse(pullParser, "PaymentPlan");
                    // A plan without a next due date is dropped, so paymentPlan keeps its earlier
                    // value.
                    if (paymentPlan.getNextPaymentDueDate() != null) {
                        setPaymentPlan(paymentPlan);
                    }
                } else if (tagName.equals("recentstatement")) {
                    Statement statement = new Statement();
                    statement.parse(pullParser, "RecentStatement");
                    // Likewise, a statement without a date is not kept.
                    if (statement.getDate() != null) {
                        setRecentStatement(statement);
                    }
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
     * Writes this object to a Parcel.
     * This method allows this object to be written to a Parcel, the reading of
     * which is documented in the Parcelable constructor, <strong>BillSummary(Parcel)</strong>,
     * above.
     * @param dest The parcel to write this object on.
     * @param flags Any flags for writing the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Count and order must match the Parcel constructor exactly. The first flag tells the
        // reader whether a balance string follows.
        boolean[] writeBoolean = new boolean[] {
                this.outstandingBalance == null,
                this.acceptPayment,
                this.hasNewInfo
        };
        dest.writeBooleanArray(writeBoolean);

        // Save the outstanding balance.
        if (outstandingBalance != null) {
            dest.writeString(outstandingBalance.toString());
        }

        // "" stands for a null type and is turned back into null when read.
        dest.writeString(this.billingAccountType == null ? "" : this.billingAccountType.name());
        dest.writeParcelable(this.account, flags);
        dest.writeParcelable(this.recentPayment, flags);
        dest.writeParcelable(this.paymentPlan, flags);
        dest.writeParcelable(this.recentStatement, flags);
    }

    public BillingAccountType getBillingAccountType() {
        return billingAccountType;
    }

    public void setBillingAccountType(BillingAccountType billingAccountType) {
        this.billingAccountType = billingAccountType;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public RecentPayment getRecentPayment() {
        return recentPayment;
    }

    public void setRecentPayment(RecentPayment recentPayment) {
        this.recentPayment = recentPayment;
    }

    public boolean getHasNewInfo() {
        return hasNewInfo;
    }

    public void setHasNewInfo(boolean hasNewInfo) {
        this.hasNewInfo = hasNewInfo;
    }

    public PaymentPlan getPaymentPlan() {
        return paymentPlan;
    }

    public void setPaymentPlan(PaymentPlan paymentPlan) {
        this.paymentPlan = paymentPlan;
    }

    public Statement getRecentStatement() {
        return recentStatement;
    }

    public void setRecentStatement(Statement recentStatement) {
        this.recentStatement = recentStatement;
    }


    public enum BillingAccountType {
        PB(0), HB(1), SBO(2);

        /**
         * The code passed to each constant is not stored. getEnum holds the mapping from text.
         */
        BillingAccountType(int value) { }

        /**
         * Maps the XML codes "0", "1" and "2". Any other text gives null, and a null argument
         * throws NullPointerException.
         */
        public static BillingAccountType getEnum(String value) {
            if (value.equals("0")) {
                return PB;
            } else if (value.equals("1")) {
                return HB;
            } else if (value.equals("2")) {
                return SBO;
            }
            return null;
        }
    }

    public static final Parcelable.Creator<BillSummary> CREATOR = new Parcelable.Creator<BillSummary>() {
        /**
         * Create a BillSummary object from a parcel object.
         * @param source The Parcel object to read from.
         */
        @Override
        public BillSummary createFromParcel(Parcel source) {
            return new BillSummary(source);
        }

        /**
         * Create a new array of length size.
         */
        @Override
        public BillSummary[] newArray(int size) {
            return new BillSummary[size];
        }
    };
}
