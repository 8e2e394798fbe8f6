package epic.mychart.android.library.externalaccounts.shared.healthdata

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.health.connect.client.HealthConnectClient
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils
import epic.mychart.android.library.externalaccounts.shared.models.ExternalAccountInfo
import epic.mychart.android.library.general.CustomStrings
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetUtils
import epic.mychart.android.library.utilities.PreferenceStore

/**
 * Watches the scheduled health data sync job (HealthDataSyncService). The job's extras, keyed with
 * the GoogleFitJobScheduler prefix, hold the linked org, server URL and source of the sync.
 */
class HealthDataChecker(private val context: Context) {
    // The scheduler is the phone's; it is reached through the application (one for the app, whichever screen asks).
    private val jobScheduler: JobScheduler = context.applicationContext.getSystemService(JobScheduler::class.java)

    /** Source of the scheduled sync, null when no sync is scheduled. */
    val source: FlowsheetReadingExternalSource?
        get() = jobScheduler.getPendingJob(SYNC_JOB_ID)?.extras?.let {
            FlowsheetReadingExternalSource.getExternalSource(
                it.getInt(KEY_EXTERNAL_SOURCE, FlowsheetReadingExternalSource.GOOGLE_FIT.value)
            )
        }

    /**
     * A Health Connect sync can only read while Health Connect is on the device. Where the SDK
     * reports SDK_UNAVAILABLE, the scheduled Health Connect sync is stopped; any other status keeps it.
     */
    fun checkHealthData(activity: Activity) {
        if (source == FlowsheetReadingExternalSource.HEALTH_CONNECT &&
            HealthConnectClient.getSdkStatus(activity) == HealthConnectClient.SDK_UNAVAILABLE) {
            stopSync()
        }
    }

    /** Linked id the scheduled sync posts under, "" when no sync is scheduled. */
    fun getLinkedId(): String =
        jobScheduler.getPendingJob(SYNC_JOB_ID)?.extras?.getString(KEY_LINKED_ID) ?: ""

    /**
     * The scheduled sync is the signed-in user's: it posts for the current org and selected
     * person, so this user is linked for background syncing.
     */
    fun isLinked(): Boolean {
        val extras = jobScheduler.getPendingJob(SYNC_JOB_ID)?.extras ?: return false
        return isConnectedToOrg(CustomStrings.getOrgId()) &&
            extras.getString(KEY_PREFIX + "wprid") == WPUser.getSelectedPerson()?.accountId
    }

    /** Refresh token the scheduled Google Fit sync signs in with, "" when there is none. */
    fun getRefreshToken(): String =
        jobScheduler.getPendingJob(SYNC_JOB_ID)?.extras?.getString(KEY_PREFIX + "refreshtoken") ?: ""

    /** Whether the scheduled sync runs on Wi-Fi only; true when no sync is scheduled. */
    fun isWifiOnly(): Boolean =
        (jobScheduler.getPendingJob(SYNC_JOB_ID)?.extras?.getInt(KEY_PREFIX + "wifionly", 1) ?: 1) != 0

    fun getEnabledRowIds(): IntArray? = jobScheduler.getPendingJob(SYNC_JOB_ID)?.extras?.getIntArray(KEY_ENABLED_ROWS)

    fun getDisabledRowIds(): IntArray? = jobScheduler.getPendingJob(SYNC_JOB_ID)?.extras?.getIntArray(KEY_PREFIX + "disabledrows")

    fun stopSync() {
        jobScheduler.cancel(SYNC_JOB_ID)
    }

    /** Whether the scheduled sync posts to the org [orgId] (compared by base org id). */
    fun isConnectedToOrg(orgId: String?): Boolean {
        val syncOrgId = jobScheduler.getPendingJob(SYNC_JOB_ID)?.extras?.getString(KEY_ORG_ID) ?: return false
        return StringUtils.getBaseOrgId(syncOrgId) == StringUtils.getBaseOrgId(orgId)
    }

    /** Ends the connection to the server: no further readings are synced. */
    fun disconnect() {
        stopSync()
    }

    /**
     * The scheduled sync reads only the types that were granted and reports a missing permission
     * itself (HealthConnectUtils.handleSyncException), so the request result needs no handling.
     */
    val resultCallback = ActivityResultCallback<Set<String>> { }

    /**
     * Brings the scheduled sync of the account's source in line with the account's current sync
     * window. Nothing is scheduled when no sync is pending: the job is first set up on linking.
     */
    fun scheduleJob(context: Context?, accountInfo: ExternalAccountInfo) {
        val job = jobScheduler.getPendingJob(SYNC_JOB_ID) ?: return
        val extras = job.extras
        if (source != accountInfo.source || extras.getInt(KEY_MAX_SYNC_DAYS, 90) == accountInfo.maxSyncDays) return
        extras.putInt(KEY_MAX_SYNC_DAYS, accountInfo.maxSyncDays)
        reschedule(jobScheduler, job, extras)
    }

