/*
 * Decides access to the health summary and returns its launch intent, or null when access is
 * denied. The checks run in a fixed order: login, server support, then security. For example, a
 * logged-in user on a supporting server but without security gets MISSING_SECURITY.
 */
package epic.mychart.android.library.api;

import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;

import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.springboard.SpringboardItem;

public final class WPAPIHealthSummary {

    private WPAPIHealthSummary() {}

    // region Access Results

    public static WPAccessResult accessResultForHealthSummary() {
        // The first failing check wins. A logged-out user never reaches the feature checks.
        if (ActivityUtil.isLoggedIn() == false) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (SpringboardItem.HEALTH_SUMMARY.isServerSupported() == false) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (SpringboardItem.HEALTH_SUMMARY.isSecurityAllowed() == false) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    // endregion

    // region Intent Factory Methods

    /**
     * Creates an intent to launch the health summary.
     *
     * @param context
     * @return Intent
     */
    public static Intent makeHealthSummaryIntent(@NonNull Context context) {
        // Reuses the access check on every call, so a change in login state between calls changes
        // the result.
        if (WPAPIHealthSummary.accessResultForHealthSummary() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            return SpringboardItem.HEALTH_SUMMARY.makeIntent(context);
        }
    }

    // endregion

}
