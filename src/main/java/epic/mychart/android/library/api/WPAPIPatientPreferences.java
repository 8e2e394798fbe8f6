package epic.mychart.android.library.api;

import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;

import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.springboard.PatientPreferencesAccess;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.personalize.PersonalizeFragment;

/**
 * Patient preferences is a feature that allows the user to set some personalized feature settings and
 * customizations.
 */
public final class WPAPIPatientPreferences {

    private WPAPIPatientPreferences() {}

    // region Access Results

    public static WPAccessResult accessResultForPatientPreferences() {
        // No server-support check is made, so any failure after login is reported as
        // MISSING_SECURITY and MISSING_SERVER_UPDATE never comes from here.
        if (ActivityUtil.isLoggedIn() == false) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (PatientPreferencesAccess.isAllowed() == false) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    // endregion

    // region Intent Factory Methods


    /**
     * Creates an intent to launch the Personalize activity.
     *
     * @param context
     * @return Intent
     */
    public static Intent makePersonalizeIntent(@NonNull Context context) {
        // Returns null unless access is ACCESS_ALLOWED.
        if (WPAPIPatientPreferences.accessResultForPatientPreferences() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }  else {
            return ComponentActivity.createIntent(context, PersonalizeFragment.newInstance(WPUser.getUserContext()));
        }
    }

    // endregion
}
