package epic.mychart.soapobjects;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The definition of a SOAPNode
 */
public class SOAPNode implements WPParcelable
{
    // Instance fields
    private String value;
    
    /**
     * <summary>
     * SOAPNode Constructor
     * </summary>
     */
    public SOAPNode()
    {
    	// Empty constructor
    }
    
    /**
     * <summary>
     * SOAPNode Constructor
     * </summary>
     * 
     * <param name="in">Parcel containing persisted state</param>
     */
    public SOAPNode(Parcel in)
    {
        // Parcel.readString returns null when null was written, so a node that was never parsed
        // comes back with a null value.
        this.value = in.readString();
        
    }
    
    // region Parsing Code
    /**
     * <summary>Parse XML received from the API into the SOAP Node</summary>
     * 
     * <param name="parser">Current XmlPullParser</param>
     * <param name="terminalTag">The terminal tag that this node will run until</param>
     * 
     * <exception cref="XmlPullParserException" />
     * <exception cref="IOException" />
     */
	public void parse(XmlPullParser parser, String terminalTag) throws XmlPullParserException, IOException
	{
		int eventType = parser.next();
		while (WPXML.checkParseLoop(parser, eventType, terminalTag))
		{
			// If it's a start tag
			if (eventType == XmlPullParser.START_TAG)
			{
				// Get it's name without name space and if it's value or text, set the value to nextText
				String elementName = WPXML.getElementNameWithoutNamespace(parser);
				// A Value or Text child sets the value from nextText, which leaves the parser on
				// that element's end tag. Otherwise any element whose lowercased name contains
				// "fault" becomes the value itself, e.g. <faultcode> gives "faultcode"; Locale.US
				// keeps the lowercasing the same on every device locale. A later matching child
				// overwrites an earlier one.
				if (elementName.equalsIgnoreCase("Value") || elementName.equalsIgnoreCase("Text"))
					this.setValue(parser.nextText());
				// The tag is if it has fault in it's name.  This will handle the fault for if it says "Code" and then
				// has a child named <faultcode> inside
				else if (elementName.toLowerCase(Locale.US).contains("fault"))
					this.setValue(elementName);
			}
			eventType = parser.next();
		}
	}
	// endregion
	
	// Region WPParcelable Members
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // value may be null; writeString accepts null.
        dest.writeString(this.value);
    }

    public static final Parcelable.Creator<SOAPNode> CREATOR = new Parcelable.Creator<SOAPNode>()
    {
        @Override
        public SOAPNode createFromParcel(Parcel in)
        {
            return new SOAPNode(in);
        }

        @Override
        public SOAPNode[] newArray(int size)
        {
            return new SOAPNode[size];
        }
    };
    // endregion
	
    // region Accessors
    public String getValue()
    {
        return this.value;
    }
    
    public void setValue(String value)
    {
        this.value = value;
    }
    // endregion
}
