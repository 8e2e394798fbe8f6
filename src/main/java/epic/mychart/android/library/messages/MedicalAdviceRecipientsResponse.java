/*
 * Reads the medical advice recipients element. Its MedicalAdviceSettings child goes to a
 * MessageSettings parse, and its CategoryIdLabel text is kept as the label. The label stays null
 * if that element is absent.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The response of the medical advice recipients request: the message settings and the category
 * label shown as the message header.
 */
public class MedicalAdviceRecipientsResponse implements XmlDeserializable {
    private final MessageSettings settings = new MessageSettings();
    private String label;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (TextUtil.toLowerCase(XmlUtils.getLocalName(parser))) {
                    // The child's own local name, not its lowered form, is passed as the end tag,
                    // so the nested parse stops at this element's close in whatever case the
                    // server wrote it.
                    case "medicaladvicesettings": settings.parse(parser, XmlUtils.getLocalName(parser)); break;
                    case "categoryidlabel": label = parser.nextText(); break;
                }
            }
            eventType = parser.next();
        }
    }

    public MessageSettings getSettings() {
        return settings;
    }

    public String getLabel() {
        return label;
    }
}
