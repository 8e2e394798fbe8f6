/*
 * Runs a scheduled background job that sends health readings to the server. onStartJob copies the
 * job's extras into fields and either ends at once, because a one-shot skip flag is set or a sync
 * happened recently, or starts a FlowsheetSyncTask on the thread pool. The task's callback either
 * ends the job when nothing needs sending, or posts the readings through ExternalAccountLinker.
 * The post's per-row results then go to finishWithResult, which ends the job, combines them with
 * processSyncResults and logs or disconnects. The fields are filled in onStartJob and read later
 * by the callbacks, and onStopJob cancels a task still running.
 */
package epic.mychart.android.library.externalaccounts.shared.healthdata;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.net.Network;
import android.os.AsyncTask;

import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingsSyncResult;
import epic.mychart.android.library.externalaccounts.shared.interfaces.FlowsheetSyncCallback;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountLinker;
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetUtils;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.PreferenceStore;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HealthDataSyncService extends JobService {
    /**
     * Holds the running task so onStopJob can cancel it; null when no task is held.
     */
    private FlowsheetSyncTask syncTask;


    private String orgId;
    private String linkedId;
    private String refreshToken;
    private String clientId;
    private String clientSecret;
    private int maxSyncDays;
    private int[] enabledRows;
    private boolean wifiOnly;
    private String serverUrl;
    private Network network;
    private FlowsheetReadingExternalSource externalSource;
    /**
     * Filled by HealthDataChecker.loadUnits from the unit extra and handed to the task.
     */
    private final Map unitMap = new HashMap();

    public HealthDataSyncService() {
        network = null;
    }

    /**
     * Folds per-row results, keyed by row id, into one outcome and applies each row's side
     * effects. For example, rows {1: SUCCESS, 2: FAILURE} give PARTIAL_SUCCESS, {1: INVALID_DATA,
     * 2: SUCCESS} give INVALID_DATA, and an empty map gives FAILURE. Keys must be Numbers and
     * values FlowsheetReadingsSyncResult, or the casts throw ClassCastException.
     */
    public static FlowsheetReadingsSyncResult processSyncResults(Map syncResults, Map nextPageTokens, String fhirId, FlowsheetReadingExternalSource externalSource) {
        FlowsheetReadingsSyncResult returnResult = null;
        boolean isSuccess = false;
        boolean isInvalidData = false;
        boolean isFailure = false;
        Iterator iterator = syncResults.keySet().iterator();

        while (iterator.hasNext()) {
            Object key = iterator.next();
            int rowId = ((Number) key).intValue();
            // The lookup uses an Integer key, and rows whose value is null are skipped without any
            // side effect.
            Object obj = syncResults.get(Integer.valueOf(rowId));
            if (obj == null) {
                continue;
            }
            FlowsheetReadingsSyncResult result = (FlowsheetReadingsSyncResult) obj;
            switch (result) {
                case SUCCESS:
                    // The row's next-page token is saved and its last reading kept.
                    FlowsheetUtils.connectExternalSource(fhirId, rowId, (String) nextPageTokens.get(Integer.valueOf(rowId)), externalSource);
                    FlowsheetSyncTask.finalizeLastReading(fhirId, rowId);
                    isSuccess = true;
                    break;
                case DISCONNECTED:
                case BAD_VERSION:
                case TIMEOUT:
                    // The last of these met in iteration order is kept, and through the
                    // fall-through each also counts as a failure.
                    returnResult = result;
                    // fall through
                case FAILURE:
                    isFailure = true;
                    break;
                case INVALID_DATA:
                    // The page token advances as for SUCCESS, but the row's last reading is not
                    // finalized.
                    FlowsheetUtils.connectExternalSource(fhirId, rowId, (String) nextPageTokens.get(Integer.valueOf(rowId)), externalSource);
                    isInvalidData = true;
                    break;
                case PARTIAL_SUCCESS:
                    FlowsheetSyncTask.finalizeLastReading(fhirId, rowId);
                    isSuccess = true;
                    isFailure = true;
                    break;
                default:
                    break;
            }
            // Runs for every row with a non-null result, whatever that result is.
            FlowsheetSyncTask.clearTemporaryLastReading(fhirId, rowId);
        }
        // These results skip the last-sync-time save below.
        if (returnResult != null) {
            return returnResult;
        }
        if (isSuccess) {
            // Saved when any row succeeded, including partial successes.
            FlowsheetSyncTask.saveLastSyncTime(fhirId, Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale()).getTimeInMillis());
        }
        // Order matters: invalid data with no failures wins even when other rows succeeded.
        if (isInvalidData && !isFailure) {
            return FlowsheetReadingsSyncResult.INVALID_DATA;
        } else if (isSuccess && isFailure) {
            return FlowsheetReadingsSyncResult.PARTIAL_SUCCESS;
        } else if (isSuccess) {
            return FlowsheetReadingsSyncResult.SUCCESS;
        } else {
            return FlowsheetReadingsSyncResult.FAILURE;
        }
    }

    /** Whether the last sync happened within the past ten minutes. */
    private static boolean isRecentlySynced(String fhirId) {
        // 0 means no sync time was ever saved.
        long lastSyncTime = FlowsheetSyncTask.getLastSyncTime(fhirId);
        if (lastSyncTime == 0) {
            return false;
        }
        Calendar cal = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        // The cutoff is ten minutes ago.
        cal.add(Calendar.MINUTE, -10);
        // A sync 5 minutes ago is after the cutoff of 10 minutes ago, so this gives true.
        return cal.getTime().before(new Date(lastSyncTime));
    }

    /**
     * Called at the end of both finishing paths and does nothing.
     */
    private void onSyncFinished() {
    }

    @Override 
    public boolean onStartJob(JobParameters params) {
        // The store must be initialized before the skip flag is read.
        PreferenceStore.initialize(this);


        // The flag works once: it is cleared and this run ends without work, so the next run goes
        // ahead.
        if (PreferenceStore.getBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", false)) {
            PreferenceStore.putBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", false);
            // Returning false tells the scheduler that no work remains.
            jobFinished(params, false);

            return false;
        }
        // linkedId also serves as the key for the last-sync time and for per-row reading state.
        linkedId = params.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid", "");
        enabledRows = params.getExtras().getIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows");
        if (isRecentlySynced(linkedId)) {
            jobFinished(params, false);

            return false;
        }
        serverUrl = params.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#serverurl", "");
        orgId = params.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid", "");
        refreshToken = params.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken", "");
        clientId = params.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientid", "");
        clientSecret = params.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientsecret", "");
        // Defaults: 90 days, Wi-Fi only unless the extra is 0, and Google Fit as the source.
        maxSyncDays = params.getExtras().getInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#maxsyncdays", 90);
        wifiOnly = params.getExtras().getInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly", 1) != 0;
        externalSource = FlowsheetReadingExternalSource.getExternalSource(params.getExtras().getInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#externalsource", FlowsheetReadingExternalSource.GOOGLE_FIT.getValue()));
        network = params.getNetwork();
        HealthDataChecker.loadUnits(params.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#unit", ""), unitMap);
        syncReadings(params);
        // true keeps the job open until jobFinished is called from a callback.
        return true;
    }

    @Override // android.app.job.JobService
    public boolean onStopJob(JobParameters params) {
        // Read into a local before the field is cleared.
        FlowsheetSyncTask flowsheetSyncTask = syncTask;
        if (flowsheetSyncTask == null) {
            return true;
        }
        // cancel(false) does not interrupt a task already running; returning true asks the
        // scheduler to run the job again.
        flowsheetSyncTask.cancel(false);
        syncTask = null;
        return true;
    }

    private void syncReadings(JobParameters params) {
        // Every field passed here was set in onStartJob before this call.
        syncTask = new FlowsheetSyncTask(this, orgId, linkedId, refreshToken, clientId, clientSecret, maxSyncDays, enabledRows, unitMap, wifiOnly, network, externalSource, new FlowsheetSyncCallback() {
            /** Start syncing the queried readings to the server.
             * <p>
             * When completed, calls finishWithResult.
             *
             * @param readingActivities The new readings to be synced
             * @param nextPageTokens The page tokens to continue from on the next sync, mapped by their row ids
             */
            @Override 
            public void onReadingsCollected(Map readingActivities, Map nextPageTokens) {
                // Calls the three-argument overload, which posts the readings.
                HealthDataSyncService.this.syncReadings(params, readingActivities, nextPageTokens);
            }

            /** Finish the job without syncing readings. */
            @Override 
            public void onNothingToSync(boolean success) {
                // success is ignored, and the job ends without posting.
                HealthDataSyncService.this.jobFinished(params, false);

                // The job ends without posting, and the success flag is not used.
                HealthDataSyncService.this.onSyncFinished();
            }
        });
        // The thread pool lets this task run alongside other AsyncTasks instead of waiting on the
        // serial default.
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Finish this service by informing the JobScheduler API that this job is done.
     * Then, handle and log the sync results.
     */
    private void finishWithResult(JobParameters onStopJobParameters, Map nextPageTokens, Map syncResults) {
        // The job is marked done before results are processed, with no request to reschedule.
        jobFinished(onStopJobParameters, false);
        // processSyncResults also saves page tokens, finalizes readings and may save the sync time
        // before logging happens.
        switch (processSyncResults(syncResults, nextPageTokens, linkedId, externalSource)) {
            case SUCCESS:
                HealthDataLogger.logSuccessWithData(this, orgId, externalSource);
                break;
            case INVALID_DATA:
                HealthDataLogger.logInvalidData(this, orgId, externalSource);
                break;
            case PARTIAL_SUCCESS:
                HealthDataLogger.logPartialSuccess(this, orgId, externalSource);
                break;
            case DISCONNECTED:
            case BAD_VERSION:
                // DISCONNECTED and BAD_VERSION disconnect the data source and unlink the account.
                new HealthDataChecker(this).disconnect();

                ExternalAccountLinker.unlinkAccount(null, externalSource, null);
                HealthDataLogger.logEpicFileDisconnected(this, orgId, externalSource);
                break;
            default:
                // FAILURE, TIMEOUT and any other result are logged as failed.
                HealthDataLogger.logEpicFileFailed(this, orgId, externalSource);
                break;
        }

        onSyncFinished();
    }

    /**
     * The post runs asynchronously, and its callback receives the per-row result map that
     * finishWithResult uses.
     */
    private void syncReadings(JobParameters params, Map readings, Map nextPageTokens) {
        // Finish this service with the results of sending the readings.
        ExternalAccountLinker.postReadings(this.serverUrl, this.linkedId, readings, false, this.externalSource,
                syncResults -> HealthDataSyncService.this.finishWithResult(params, nextPageTokens, syncResults));
    }
}
