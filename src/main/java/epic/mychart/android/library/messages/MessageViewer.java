/*
 * Holds a name, an id and an optional read date. `parse` fills these from the child elements of
 * one XML element, and a `Parcel` carries them between Android components. `parse` dispatches on
 * child tag names without regard to case and ignores any tag it does not know. `writeToParcel`
 * writes name, id, then the read date as epoch milliseconds, and the `Parcel` constructor reads
 * them back in that same order.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageViewer implements IParcelable
{
	//CREATORS
	public static final Parcelable.Creator<MessageViewer> CREATOR = new Parcelable.Creator<MessageViewer>()
	{
		public MessageViewer createFromParcel(Parcel source)
		{
			return new MessageViewer(source);
		}

		public MessageViewer[] newArray(int size)
		{
			return new MessageViewer[size];
		}
	};
	
	//CLASS
	private String name;
	private String id;
	private Date readDate;
	
	//CONSTRUCTORS
	public MessageViewer()
	{}
	
	//PARCELABLE
	public MessageViewer(Parcel source)
	{
		name = source.readString();
		id = source.readString();
		
		// -1 is the marker that `writeToParcel` writes for a null `readDate`, so in that case the
		// field stays null.
		long time = source.readLong();
		if (time != -1)
			readDate = new Date(time);
	}
	
	//ACCESSORS / MUTATORS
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
	
	public void setReadDate(Date value)
	{
		readDate = value;
	}
	
	public Date getReadDate()
	{
		return readDate;
	}
	
	//WPOBJECT
	@Override
	public void parse(XmlPullParser parser, String objectName)
			throws XmlPullParserException, IOException
	{
		// Moves past the opening tag of `objectName`, so the loop sees only that element's
		// children until the helper reports the element has ended.
		int eventType = parser.next();

		while(XmlUtils.isInsideElement(parser, eventType, objectName))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				String name = XmlUtils.getLocalName(parser);
				if(name.equalsIgnoreCase("Name"))
					setName(parser.nextText());
				else if(name.equalsIgnoreCase("ObjectID"))
					setId(parser.nextText());
				else if(name.equalsIgnoreCase("ReadDate"))
					setReadDate(DateUtil.parseServerDate(parser.nextText()));
			}

			// After `nextText` the parser sits on the child's end tag, so this advance steps to
			// the next sibling or to the closing tag of `objectName`.
			eventType = parser.next();
		}
	}

	//PARCELABLE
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
		// The order must match the `Parcel` constructor: string, string, long.
		dest.writeLong(readDate == null ? -1 : readDate.getTime());
	}

	
}
