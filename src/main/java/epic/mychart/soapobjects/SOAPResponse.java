package epic.mychart.soapobjects;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.utilities.WPXML;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The definition of a SOAPResponse
 */
public class SOAPResponse implements WPParcelable
{
    // Instance fields
    private boolean ok;
    
    /**
     * ok starts false, so a response with no ok element reads as not ok.
     */
    public SOAPResponse()
    {
        // Default constructor
    }
    
    /**
     * <summary>
     * SOAPResponse Constructor (Parcelable implementation)
     * </summary>
     * 
     * <param name="in">Contains the state of the object before serialization</param>
     */
    public SOAPResponse(Parcel in)
    {
        // The boolean travels as one byte, 1 for true and 0 for false; any nonzero byte reads as
        // true.
        ok = in.readByte() != 0;
    }
    
    // region Parsing Code
    /**
     * <summary>
     * Parse XML received from the API regarding the SOAP Response
     * </summary>
     * 
     * <param name="parser">Current XmlPullParser</param>
     * <param name="terminalTag">The terminal tag that this node will run until</param>
     * 
     * <exception cref="XmlPullParserException"></exception>
     * <exception cref="IOException"></exception>
     */
    public void parse(XmlPullParser parser, String terminalTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (WPXML.checkParseLoop(parser, eventType, terminalTag))
        {
        	if (eventType == XmlPullParser.START_TAG)
        	{
        		// Figure out which element it is before calling parse on that node
        		String elementName = WPXML.getElementNameWithoutNamespace(parser);
        		// Only an element named "ok" is read, and its text must also be "ok" in any case
        		// to give true; text such as "true", "1" or empty gives false. A second ok element
        		// overwrites the first.
        		if (elementName.equalsIgnoreCase("ok"))
        			setOk(parser.nextText().equalsIgnoreCase("ok"));
        	}
        	eventType = parser.next();
        }
    }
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
        // Must stay a single byte to match readByte in the Parcel constructor.
        dest.writeByte((byte) (ok ? 1 : 0));
    }
    
    public static final Parcelable.Creator<SOAPResponse> CREATOR = new Parcelable.Creator<SOAPResponse>()
    {
        @Override
        public SOAPResponse createFromParcel(Parcel in)
        {
            return new SOAPResponse(in);
        }
    
        @Override
        public SOAPResponse[] newArray(int size)
        {
            return new SOAPResponse[size];
        }
    };
    // endregion
    
    // region Accessors
    public boolean isOk()
    {
        return ok;
    }
    
    public void setOk(boolean ok)
    {
        this.ok = ok;
    }
    // endregion
}
