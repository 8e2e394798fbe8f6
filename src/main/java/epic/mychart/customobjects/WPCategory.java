/*
 * Holds an ID string, a name and a numeric index, filled either from XML through parse or from a
 * Parcel through CREATOR, and written back out with writeToParcel or toXML. setIndex always stores
 * the raw ID string, and it sets the numeric index and flag only when the string parses as a long.
 * Equality and hashing depend on the ID string alone, and toString returns the name.
 */
package epic.mychart.customobjects;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.custominterfaces.NamedItem;
import epic.mychart.utilities.WPXML;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WPCategory implements WPParcelable, NamedItem
{
	public static final String CENTER_ALL_LOCATIONS_ID = "#";
	
	/**
	 * Rebuilds instances through the Parcel constructor, which must read fields in the same order
	 * that writeToParcel writes them.
	 */
	public static Parcelable.Creator<WPCategory> CREATOR = new Parcelable.Creator<WPCategory>()
	{
		@Override
		public WPCategory createFromParcel(Parcel source)
		{
			return new WPCategory(source);
		}
		
		@Override
		public WPCategory[] newArray(int size)
		{
			return new WPCategory[size];
		}
		
	};
	
	/**
	 * Stays -1 unless setIndex receives a string that Long.parseLong accepts.
	 */
	private long index = -1;
	private String ID = "";

	private String name = "";
	private boolean isNumericValue;
	
	public WPCategory()
	{
	}
	
	/**
	 * Reads a long, two strings, then a one-element boolean array, mirroring writeToParcel;
	 * changing the order in either place breaks the other.
	 */
	public WPCategory(Parcel source)
	{
		boolean[] boolArray = new boolean[1];

		this.index = source.readLong();
		this.ID = source.readString();
		this.name = source.readString();
		source.readBooleanArray(boolArray);
		this.isNumericValue = boolArray[0];
	}
	
	public String getID()
	{
		return this.ID;
	}
	
	public long getIndex()
	{
		return this.index;
	}
	
	/**
	 * Example: "42" gives ID "42", index 42 and the numeric flag true; "abc" sets ID "abc", but
	 * parseLong throws, so index and flag keep their previous values.
	 */
	public void setIndex(String index)
	{
		this.ID = index;
		try
		{
			this.index = Long.parseLong(index);
			this.isNumericValue = true;
		}
		catch (Exception e)
		{
			//intentionally empty
		}
	}
	
	@Override
	public String getName()
	{
		return this.name;
	}
	
	private void setName(String name)
	{
		this.name = name;
	}
	
	public boolean isNumericValue()
	{
		return isNumericValue;
	}
	
	@Override
	public void parse(XmlPullParser xpp, String refName) throws XmlPullParserException, IOException, NumberFormatException
	{
		// Starts from the event after the current one and stops once WPXML.checkParseLoop returns
		// false.
		int eventType = xpp.next();
		while(WPXML.checkParseLoop(xpp, eventType, refName))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				String tagName = WPXML.getElementNameWithoutNamespace(xpp);
				
				// Any of these four tags sets the ID, so if several appear, the last one read
				// wins.
				if(tagName.equals("Index") || tagName.equals("Value") || tagName.equals("ID") || tagName.equals("ObjectID"))
				{
					setIndex(xpp.nextText());
				}
				else if(tagName.equals("Name"))
				{
					setName(xpp.nextText());
				}
			}
			
			// nextText leaves the parser on the end tag, so this call moves on to the following
			// event; unrecognised tags are passed over here.
			eventType = xpp.next();
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(this.index);
		dest.writeString(this.ID);
		dest.writeString(this.name);
		// Written as a one-element array because the Parcel constructor reads it back with
		// readBooleanArray into an array of that size.
		dest.writeBooleanArray(new boolean[]{ this.isNumericValue });
	}
	
	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		
		if (obj != null)
		{
			if (obj == this)
			{
				result = true;
			}
			else if (obj instanceof WPCategory)
			{
				// Only the ID is compared; two categories with the same ID but different names or
				// indexes are equal.
				result = ((WPCategory)obj).getID().equals(this.ID);
			}
		}
		return result;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals, because both depend on the ID alone.
		return this.ID.hashCode() + 155;
	}
	
	public void toXML(String type, String id, StringBuilder sb)
	{
		toXML(type,id,sb,true);
	}
	/**
	 * With hasName false, the Name tag is still written but with an empty value, and the ID goes
	 * under the tag named by id.
	 */
	public void toXML(String type, String id, StringBuilder sb, boolean hasName)
	{	
		String sName = "";
		if(hasName)
			sName = this.name;

		sb.append(WPXML.writeParent(type))
			.append(WPXML.writeTag(id, this.ID))
			.append(WPXML.writeTag("Name", sName))
		.append(WPXML.closeParent(type));
	}

	@Override
	public String toString()
	{
		//For use in adapters.
		return this.name;
	}
	
}
