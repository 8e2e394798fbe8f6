/*
 * Walks an XML response until its parent element closes and keeps the OrganizationInfo items found
 * under an organizations element. XmlUtils.parseFirstObject drives parse, and
 * CommunityUpdateManager reads the result through getOrganizations.
 */
package epic.mychart.android.library.community;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.TextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a list of organizations from an XML stream
 */

public class OrganizationListParser implements XmlDeserializable {
    private List organizations = new ArrayList();

    @Override
    public void parse(XmlPullParser parser, String parentElementName) throws IOException, XmlPullParserException {

        // Advances past the parent's start tag before the loop checks whether it is still inside
        // the parent.
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser,eventType,parentElementName))
        {
            // The local name is normalized and compared without case, so both "Organizations" and
            // "organizations" match.
            if (eventType == XmlPullParser.START_TAG && TextUtil.normalize(XmlUtils.getLocalName(parser)).equalsIgnoreCase("organizations")) {
                // Clearing first means that if several organizations elements appear, only the
                // items of the last one remain.
                organizations.clear();
                organizations.addAll(XmlUtils.readObject(parser, "OrganizationInfo", XmlUtils.getLocalName(parser), OrganizationInfo.class).getItems());
            }
            eventType = parser.next();
        }
    }

    public List getOrganizations() {
        // Returns the internal list itself, not a copy.
        return organizations;
    }
}
