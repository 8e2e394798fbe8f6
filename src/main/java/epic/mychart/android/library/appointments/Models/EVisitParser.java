/*
 * Turns an appointment's E-Visit XML into an EVisit, which is built once at the end from five
 * local values. A tag that never appears keeps its default: null for the two strings, false for
 * the three flags. Tag names are lowercased before matching, so any letter case works.
 */
package epic.mychart.android.library.appointments.Models;

import com.brivitra.patientengagement.todo.models.EVisit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Locale;

import epic.mychart.android.library.utilities.ResponseParser;

/**
 * Reads an appointment's E-Visit element.
 */
final class EVisitParser {

    /**
     * Has no instances; parse is called statically.
     */
    private EVisitParser() {}

    /**
     * Reads through the end tag; tags are matched ignoring case and unknown ones are skipped.
     */
    static EVisit parse(XmlPullParser parser, String expectedEndTag) throws XmlPullParserException, IOException {
        String reasonForVisit = null;
        boolean hasUnreadResponse = false;
        boolean hasResponse = false;
        boolean isResponseDeleted = false;
        String responsibleProviderName = null;
        // Moves off the E-Visit start tag, so parse expects the parser to be on that tag.
        int event = parser.next();
        while (ResponseParser.isNotEndTag(parser, event, expectedEndTag)) {
            if (event == XmlPullParser.START_TAG) {
                switch (ResponseParser.getTagName(parser).toLowerCase(Locale.US)) {
                    case "reasonforvisit":
                        reasonForVisit = parser.nextText();
                        break;
                    case "hasunreadresponse":
                        // Boolean.parseBoolean is true only for "true" in any case, so "True"
                        // gives true while "1" or "yes" give false.
                        hasUnreadResponse = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "hasresponse":
                        hasResponse = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "isresponsedeleted":
                        isResponseDeleted = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "responsibleprovidername":
                        responsibleProviderName = parser.nextText();
                        break;
                }
            }
            // After nextText the parser sits on the child's end tag, so this advances to the next
            // event.
            event = parser.next();
        }
        return new EVisit(reasonForVisit, hasUnreadResponse, hasResponse, isResponseDeleted, responsibleProviderName);
    }
}
