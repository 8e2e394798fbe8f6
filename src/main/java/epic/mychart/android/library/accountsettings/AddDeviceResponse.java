/*
 * Reads the add-device reply from XML by pulling events until the closing end tag, keeping the
 * outcome and the token. Status starts as failed, so a reply without a Status element counts as a
 * failure.
 */
package epic.mychart.android.library.accountsettings;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The AddDeviceResponse of the add device request: the outcome and, on success, the device token.
 */
public class AddDeviceResponse implements XmlDeserializable {

    public enum Status {
        ADD_DEVICE_SUCCEEDED,
        ADD_DEVICE_FAILED
    }

    private Status status = Status.ADD_DEVICE_FAILED;
    private String token;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = XmlUtils.getLocalName(parser);
                if (name.equalsIgnoreCase("Status")) {
                    String value = parser.nextText().trim();
                    // After trimming, Success, 1 or ADD_DEVICE_SUCCEEDED in any case means
                    // success; for example " 1 " succeeds, while "true" or "0" fail.
                    status = value.equalsIgnoreCase("Success") || value.equalsIgnoreCase("1")
                            || value.equalsIgnoreCase(Status.ADD_DEVICE_SUCCEEDED.name())
                            ? Status.ADD_DEVICE_SUCCEEDED : Status.ADD_DEVICE_FAILED;
                } else if (name.equalsIgnoreCase("Token")) {
                    // Unlike the status, the token is kept as sent, without trimming.
                    token = parser.nextText();
                }
            }
            eventType = parser.next();
        }
    }

    public Status getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }
}
