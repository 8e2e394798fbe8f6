/*
 * Reads one surgical procedure from XML: its name, plus the primary surgeon as a WPProvider. parse
 * walks the element's events until endTag, matching tag names ignoring case.
 */
package epic.mychart.android.library.appointments.Models;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.sharedmodel.WPProvider;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One procedure of a {@link SurgicalCase}.
 */
public class SurgicalProcedure implements XmlDeserializable {

    private String name;
    private WPProvider primarySurgeon;

    public String getName() {
        return name;
    }

    public WPProvider getPrimarySurgeon() {
        return primarySurgeon;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // The first next() leaves the start tag the caller is on.
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            // The last Name tag read wins.
            if (eventType == XmlPullParser.START_TAG && XmlUtils.getLocalName(parser).equalsIgnoreCase("Name")) {
                name = parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && XmlUtils.getLocalName(parser).equalsIgnoreCase("PrimarySurgeon")) {
                // A fresh WPProvider is made for each PrimarySurgeon tag, and it parses its own
                // part with PrimarySurgeon as its end tag.
                primarySurgeon = new WPProvider(true);
                primarySurgeon.parse(parser, "PrimarySurgeon");
            }
            eventType = parser.next();
        }
    }
}
