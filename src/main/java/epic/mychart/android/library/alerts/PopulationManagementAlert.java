/*
 * Fills an alert from the alerts service's XML and maps the type name the service sends onto a
 * PEAlertType for badge counts. parse walks the events up to the end of nodeName and matches child
 * names without regard to case. It fills count and key here, and type, patientIndex and info
 * inherited from Alert. getAlertType then derives the badge type from type.
 */
package epic.mychart.android.library.alerts;

import com.brivitra.patientengagement.core.alerts.IPEAlert;

import epic.mychart.android.library.alerts.models.Alert;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One pending alert of a patient as the "alerts" service sends it (Count, Key, Type, PatientIndex, Options), seen as an
 * IPEAlert for the badge counts.
 */
public class PopulationManagementAlert extends Alert implements IPEAlert, XmlDeserializable {

    private int count;
    private String key;

    @Override
    public void parse(XmlPullParser xpp, String nodeName) throws XmlPullParserException, IOException {
        for (int evt = xpp.next(); ResponseParser.isInElement(xpp, evt, nodeName); evt = xpp.next()) {
            if (evt == XmlPullParser.START_TAG) {
                // Lower-casing with Locale.US keeps the match from depending on the device locale;
                // names outside these cases fall through the switch.
                switch (ResponseParser.currentName(xpp).toLowerCase(Locale.US)) {
                    case "count":
                        String countStr = xpp.nextText();
                        // A missing or empty Count gives 0; other non-numeric text makes
                        // Integer.parseInt throw NumberFormatException out of parse.
                        count = countStr == null || countStr.length() == 0 ? 0 : Integer.parseInt(countStr);
                        break;
                    case "key":
                        key = xpp.nextText();
                        break;
                    case "type":
                        type = xpp.nextText();
                        break;
                    case "patientindex":
                        patientIndex = StringUtil.parseIntOrDefault(xpp.nextText(), 0);
                        break;
                    case "options":
                        // The Options subtree is handed to the info object, which parses it up to
                        // its own end tag.
                        info.parse(xpp, "Options");
                        break;
                }
            }
        }
    }

    public int getCount() {
        return count;
    }

    public String getKey() {
        return key;
    }

    /**
     * The badge type whose name, without its ALERT_TYPE_ prefix and underscores, matches the
     * service's type name (e.g. NewInpatientLab); null for every other alert.
     */
    @Override
    public PEAlertType getAlertType() {
        if (type == null) {
            return null;
        }
        // Keeps only letters and upper-cases them: "New_Inpatient-Lab" becomes NEWINPATIENTLAB,
        // which a constant named ALERT_TYPE_NEW_INPATIENT_LAB would match.
        String name = type.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.US);
        for (PEAlertType alertType : PEAlertType.values()) {
            // Each PEAlertType name must be at least as long as the ALERT_TYPE_ prefix, or
            // substring throws.
            if (alertType.name().substring("ALERT_TYPE_".length()).replace("_", "").equals(name)) {
                return alertType;
            }
        }
        return null;
    }
}
