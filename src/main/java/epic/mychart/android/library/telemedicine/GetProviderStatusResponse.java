/*
 * Turns a provider-status reply into one flag. parse walks the children of the named element and
 * takes the flag from an IsProviderReady element, and the filled object is what
 * TelemedicineUtil.getProviderStatus passes to its listener.
 */
package epic.mychart.android.library.telemedicine;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Whether the provider of a video visit has joined it yet (GetProviderStatusResponse: IsProviderReady).
 */
public class GetProviderStatusResponse implements XmlDeserializable {
    /**
     * Stays false unless parse finds IsProviderReady, so a reply without it reads as not ready.
     */
    private boolean providerReady;

    public GetProviderStatusResponse() {
    }

    public GetProviderStatusResponse(boolean providerReady) {
        this.providerReady = providerReady;
    }

    public boolean isProviderReady() {
        return providerReady;
    }

    @Override
    public void parse(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        int event = parser.next();
        while (XmlUtils.isInsideElement(parser, event, tagName)) {
            if (event == XmlPullParser.START_TAG && XmlUtils.getLocalName(parser).equalsIgnoreCase("IsProviderReady")) {
                // Boolean.parseBoolean is true only for "true" in any letter case; "1", "yes" or
                // empty text give false.
                providerReady = Boolean.parseBoolean(parser.nextText());
            }
            event = parser.next();
        }
    }
}
