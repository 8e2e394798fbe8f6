/*
 * Holds one payment on an account and moves it two ways: parse fills it from a server XML element,
 * and writeToParcel with the Parcel constructor (reached through CREATOR) carries it between
 * Android components. The parcel layout is positional, so the constructor must read fields in
 * exactly the order writeToParcel writes them. That order is three strings, then a two-entry
 * null-flag array, then the date as a long and the amount as a string, each only when present. A
 * static semaphore lets only one date parse run at a time across every instance.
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

/**
 * A class to hold details on a payment made to the account
 */
public class RecentPayment implements IParcelable
{
	private BigDecimal paymentAmount; // amount user put down for payment
	private Date paymentDate; // date user made a payment
	private String paymentSource;  // source of the payment
	private String paymentDescription; 
	private String paymentReference;
	/**
	 * Static, so its single permit is shared by all instances and by every thread calling parse.
	 */
	private static Semaphore semaphore = new Semaphore(1);

	public RecentPayment () { }

	public RecentPayment (Parcel in)
	{
		setPaymentSource(in.readString());
		setPaymentDescription(in.readString());
		setPaymentReference(in.readString());

		// Must have length 2 to match the array writeToParcel writes. Entry 0 is true when the
		// date was null and entry 1 when the amount was null.
		boolean[] flags = new boolean[2];
		in.readBooleanArray(flags);
		// Dates are read as ms since epoch.
		if (flags[0])
		{
			paymentDate = null;
		}
		else
			paymentDate = new Date(in.readLong());

		// Example: a payment with no date and amount 12.50 was written as flags {true, false}
		// followed only by the string "12.50". No long is read, and the amount string is the next
		// value.
		if (flags[1])
			paymentAmount = null;
		else
			setPaymentAmount(new BigDecimal(in.readString()));
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(getPaymentSource());
		out.writeString(getPaymentDescription());
		out.writeString(getPaymentReference());

		// Null fields are flagged here and skipped below, because a long cannot carry null.
		// BigDecimal travels as its string form, which keeps the scale, so "12.50" comes back as
		// 12.50.
		boolean[] flagMatrix = {getPaymentDate() == null, getPaymentAmount() == null};
		out.writeBooleanArray(flagMatrix);

		if (getPaymentDate() != null)
		{
			out.writeLong(getPaymentDate().getTime());
		}
		if (getPaymentAmount() != null)
		{
			out.writeString(getPaymentAmount().toString());
		}
	}

	public static final Parcelable.Creator<RecentPayment> CREATOR = new Parcelable.Creator<RecentPayment>() 
	{
		public RecentPayment createFromParcel(Parcel in) 
		{
			return new RecentPayment(in);
		}
		
		public RecentPayment[] newArray(int size) 
		{
			return new RecentPayment[size];
		}
	};
	
	@Override
	public void parse(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException 
	{
		//Navigate the nodes until we hit the "end" tag.
		int eventType = parser.next();
		// Walks every event until XmlUtils.isInsideElement reports the end of parentTag; tags not
		// matched below are passed over without effect.
		while(XmlUtils.isInsideElement(parser, eventType, parentTag))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				// Lowercased with a fixed locale so "Amount" and "AMOUNT" both match.
				String name = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);
				if (name.equals("amount"))
				{
					try 
					{
						// Text that BigDecimal cannot read is dropped by the empty catch, leaving
						// the earlier amount (null on a new object). nextText leaves the parser on
						// the element's end tag, so the next() at the loop end moves past it.
						setPaymentAmount(new BigDecimal(parser.nextText()));
					} 
					catch (NumberFormatException e) 
					{
					}
				}
				else if (name.equals("date"))
				{
					// Release sits in finally so the permit comes back even if date parsing
					// throws.
					semaphore.acquireUninterruptibly();
					try
					{
						setPaymentDate(DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE));
					}
					finally
					{
						semaphore.release();
					}
				}
				else if (name.equals("source"))
				{
					setPaymentSource(parser.nextText());
				}
				else if (name.equals("description"))
				{
					setPaymentDescription(parser.nextText());
				}
				else if (name.equals("reference"))
				{
					setPaymentReference(parser.nextText());
				}
			}
			eventType = parser.next();
		}
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	public BigDecimal getPaymentAmount() 
	{
		return paymentAmount;
	}

	public void setPaymentAmount(BigDecimal paymentAmount) 
	{
		this.paymentAmount = paymentAmount;
	}

	public Date getPaymentDate() 
	{
		return paymentDate;
	}

	public void setPaymentDate(Date paymentDate) 
	{
		this.paymentDate = paymentDate;
	}

	public String getPaymentSource() 
	{
		return paymentSource;
	}

	public void setPaymentSource(String paymentSource) 
	{
		this.paymentSource = paymentSource;
	}

	public String getPaymentDescription() 
	{
		return paymentDescription;
	}

	public void setPaymentDescription(String paymentDescription) 
	{
		this.paymentDescription = paymentDescription;
	}

	public String getPaymentReference() 
	{
		return paymentReference;
	}

	public void setPaymentReference(String paymentReference) 
	{
		this.paymentReference = paymentReference;
	}
}
