/*
 * Decides whether the test results list can be shown and builds its intent if so. Three checks run
 * in order: login, server support and security. For example, a logged-in user whose server
 * supports the item but who lacks security gets MISSING_SECURITY.
 */
package epic.mychart.android.library.api;

import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;

import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.springboard.SpringboardItem;

public final class WPAPITestResults {

    private WPAPITestResults() {}

    // region Access Results

    public static WPAccessResult accessResultForTestResultsList() {
        // The login check precedes the feature checks, so it masks them for logged-out users.
        if (ActivityUtil.isLoggedIn() == false) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (SpringboardItem.TEST_RESULTS_LIST.isServerSupported() == false) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (SpringboardItem.TEST_RESULTS_LIST.isSecurityAllowed() == false) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    // endregion

    // region Intent Factory Methods

    /**
     * Creates an intent to launch the test results list.
     *
     * @param context
     * @return Intent
     */
    public static Intent makeTestResultsListIntent(@NonNull Context context) {
        // Every non-allowed result becomes null. Callers must check for it before launching.
        if (WPAPITestResults.accessResultForTestResultsList() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            return SpringboardItem.TEST_RESULTS_LIST.makeIntent(context);
        }
    }

    // endregion

}
