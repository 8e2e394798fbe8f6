/*
 * Builds the XML body of a visit payment request from fields set through its setters. getXML
 * always writes AppointmentContactID, PharmacyID, StoreCard, Cvv and Workflow. It adds Amount,
 * CardID, the card's own XML and TransactionType only when each is set, so a caller leaves a field
 * out by not setting it.
 */
package epic.mychart.android.library.billing;

import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.XmlUtils;

import java.math.BigDecimal;

/**
 * The request to make a payment.
 *
 */
public class VisitPaymentRequest
{
	private String appointmentContactID;
	private BigDecimal amount;
	private int cardID;
	private CreditCard card;
	private boolean storeCard;
	private String cvv;
	private BillPaymentRequest.PaymentWorkflow workflow;
	/**
	 * -1 marks the value as unset, and getXML then leaves out TransactionType. cardID uses the
	 * same rule, with its -1 set in the constructor.
	 */
	private int transactionType = -1;
	private String pharmacyID;

	public VisitPaymentRequest()
	{
		cardID = -1;
		storeCard = false;
		pharmacyID = "";
	}
	
	public String getXML()
	{
		StringBuilder xml = new StringBuilder();
		
		xml.append(XmlUtils.openingTag("PaymentRequest", CustomAsyncTask.Namespace.MyChart_2012_Service))
		   .append(XmlUtils.buildSimpleElement("AppointmentContactID", getAppointmentContactID()))
		   .append(XmlUtils.buildSimpleElement("PharmacyID", getPharmacyID()));
		   
		// Fill in the amount to pay, only if one is set
		if (getAmount() != null)
		{
			xml.append(XmlUtils.buildSimpleElement("Amount", getAmount().toString()));
		}
		
		// Default cardID to -1, default storeCard to false.
		// Only want to set on the request if specified
		if (cardID != -1)
		{
			xml.append(XmlUtils.buildSimpleElement("CardID", Integer.toString(getCardID())));
		}
		
		// Each check is independent, so when both cardID and card are set, the request carries
		// both CardID and the card's XML.
		if (card != null)
		{
			xml.append(card.getXML());
		}
		
		xml.append(XmlUtils.buildSimpleElement("StoreCard", Boolean.toString(isStoreCard())))
		   .append(XmlUtils.buildSimpleElement("Cvv", getCvv()))
		   .append(XmlUtils.buildSimpleElement("Workflow", Integer.toString(workflow.ordinal())));
		   
		// Default transactionType to -1. Only want set on the request if specified
		if(transactionType != -1)
		{
			xml.append(XmlUtils.buildSimpleElement("TransactionType", Integer.toString(getTransactionType())));
		}
		
		// The closing tag is appended last, after every optional element, so all of them land
		// inside PaymentRequest.
		xml.append(XmlUtils.closingTag("PaymentRequest"));
		
		return xml.toString();
	}
	
	public String getAppointmentContactID()
	{
		return appointmentContactID;
	}
	
	public void setAppointmentContactID(String appointmentContactID)
	{
		this.appointmentContactID = appointmentContactID;
	}
	
	public String getPharmacyID()
	{
		return pharmacyID;
	}
	
	public void setPharmacyID(String pharmacyID)
	{
		this.pharmacyID = pharmacyID;
	}
	
	public BigDecimal getAmount()
	{
		return amount;
	}
	
	public void setAmount(BigDecimal amount)
	{
		this.amount = amount;
	}
	
	public int getCardID()
	{
		return cardID;
	}
	
	public void setCardID(int cardID)
	{
		this.cardID = cardID;
	}
	
	public CreditCard getCard()
	{
		return card;
	}
	
	public void setCard(CreditCard card)
	{
		this.card = card;
	}
	
	public boolean isStoreCard()
	{
		return storeCard;
	}
	
	public void setStoreCard(boolean storeCard)
	{
		this.storeCard = storeCard;
	}
	
	public String getCvv()
	{
		return cvv;
	}
	
	public void setCvv(String cvv)
	{
		this.cvv = cvv;
	}
	
	public BillPaymentRequest.PaymentWorkflow getWorkflow()
	{
		return workflow;
	}
	
	public void setWorkflow(BillPaymentRequest.PaymentWorkflow workflow)
	{
		this.workflow = workflow;
	}
	
	public int getTransactionType()
	{
		return transactionType;
	}
	
	public void setTransactionType(int transactionType)
	{
		this.transactionType = transactionType;
	}
}
