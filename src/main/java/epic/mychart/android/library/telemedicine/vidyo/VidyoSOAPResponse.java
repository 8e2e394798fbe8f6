package epic.mychart.android.library.telemedicine.vidyo;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.soapobjects.SOAPFault;
import epic.mychart.android.library.soapobjects.SOAPResponse;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *
 * This object represents a Vidyo connection SOAP response.
 *
 */
public class VidyoSOAPResponse implements IParcelable
{
    /**
     * The parcelable creator.
     */
    public static final Parcelable.Creator<VidyoSOAPResponse> CREATOR = new Parcelable.Creator<VidyoSOAPResponse>()
    {
        @Override
        public VidyoSOAPResponse createFromParcel(Parcel in)
        {
            return new VidyoSOAPResponse(in);
        }

        @Override
        public VidyoSOAPResponse[] newArray(int size)
        {
            return new VidyoSOAPResponse[size];
        }
    };


    private final SOAPFault fault;
    private final SOAPResponse response;


    /**
     * Constructor.
     */
    public VidyoSOAPResponse() {
        // Both parts start as empty objects, so getFault, getResponse and isOk can be called even
        // when the XML held neither element.
        fault = new SOAPFault();
        response = new SOAPResponse();
    }

    /**
     * Constructor - constructed from a parcel.
     * @param in    The parcel to construct from.
     */
    public VidyoSOAPResponse(Parcel in)
    {
        // Read order must match writeToParcel: fault first, then response. Each read uses its own
        // class's loader so the parcel can recreate that type.
        fault = in.readParcelable(SOAPFault.class.getClassLoader());
        response = in.readParcelable(SOAPResponse.class.getClassLoader());
    }


    @Override
    public void parse(XmlPullParser parser, String parseUntil) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (ResponseParser.isWithinElement(parser, eventType, parseUntil))
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    String nodeName = ResponseParser.getElementName(parser);

                    // Names are compared without namespace and ignoring case. Each part is handed
                    // the parser with its own element name as the stop tag.
                    if(nodeName.equalsIgnoreCase("Fault")){
                        fault.parse(parser, "Fault");
                    }
                    else if(nodeName.equalsIgnoreCase("JoinConferenceResponse")){
                        response.parse(parser, "JoinConferenceResponse");
                    }

                    break;
            }

            eventType = parser.next();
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
        dest.writeParcelable(fault, flags);
        dest.writeParcelable(response, flags);
    }


    /**
     * Gets this object's response.
     * @return  This object's response.
     */
    public SOAPResponse getResponse(){
        return response;
    }

    /**
     * Get this object's fault.
     * @return  This object's fault.
     */
    public SOAPFault getFault(){
        return fault;
    }


    /**
     * Returns true if this object represents an error was not encountered.
     * Returns false if an error was encountered.
     *
     * @return  True if successful, false if not.
     */
    public boolean isOk(){
        // Success is read from the response alone; a parsed fault does not change the result.
        return response.getOk();
    }
}
