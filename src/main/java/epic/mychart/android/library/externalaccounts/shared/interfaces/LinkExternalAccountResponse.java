package epic.mychart.android.library.externalaccounts.shared.interfaces;

import com.google.gson.annotations.SerializedName;

/**
 * The reply to the ExternalAccount/Link request: the id of the new link.
 */
public class LinkExternalAccountResponse {
    @SerializedName("LinkID")
    private String _linkId;

    public String getLinkId() {
        return _linkId;
    }
}
