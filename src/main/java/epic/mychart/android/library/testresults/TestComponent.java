package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a test component.
 *
 */
public class TestComponent implements IParcelable
{
    /**
     * The parcelable creator.
     */
    public static final Parcelable.Creator<TestComponent> CREATOR = new Parcelable.Creator<TestComponent>()
    {
        @Override
        public TestComponent createFromParcel(Parcel source)
        {
            return new TestComponent(source);
        }

        @Override
        public TestComponent[] newArray(int size)
        {
            return new TestComponent[size];
        }
    };

    // Private Properties
    private String value;
    private String unit;
    private String low;
    private String high;
    private String refRange;
    private String flag;
    private String componentComments;
    private String name;
    private String groupName;
    private String subtitle;
    private String contentHtml;
    private String commentHtml;
    private boolean emphasized;

    /**
     * Constructor.
     */
    public TestComponent()
    {
        // Every field starts as an empty string so getRangeLabel and the component table can
        // call length() on values never sent in the XML. Neither the setters nor the Parcel
        // constructor enforce this.
        value = "";
        unit = "";
        low = "";
        high = "";
        refRange = "";
        flag = "";
        componentComments = "";
        name = "";
        groupName = "";
        subtitle = "";
        contentHtml = "";
        commentHtml = "";
    }

    /**
     * Constructor that takes in a Parcel.
     */
    public TestComponent(Parcel source)
    {
        // Must read in exactly the order writeToParcel writes.
        value = source.readString();
        unit = source.readString();
        low = source.readString();
        high = source.readString();
        refRange = source.readString();
        flag = source.readString();
        componentComments = source.readString();
        name = source.readString();
        groupName = source.readString();
        subtitle = source.readString();
        contentHtml = source.readString();
        commentHtml = source.readString();
        emphasized = source.readInt() != 0;
    }

    // Public Properties

    /**
     * Sets the value of the test component.
     * @param newValue
     */
    public void setValue(String newValue)
    {
        value = newValue;
    }

    /**
     * Gets the value of the test component.
     * @return
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Sets the unit of the test component.
     * @param newUnit
     */
    public void setUnit(String newUnit)
    {
        unit = newUnit;
    }

    /**
     * Gets the unit of the test component.
     * @return
     */
    public String getUnit()
    {
        return unit;
    }

    /**
     * Sets the low value of the test component.
     * @param newLow
     */
    public void setLow(String newLow)
    {
        low = newLow;
    }

    /**
     * Gets the low value of the test component.
     * @return
     */
    public String getLow()
    {
        return low;
    }

    /**
     * Sets the high value of the test component.
     * @param newHigh
     */
    public void setHigh(String newHigh)
    {
        high = newHigh;
    }

    /**
     * Gets the high value of the test component.
     * @return
     */
    public String getHigh()
    {
        return high;
    }

    /**
     * Sets the referenge range of the test component.
     * @param newRefRange
     */
    public void setRefRange(String newRefRange)
    {
        refRange = newRefRange;
    }

    /**
     * Gets the reference range of the test component.
     * @return
     */
    public String getRefRange()
    {
        return refRange;
    }

    /**
     * Sets the flag of the test component.
     * @param newFlag
     */
    public void setFlag(String newFlag)
    {
        flag = newFlag;
    }

    /**
     * Gets the flag of the test component.
     * @return
     */
    public String getFlag()
    {
        return flag;
    }

    /**
     * Sets the comments of the test component.
     * @param commentToSet
     */
    public void setComponentComments(String commentToSet)
    {
        componentComments = commentToSet;
    }

    /**
     * Gets the comments of the test component.
     * @return
     */
    public String getComments()
    {
        return componentComments;
    }

    /**
     * Sets the name of the test component.
     * @param nameToSet
     */
    public void setName(String nameToSet)
    {
        name = nameToSet;
    }

    /**
     * Gets the name of the test component.
     * @return
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the range string in the best formatted way possible.
     *
     * The reference range is used if it exists.  If not, the high and low are combined to display in the
     * format "[Low]-[High]".  If high or low only exists, it will list the non-empty value.
     * @return
     */
    public String getRangeLabel()
    {
        // A non-empty reference range is used as is. Otherwise, low "3.5" and high "5.0" give
        // "3.5-5.0", low "3.5" alone gives "3.5", and all three empty gives "".
        String range = getRefRange();

        // Calls length() on refRange, high and low, so none of them may be null here.
        if (range.length() == 0)
        {
            String high = getHigh();
            String low = getLow();

            if (low.length() > 0 && high.length() > 0)
            {
                range = low + "-" + high;
            }
            else if (low.length() > 0)
            {
                range = low;
            }
            else if (high.length() > 0)
            {
                range = high;
            }
        }

        return range;
    }

