/*
 * Reads a scheduling response from an XML pull parser into a can-schedule flag, a numeric error
 * code and lists of centers, departments and providers. parse steps through events until XmlUtils
 * says the end tag is reached, and picks each start tag by its local name. List elements go to
 * ResponseParser.parseList with their item and container tag names, and single values go through
 * private setters that convert the text. Once parse has returned, none of the three lists is null.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.customobjects.WPCategory;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.sharedmodel.WPDepartment;
import epic.mychart.android.library.sharedmodel.WPProvider;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Wrapper class containing list of centers, departments and providers.
 */
public class SchedulingProvidersInformation implements XmlDeserializable
{
    ////////////////////
    // WEB SERVICE VARIABLES
    ////////////////////

    private boolean canSchedule;
    /**
     * The three lists stay null until parse runs.
     */
    private ParsedResultList<WPDepartment> departments;
    private ParsedResultList<WPCategory> centers;
    private ParsedResultList<WPProvider> providers;
    private long error;

    ////////////////////
    // WPOBJECT METHODS
    ////////////////////

    /**
     * Parses the given xml stream for data and fills the current elements
     * @param parser Object containing XML
     * @param endTag The current list's parent tag
     * @throws IOException Problem reading xml document
     * @throws XmlPullParserException XML format issue
     */
    @Override
    public void parse(XmlPullParser parser, String endTag) throws  IOException, XmlPullParserException
    {
        int currentEventType = parser.next();
        while (XmlUtils.isInsideElement(parser, currentEventType, endTag))
        {
            // Text and end events are skipped; an unknown start tag is not consumed, so the loop
            // also visits its children.
            if(currentEventType == XmlPullParser.START_TAG)
            {
                String elementName = XmlUtils.getLocalName(parser);

                // Tag names are compared case-sensitively, so "canschedule" would be ignored.
                if (elementName.equals("CanSchedule"))
                    setCanSchedule(parser.nextText());
                else if(elementName.equals("Centers"))
                    centers = ResponseParser.parseList(parser, "Center", "Centers", WPCategory.class);
                else if(elementName.equals("Error"))
                    setError(parser.nextText());
                else if(elementName.equals("SchedulingDepartments"))
                    departments = ResponseParser.parseList(parser, "SchedulingDepartment", "SchedulingDepartments", WPDepartment.class);
                else if(elementName.equals("SchedulingProviders"))
                    providers = ResponseParser.parseList(parser, "SchedulingProvider", "SchedulingProviders", WPProvider.class);
            }

            currentEventType = parser.next();
        }

        // List Initialization
        if(centers == null) centers = new ParsedResultList<>(0);
        // A response without one of the list elements gets an empty list, so callers can loop
        // without null checks.
        if(departments == null) departments = new ParsedResultList<>(0);
        if(providers == null) providers = new ParsedResultList<>(0);
    }

    ////////////////////
    // GETTER/SETTER METHODS
    ////////////////////

    public boolean canSchedule() {
        return canSchedule;
    }

    private void setCanSchedule(String canSchedule) {
        // Boolean.parseBoolean gives true only for "true" in any case; other text, including null,
        // gives false.
        this.canSchedule = Boolean.parseBoolean(canSchedule);
    }

    public ParsedResultList<WPCategory> getCenters() {
        return centers;
    }

    public long getError() {
        return error;
    }

    private void setError(String error) {
        // Missing or non-numeric error text leaves 0, so 0 covers both "no error" and unreadable
        // text.
        try {this.error = Long.parseLong(error);}
        catch (Exception e) {this.error = 0;}
    }

    public ParsedResultList<WPDepartment> getDepartments() {
        return departments;
    }

    public ParsedResultList<WPProvider> getProviders() {
        return providers;
    }
}
