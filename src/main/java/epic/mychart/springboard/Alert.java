package epic.mychart.springboard;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.utilities.WPXML;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Model representing an Alert (as defined by MyChartSvc).
 */
public class Alert implements WPParcelable {
	/**
	 * The number of alerts
	 */
	private int count;
	
	/**
	 * The key of the alert
	 */
	private String key;
	
	/**
	 * The type of the alert
	 */
	private String type;
	
	/**
	 * <summary>
	 * Alert constructor
	 * </summary>
	 */
	public Alert() 
	{ 
		// Empty constructor
	}
	
	/**
	 * <summary>
	 * Alert constructor (Parcelable implementation)
	 * </summary>
	 * 
	 * <param name="source">Parcel containing persisted state</param>
	 */
	public Alert(Parcel source)
	{
		// Read order count, key, type must match writeToParcel.
		this.count = source.readInt();
		this.key = source.readString();
		this.type = source.readString();
	}
	
	// region Parsing Code
	/**
	 * <summary>
	 * Parses XML from MyChartSvc into an Alert.
	 * </summary>
	 * 
	 * <param name="parser">The parser that has the XML ready for an Alert item</param>
	 * <param name="terminalTag">The final tag that the Alert is contained in</param>
	 * 
	 * <exception cref="XmlPullParserException">If the XML is invalid, the parser will throw this</exception>
	 * <exception cref="IOException">If there's an error parsing the XML, the parser will throw this</exception>
	 */
	public void parse(XmlPullParser parser, String terminalTag) throws XmlPullParserException, IOException 
	{	
		int eventType = parser.next();
		// Set all the properties
		while (WPXML.checkParseLoop(parser, eventType, terminalTag))
		{
			// If we're on a start tag, then get it's name and possibly set any created properties
			if (eventType == XmlPullParser.START_TAG) 
			{
				// Names match ignoring case and namespace; other elements are skipped, so key and
				// type stay null and count stays 0 when absent.
				String elementName = WPXML.getElementNameWithoutNamespace(parser);
				if (elementName.equalsIgnoreCase("Count")) 
				{
					String input = parser.nextText();
					// Null or empty text gives 0 and "3" gives 3. Text that is not a plain int,
					// including " 3" or a value beyond int range, throws NumberFormatException out
					// of parse, keeping whatever fields were already set.
					this.count = (input == null || input.length() == 0) ? 0 : Integer.parseInt(input);
				}
				else if (elementName.equalsIgnoreCase("Key")) 
					this.key = parser.nextText();
				else if (elementName.equalsIgnoreCase("Type")) 
					this.type = parser.nextText();
			}
			eventType = parser.next();
		}
	}
	// endregion 
	
	// region Accessors
	/**
	 * <summary>
	 * Get's the count of this Alert
	 * </summary>
	 * 
	 * <returns>The count</returns>
	 */
	public int getCount() { return this.count; }
	
	/**
	 * <summary>
	 * Get's the key of this Alert
	 * </summary>
	 * 
	 * <returns>The key</returns>
	 */
	public String getKey() { return this.key; }
	
	/**
	 * <summary>
	 * Get's the type of this Alert
	 * </summary>
	 * 
	 * <returns>The type</returns>
	 */
	public String getType() { return this.type; }
	// endregion
	
	// region WPParcelable Members
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// Write order must match the Parcel constructor.
		dest.writeInt(this.count);
		dest.writeString(this.key);
		dest.writeString(this.type);
	}
	
	public static final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator<Alert>()
	{
		public Alert createFromParcel(Parcel source)
		{
			return new Alert(source);
		}
		
		public Alert[] newArray(int size) 
		{
			return new Alert[size];
		}
	};
	// endregion 
}
