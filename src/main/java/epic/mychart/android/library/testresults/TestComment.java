package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.DateUtil;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a test result comment object.
 *
 */
public class TestComment implements IParcelable
{
    public static final Parcelable.Creator<TestComment> CREATOR = new Parcelable.Creator<TestComment>()
    {
        @Override
        public TestComment createFromParcel(Parcel source)
        {
            return new TestComment(source);
        }

        @Override
        public TestComment[] newArray(int size)
        {
            return new TestComment[size];
        }
    };

    // Private Properties
    private Date date;
    private String text;
    private String viewedBy;
    private Date viewedDate;
    
    // Public Constructor
    public TestComment()
    {
    }

    /**
     * Constructor that takes in a Parcel.
     */
    public TestComment(Parcel source)
    {
        // -1 marks a null date, as written by writeToParcel. A date whose getTime() is exactly -1
        // therefore reads back as null.
        long tmpLong = source.readLong();
        if(tmpLong != -1){
            date = new Date(tmpLong);
        }
        // Strings are read in the order writeToParcel writes them. Either may be null, since the
        // no-arg constructor leaves every field null.
        text = source.readString();
        viewedBy = source.readString();
        tmpLong = source.readLong();
        if(tmpLong != -1){
            viewedDate = new Date(tmpLong);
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
        // This field order is the parcel format, and the Parcel constructor must read the same
        // sequence.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeString(text);
        dest.writeString(viewedBy);
        dest.writeLong(viewedDate != null ? viewedDate.getTime(): -1);
    }

    // Public Properties
    public void setText(String newText)
    {
        text = newText;
    }

    public String getText()
    {
        return text;
    }

    public void setDate(Date newDate)
    {
        date = newDate;
    }

    public Date getDate()
    {
        return date;
    }

    public void setViewedBy(String newViewedBy)
    {
        viewedBy = newViewedBy;
    }

    public String getViewedBy()
    {
        return viewedBy;
    }

    public void setViewedDate(Date newViewedDate)
    {
        viewedDate = newViewedDate;
    }

    public Date getViewedDate()
    {
        return viewedDate;
    }

	@Override
	public void parse(XmlPullParser parser, String parseUntil) throws XmlPullParserException, IOException 
	{
		// Since the parser is coming in pointed at a START_TAG, we need to increment it for it to be pointing at the same thing as a next would
		int eventType = parser.next();
		while (ResponseParser.hasMoreContent(parser, eventType, parseUntil)) // Endless loops make for happy users. Not.
		{
			switch (eventType)
			{
				case XmlPullParser.START_TAG:
					// Element names are matched ignoring case. Any other start tag is passed over,
					// and the loop moves on to the next event.
					String name = ResponseParser.getTagName(parser);
					// Text and Date are a special case, we're going to actually parse them into their proper objects
                    if (name.equalsIgnoreCase("Date"))
					{
						setDate(DateUtil.parseDate(parser.nextText()));
					}
                    else if (name.equalsIgnoreCase("Text"))
					{
						setText(parser.nextText());
					}
					else if (name.equalsIgnoreCase("ViewedBy"))
					{
						setViewedBy(parser.nextText());
					}
					else if (name.equalsIgnoreCase("ViewedDate"))
					{
						setViewedDate(DateUtil.parseDate(parser.nextText()));
					}
					break;
				default:
					break;
			}

			eventType = parser.next();
		}
	}
}
