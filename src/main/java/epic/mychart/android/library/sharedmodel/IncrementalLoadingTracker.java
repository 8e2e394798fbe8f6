/*
 * Reads, from one XML element, where the next page of a list starts for one organization. The
 * parser fills each field from the child element that has the same name, ignoring case. Elements
 * that are missing leave their defaults.
 */
package epic.mychart.android.library.sharedmodel;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Where the next page of a list loaded in pieces starts, for one organization. The server sends it
 * with each page and the app sends it back to ask for the next one.
 */
public class IncrementalLoadingTracker implements XmlDeserializable {

    /**
     * Starts as an empty organization and is only ever replaced by a parsed one, so
     * getOrganization never returns null.
     */
    private OrganizationInfo organization = new OrganizationInfo();
    private String nextItemId;
    private boolean done;
    private String secondaryNextItemId;
    private boolean secondaryDone;

    public OrganizationInfo getOrganization() {
        return organization;
    }

    public String getNextItemId() {
        return nextItemId;
    }

    public boolean isDone() {
        return done;
    }

    public String getSecondaryNextItemId() {
        return secondaryNextItemId;
    }

    public boolean isSecondaryDone() {
        return secondaryDone;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Starts with next(), which steps past the start tag the caller leaves the parser on.
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = XmlUtils.getLocalName(parser);
                if (name.equalsIgnoreCase("Organization")) {
                    // The nested parse stops on the Organization end tag, and the next() call at
                    // the bottom of the loop then moves past it.
                    organization = new OrganizationInfo();
                    organization.parse(parser, "Organization");
                } else if (name.equalsIgnoreCase("NextItemID")) {
                    nextItemId = parser.nextText();
                } else if (name.equalsIgnoreCase("Done")) {
                    // Boolean.parseBoolean gives true only for "true" in any case; anything else,
                    // such as "1" or "yes", gives false.
                    done = Boolean.parseBoolean(parser.nextText());
                } else if (name.equalsIgnoreCase("SecondaryNextItemID")) {
                    secondaryNextItemId = parser.nextText();
                } else if (name.equalsIgnoreCase("SecondaryDone")) {
                    secondaryDone = Boolean.parseBoolean(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }
}
