package epic.mychart.android.library.utilities;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.FirebaseOptions;

/**
 * Reads the Firebase configuration the app is built with (the google-services resources).
 */
public final class FirebaseInitializer {

    private FirebaseInitializer() {}

    /**
     * Whether the app's Firebase configuration names a messaging sender ID.
     */
    public static boolean hasSenderId(Context context) {
        return !TextUtils.isEmpty(getSenderId(context));
    }

    /**
     * The messaging sender ID (gcm_defaultSenderId) of the app's Firebase configuration, or null
     * when the app has none.
     */
    public static String getSenderId(Context context) {
        FirebaseOptions options = FirebaseOptions.fromResource(context);
        return options == null ? null : options.getGcmSenderId();
    }
}
