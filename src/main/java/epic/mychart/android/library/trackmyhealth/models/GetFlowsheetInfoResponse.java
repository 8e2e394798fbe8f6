/*
 * Reads the flowsheet info reply from XML, keeping the status text and a Flowsheet parsed from the
 * FlowsheetInfo element. isSuccessful needs both of them.
 */
package epic.mychart.android.library.trackmyhealth.models;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The answer to a flowsheet info request: its status and the flowsheet.
 */
public class GetFlowsheetInfoResponse implements XmlDeserializable {
    private String status;
    private Flowsheet flowsheetInfo;

    @Override
    public void parse(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        // The loop reads events until the parser leaves the element named by tagName. Element
        // names are lower-cased before matching, so their case does not matter, and start tags
        // that match no case are passed over.
        int level;
        do {
            level = parser.next();
            if (level == XmlPullParser.START_TAG) {
                switch (TextUtil.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "status":
                        status = parser.nextText();
                        break;
                    case "flowsheetinfo":
                        // A second FlowsheetInfo element would replace the first one.
                        flowsheetInfo = new Flowsheet();
                        flowsheetInfo.parse(parser, "FlowsheetInfo");
                        break;
                }
            }
        } while (XmlUtils.isInsideElement(parser, level, tagName));
    }

    /**
     * A success status with no flowsheet counts as failed.
     */
    public boolean isSuccessful() {
        // The status check is exact and case-sensitive, unlike the element names.
        return "SUCCESS".equals(status) && flowsheetInfo != null;
    }

    public Flowsheet getFlowsheetInfo() {
        return flowsheetInfo;
    }
}
