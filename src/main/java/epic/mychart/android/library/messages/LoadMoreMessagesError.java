package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * An organization's error when loading more of its messages, returned with the message list.
 */
public class LoadMoreMessagesError implements XmlDeserializable {

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Nothing of it is read yet: the element is passed over.
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            eventType = parser.next();
        }
    }
}
