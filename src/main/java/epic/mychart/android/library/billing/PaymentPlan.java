/*
 * Holds a payment plan's amounts, next due date, duration, overdue flag and id, filled either by
 * parsing XML or by unparceling. parse walks the child elements of the parent element, matches
 * names without regard to case, and leaves a field unchanged when its number fails to parse.
 * writeToParcel and the Parcel constructor must stay in the same order: a five-entry boolean array
 * first, then only the non-null optional values, then duration and id.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PaymentPlan implements IParcelable
{
	private boolean isOverdue;
	private BigDecimal amountDue;
	private BigDecimal totalDue;
	private BigDecimal overdueAmount;
	private int duration;
	private String id;

	private Date nextPaymentDueDate;

	/**
	 * Static with one permit, so across all PaymentPlan instances only one thread at a time runs
	 * the due-date parse.
	 */
	private static Semaphore semaphore = new Semaphore(1);
	
	public PaymentPlan() {}
	
	public PaymentPlan(Parcel in) {

		// Index 0 is the overdue flag; the others are true when the value is null
		boolean[] notNullValues = new boolean[5];
		in.readBooleanArray(notNullValues);

		setOverdue(notNullValues[0]);

		// A value is read only when its flag is false, which mirrors writeToParcel skipping nulls.
		// For example, a null amountDue with totalDue 10.50 gives flags [.., true, false, ..], and
		// only "10.50" is read after the date.
		if(notNullValues[1]){
			nextPaymentDueDate = null;
		}
		else{
			nextPaymentDueDate = new Date(in.readLong());
		}
		if(notNullValues[2]){
			setAmountDue(null);
		}
		else{
			setAmountDue(new BigDecimal(in.readString()));
		}
		if(notNullValues[3]){
			setTotalDue(null);
		}
		else {
			setTotalDue(new BigDecimal(in.readString()));
		}
		if(notNullValues[4]){
			setOverdueAmount(null);
		}
		else{
			setOverdueAmount(new BigDecimal(in.readString()));
		}

		setDuration(in.readInt());
		id = in.readString();
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {

		// Entry 0 carries isOverdue, and entries 1 to 4 record which optional fields are null so
		// the reader knows which values follow.
		boolean[] data = new boolean[5];
		data[0] = isOverdue();
		data[1] = nextPaymentDueDate == null;
		data[2] = amountDue == null;
		data[3] = totalDue == null;
		data[4] = overdueAmount == null;

		out.writeBooleanArray(data);
		if(getNextPaymentDueDate() != null){
			out.writeLong(getNextPaymentDueDate().getTime());
		}
		if(amountDue != null){
			out.writeString(amountDue.toString());
		}
		if(totalDue != null){
			out.writeString(totalDue.toString());
		}
		if(overdueAmount != null){
			out.writeString(overdueAmount.toString());
		}

		out.writeInt(duration);
		out.writeString(id);
	}
	
	@Override
	public void parse(XmlPullParser resultsParser, String parentName) throws XmlPullParserException, IOException
	{
		// The loop keeps reading events while XmlUtils.isInsideElement reports the parser inside
		// parentName. Tags with other names are skipped.
		for (int eventType = resultsParser.next(); XmlUtils.isInsideElement(resultsParser, eventType, parentName); eventType = resultsParser.next())
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				// Lowercased with Locale.US, so "AmountDue" and "amountdue" both match.
				String name = XmlUtils.getLocalName(resultsParser).toLowerCase(Locale.US);
				
				if (name.equals("amountdue"))
				{
					try
					{
						// On a NumberFormatException the field keeps its earlier value, which is
						// null for a new object. The same holds for totaldue, overdueamount and
						// duration.
						setAmountDue(new BigDecimal(resultsParser.nextText()));
					}
					catch (NumberFormatException e)
					{
						//No catch deemed necessary
					}
				}
				else if (name.equals("totaldue"))
				{
					try
					{
						setTotalDue(new BigDecimal(resultsParser.nextText()));
					}
					catch (NumberFormatException e)
					{
						//No catch deemed necessary
					}
				}
				else if(name.equals("overdueamount"))
				{
					try {
						setOverdueAmount(new BigDecimal(resultsParser.nextText()));
					}
					catch(NumberFormatException e){}
				}
				else if (name.equals("nextpaymentduedate")) {
					// The permit is released in finally, so an exception from nextText or
					// parseDate cannot leave other threads blocked.
					semaphore.acquireUninterruptibly();
					try {
						setNextPaymentDueDate(DateUtil.parseDate(resultsParser.nextText(), DateUtil.DateFormatType.SERVER_DATE));
					}
					finally {
						semaphore.release();
					}
				}
				else if (name.equals("duration")) {

					try {
						// A non-numeric duration leaves the field at its earlier value, which is 0
						// for a new object.
						setDuration(Integer.parseInt(resultsParser.nextText()));

					}
					catch(NumberFormatException e){}
				}
				else if (name.equals("id")) {
					id = resultsParser.nextText();
				}
				else if (name.equals("isoverdue")){
					// Boolean.valueOf gives true only for "true" in any letter case. Any other
					// text, including an empty element, gives false.
					setOverdue(Boolean.valueOf(resultsParser.nextText()));
				}
			}
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
	
	public static final Parcelable.Creator<PaymentPlan> CREATOR = new Parcelable.Creator<PaymentPlan>() {
		@Override
		public PaymentPlan createFromParcel(Parcel in) {
			return new PaymentPlan(in);
		}
 
        @Override
		public PaymentPlan[] newArray(int size) {
			return new PaymentPlan[size];
		}
	};

	public String getId() {
		return id;
	}

	public boolean isOverdue() {
		return isOverdue;
	}

	public void setOverdue(boolean overdue) {
		this.isOverdue = overdue;
	}

	public BigDecimal getAmountDue() {
		return amountDue;
	}

	public void setAmountDue(BigDecimal amountDue) {
		this.amountDue = amountDue;
	}

	public BigDecimal getTotalDue() {
		return totalDue;
	}

	public void setTotalDue(BigDecimal totalDue) {
		this.totalDue = totalDue;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public Date getNextPaymentDueDate() {
		return nextPaymentDueDate;
	}

	public void setNextPaymentDueDate(Date nextPaymentDueDate) {
		this.nextPaymentDueDate = nextPaymentDueDate;
	}
	
	public BigDecimal getOverdueAmount(){
		return overdueAmount;
	}
	
	
	public void setOverdueAmount(BigDecimal overdueAmount){
		this.overdueAmount = overdueAmount;
	}
}