    /**
     * Asks for read access to the types a scheduled Health Connect sync of this account reads.
     */
    fun requestPermissions(accountInfo: ExternalAccountInfo, fragment: Fragment, launcher: ActivityResultLauncher<Set<String>>?) {
        if (launcher == null || accountInfo.source != FlowsheetReadingExternalSource.HEALTH_CONNECT || source != accountInfo.source ||
            HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) return
        val rowTypes = jobScheduler.getPendingJob(SYNC_JOB_ID)?.extras?.getIntArray(KEY_ENABLED_ROWS) ?: return
        HealthConnectUtils.requestTypePermissions(rowTypes.toSet(), HealthConnectClient.getOrCreate(context), fragment, launcher, resultCallback)
    }

    /**
     * Schedules the sync job (HealthDataSyncService) with [extras] as built by the health links
     * screen: about every 12 hours, on an unmetered network when its wifionly extra is 1.
     */
    fun scheduleSync(extras: android.os.PersistableBundle) {
        val builder = JobInfo.Builder(SYNC_JOB_ID, android.content.ComponentName(context, HealthDataSyncService::class.java))
            .setExtras(extras)
            .setPersisted(true)
            .setPeriodic(SYNC_INTERVAL_MILLIS)
            .setRequiredNetworkType(if (extras.getInt(KEY_PREFIX + "wifionly", 1) != 0) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY)
        jobScheduler.schedule(builder.build())
    }

    /** Source of the scheduled sync, whoever it is for; null when none is scheduled. */
    fun getLinkedSource(): FlowsheetReadingExternalSource? = source

    /** A sync is scheduled on this phone, possibly for another user or org. */
    fun hasExistingConnection(): Boolean = jobScheduler.getPendingJob(SYNC_JOB_ID) != null

    /**
     * The linked user of [source] is still stored but its sync is no longer scheduled: the sync job
     * was disconnected by the server in the background (HealthDataSyncService).
     */
    fun hasBackgroundDisconnect(source: FlowsheetReadingExternalSource): Boolean =
        !PreferenceStore.getString(FlowsheetUtils.getLinkedUserKey(source), "").isNullOrEmpty() && this.source != source

    /** A Google Fit sync is scheduled while Health Connect can be used instead. */
    fun shouldOfferHealthConnect(): Boolean =
        source == FlowsheetReadingExternalSource.GOOGLE_FIT && HealthConnectUtils.isAvailable(context)

    /** The sync of [source] is scheduled and the user has not yet confirmed it in the source prompt. */
    fun needsSourcePrompt(source: FlowsheetReadingExternalSource): Boolean =
        this.source == source && !PreferenceStore.getBoolean(FlowsheetUtils.getSourcePromptKey(source))

    companion object {
        const val SYNC_JOB_ID = 52026
        private const val SYNC_INTERVAL_MILLIS = 12 * 60 * 60 * 1000L
        private const val KEY_PREFIX = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#"
        private const val KEY_SERVER_URL = KEY_PREFIX + "serverurl"
        private const val KEY_ORG_ID = KEY_PREFIX + "orgid"
        private const val KEY_LINKED_ID = KEY_PREFIX + "linkedid"
        private const val KEY_EXTERNAL_SOURCE = KEY_PREFIX + "externalsource"
        private const val KEY_MAX_SYNC_DAYS = KEY_PREFIX + "maxsyncdays"
        private const val KEY_ENABLED_ROWS = KEY_PREFIX + "enabledrows"

        /** Schedules [job] again with [extras] and otherwise the same settings. */
        private fun reschedule(scheduler: JobScheduler, job: JobInfo, extras: android.os.PersistableBundle) {
            val builder = JobInfo.Builder(SYNC_JOB_ID, job.service)
                .setExtras(extras)
                .setPersisted(job.isPersisted)
                .setRequiredNetwork(job.requiredNetwork)
            if (job.isPeriodic) builder.setPeriodic(job.intervalMillis, job.flexMillis)
            scheduler.schedule(builder.build())
        }

        /** The account's units by row type, as stored in the job extras. */
        @JvmStatic
        fun getUnitsJson(accountInfo: ExternalAccountInfo): String =
            org.json.JSONObject((accountInfo.unitsByType as Map<*, *>).entries.associate { it.key.toString() to it.value }).toString()

        /** Reads units written by [getUnitsJson] into [unitMap]; an empty string adds nothing. */
        @JvmStatic
        fun loadUnits(units: String?, unitMap: MutableMap<Int, String>) {
            if (units.isNullOrEmpty()) return
            val json = org.json.JSONObject(units)
            json.keys().forEach { unitMap[it.toInt()] = json.getString(it) }
        }

        /**
         * When the org of the scheduled sync now has another server URL, the job is scheduled again
         * with the new URL and otherwise the same settings.
         */
        @JvmStatic
        fun checkForServerUrlChanges(context: Context, orgId: String, serverUrl: String) {
            val scheduler = context.applicationContext.getSystemService(JobScheduler::class.java)
            val job = scheduler.getPendingJob(SYNC_JOB_ID) ?: return
            val extras = job.extras
            if (StringUtils.getBaseOrgId(extras.getString(KEY_ORG_ID, "")) != StringUtils.getBaseOrgId(orgId) ||
                extras.getString(KEY_SERVER_URL) == serverUrl) return
            extras.putString(KEY_SERVER_URL, serverUrl)
            reschedule(scheduler, job, extras)
        }
    }
}
