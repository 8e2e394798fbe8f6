package epic.mychart.android.library.sharedmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of a request sent to the user's linked organizations: the response body, the organizations whose
 * part failed (from the response's link header) and the HTTP status code.
 */
public class CommunityLinkResult {
    private String body;
    private List<OrganizationInfo> failedLinks = new ArrayList<>();
    private int statusCode;

    public void setBody(String body) {
        this.body = body;
    }

    /** The response body (XML). */
    public String getXml() {
        return body;
    }

    @SuppressWarnings("unchecked")
    public void setFailedLinks(List failedLinks) {
        this.failedLinks = failedLinks;
    }

    public List<OrganizationInfo> getFailedLinks() {
        return failedLinks;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return true if the server refused the request for the selected person (HTTP 409 Conflict):
     * the results belong to another person of the account, who must be switched to first.
     */
    public boolean needsPersonSwitch() {
        return statusCode == 409;
    }
}
