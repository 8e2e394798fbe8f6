package epic.mychart.android.library.externalaccounts.shared.interfaces;

/**
 * The reply to the ExternalAccount/Unlink request. A reply without a failure means the device was
 * unlinked.
 */
public class ExternalAccountResponse {
}
