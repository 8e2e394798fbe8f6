/*
 * Holds one message recipient: name, id, a PCP flag and integer type, an optional out-of-office
 * end date and a template kind. `parse` fills these from XML child elements. `writeToParcel` and
 * the private `Parcel` constructor move the same six fields in a fixed order. `getFormattedName`
 * builds display text by nesting the name inside string resources, applying the PCP, template and
 * OOC formats in that order. `toString` returns the bare name.
 */
package epic.mychart.messages;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.R;
import epic.mychart.customobjects.WPParcelable;
import epic.mychart.general.CustomStrings;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageRecipient implements WPParcelable
{
	public static final Parcelable.Creator<MessageRecipient> CREATOR = new Parcelable.Creator<MessageRecipient>()
	{
		public MessageRecipient createFromParcel(Parcel in)
		{
			return new MessageRecipient(in);
		}

		public MessageRecipient[] newArray(int size)
		{
			return new MessageRecipient[size];
		}
	};
	
	private String name;
	private String id;
	private boolean IsPCP;
	private int PCPType;
	private Date OOCEndDate;
	private MessageRecipientTemplate recipTemplate;
	
	public MessageRecipient()
	{}
	
	public MessageRecipient(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public void setName(String value)
	{
		name = value;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setId(String value)
	{
		id = value;
	}
	
	public String getId()
	{
		return id;
	}
	
	public void setIsPCP(boolean value)
	{
		IsPCP = value;
	}
	
	public boolean isIsPCP()
	{
		return IsPCP;
	}
	
	public void setPCPType(int value)
	{
		PCPType = value;
	}
	
	public int getPCPType()
	{
		return PCPType;
	}
	
	public void setOOCEndDate(Date value)
	{
		OOCEndDate = value;
	}
	
	public Date getOOCEndDate()
	{
		return OOCEndDate;
	}
	public void setRecipTemplate(MessageRecipientTemplate value)
	{
		recipTemplate = value;
	}
	
	/**
	 * Only these two exact, case-sensitive strings map to `List` or `Office`; any other text
	 * becomes `Unknown`. A null value throws `NullPointerException`, because `equals` is called on
	 * it.
	 */
	public void setRecipTemplate(String value)
	{
		if(value.equals("WPMessageRecipientTemplateList"))
			recipTemplate = MessageRecipientTemplate.List;
		else if(value.equals("WPMessageRecipientTemplateOffice"))
			recipTemplate = MessageRecipientTemplate.Office;
		else
			recipTemplate = MessageRecipientTemplate.Unknown;
	}

	public MessageRecipientTemplate getRecipTemplate()
	{
		return recipTemplate;
	}

	@Override
	public void parse(XmlPullParser parser, String objectName) throws XmlPullParserException, IOException
	{
		int eventType = parser.next();
		// Defaults the template before reading, so a recipient whose XML has no `RecipTemplate`
		// element still gets a non-null value, which the switch in `getFormattedName` needs.
		recipTemplate = MessageRecipientTemplate.Unknown;
		
		while(WPXML.checkParseLoop(parser, eventType, objectName))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				String name = WPXML.getElementNameWithoutNamespace(parser);
				if(name.equalsIgnoreCase("Name"))
					setName(parser.nextText());
				else if(name.equalsIgnoreCase("ObjectID"))
					setId(parser.nextText());
				else if(name.equalsIgnoreCase("IsPCP"))
					setIsPCP(Boolean.valueOf(parser.nextText()));
				else if(name.equalsIgnoreCase("OOCEndDate"))
					setOOCEndDate(WPDate.StringToDate(parser.nextText()));
				else if(name.equalsIgnoreCase("PCPType"))
				{
					// Text that is not a number, such as "" or "abc", sets the type to 0 rather
					// than stopping the parse.
					try
					{
						setPCPType(Integer.parseInt(parser.nextText()));
					}
					catch (NumberFormatException e)
					{
						setPCPType(0);
					}
				}
				else if(name.equalsIgnoreCase("RecipTemplate"))
				{
					setRecipTemplate(parser.nextText());
				}
			}
			eventType = parser.next();
		}
	}
	
	@Override
	public String toString()
	{
		return getName();
	}
	
	public enum MessageRecipientTemplate
	{
		Unknown, Office, List
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(name);
		dest.writeString(id);
		dest.writeInt(IsPCP ? 1 : 0);
		dest.writeInt(PCPType);
		dest.writeLong(OOCEndDate == null ? -1 : OOCEndDate.getTime());
		// A null template is written as "". On reading, `valueOf("")` throws
		// `IllegalArgumentException`, which the constructor turns back into null.
		dest.writeString(recipTemplate == null ? "" : recipTemplate.name());
	}
	
	private MessageRecipient(Parcel in)
	{
		name = in.readString();
		id = in.readString();
		// The reads must follow the write order exactly: two strings, two ints, a long, then a
		// string.
		IsPCP = in.readInt() != 0;
		PCPType = in.readInt();
		
		long time = in.readLong();
		// -1 is the marker written for a null `OOCEndDate`.
		if (time != -1)
			OOCEndDate = new Date(time);
		
		try
		{
			recipTemplate = MessageRecipientTemplate.valueOf(in.readString());
		}
		catch (IllegalArgumentException e)
		{
			recipTemplate = null;
		}
	}
	
	public String getFormattedName(Context context)
	{
		String formattedName = getName();
		if (isIsPCP())
		{
			// Each step wraps the previous result. For example, a PCP recipient with the `Office`
			// template and an OOC date is formatted by `compose_templatepcp` with the PCP
			// indicator ("-PCP-" passed as the fallback), then by `compose_templateoffice`, then
			// by `compose_ooctemplate` with the date.
			formattedName = 
					String.format(context.getString(R.string.compose_templatepcp), formattedName, 
							CustomStrings.get(CustomStrings.StringType.PCPIndicator, "-PCP-"));
		}
		
		// The template must be non-null here, since a switch on a null enum throws
		// `NullPointerException`. Recipients made with the two-argument constructor, or parcelled
		// without a template, need `setRecipTemplate` first. `Unknown` adds no wrapping.
		switch (getRecipTemplate())
		{
			case Office: formattedName = 
					String.format(context.getString(R.string.compose_templateoffice), formattedName);
				break;
			case List: formattedName = 
					String.format(context.getString(R.string.compose_templatelist), formattedName);
				break;
			default: break;
		}
		if (getOOCEndDate() != null)
		{
			// The end date is formatted as a date only, with no time.
			formattedName = String.format(context.getString(R.string.compose_ooctemplate), formattedName, 
					WPDate.DateToString(context, getOOCEndDate(), WPDate.DateFormatType.DATE));
		}
			
		
		return formattedName;
	}
}
