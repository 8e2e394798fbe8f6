package epic.mychart.android.library.api;

import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;

import com.brivitra.patientengagement.authentication.login.activities.LoginActivity;

public final class WPAPIAuthentication {

    private WPAPIAuthentication() {}

    // region Intent Factory Methods

    /**
     * Creates a login intent for this MyChart environment.
     * @return Intent
     */
    public static Intent makeLoginIntent(@NonNull Context context){
        // No access check is made, so this intent is returned whether or not a user is already
        // logged in.
        return new Intent(context, LoginActivity.class);
    }

    // endregion
}
