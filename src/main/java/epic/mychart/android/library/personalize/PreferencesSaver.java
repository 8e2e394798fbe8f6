/*
 * Scales the pending photos on a background thread and sends the people's names and colours in one
 * request. Batch.save copies the list, then runs prepareForSave for each item on its own
 * single-thread executor. It posts the outcome back to the main looper. On success, send builds
 * the XML request and reports the server's answer through the SaveCallback. A failure while
 * scaling skips the request entirely.
 */
package epic.mychart.android.library.personalize;

import android.os.Handler;
import android.os.Looper;

import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.XmlWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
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
     * Prepares a list of preferences for saving off the main thread, sends them to the server, which keeps them for
     * the next logins, then reports on the main thread; the caller then saves each of them.
     */
    public static final class Batch {

        private Batch() {}

        public static void save(List<PersonalPreferences> preferences, SaveCallback callback) {
            // The copy keeps later changes to the caller's list out of the save. A null list
            // becomes empty, and a request with no person elements is still sent.
            final List<PersonalPreferences> batch = preferences == null ? new ArrayList<>() : new ArrayList<>(preferences);
            // Bound to the main looper, so send and both callbacks run on the main thread whatever
            // thread calls save.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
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
                        send(batch, callback);
                    } else {
                        callback.onFailure();
                    }
                });
            });
            // Shutdown still lets the queued task run, then lets the thread end; the executor
            // takes no more work.
            executor.shutdown();
        }

        /** Posts the people's new names and colours (personalization/savepreferences, a guessed path). */
        private static void send(List<PersonalPreferences> batch, SaveCallback callback) {
            CustomAsyncTask task = new CustomAsyncTask(new ResponseCallback() {
                @Override
                public void onError(MyChartError error) {
                    callback.onFailure();
                }

                @Override
                public void onResponse(Object response) {
                    // Any response counts as success; its content is not examined.
                    callback.onSuccess();
                }
            });
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);
            writer.startDocument();
            writer.startTag("SavePersonalPreferencesRequest");
            // Each item adds one element in list order. Photos are not part of this request, since
            // write adds only the account, name and colour.
            for (PersonalPreferences preference : batch) {
                preference.write(writer);
            }
            writer.endTag("SavePersonalPreferencesRequest");
            writer.endDocument();
            task.postWithTimeout("personalization/savepreferences", writer.toString(), -1);
        }
    }
}
