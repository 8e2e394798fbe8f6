package epic.mychart.soapobjects;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.utilities.WPXML;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The definition for a SOAPFault
 */
public class SOAPFault implements WPParcelable
{
    // Instance fields
    private final SOAPNode code;
    private final SOAPNode reason;
    private final SOAPNode detail;
    private final SOAPNode actor;
    
    /**
     * <summary>
     * SOAPFault Constructor
     * </summary>
     */
    public SOAPFault()
    {
        // Instatiate nodes
        code = new SOAPNode();
        // After this constructor all four nodes are non-null, so the getters never return null
        // even when the fault had no such element.
        reason = new SOAPNode();
        detail = new SOAPNode();
        actor = new SOAPNode();
    }
    
    /**
     * <summary>
     * SOAPFault Constructor
     * </summary>
     * 
     * <param name="in">Parcel containing persisted state</param>
     */
    public SOAPFault(Parcel in)
    {
        // Fields are read in the same order writeToParcel writes them (code, reason, detail,
        // actor); reordering either side shifts every field.
        code = in.readParcelable(SOAPNode.class.getClassLoader());
        reason = in.readParcelable(SOAPNode.class.getClassLoader());
        detail = in.readParcelable(SOAPNode.class.getClassLoader());
        actor = in.readParcelable(SOAPNode.class.getClassLoader());
    }
    
    // region Parsing Code
    /**
     * <summary>Parse XML received from the API regarding the SOAP Fault</summary>
     * 
     * <param name="parser">Current XmlPullParser</param>
     * <param name="terminalTag">The terminal tag that this node will run until</param>
     * 
     * <exception cref="XmlPullParserException" />
     * <exception cref="IOException" />
     */
    public void parse(XmlPullParser parser, String terminalTag) throws XmlPullParserException, IOException 
    {
    	// The event the parser stood on when parse was called is consumed here, so the loop starts
    	// on the event after it.
    	int eventType = parser.next();
    	while (WPXML.checkParseLoop(parser, eventType, terminalTag))
    	{
    		if (eventType == XmlPullParser.START_TAG)
    		{
    			// Figure out which element it is before calling parse on that node
    			String elementName = WPXML.getElementNameWithoutNamespace(parser);
    			// Names are compared without namespace and ignoring case, so "Code" and "code"
    			// both match; unrecognised elements are skipped. Each node gets its own element
    			// name as terminal tag.
    			if (elementName.equalsIgnoreCase("Code"))
    				code.parse(parser, "Code");
    			else if (elementName.equalsIgnoreCase("Reason"))
    				reason.parse(parser, "Reason");
    			else if (elementName.equalsIgnoreCase("Detail"))
    				detail.parse(parser, "Detail");
    			else if (elementName.equalsIgnoreCase("Actor"))
    				actor.parse(parser, "Actor");
    		}
    		// Advancing after a child node returns steps past the event the child stopped on.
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
        // Write order must match the Parcel constructor.
        dest.writeParcelable(code, flags);
        dest.writeParcelable(reason, flags);
        dest.writeParcelable(detail, flags);
        dest.writeParcelable(actor, flags);
    }

    public static final Parcelable.Creator<SOAPFault> CREATOR = new Parcelable.Creator<SOAPFault>()
    {
        @Override
        public SOAPFault createFromParcel(Parcel in)
        {
            return new SOAPFault(in);
        }

        @Override
        public SOAPFault[] newArray(int size)
        {
            return new SOAPFault[size];
        }
    };
    // endregion
    
    // region Accessors
    public SOAPNode getCode()
    {
        return this.code;
    }
    
    public SOAPNode getReason()
    {
        return this.reason;
    }
    
    public SOAPNode getDetail()
    {
        return this.detail;
    }
    
    public SOAPNode getActor()
    {
        return this.actor;
    }
    // endregion
}
