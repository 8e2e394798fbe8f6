/*
 * Stores the four values as raw strings and interprets only filled, through isSubmitted. parse
 * scans child elements until the element named by endTag closes. It stores any of the four it
 * finds and skips the rest, so a value whose element is missing stays null. The Parcel constructor
 * and writeToParcel copy the values in one fixed order.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Four string fields carried across a Parcel, read from a "HistoryQuestionnaire" XML element.
 */
public class HistoryQuestionnaire implements IParcelable
{

	private String context;
	private String ctxId;
	private String qId;
	private String filled;
	
	public HistoryQuestionnaire()
	{
	}

	@Override
	public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
	{
		int eventType = parser.next();
		while (XmlUtils.isInsideElement(parser, eventType, endTag))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String name = XmlUtils.getLocalName(parser);
				// Names match ignoring case, so "ctxid" and "CtxId" both fill ctxId; if an element
				// repeats, the later value overwrites the earlier one.
				if (name.equalsIgnoreCase("Context"))
					context = parser.nextText();
				else if (name.equalsIgnoreCase("CtxId"))
					ctxId = parser.nextText();
				else if (name.equalsIgnoreCase("QId"))
					qId = parser.nextText();
				else if (name.equalsIgnoreCase("Filled"))
					filled = parser.nextText();
			}
			eventType = parser.next();
		}
	}

	/**
	 * The read order here must mirror writeToParcel: context, ctxId, qId, then filled. Swapping
	 * either side silently mixes up the values.
	 */
	public HistoryQuestionnaire(Parcel in)
	{
		context = in.readString();
		ctxId = in.readString();
		qId = in.readString();
		filled = in.readString();
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.context);
		dest.writeString(this.ctxId);
		dest.writeString(this.qId);
		dest.writeString(this.filled);
	}
	
	/**
	 * Android calls this creator to rebuild an instance from a Parcel through the public Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<HistoryQuestionnaire> CREATOR = new Parcelable.Creator<HistoryQuestionnaire>() {

		@Override
		public HistoryQuestionnaire createFromParcel(Parcel source)
		{
			return new HistoryQuestionnaire(source);
		}

		@Override
		public HistoryQuestionnaire[] newArray(int size)
		{
			return new HistoryQuestionnaire[size];
		}};

	public void setContext(String context)
	{
		this.context = context;
	}

	public String getContext()
	{
		return context;
	}

	public void setCtxId(String ctxId)
	{
		this.ctxId = ctxId;
	}

	public String getCtxId()
	{
		return ctxId;
	}

	public void setqId(String qId)
	{
		this.qId = qId;
	}

	public String getqId()
	{
		return qId;
	}

	public void setFilled(String filled)
	{
		this.filled = filled;
	}

	public String getFilled()
	{
		return filled;
	}

	/**
	 * Whether the questionnaire was submitted: its Filled flag is "true" (any case).
	 */
	public boolean isSubmitted()
	{
		return Boolean.parseBoolean(filled);
	}
}
