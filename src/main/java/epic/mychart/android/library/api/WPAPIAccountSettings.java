package epic.mychart.android.library.api;

import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;

import epic.mychart.android.library.device.AccountSettingsActivity;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.springboard.SpringboardItem;

public final class WPAPIAccountSettings {

    private WPAPIAccountSettings() {}

    // region Access Results

    public static WPAccessResult accessResultForAccountSettings() {
        // Checks run in this order and the first failure wins, so a logged-out user gets
        // NOT_AUTHENTICATED even if the server also lacks the feature.
        if (ActivityUtil.isLoggedIn() == false) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (SpringboardItem.ACCOUNT_SETTINGS.isServerSupported() == false) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (SpringboardItem.ACCOUNT_SETTINGS.isSecurityAllowed() == false) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    // endregion

    // region Intent Factory Methods

    /**
     * Creates an intent to launch the account settings screen.
     * @return Intent, or null if access is not allowed
     */
    public static Intent makeAccountSettingsIntent(@NonNull Context context) {
        // Access is checked again on every call, so callers must handle a null result even after
        // an earlier check passed.
        if (accessResultForAccountSettings() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            return AccountSettingsActivity.createIntent(context);
        }
    }

    // endregion
}
