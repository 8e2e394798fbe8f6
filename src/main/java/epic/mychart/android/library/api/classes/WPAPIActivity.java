package epic.mychart.android.library.api.classes;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.DeepLinkRouter;

/**
 * Public calls that open the app's activities.
 */
public final class WPAPIActivity {

    private WPAPIActivity() {}

    /**
     * @return the intent that opens the activity, or null when it can't be opened for the selected person
     * (no access, or nothing builds it).
     */
    @Nullable
    public static Intent makeIntentForActivity(WPAPIActivityIdentifier activity, Context context) {
        return DeepLinkRouter.Companion.buildIntent(new DeepLink(activity.deepLinkUrl()), context);
    }
}
