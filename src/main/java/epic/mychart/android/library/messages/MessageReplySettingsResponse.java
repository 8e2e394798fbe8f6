/*
 * Reads the reply settings element, keeping its AttachmentSettings child as a newly parsed object
 * and its MessageHeader text. Both stay null when their elements are absent, so callers of the
 * getters must handle null.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The response of the reply settings request: the attachment limits for the reply and the header
 * shown above it.
 */
public class MessageReplySettingsResponse implements XmlDeserializable {
    private AttachmentSettings attachmentSettings;
    private String messageHeader;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (TextUtil.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "attachmentsettings":
                        // Each element gets a new object, so a repeated element replaces the
                        // earlier settings instead of adding to their lists, unlike
                        // MessageSettings, which reuses one instance.
                        attachmentSettings = new AttachmentSettings();
                        // The end tag is the element's name as written, not the lowered name the
                        // switch matched.
                        attachmentSettings.parse(parser, XmlUtils.getLocalName(parser));
                        break;
                    case "messageheader": messageHeader = parser.nextText(); break;
                }
            }
            eventType = parser.next();
        }
    }

    public AttachmentSettings getAttachmentSettings() {
        return attachmentSettings;
    }

    public String getMessageHeader() {
        return messageHeader;
    }
}
