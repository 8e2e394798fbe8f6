package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The response of the message viewers request: who else can be let read the message, how the
 * viewers may be chosen, and the ids of the signed-in user and the patient.
 */
public class GetMessageViewersResponse implements XmlDeserializable {

    /**
     * How the viewers of a new message are offered: not at all, or to choose from.
     */
    public enum MessageViewerSetting {
        NONE(0),
        SELECTABLE(1);

        private final int value;

        MessageViewerSetting(int value) {
            this.value = value;
        }

        static MessageViewerSetting getEnum(String value) {
            for (MessageViewerSetting setting : values()) {
                if (Integer.toString(setting.value).equals(TextUtil.trim(value))) {
                    return setting;
                }
            }
            return NONE;
        }
    }

    /**
     * Whether the message is confidential; the viewer picker then says so.
     */
    public enum ConfidentialitySetting {
        NOT_CONFIDENTIAL(0),
        CONFIDENTIAL(1);

        private final int value;

        ConfidentialitySetting(int value) {
            this.value = value;
        }

        static ConfidentialitySetting getEnum(String value) {
            for (ConfidentialitySetting setting : values()) {
                if (Integer.toString(setting.value).equals(TextUtil.trim(value))) {
                    return setting;
                }
            }
            return NOT_CONFIDENTIAL;
        }
    }

    private final ArrayList<MessageRecipient> viewers = new ArrayList<>();
    private MessageViewerSetting messageViewerSetting = MessageViewerSetting.NONE;
    private ConfidentialitySetting confidentialitySetting = ConfidentialitySetting.NOT_CONFIDENTIAL;
    private String userWpr;
    private String patientWpr;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (TextUtil.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "viewers":
                        viewers.addAll(XmlUtils.readObject(parser, "WPMessageRecipient", "Viewers", MessageRecipient.class).getItems());
                        break;
                    case "messageviewersetting": messageViewerSetting = MessageViewerSetting.getEnum(parser.nextText()); break;
                    case "confidentialitysetting": confidentialitySetting = ConfidentialitySetting.getEnum(parser.nextText()); break;
                    case "userwpr": userWpr = parser.nextText(); break;
                    case "patientwpr": patientWpr = parser.nextText(); break;
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * The viewers without the signed-in user and the patient, who always see the message. A null
     * list gives an empty one.
     */
    public static ArrayList<MessageRecipient> filterViewers(ArrayList<MessageRecipient> viewers, String userWpr, String patientWpr) {
        ArrayList<MessageRecipient> filtered = new ArrayList<>();
        if (viewers == null) {
            return filtered;
        }
        for (MessageRecipient viewer : viewers) {
            String id = viewer.getObjectId();
            if (!id.equals(userWpr) && !id.equals(patientWpr)) {
                filtered.add(viewer);
            }
        }
        return filtered;
    }

    public ArrayList<MessageRecipient> getViewers() {
        return viewers;
    }

    public MessageViewerSetting getMessageViewerSetting() {
        return messageViewerSetting;
    }

    public ConfidentialitySetting getConfidentialitySetting() {
        return confidentialitySetting;
    }

    public String getUserWpr() {
        return userWpr;
    }

    public String getPatientWpr() {
        return patientWpr;
    }
}
