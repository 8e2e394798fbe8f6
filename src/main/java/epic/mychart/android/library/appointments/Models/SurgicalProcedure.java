package epic.mychart.android.library.appointments.Models;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One procedure of a {@link SurgicalCase}.
 */
public class SurgicalProcedure implements XmlDeserializable {

    private String name;

    public String getName() {
        return name;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG && XmlUtils.getLocalName(parser).equalsIgnoreCase("Name")) {
                name = parser.nextText();
            }
            eventType = parser.next();
        }
    }
}
