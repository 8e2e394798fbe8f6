/*
 * Holds a caption, a caption type and a text value read from one XML element and carried between
 * components as a Parcelable. parse walks the children of startTag and matches child names
 * ignoring case. writeToParcel and the Parcel constructor handle the same three fields in the same
 * order, so a change to one must be made in the other too.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PatientFriendlyName implements IParcelable
{
    private String caption;
    private String captionType;
    private String text;

    public PatientFriendlyName()
    {
    }

    public String getCaptionType()
    {
        return captionType;
    }

    public String getText()
    {
        return text;
    }

    @Override
    public void parse(XmlPullParser parser, String startTag) throws IOException, XmlPullParserException
    {
        // Moves past the start tag; the loop ends once the parser leaves the startTag element.
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, startTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String tagName = TextUtil.toLowerCase(XmlUtils.getLocalName(parser));
                // Unknown child tags are skipped, and a repeated tag overwrites the earlier value;
                // nextText leaves the parser on the end tag, so next() goes on with the following
                // sibling.
                switch (tagName)
                {
                    case "caption":
                        caption = parser.nextText();
                        break;
                    case "captiontype":
                        captionType = parser.nextText();
                        break;
                    case "text":
                        text = parser.nextText();
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        // This order must match the reads in the Parcel constructor.
        out.writeString(caption);
        out.writeString(captionType);
        out.writeString(text);
    }

    public static final Parcelable.Creator<PatientFriendlyName> CREATOR = new Parcelable.Creator<PatientFriendlyName>()
    {
        public PatientFriendlyName createFromParcel(Parcel in)
        {
            return new PatientFriendlyName(in);
        }

        public PatientFriendlyName[] newArray(int size)
        {
            return new PatientFriendlyName[size];
        }
    };

    public PatientFriendlyName(Parcel in)
    {
        caption = in.readString();
        captionType = in.readString();
        text = in.readString();
    }
}
