/*
 * Holds a task with a name, an id, an integer type and a completion flag. `parse` fills these from
 * XML child elements, and a `Parcel` carries them. `writeToParcel` writes name, id and type, then
 * the flag wrapped in a one-element boolean array. The `Parcel` constructor reads them back in the
 * same order and unwraps that array.
 */
package epic.mychart.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPObject;
import epic.mychart.utilities.WPXML;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageTask implements WPObject, Parcelable
{
	//CREATORS
	public static final Parcelable.Creator<MessageTask> CREATOR = new Parcelable.Creator<MessageTask>()
	{
		public MessageTask createFromParcel(Parcel source)
		{
			return new MessageTask(source);
		}

		public MessageTask[] newArray(int size)
		{
			return new MessageTask[size];
		}
	};
	
	//CLASS
	private String name;
	private String id;
	private int type;
	private boolean isCompleted;
	
	//CONSTRUCTORS
	public MessageTask()
	{}
	
	public MessageTask(Parcel source)
	{
		// `readBooleanArray` fills an array the caller provides, so its length must equal the
		// length that was written: one here.
		boolean[] boolArray = new boolean[1];
		
		name = source.readString();
		id = source.readString();
		type = source.readInt();
		source.readBooleanArray(boolArray);
		isCompleted = boolArray[0];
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
		dest.writeInt(type);
		dest.writeBooleanArray(new boolean[]{isCompleted});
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
	
	public void setType(int value)
	{
		type = value;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setIsCompleted(boolean value)
	{
		isCompleted = value;
	}
	
	public boolean getIsCompleted()
	{
		return isCompleted;
	}

	@Override
	public void parse(XmlPullParser parser, String objectName)
			throws XmlPullParserException, IOException
	{
		int eventType = parser.next();
		
		while(WPXML.checkParseLoop(parser, eventType, objectName))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				String name = WPXML.getElementNameWithoutNamespace(parser);
				if(name.equalsIgnoreCase("Name"))
					setName(parser.nextText());
				else if(name.equalsIgnoreCase("ObjectID"))
					setId(parser.nextText());
				else if(name.equalsIgnoreCase("IsCompleted"))
					setIsCompleted(Boolean.valueOf(parser.nextText()));
				else if(name.equalsIgnoreCase("Type"))
				{
					// A non-numeric type is ignored, so `type` keeps its earlier value, which is 0
					// on a new object.
					try
					{
						setType(Integer.parseInt(parser.nextText()));
					}
					catch(NumberFormatException e)
					{}
				}
			}
			// Steps past the end tag of the child just read, or past an ignored event, to the next
			// one.
			eventType = parser.next();
		}
	}
}
