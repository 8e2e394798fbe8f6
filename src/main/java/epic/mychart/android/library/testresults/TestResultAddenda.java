/*
 * Holds one addendum to a test result: its text, who signed it and the signing date. It is filled
 * either from an XML response by parse or from a Parcel by the Parcel constructor. parse reads
 * child elements until ResponseParser reports the end tag, matching tag names case-insensitively
 * and passing over any other element. writeToParcel and the Parcel constructor must keep the same
 * order: text, signer, then the date as epoch milliseconds, with -1 standing for no date.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.DateUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;

/**
 * An addendum to a test result: its text and who signed it when.
 */
public class TestResultAddenda implements IParcelable
{
    private String text;
    private String signedBy;
    private Date signedDate;

    public TestResultAddenda()
    {
    }

    public TestResultAddenda(Parcel in)
    {
        text = in.readString();
        signedBy = in.readString();
        long date = in.readLong();
        // -1 is the marker writeToParcel writes for a null date, so it is read back as null.
        signedDate = date == -1 ? null : new Date(date);
    }

    public String getText()
    {
        return text;
    }

    public String getSignedBy()
    {
        return signedBy;
    }

    public Date getSignedDate()
    {
        return signedDate;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        // Moves off the current event before the loop first tests for content.
        int eventType = parser.next();
        while (ResponseParser.hasMoreContent(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String tag = ResponseParser.getTagName(parser);
                // Tag names match ignoring case; any other child element is skipped without being
                // stored.
                if (tag.equalsIgnoreCase("Text"))
                {
                    text = parser.nextText();
                }
                else if (tag.equalsIgnoreCase("SignedBy"))
                {
                    signedBy = parser.nextText();
                }
                else if (tag.equalsIgnoreCase("SignedDate"))
                {
                    // The element text is handed to DateUtil.parseDate; what an unreadable value
                    // yields depends on that helper.
                    signedDate = DateUtil.parseDate(parser.nextText());
                }
            }
            // nextText leaves the parser on the element's end tag, so this step moves past it
            // before the next test.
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
        dest.writeString(text);
        dest.writeString(signedBy);
        // A long cannot hold null, so a missing date is written as -1, which the Parcel
        // constructor turns back into null.
        dest.writeLong(signedDate == null ? -1 : signedDate.getTime());
    }

    public static final Parcelable.Creator<TestResultAddenda> CREATOR = new Parcelable.Creator<TestResultAddenda>()
    {
        @Override
        public TestResultAddenda createFromParcel(Parcel source)
        {
            return new TestResultAddenda(source);
        }

        @Override
        public TestResultAddenda[] newArray(int size)
        {
            return new TestResultAddenda[size];
        }
    };
}
