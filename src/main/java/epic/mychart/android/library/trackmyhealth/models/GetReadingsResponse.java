/*
 * Reads one page of readings from XML: the status, the readings, whether more remain, and the end
 * instant for the next page. Readings from every Readings element go into one list, and
 * getReadings returns that list itself.
 */
package epic.mychart.android.library.trackmyhealth.models;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One page of a flowsheet's readings. When the server has more readings than fit in a page, the
 * next page is asked for with NextEndInstant as its end.
 */
public class GetReadingsResponse implements XmlDeserializable {
    private String status;
    private final List<FlowsheetReading> readings = new ArrayList<>();
    private boolean hasMoreReadings;
    private Date nextEndDate;

    @Override
    public void parse(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        int level;
        do {
            level = parser.next();
            if (level == XmlPullParser.START_TAG) {
                switch (TextUtil.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "status":
                        status = parser.nextText();
                        break;
                    case "readings":
                        // addAll means several Readings elements add up rather than replace each
                        // other. Each FlowsheetReading child is parsed by XmlUtils.readObject.
                        readings.addAll(XmlUtils.readObject(parser, "FlowsheetReading", "Readings", FlowsheetReading.class).getItems());
                        break;
                    case "hasmorereadings":
                        // parseBoolean gives true only for "true" in any letter case; any other
                        // text, including empty text, gives false.
                        hasMoreReadings = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "nextendinstant":
                        String date = parser.nextText();
                        // Empty text leaves nextEndDate null instead of reaching the date parser.
                        nextEndDate = StringUtils.isNullOrEmpty(date) ? null : DateUtil.parseServerDate(date);
                        break;
                }
            }
        } while (XmlUtils.isInsideElement(parser, level, tagName));
    }

    public boolean isSuccessful() {
        // The status must match exactly; readings are still parsed and returned when it does not.
        return "SUCCESS".equals(status);
    }

    public List<FlowsheetReading> getReadings() {
        return readings;
    }

    /**
     * Stays false when the reply has no HasMoreReadings element.
     */
    public boolean hasMoreReadings() {
        return hasMoreReadings;
    }

    public Date getNextEndDate() {
        return nextEndDate;
    }
}
