/*
 * Reads a customer service settings element from a pull parser and collects the topics under its
 * Topics child into one list, which getTopics returns. parse walks events until XmlUtils reports
 * that the element has ended, and it matches child names after lowering their case.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The response of the customer service settings request: the topics to choose from.
 */
public class CustomerServiceSettingsResponse implements XmlDeserializable {
    /**
     * This list is final and never cleared, so a second parse, or a response with several Topics
     * elements, appends to the same list.
     */
    private final ArrayList<CustomerServiceTopic> topics = new ArrayList<>();

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG && TextUtil.toLowerCase(XmlUtils.getLocalName(parser)).equals("topics")) {
                topics.addAll(XmlUtils.readObject(parser, "CustomerServiceTopic", "Topics", CustomerServiceTopic.class).getItems());
            }
            eventType = parser.next();
        }
    }

    public ArrayList<CustomerServiceTopic> getTopics() {
        // Returns the live list rather than a copy, so changes made by a caller show in this
        // response.
        return topics;
    }
}
