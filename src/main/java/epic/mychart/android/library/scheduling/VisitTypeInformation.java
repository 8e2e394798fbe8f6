/*
 * Reads the server's answer about one visit type: an error category, whether demographics,
 * insurance and the REL item must be verified, a numeric scheduling-preference value and the visit
 * type itself. parse walks the children of the root element and hands the Error and VisitType
 * subtrees to the parse methods of objects created with this instance.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.customobjects.WPCategory;
import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.clinical.VisitType;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VisitTypeInformation implements XmlDeserializable {

    /**
     * Both nested objects are final and filled in place by parse, so the getters never return
     * null, even when a tag is absent.
     */
    private final WPCategory error = new WPCategory();
    private boolean verifyDemographics;
    private boolean verifyInsurance;
    private boolean verifyREL;
    private final VisitType visitType = new VisitType();
    private long schedulingPreferenceLogic;

    @Override
    public void parse(XmlPullParser xpp, String rootNode) throws XmlPullParserException, IOException {
        int event = xpp.next();
        while (XmlUtils.isInsideElement(xpp, event, rootNode)) {
            if (event == XmlPullParser.START_TAG) {
                String name = XmlUtils.getLocalName(xpp);
                if (name.equals("Error")) {
                    // Delegates the whole Error subtree; the nested parse consumes through its end
                    // tag before this loop continues.
                    error.parse(xpp, "Error");
                } else if(name.equals("SchedulingPreferenceLogic")) {
                    setSchedulingPreferenceLogic(xpp.nextText());
                } else if (name.equals("VerifyDemographics")) {
                    setVerifyDemographics(xpp.nextText());
                } else if (name.equals("VerifyInsurance")) {
                    setVerifyInsurance(xpp.nextText());
                } else if (name.equals("VerifyREL")) {
                    setVerifyREL(xpp.nextText());
                } else if(name.equals("VisitType")) {
                    // Fills the visit type created with this object rather than creating a new
                    // one, so parsing twice writes over the earlier values.
                    visitType.parse(xpp, "VisitType");
                }
            }
            event = xpp.next();
        }
    }

    public WPCategory getVisitTypeError() {
        return error;
    }

    public long getSchedulingPreferenceLogic() {
        return schedulingPreferenceLogic;
    }

    public void setSchedulingPreferenceLogic(String schedulingPreferenceLogic) {
        // Parses the text as a long, for example "3" gives 3.
        try {
            this.schedulingPreferenceLogic = Long.parseLong(schedulingPreferenceLogic);
        } catch (Exception ex) {
            // Any failure, such as "abc", "", or a value beyond the long range, stores -1. A
            // missing tag leaves the default 0.
            this.schedulingPreferenceLogic = -1;
        }
    }

    public boolean isVerifyDemographics() {
        return verifyDemographics;
    }

    public void setVerifyDemographics(String verifyDemographics) {
        // Only a case-insensitive "true" sets the flag; any other text clears it.
        this.verifyDemographics = Boolean.parseBoolean(verifyDemographics);
    }

    public boolean isVerifyInsurance() {
        return verifyInsurance;
    }

    public void setVerifyInsurance(String verifyInsurance) {
        this.verifyInsurance = Boolean.parseBoolean(verifyInsurance);
    }

    public boolean isVerifyREL() {
        return verifyREL;
    }

    public void setVerifyREL(String verifyREL) {
        this.verifyREL = Boolean.parseBoolean(verifyREL);
    }

    public VisitType getVisitType() {
        return visitType;
    }
}
