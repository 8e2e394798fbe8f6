/*
 * Gates the insurance list behind login, server support and security checks, in that order. When
 * all pass, it builds the intent. The factory returns null on any failed check, and the specific
 * reason is available only from the access method.
 */
package epic.mychart.android.library.api;

import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;

import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.springboard.SpringboardItem;

public final class WPAPIInsurance {

    private WPAPIInsurance() {}

    // region Access Results

    public static WPAccessResult accessResultForInsurance() {
        // Ordering matters: NOT_AUTHENTICATED takes priority over MISSING_SERVER_UPDATE and
        // MISSING_SECURITY.
        if (ActivityUtil.isLoggedIn() == false) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (SpringboardItem.INSURANCE.isServerSupported() == false) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (SpringboardItem.INSURANCE.isSecurityAllowed() == false) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    // endregion

    // region Intent Factory Methods

    /**
     * Creates an intent to launch the insurance list.
     *
     * @param context
     * @return Intent
     */
    public static Intent makeInsuranceIntent(@NonNull Context context) {
        // Null is returned instead of an intent for every denied result. Callers that need the
        // reason should call the access method.
        if (WPAPIInsurance.accessResultForInsurance() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            return SpringboardItem.INSURANCE.makeIntent(context);
        }
    }

    // endregion

}
