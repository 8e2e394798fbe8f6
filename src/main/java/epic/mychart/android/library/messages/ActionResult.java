package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The result of an action taken on a message (returned with the message list for actions still to come, or handed over when a dialog action or a delete is requested).
 */
public class ActionResult implements XmlDeserializable {

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Nothing of it is read yet: the element is passed over.
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            eventType = parser.next();
        }
    }
}
