package epic.mychart.android.library.personalize;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Saves personal preferences.
 */
public final class PreferencesSaver {

    private PreferencesSaver() {}

    public interface SaveCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Prepares a list of preferences for saving off the main thread, then reports on the main
     * thread; the caller then saves each of them.
     */
    public static final class Batch {

        private Batch() {}

        public static void save(List<PersonalPreferences> preferences, SaveCallback callback) {
            final List<PersonalPreferences> batch = preferences == null ? new ArrayList<>() : new ArrayList<>(preferences);
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            Executors.newSingleThreadExecutor().execute(() -> {
                boolean succeeded;
                try {
                    for (PersonalPreferences preference : batch) {
                        preference.prepareForSave();
                    }
                    succeeded = true;
                } catch (RuntimeException | OutOfMemoryError e) {
                    succeeded = false;
                }
                final boolean result = succeeded;
                mainHandler.post(() -> {
                    if (result) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                });
            });
        }
    }
}