    /**
     * A flagged component (high, low or abnormal) is out of range.
     */
    public boolean isAbnormal()
    {
        return flag != null && flag.length() > 0;
    }

    /** The value as a number, or NaN when it is not numeric. */
    public double getNumericValue()
    {
        return toNumber(value);
    }

    /** The lower limit of the normal range, or NaN when there is none. */
    public double getLowValue()
    {
        return toNumber(low);
    }

    /** The upper limit of the normal range, or NaN when there is none. */
    public double getHighValue()
    {
        return toNumber(high);
    }

    public String getLowLabel()
    {
        return low == null ? "" : low;
    }

    public String getHighLabel()
    {
        return high == null ? "" : high;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public String getContentHtml()
    {
        return contentHtml;
    }

    public String getCommentHtml()
    {
        return commentHtml;
    }

    public boolean isEmphasized()
    {
        return emphasized;
    }

    private static double toNumber(String text)
    {
        try
        {
            return Double.parseDouble(text.trim());
        }
        catch (NullPointerException | NumberFormatException e)
        {
            return Double.NaN;
        }
    }

    // Interface Implementation

    /**
     * This overrides the base parse() to load the data for this object from
     * the XmlPullParser.
     *
     * @param parser        The XmlPullParser to parse from
     * @param parseUntil    The tag where we should stop parsing
     *
     * @throws XmlPullParserException XML parser error
     * @throws IOException IO parser error
     */
    @Override
    public void parse(XmlPullParser parser, String parseUntil) throws XmlPullParserException, IOException
    {
        // Since the parser is coming in pointed at a START_TAG, we need to increment it for it to be pointing at the same thing as a next would
        int eventType = parser.next();
        // Endless loops make for happy users. Not.
        while (ResponseParser.hasMoreContent(parser, eventType, parseUntil))
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    String nodeName = ResponseParser.getTagName(parser);

                    // Names are matched ignoring case after the namespace is removed. Unrecognized
                    // start tags are passed over, and the loop moves to the next event.
                    if (nodeName.equalsIgnoreCase("ComponentComments"))
                    {
                        setComponentComments(parser.nextText());
                    }
                    else if (nodeName.equalsIgnoreCase("Flag"))
                    {
                        setFlag(parser.nextText());
                    }
                    else if (nodeName.equalsIgnoreCase("High"))
                    {
                        setHigh(parser.nextText());
                    }
                    else if (nodeName.equalsIgnoreCase("Low"))
                    {
                        setLow(parser.nextText());
                    }
                    else if (nodeName.equalsIgnoreCase("Name"))
                    {
                        setName(parser.nextText());
                    }
                    else if (nodeName.equalsIgnoreCase("RefRange"))
                    {
                        setRefRange(parser.nextText());
                    }
                    else if (nodeName.equalsIgnoreCase("Unit"))
                    {
                        setUnit(parser.nextText());
                    }
                    else if (nodeName.equalsIgnoreCase("Value"))
                    {
                        setValue(parser.nextText());
                    }
                    else if (nodeName.equalsIgnoreCase("GroupName"))
                    {
                        groupName = parser.nextText();
                    }
                    else if (nodeName.equalsIgnoreCase("Subtitle"))
                    {
                        subtitle = parser.nextText();
                    }
                    else if (nodeName.equalsIgnoreCase("ContentHtml"))
                    {
                        contentHtml = parser.nextText();
                    }
                    else if (nodeName.equalsIgnoreCase("CommentHtml"))
                    {
                        commentHtml = parser.nextText();
                    }
                    else if (nodeName.equalsIgnoreCase("IsEmphasized"))
                    {
                        emphasized = Boolean.parseBoolean(parser.nextText());
                    }
                    break;
                default:
                    break;
            }

            eventType = parser.next();
        }
    }

    // WPParcelable Implementation
    @Override
    public int describeContents()
    {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This order is the parcel format and must match the Parcel constructor.
        dest.writeString(value);
        dest.writeString(unit);
        dest.writeString(low);
        dest.writeString(high);
        dest.writeString(refRange);
        dest.writeString(flag);
        dest.writeString(componentComments);
        dest.writeString(name);
        dest.writeString(groupName);
        dest.writeString(subtitle);
        dest.writeString(contentHtml);
        dest.writeString(commentHtml);
        dest.writeInt(emphasized ? 1 : 0);
    }
}
