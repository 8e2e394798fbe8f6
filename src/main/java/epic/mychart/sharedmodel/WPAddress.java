/*
 * Parses a postal address from XML and formats it as multi-line text. parse fills the city, house
 * number and ZIP from element text, the country, county, district and state as categories, and the
 * street lines from a nested list. toString joins the trimmed street lines with newlines and adds
 * a final "City, State Zip" line built from the city, the state's name and the ZIP.
 */
package epic.mychart.sharedmodel;

import epic.mychart.customobjects.WPCategory;
import epic.mychart.customobjects.WPObject;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WPAddress implements WPObject {

    private String city = "";
    private final WPCategory country = new WPCategory();
    private final WPCategory county = new WPCategory();
    private final WPCategory district = new WPCategory();
    private String houseNumber = "";
    /**
     * Street lines are appended into this list by parse, and getLines hands out the same list.
     */
    private final ArrayList<String> lines = new ArrayList<>();
    private final WPCategory state = new WPCategory();
    private String zip = "";

    @Override
    public void parse(XmlPullParser xpp, String rootNode) throws XmlPullParserException, IOException {
        int event = xpp.next();
        while (WPXML.checkParseLoop(xpp, event, rootNode)) {
            if (event == XmlPullParser.START_TAG) {
                String name = WPXML.getElementNameWithoutNamespace(xpp);
                if (name.equals("City")) {
                    setCity(xpp.nextText());
                } else if (name.equals("HouseNumber")) {
                    setHouseNumber(xpp.nextText());
                } else if (name.equals("ZIP")) {
                    setZip(xpp.nextText());
                } else if (name.equals("Country")) {
                    country.parse(xpp, "Country");
                } else if (name.equals("County")) {
                    county.parse(xpp, "County");
                } else if (name.equals("District")) {
                    district.parse(xpp, "District");
                } else if (name.equals("State")) {
                    state.parse(xpp, "State");
                } else if (name.equals("Lines")) {
                    // Fills the shared lines list from the Lines element's children.
                    WPXML.parseStringArray(xpp, event, lines, "Lines");
                }
            }
            event = xpp.next();
        }
    }

    public String getCity() {
        return city;
    }

    private void setCity(String city) {
        this.city = city;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    private void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getZip() {
        return zip;
    }

    private void setZip(String zip) {
        this.zip = zip;
    }

    public ArrayList<String> getLines() {
        return lines;
    }

    @Override
    public String toString() {

        // Example: lines [" 1 Main St "], city "Madison", state "WI", zip "53703" produce "1 Main
        // St\nMadison, WI 53703".
        StringBuilder address = new StringBuilder();
        StringBuilder cityStateZip = new StringBuilder();


        for (String line : lines) {
            address.append(line.trim()).append("\n");
        }

        // The ", " is always added, so the builder is never empty and charAt(0) below cannot fail.
        cityStateZip.append(city).append(", ").append(state.getName()).append(" ").append(zip);
        // With an empty city the text starts with ", ", which is removed; for example ", WI 53703"
        // becomes "WI 53703".
        if (cityStateZip.charAt(0) == ',') {
            cityStateZip.delete(0, 2);
        }
        String part2String = cityStateZip.toString().trim();

        // When the city, state and ZIP part is blank, the result is just the street lines. If
        // there are no street lines either, the result is "".
        if (WPString.isNullOrWhiteSpace(part2String)) {
            if (WPString.isNullOrWhiteSpace(address.toString())) {
                return "";
            } else {
                // Drops the trailing newline left by the last street line, since no city line
                // follows it.
                address.delete(address.length() - 1, address.length());
            }
        } else {
            address.append(part2String);
        }

        return address.toString();
    }
}
