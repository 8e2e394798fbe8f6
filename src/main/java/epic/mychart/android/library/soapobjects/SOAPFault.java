/*
 * Reads a SOAP fault element into four SOAPNode holders, one each for the Code, Reason, Detail and
 * Actor children, and carries them across Android parcels. parse walks the element's events and
 * hands each matching child to that holder's own parse, which consumes the child's content. Only
 * the reason is exposed afterwards, through getReason.
 */
package epic.mychart.android.library.soapobjects;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SOAPFault implements IParcelable
{
    private final SOAPNode code;
    private final SOAPNode reason;
    private final SOAPNode detail;
    private final SOAPNode actor;

    /**
     * Every holder starts empty, so a fault that lacks one of the children still returns a
     * non-null node whose text is unset.
     */
    public SOAPFault()
    {
        code = new SOAPNode();
        reason = new SOAPNode();
        detail = new SOAPNode();
        actor = new SOAPNode();
    }

    @Override
    public void parse(XmlPullParser xpp, String nodeName) throws XmlPullParserException, IOException
    {
        String name;
        // Runs until ResponseParser.isInElement reports that the parser has left nodeName. Start
        // tags are matched ignoring case, and any other tag is ignored while the loop keeps
        // stepping through its content.
        for (int evt = xpp.next(); ResponseParser.isInElement(xpp, evt, nodeName); evt = xpp.next())
        {
            switch (evt)
            {
                case XmlPullParser.START_TAG:
                    name = ResponseParser.currentName(xpp);
                    if (name.equalsIgnoreCase("Code"))
                    {
                        code.parse(xpp, "Code");
                    }
                    else if (name.equalsIgnoreCase("Reason"))
                    {
                        reason.parse(xpp, "Reason");
                    }
                    else if (name.equalsIgnoreCase("Detail"))
                    {
                        detail.parse(xpp, "Detail");
                    }
                    else if (name.equalsIgnoreCase("Actor"))
                    {
                        actor.parse(xpp, "Actor");
                    }
            }
        }
    }

    /**
     * Reads the four nodes in the same order that writeToParcel writes them; changing the order on
     * only one side would mix up the fields.
     */
    public SOAPFault(Parcel in)
    {
        code = in.readParcelable(SOAPNode.class.getClassLoader());
        reason = in.readParcelable(SOAPNode.class.getClassLoader());
        detail = in.readParcelable(SOAPNode.class.getClassLoader());
        actor = in.readParcelable(SOAPNode.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(code, flags);
        dest.writeParcelable(reason, flags);
        dest.writeParcelable(detail, flags);
        dest.writeParcelable(actor, flags);
    }

    public static final Creator<SOAPFault> CREATOR = new Creator<SOAPFault>()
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

    public SOAPNode getReason() {
        return reason;
    }
}
