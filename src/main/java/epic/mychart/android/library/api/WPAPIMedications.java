/*
 * Works out whether the medications list is reachable and creates its intent only when it is.
 * Access is decided by three checks in sequence: logged in, server supports the item, security
 * allows it. The first that fails determines the returned result.
 */
package epic.mychart.android.library.api;

import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;

import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.springboard.SpringboardItem;

public final class WPAPIMedications {

    private WPAPIMedications() {}

    // region Access Results

    public static WPAccessResult accessResultForMedications() {
        // A logged-in user whose server lacks the feature gets MISSING_SERVER_UPDATE, even if
        // security would also deny it.
        if (ActivityUtil.isLoggedIn() == false) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (SpringboardItem.MEDICATIONS_LIST.isServerSupported() == false) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (SpringboardItem.MEDICATIONS_LIST.isSecurityAllowed() == false) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    // endregion

    // region Intent Factory Methods

    /**
     * Creates an intent to launch the medications list.
     *
     * @param context
     * @return Intent
     */
    public static Intent makeMedicationsIntent(@NonNull Context context) {
        // Callers get null for any non-allowed result and must handle it before launching.
        if (WPAPIMedications.accessResultForMedications() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            return SpringboardItem.MEDICATIONS_LIST.makeIntent(context);
        }
    }

    // endregion

}
