package epic.mychart.android.library.open;

/**
 * An enum defining the results of a user logging in.
 *
 * Reports success or if something is needed.
 *
 *
 */

public enum WPLoginResultType
{
    /**
     * Each constant is a single shared instance, so failureCode keeps its value between logins.
     */
    Failure, Success, NewTerms, ShowUpdatedTerms, ShowProxyDisclaimer, LibraryExpire;

    // The failure code will be set on failure
    String failureCode = "";
}
