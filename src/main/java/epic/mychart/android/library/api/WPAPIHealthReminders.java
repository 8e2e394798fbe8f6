package epic.mychart.android.library.api;

import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;

import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.springboard.SpringboardItem;

/**
 * Health Reminders is a feature that helps the org/patient manage health-related tasks like visits
 * and screenings.
 */
public final class WPAPIHealthReminders {

    private WPAPIHealthReminders() {}

    // region Access Results

    /**
     * Get the access result for health reminders.
     * @return  Access result for health reminders.
     */
    public static WPAccessResult accessResultForHealthReminders() {
        // Checks run in order: login first, then server support, then security. A logged-out user
        // always gets NOT_AUTHENTICATED, whatever the server supports.
        if (ActivityUtil.isLoggedIn() == false) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (SpringboardItem.HEALTH_REMINDERS_LIST.isServerSupported() == false) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (SpringboardItem.HEALTH_REMINDERS_LIST.isSecurityAllowed() == false) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    // endregion

    // region Intent Factory Methods

    /**
     * Creates an intent to launch the health reminders list.
     *
     * @param context
     * @return Intent
     */
    public static Intent makeHealthRemindersIntent(@NonNull Context context) {
        // The same checks run again here, so a null result is possible even right after an
        // ACCESS_ALLOWED result.
        if (WPAPIHealthReminders.accessResultForHealthReminders() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            return SpringboardItem.HEALTH_REMINDERS_LIST.makeIntent(context);
        }
    }

    // endregion
}
