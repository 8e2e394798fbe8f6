package epic.mychart.android.library.general;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;

/**
 * Builds a deep link from an activity's link by adding parameters and the organization it is for.
 */
public class DeepLinkBuilder {
    private final DeepLink deepLink;

    public DeepLinkBuilder(String url) {
        deepLink = new DeepLink(url);
    }

    /**
     * Adds the parameter to the link's query; blank keys or values are left out.
     */
    public DeepLinkBuilder addParameter(String key, String value) {
        deepLink.withStringParam(key, value);
        return this;
    }

    public DeepLinkBuilder addIntParameter(String key, int value) {
        deepLink.withIntegerParam(key, value);
        return this;
    }

    /**
     * Marks the link as being for the organization (for an external organization, the link opens in its
     * context).
     */
    public DeepLinkBuilder setOrganization(IOrganizationInfo organization) {
        deepLink.setOrganizationInfo(organization);
        return this;
    }

    public String getUrl() {
        return deepLink.getUrl();
    }
}
