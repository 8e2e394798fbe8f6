package epic.mychart.scheduling;

import epic.mychart.customobjects.WPObject;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One visit type read from XML. String fields start empty rather than null, and the two dates stay
 * null until their elements are parsed.
 */
public class VisitType implements WPObject {

    private String id = "";
    private String name = "";
    private Date allowedEndDate;
    private Date allowedStartDate;
    private boolean canSchedule;
    private String externalID = "";
    private boolean isAdvanced;
    private String myChartInstructions = "";
    private String preVisitForm = "";
    private String preVisitLQF = "";

    @Override
    public void parse(XmlPullParser xpp, String rootNode) throws XmlPullParserException, IOException {
        // Advances past the root start tag first. Every later event is visited, so a known tag
        // name nested inside an unrecognised element is still matched and overwrites the field.
        int event = xpp.next();
        while (WPXML.checkParseLoop(xpp, event, rootNode)) {
            if (event == XmlPullParser.START_TAG) {
                String name = WPXML.getElementNameWithoutNamespace(xpp);
                if (name.equals("ID")) {
                    // nextText reads the element's text and leaves the parser on its end tag, so
                    // the next call moves on to the following sibling.
                    setId(xpp.nextText());
                } else if (name.equals("Name")) {
                    setName(xpp.nextText());
                } else if (name.equals("AllowedEndDate")) {
                    setAllowedEndDate(xpp.nextText());
                } else if (name.equals("AllowedStartDate")) {
                    setAllowedStartDate(xpp.nextText());
                } else if(name.equals("CanSchedule")) {
                    setCanSchedule(xpp.nextText());
                } else if(name.equals("ExternalID")) {
                    setExternalID(xpp.nextText());
                } else if(name.equals("IsAdvanced")) {
                    setAdvanced(xpp.nextText());
                } else if(name.equals("MyChartInstructions")) {
                    setMyChartInstructions(xpp.nextText());
                } else if(name.equals("PreVisitForm")) {
                    setPreVisitForm(xpp.nextText());
                } else if(name.equals("PreVisitLQF")) {
                    setPreVisitLQF(xpp.nextText());
                }
            }
            event = xpp.next();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getAllowedEndDate() {
        return allowedEndDate;
    }

    public void setAllowedEndDate(String allowedEndDate) {
        // The text must be in the server date format; what an unparsable string yields is decided
        // by WPDate.
        this.allowedEndDate = WPDate.StringToDate(allowedEndDate, WPDate.DateFormatType.SERVER_DATE);
    }

    public Date getAllowedStartDate() {
        return allowedStartDate;
    }

    public void setAllowedStartDate(String allowedStartDate) {
        this.allowedStartDate = WPDate.StringToDate(allowedStartDate, WPDate.DateFormatType.SERVER_DATE);
    }

    public boolean canSchedule() {
        return canSchedule;
    }

    public void setCanSchedule(String canSchedule) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; "1", "yes", empty or
        // null all give false.
        this.canSchedule = Boolean.parseBoolean(canSchedule);
    }

    public String getExternalID() {
        return externalID;
    }

    public void setExternalID(String externalID) {
        this.externalID = externalID;
    }

    public boolean isAdvanced() {
        return isAdvanced;
    }

    public void setAdvanced(String isAdvanced) {
        this.isAdvanced = Boolean.parseBoolean(isAdvanced);
    }

    public String getMyChartInstructions() {
        return myChartInstructions;
    }

    public void setMyChartInstructions(String myChartInstructions) {
        this.myChartInstructions = myChartInstructions;
    }

    public String getPreVisitForm() {
        return preVisitForm;
    }

    public void setPreVisitForm(String preVisitForm) {
        this.preVisitForm = preVisitForm;
    }

    public String getPreVisitLQF() {
        return preVisitLQF;
    }

    public void setPreVisitLQF(String preVisitLQF) {
        this.preVisitLQF = preVisitLQF;
    }
}
