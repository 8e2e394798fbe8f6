/*
 * Checks whether the billing account list may be opened and builds its launch intent only when it
 * may. The access method tests login first, then server support, then security, and returns the
 * first failure. A caller therefore sees NOT_AUTHENTICATED before any feature state is read.
 */
package epic.mychart.android.library.api;

import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;

import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.springboard.SpringboardItem;

public final class WPAPIBilling {

    private WPAPIBilling() {}

    // region Access Results

    public static WPAccessResult accessResultForBillingAccountList() {
        // Login is checked first, so a logged-out user gets NOT_AUTHENTICATED even when the server
        // also lacks the feature.
        if (ActivityUtil.isLoggedIn() == false) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (SpringboardItem.BILLING_ACCOUNTS_LIST.isServerSupported() == false) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (SpringboardItem.BILLING_ACCOUNTS_LIST.isSecurityAllowed() == false) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    // endregion

    // region Intent Factory Methods

    /**
     * Creates an intent to launch the billing account list activity.
     *
     * @param context
     * @return Intent
     */
    public static Intent makeBillingAccountListIntent(@NonNull Context context) {
        // Any result other than ACCESS_ALLOWED yields null, so callers must null-check before
        // starting an activity.
        if (WPAPIBilling.accessResultForBillingAccountList() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            return SpringboardItem.BILLING_ACCOUNTS_LIST.makeIntent(context);
        }
    }

    // endregion

}
