/*
 * Reads a SOAP service's success flag from an ok element and passes it across parcels as a single
 * byte.
 */
package epic.mychart.android.library.soapobjects;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SOAPResponse implements IParcelable
{
    /**
     * Stays false unless parse finds an ok element, so a response without one reads as not ok.
     */
    private boolean ok;

    public SOAPResponse() { }

    @Override
    public void parse(XmlPullParser xpp, String nodeName) throws XmlPullParserException, IOException
    {
        String name;
        for (int evt = xpp.next(); ResponseParser.isInElement(xpp, evt, nodeName); evt = xpp.next())
        {
            switch (evt)
            {
                case XmlPullParser.START_TAG:
                    name = ResponseParser.currentName(xpp);
                    // ok becomes true only when the element's text equals "ok" ignoring case:
                    // <ok>OK</ok> gives true, while <ok>true</ok> gives false. A later ok element
                    // overwrites an earlier one.
                    if (name.equalsIgnoreCase("ok"))
                        setOk(xpp.nextText().equalsIgnoreCase("ok"));
            }
        }
    }

    public SOAPResponse(Parcel in)
    {
        // Any nonzero byte reads as true, which matches the 1 or 0 that writeToParcel writes.
        ok = in.readByte() != 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByte((byte) (ok ? 1 : 0));
    }

    public boolean getOk()
    {
        return ok;
    }

    public void setOk(boolean ok)
    {
        this.ok = ok;
    }

    public static final Creator<SOAPResponse> CREATOR = new Creator<SOAPResponse>()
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
}
