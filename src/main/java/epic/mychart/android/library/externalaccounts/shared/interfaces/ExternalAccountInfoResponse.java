package epic.mychart.android.library.externalaccounts.shared.interfaces;

import epic.mychart.android.library.externalaccounts.shared.models.ExternalAccountInfo;

/**
 * The reply to the ExternalAccount/Info request: the account info for one source.
 */
public class ExternalAccountInfoResponse extends ExternalAccountInfo {
}
