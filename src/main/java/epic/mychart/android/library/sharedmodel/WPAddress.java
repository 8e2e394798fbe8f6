/*
 * Holds a postal address that is read from XML and passed between Android components as a
 * Parcelable. parse fills the plain strings directly, hands the Country, County, District and
 * State sub-elements to WPCategory objects this address owns from construction, and appends street
 * lines to a list. The parcel constructor and writeToParcel must keep the same field order.
 * toString folds the lines, city, state and ZIP into one printable multi-line block.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.WPCategory;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An address parsed from XML.
 */
public class WPAddress implements IParcelable
{
    private String city;
    private final WPCategory country;
    private final WPCategory county;
    private final WPCategory district;
    private String houseNumber;
    private final ArrayList<String> lines;
    private final WPCategory state;
    private String zip;

    /**
     * Starts every string empty and every category and the list non-null, so parse and toString
     * can use them without null checks.
     */
    public WPAddress()
    {
        city = "";
        houseNumber = "";
        lines = new ArrayList<>();
        zip = "";

        country = new WPCategory();
        county = new WPCategory();
        district = new WPCategory();
        state = new WPCategory();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing the order on one side
     * only would shift every later value. Categories are read with WPCategory's class loader.
     */
    public WPAddress(Parcel in)
    {
        ClassLoader loader = WPCategory.class.getClassLoader();

        city = in.readString();
        country = in.readParcelable(loader);
        county = in.readParcelable(loader);
        district = in.readParcelable(loader);
        houseNumber = in.readString();
        lines = new ArrayList<>();
        in.readStringList(lines);
        state = in.readParcelable(loader);
        zip = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(city);
        dest.writeParcelable(country, flags);
        dest.writeParcelable(county, flags);
        dest.writeParcelable(district, flags);
        dest.writeString(houseNumber);
        dest.writeStringList(lines);
        dest.writeParcelable(state, flags);
        dest.writeString(zip);
    }

    /**
     * Walks parser events until the XmlUtils helper reports that the parser has left endTag,
     * matching start tags by local name; tags with other names are passed over. Each nested
     * category gets its own end tag, so it consumes its whole element before the loop continues.
     * Lines are appended to the existing list rather than replacing it.
     */
    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int type = parser.next();
        while (XmlUtils.isInsideElement(parser, type, endTag))
        {
            if (type == XmlPullParser.START_TAG)
            {
                String name = XmlUtils.getLocalName(parser);

                if (name.equals("City"))
                {
                    setCity(parser.nextText());
                }
                else if (name.equals("HouseNumber"))
                {
                    setHouseNumber(parser.nextText());
                }
                else if (name.equals("ZIP"))
                {
                    setZip(parser.nextText());
                }
                else if (name.equals("Country"))
                {
                    country.parse(parser, "Country");
                }
                else if (name.equals("County"))
                {
                    county.parse(parser, "County");
                }
                else if (name.equals("District"))
                {
                    district.parse(parser, "District");
                }
                else if (name.equals("State"))
                {
                    state.parse(parser, "State");
                }
                else if (name.equals("Lines"))
                {
                    XmlUtils.readStrings(parser, type, lines, "Lines");
                }
            }
            type = parser.next();
        }
    }

    private void setCity(String city)
    {
        this.city = city;
    }

    private void setHouseNumber(String houseNumber)
    {
        this.houseNumber = houseNumber;
    }

    private void setZip(String zip)
    {
        this.zip = zip;
    }

    /**
     * Returns the list itself, so any change a caller makes is seen by this address.
     */
    public ArrayList<String> getAddressLines()
    {
        return lines;
    }

    /**
     * Puts each trimmed line on its own line, followed by a "City, State ZIP" line with the city
     * recased. For lines ["12 Main St"], city "SPRINGFIELD", state "IL" and zip "62701", the
     * result is "12 Main St\nSpringfield, IL 62701".
     */
    @Override
    public String toString()
    {
        StringBuilder bob = new StringBuilder();

        StringBuilder linesBuilder = new StringBuilder();
        for (String line : lines)
        {
            linesBuilder.append(line.trim()).append("\n");
        }

        StringBuilder cityStateBuilder = new StringBuilder();
        String cappedCity = city;
        // A city of zero or one character is kept as it is; a longer one gets an upper-case first
        // letter and lower-case for the rest.
        if (cappedCity.length() > 1)
        {
            cappedCity = cappedCity.substring(0, 1).toUpperCase() + cappedCity.substring(1).toLowerCase();
        }

        cityStateBuilder
                .append(cappedCity)
                .append(", ")
                .append(state.getName()).append(" ")
                .append(zip);

        // An empty city leaves the line starting with ", ", which is cut off here. If state and
        // ZIP are also empty only spaces remain, and the trim below turns that into "".
        if (cityStateBuilder.charAt(0) == ',')
        {
            cityStateBuilder.delete(0, 2);
        }

        String cityState = cityStateBuilder.toString().trim();
        // With no city/state line, the newline after the last street line is dropped. With neither
        // lines nor a city/state line, the result is "".
        if (StringUtils.isNullOrEmpty(cityState))
        {
            if (!StringUtils.isNullOrEmpty(linesBuilder.toString()))
            {
                linesBuilder.delete(linesBuilder.length() - 1, linesBuilder.length());
            }
            else
            {
                return "";
            }
        }
        else
        {
            linesBuilder.append(cityState);
        }

        bob.append(linesBuilder);

        return bob.toString();
    }

    public static final Creator<WPAddress> CREATOR = new Creator<WPAddress>()
    {
        @Override
        public WPAddress createFromParcel(Parcel in)
        {
            return new WPAddress(in);
        }

        @Override
        public WPAddress[] newArray(int size)
        {
            return new WPAddress[size];
        }
    };
}
