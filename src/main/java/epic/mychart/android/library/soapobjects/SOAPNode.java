/*
 * Holds the single text value of one SOAP fault part, filled in by parse and passed across parcels
 * as one string.
 */
package epic.mychart.android.library.soapobjects;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SOAPNode implements IParcelable
{
    private String text;

    public SOAPNode() { }

    @Override
    public void parse(XmlPullParser xpp, String nodeName) throws XmlPullParserException, IOException
    {
        String name;
        // Scans every start tag inside nodeName, so when several tags match, the last one read
        // sets the text.
        for (int evt = xpp.next(); ResponseParser.isInElement(xpp, evt, nodeName); evt = xpp.next())
        {
            switch (evt)
            {
                case XmlPullParser.START_TAG:
                    name = ResponseParser.currentName(xpp);
                    // A Value or Text child supplies its text content. A tag whose name contains
                    // "fault" in any case supplies its own name instead, e.g. a child tag named
                    // Fault sets the text to "Fault".
                    if (name.equalsIgnoreCase("Value") || name.equalsIgnoreCase("Text"))
                        setText(xpp.nextText());
                    else if (name.toLowerCase(Locale.US).contains("fault"))
                        setText(name);
            }
        }
    }

    public SOAPNode(Parcel in)
    {
        // text stays null when parse found nothing to match, and Parcel's readString and
        // writeString carry that null through.
        text = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(text);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public static final Creator<SOAPNode> CREATOR = new Creator<SOAPNode>()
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
}
