/*
 * Reads the login token service's response element from an XML pull parser into the signed-in URL,
 * the hosts it may navigate to, the SSO POST flag and parameters, organization info and a support
 * flag. It then serves them through the IMyChartUrlResponse interface. parse must run first; until
 * then the getters return null, false or empty collections.
 */
package epic.mychart.android.library.webapp;

import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.api.WPAPIWebViewManager;
import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.XmlUtils;

/**
 * The GetMyChartLoginTokenResponse of the XML login token service: the signed-in URL to open, the
 * hosts it may navigate to, and how to open it (SSO POST or GET).
 */
public class GetLoginTokenResponse implements XmlDeserializable, WPAPIWebViewManager.IMyChartUrlResponse {

    private String url;
    private final List<String> allowedHosts = new ArrayList<>();
    private boolean isSsoPost;
    /**
     * LinkedHashMap keeps the parameters in document order, so the encoded query lists them in
     * that order.
     */
    private final Map<String, String> ssoParams = new LinkedHashMap<>();
    private OrganizationInfo organizationInfo;
    private boolean isExternalSupported;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Stepping once moves past the start tag of the endTag element itself, so the loop begins
        // at its first child.
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = XmlUtils.getLocalName(parser);
                // Names are matched ignoring case, and an element not listed here is simply passed
                // over by the next() at the loop's end.
                if (name.equalsIgnoreCase("RedirectURL")) {
                    url = parser.nextText();
                } else if (name.equalsIgnoreCase("AllowedHosts")) {
                    XmlUtils.readStrings(parser, eventType, allowedHosts, "AllowedHosts");
                } else if (name.equalsIgnoreCase("IsSSOPost")) {
                    // Trimmed first because parseBoolean gives true only for "true" in any case;
                    // any other text, such as "1", gives false.
                    isSsoPost = Boolean.parseBoolean(parser.nextText().trim());
                } else if (name.equalsIgnoreCase("SSOParams")) {
                    XmlUtils.readKeyValueMap("SSOParams", "Name", "Value", parser, ssoParams);
                } else if (name.equalsIgnoreCase("OrganizationInfo")) {
                    organizationInfo = new OrganizationInfo();
                    organizationInfo.parse(parser, "OrganizationInfo");
                } else if (name.equalsIgnoreCase("SupportMobilePrinting")) {
                    isExternalSupported = Boolean.parseBoolean(parser.nextText().trim());
                }
            }
            eventType = parser.next();
        }
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getMyChartUrl() {
        return url;
    }

    @Override
    public List<String> getAllowedHosts() {
        // The live list is returned, so a caller that changes it changes this response.
        return allowedHosts;
    }

    @Override
    public boolean isSsoPost() {
        return isSsoPost;
    }

    /**
     * The SSO parameters as an encoded query ("a%20b=c%26d&..."), empty when there are none.
     */
    @Override
    public String getUriEncodedSsoPostData() {
        // Uri.Builder with no query parameters yields a null encoded query, so this early return
        // keeps the result non-null.
        if (ssoParams.isEmpty()) {
            return "";
        }
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> entry : ssoParams.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        // E.g. the entry "a b" → "c&d" gives "a%20b=c%26d".
        return builder.build().getEncodedQuery();
    }

    public OrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    /**
     * Whether the (external) organization supports the mobile features of the page, printing among them.
     */
    public boolean isExternalSupported() {
        return isExternalSupported;
    }
}
