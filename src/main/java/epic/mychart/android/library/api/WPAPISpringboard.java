package epic.mychart.android.library.api;

import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;

import epic.mychart.android.library.springboard.MainActivity;

public final class WPAPISpringboard {

    private WPAPISpringboard() {}

    // region Intent Factory Methods

    /**
     * Creates an intent to launch the springboard (main activity).
     * @return Intent
     */
    public static Intent makeSpringboardIntent(@NonNull Context context){
        // No login or access check is made, so this method never returns null.
        return new Intent(context, MainActivity.class);
    }

    // endregion

}
