/*
 * Builds the XML body of a bill-payment request from values set through its setters. getXML writes
 * the elements in a fixed order inside a BillPaymentRequest element: account ID, amount, optional
 * card ID and card, the store-card flag, CVV, workflow and optional transaction type.
 */
package epic.mychart.android.library.billing;

import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.XmlUtils;

import java.math.BigDecimal;

public class BillPaymentRequest {
    private String billingAccountID;
    private BigDecimal amount;

    /**
     * -1 means no stored card was chosen, and getXML then leaves out the CardID element.
     */
    private int cardID = -1;
    private CreditCard card;

    private boolean storeCard = false;
    private String cvv;
    /**
     * -1 means unset, and getXML then leaves out the TransactionType element.
     */
    private int transactionType = -1;

    private PaymentWorkflow workflow;

    public String getXML() {
        StringBuilder xml = new StringBuilder();
        // Amount must be set before this call because toString is called on it.
        xml.append(XmlUtils.openingTag("BillPaymentRequest", CustomAsyncTask.Namespace.MyChart_2012_Service))
                .append(XmlUtils.buildSimpleElement("BillingAccountID", getBillingAccountID()))
                .append(XmlUtils.buildSimpleElement("Amount", getAmount().toString()));

        // CardID and the nested card XML are checked separately, so both are written when both are
        // set.
        if (cardID != -1)
            xml.append(XmlUtils.buildSimpleElement("CardID", Integer.toString(getCardID())));

        if (card != null) {
            xml.append(card.getXML());
        }
        // StoreCard, Cvv and Workflow are written on every call. Workflow must be non-null because
        // ordinal() is called on it, and the number sent is the ordinal.
        xml.append(XmlUtils.buildSimpleElement("StoreCard", Boolean.toString(isStoreCard())))

                .append(XmlUtils.buildSimpleElement("Cvv", getCvv()))

                // Workflow
                .append(XmlUtils.buildSimpleElement("Workflow", Integer.toString(workflow.ordinal())));

        if (transactionType != -1) {
            xml.append(XmlUtils.buildSimpleElement("TransactionType", Integer.toString(getTransactionType())));
        }

        xml.append(XmlUtils.closingTag("BillPaymentRequest"));

        return xml.toString();
    }

    public String getBillingAccountID() {
        return billingAccountID;
    }
    public void setBillingAccountID(String billingAccountID) {
        this.billingAccountID = billingAccountID;
    }

    public BigDecimal getAmount() {
        return amount;
    }
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public int getCardID() {
        return cardID;
    }
    public void setCardID(int cardID) {
        this.cardID = cardID;
    }

    public CreditCard getCard() {
        return card;
    }
    public void setCard(CreditCard card) {
        this.card = card;
    }

    public boolean isStoreCard() {
        return storeCard;
    }
    public void setStoreCard(boolean storeCard) {
        this.storeCard = storeCard;
    }

    public String getCvv() {
        return cvv;
    }
    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public PaymentWorkflow getWorkflow() {
        return workflow;
    }
    public void setWorkflow(PaymentWorkflow workflow) {
        this.workflow = workflow;
    }

    public int getTransactionType() {
        return this.transactionType;
    }
    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }
 
    /**
     * Each constant's value equals its ordinal, 0 through 7 in order, so the ordinal that getXML
     * sends matches it.
     */
    public enum PaymentWorkflow {
        other(0), ProfessionalBill(1), HospitalBill(2), EVisit(3), Copay(4), Auth(5), SBO(6), MedRefill(7);
        int value;
        PaymentWorkflow(int value) { this.value = value; }
    }

}
