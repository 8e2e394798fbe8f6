/*
 * Holds a billing account's demographics, payment plan, statement and payment lists, balance and
 * two flags. parse fills it from an XML response, and a Parcel copies it across processes. parse
 * reads child elements by lowercased name and stores each one through the private setters, so
 * fields whose tags are absent stay null or false. writeToParcel and the private Parcel
 * constructor must agree on order and encoding: lists travel as nullable Bundles, the balance as a
 * one-element null flag plus its string form, and the booleans as ints.
 */
package epic.mychart.android.library.billing;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ParcelableList;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Bean class that holds Billing Account Details
 *
 */
public class BillingAccountDetails implements IParcelable {
    private AccountDemographics demographics;
    private PaymentPlan paymentPlan;
    private ParcelableList<Statement> statements;
    private ParcelableList<RecentPayment> recentPayments;
    /**
     * Stays null when the tag is missing or its text is not a number.
     */
    private BigDecimal outstandingBalance;
    private boolean recentStatementsEnabled;
    private boolean unviewableStatementsAvailable;

    public ParcelableList<Statement> getStatements() {
        return statements;
    }

    public void setStatements(ParcelableList<Statement> statements) {
        this.statements = statements;
    }

    private void setDemographics(AccountDemographics demographics) {
        this.demographics = demographics;
    }

    PaymentPlan getPaymentPlan() {
        return paymentPlan;
    }

    private void setPaymentPlan(PaymentPlan paymentPlan) {
        this.paymentPlan = paymentPlan;
    }

    ParcelableList<RecentPayment> getRecentPayments() {
        return recentPayments;
    }

    private void setRecentPayments(ParcelableList<RecentPayment> recentPayments) {
        this.recentPayments = recentPayments;
    }

    BigDecimal getOutstandingBalance() {
        return outstandingBalance;
    }

    private void setOutstandingBalance(BigDecimal outstandingBalance) {
        this.outstandingBalance = outstandingBalance;
    }

    boolean isRecentStatementsEnabled() {
        return recentStatementsEnabled;
    }

    private void setRecentStatementsEnabled(boolean recentStatementsEnabled) {
        this.recentStatementsEnabled = recentStatementsEnabled;
    }

    boolean isUnviewableStatementsAvailable() {
        return unviewableStatementsAvailable;
    }

    private void setUnviewableStatementsAvailable(boolean unviewableStatementsAvailable) {
        this.unviewableStatementsAvailable = unviewableStatementsAvailable;
    }

    public BillingAccountDetails() {
        super();
    }

    /**
     * The read order must match writeToParcel: demographics, plan, statements, payments, null
     * flag, balance, then the two boolean flags.
     */
    private BillingAccountDetails(Parcel in) {
        setDemographics(in.readParcelable(AccountDemographics.class.getClassLoader()));
        setPaymentPlan(in.readParcelable(PaymentPlan.class.getClassLoader()));
        Bundle statementsBundle = in.readBundle();
        // A null Bundle, written when the list was null, restores a null list rather than an empty
        // one.
        setStatements(statementsBundle == null ? null : new ParcelableList<Statement>(statementsBundle));
        Bundle paymentsBundle = in.readBundle();
        setRecentPayments(paymentsBundle == null ? null : new ParcelableList<RecentPayment>(paymentsBundle));
        // The array must have length 1 to match the one-element array writeToParcel writes; when
        // the flag is true no string follows in the parcel, so nothing more is read for the
        // balance.
        boolean[] isNullArray = new boolean[1];
        in.readBooleanArray(isNullArray);
        if(isNullArray[0]) {
            setOutstandingBalance(null);
        }
        else {
            // The string from BigDecimal.toString keeps its scale, so 12.50 is written as "12.50"
            // and read back as 12.50, not 12.5.
            setOutstandingBalance(new BigDecimal(in.readString()));
        }
        // Any nonzero int counts as true, matching the 1 or 0 written by writeToParcel.
        setRecentStatementsEnabled(in.readInt() != 0);
        setUnviewableStatementsAvailable(in.readInt() != 0);
    }

    /**
     * The Parcel system uses this to rebuild instances through the private constructor.
     */
    public static final Parcelable.Creator<BillingAccountDetails> CREATOR = new Parcelable.Creator<BillingAccountDetails>() {
        public BillingAccountDetails createFromParcel(Parcel in) {
            return new BillingAccountDetails(in);
        }

        public BillingAccountDetails[] newArray(int size) {
            return new BillingAccountDetails[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(demographics, flags);
        out.writeParcelable(paymentPlan, flags);
        // Statements and recentPayments may be null here. They are only set when
        // their tags were parsed or when setStatements was called.
        out.writeBundle(statements == null ? null : statements.toBundle());
        out.writeBundle(recentPayments == null ? null : recentPayments.toBundle());
        boolean[] isNullArray = new boolean[1];
        isNullArray[0] = (outstandingBalance == null);
        out.writeBooleanArray(isNullArray);
        // The string is written only when the flag says non-null; writing it for a null balance
        // would shift every later read.
        if(outstandingBalance != null) { out.writeString(outstandingBalance.toString()); }
        out.writeInt(recentStatementsEnabled ? 1 : 0);
        out.writeInt(unviewableStatementsAvailable ? 1 : 0);
    }

    @Override
    public void parse(XmlPullParser xmlParser, String endTag) throws XmlPullParserException, IOException {
        int event = xmlParser.next();

        String name;
        while(ResponseParser.shouldContinueParsing(xmlParser, event, endTag)) {

            switch(event) {
                case XmlPullParser.START_TAG:
                    name = ResponseParser.getTagName(xmlParser).toLowerCase(Locale.US);

                    // Tags with other names match no case, and the loop simply moves to the next
                    // event, so their children are visited in turn.
                    switch(name) {
                        case "accountdemographics":
                            AccountDemographics ad = new AccountDemographics();
                            // The nested parse is given the end tag in its exact mixed case,
                            // unlike the lowercased name used for matching.
                            ad.parse(xmlParser, "AccountDemographics");
                            setDemographics(ad);
                            break;
                        case "paymentplan":
                            PaymentPlan pp = new PaymentPlan();
                            pp.parse(xmlParser, "PaymentPlan");
                            setPaymentPlan(pp);
                            break;
                        case "statements":
                            // A later Statements element would replace, not extend, the list set
                            // here.
                            setStatements(ResponseParser.parseParcelableList(xmlParser, "Statement", "Statements", Statement.class));
                            break;
                        case "recentpayments":
                            setRecentPayments(ResponseParser.parseParcelableList(xmlParser, "RecentPayment", "RecentPayments", RecentPayment.class));
                            break;
                        case "outstandingbalance":
                            try {
                                // If the text is not a valid number, the exception is swallowed
                                // and the balance keeps its earlier value, which is null on a new
                                // object; for example "$10.00" fails and "10.00" parses.
                                setOutstandingBalance(new BigDecimal(xmlParser.nextText()));
                            } catch(NumberFormatException e) {
                                //We couldn't get the number, nevermind.
                            }
                            break;
                        case "recentstatementsenabled":
                            // Boolean.valueOf is true only for the text true in any letter case,
                            // so "1", "yes" or empty text all give false.
                            setRecentStatementsEnabled(Boolean.valueOf(xmlParser.nextText()));
                            break;
                        case "unviewablestatementsavailable":
                            setUnviewableStatementsAvailable(Boolean.valueOf(xmlParser.nextText()));
                            break;
                    }
                    break;
            }
            event = xmlParser.next();
        }
    }
}
