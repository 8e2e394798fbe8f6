/*
 * Carries the server's answer to a payment: the amount and authorization code as strings, a result
 * code and message, a transaction id and a store-card result code. It is filled by parse from XML,
 * or by the Parcel constructor, whose read order must match writeToParcel field for field. Result
 * codes missing from the XML stay 0 on a new object, and unparsable ones are set to 0, which
 * getResultStatus maps to Undefined.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This is the response to PaymentRequest.
 *
 */
public class PaymentResponse implements IParcelable
{
	private String paymentAmount;
	private String authorizationCode;
	private int resultCode;
	private String resultMessage;
	private String transactionId;
	private int storeCardResponseCode;
	
	public PaymentResponse() {}
	
	/**
	 * Reads four strings and then two ints, in exactly the order writeToParcel writes them.
	 */
	public PaymentResponse(Parcel in)
	{
		paymentAmount = in.readString();
		authorizationCode = in.readString();
		transactionId = in.readString();
		resultMessage = in.readString();
		resultCode = in.readInt();
		storeCardResponseCode = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(paymentAmount);
		dest.writeString(authorizationCode);
		dest.writeString(transactionId);
		dest.writeString(resultMessage);
		dest.writeInt(resultCode);
		dest.writeInt(storeCardResponseCode);
	}
	
	@Override
	public void parse(XmlPullParser resultsParser, String parentName) throws XmlPullParserException, IOException
	{
		// StoreCardResponse carries its own ResultCode, so it is parsed separately from the payment's ResultCode
		
		for (int eventType = resultsParser.next(); XmlUtils.isInsideElement(resultsParser, eventType, parentName); eventType = resultsParser.next())
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				// Tag names are lowercased with Locale.US, so matching ignores case. Unknown tags
				// are skipped.
				String tag = XmlUtils.getLocalName(resultsParser).toLowerCase(Locale.US);
			
				if (tag.equals("amount"))
				{
					setPaymentAmount(resultsParser.nextText());
				}
				else if (tag.equals("authorizationcode"))
				{
					setAuthorizationCode(resultsParser.nextText());
				}
				else if (tag.equals("resultcode"))
				{
					try
					{
						setResultCode(Integer.parseInt(resultsParser.nextText()));
					}
					catch (NumberFormatException e)
					{
						// A non-numeric code becomes 0, which maps to ResultStatus.Undefined.
						setResultCode(0);
					}
				}
				else if (tag.equals("resultmessage"))
				{
					setResultMessage(resultsParser.nextText());
				}
				else if (tag.equals("transactionid"))
				{
					setTransactionId(resultsParser.nextText());
				}
				else if (tag.equals("storecardresponse"))
				{
					// The events the nested loop reads are not seen again by this loop. So a
					// ResultCode inside StoreCardResponse sets only storeCardResponseCode and
					// never reaches the resultcode branch above.
					parseStoreCardResponse(resultsParser, "StoreCardResponse");
				}
			}
		}
	}
	
	/**
	 * Only the resultcode child is used, and other children of the store-card element are skipped.
	 * A non-numeric code is stored as 0.
	 */
	private void parseStoreCardResponse(XmlPullParser resultsParser, String parentName) throws XmlPullParserException, IOException
	{
		for (int eventType = resultsParser.next(); XmlUtils.isInsideElement(resultsParser, eventType, parentName); eventType = resultsParser.next())
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String name = XmlUtils.getLocalName(resultsParser).toLowerCase(Locale.US);
				if (name.equals("resultcode"))
				{
					try
					{
						setStoreCardResponse(Integer.parseInt(resultsParser.nextText()));
					}
					catch (NumberFormatException e)
					{
						setStoreCardResponse(0);
					}
				}
			}
		}
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	public String getPaymentAmount()
	{
		return paymentAmount;
	}
	
	public void setPaymentAmount(String paymentAmount)
	{
		this.paymentAmount = paymentAmount;
	}
	
	public String getAuthorizationCode()
	{
		return authorizationCode;
	}
	
	public void setAuthorizationCode(String authorizationCode)
	{
		this.authorizationCode = authorizationCode;
	}
	
	public String getTransactionId()
	{
		return transactionId;
	}
	
	public void setTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
	}
	
	public String getResultMessage()
	{
		return resultMessage;
	}
	
	public void setResultMessage(String resultMessage)
	{
		this.resultMessage = resultMessage;
	}
	
	public int getResultCode()
	{
		return resultCode;
	}
	
	public void setResultCode(int resultCode)
	{
		this.resultCode = resultCode;
	}
	
	/**
	 * Maps the raw code through fromCode, so a code outside the known set reads as Undefined
	 * rather than throwing.
	 */
	public ResultStatus getResultStatus()
	{
		return ResultStatus.fromCode(resultCode);
	}

	/**
	 * The payment result codes: 1 approved, 2 declined, 101 the payment failed to post.
	 */
	public enum ResultStatus
	{
		Undefined(0), Approved(1), Declined(2), PostingFailed(101);

		private final int code;

		ResultStatus(int code)
		{
			this.code = code;
		}

		/**
		 * Linear scan over the constants. For example, 2 gives Declined, 101 gives PostingFailed,
		 * and 7 falls through to Undefined.
		 */
		static ResultStatus fromCode(int code)
		{
			for (ResultStatus status : values())
			{
				if (status.code == code)
				{
					return status;
				}
			}
			return Undefined;
		}
	}

	/**
	 * Returns the raw int; unlike resultCode, it has no enum mapping.
	 */
	public int getStoreCardResponse()
	{
		return storeCardResponseCode;
	}
	
	public void setStoreCardResponse(int storeCardResponse)
	{
		this.storeCardResponseCode = storeCardResponse;
	}
	
	public static final Parcelable.Creator<PaymentResponse> CREATOR = new Parcelable.Creator<PaymentResponse>()
	{
		@Override
		public PaymentResponse createFromParcel(Parcel in)
		{
			return new PaymentResponse(in);
		}
		
		@Override
		public PaymentResponse[] newArray(int size)
		{
			return new PaymentResponse[size];
		}
	};
}
