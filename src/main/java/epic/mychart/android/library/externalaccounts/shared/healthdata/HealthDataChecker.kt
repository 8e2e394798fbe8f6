package epic.mychart.android.library.externalaccounts.shared.healthdata

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource

/**
 * Watches the scheduled health data sync job (HealthDataSyncService). The job's extras, keyed with
 * the GoogleFitJobScheduler prefix, hold the linked org, server URL and source of the sync.
 */
class HealthDataChecker(private val context: Context) {
    private val jobScheduler: JobScheduler = context.getSystemService(JobScheduler::class.java)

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
    fun getLinkId(): String =
        jobScheduler.getPendingJob(SYNC_JOB_ID)?.extras?.getString(KEY_LINKED_ID) ?: ""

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

    companion object {
        const val SYNC_JOB_ID = 52026
        private const val KEY_PREFIX = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#"
        private const val KEY_SERVER_URL = KEY_PREFIX + "serverurl"
        private const val KEY_ORG_ID = KEY_PREFIX + "orgid"
        private const val KEY_LINKED_ID = KEY_PREFIX + "linkedid"
        private const val KEY_EXTERNAL_SOURCE = KEY_PREFIX + "externalsource"

        /**
         * When the org of the scheduled sync now has another server URL, the job is scheduled again
         * with the new URL and otherwise the same settings.
         */
        @JvmStatic
        fun checkForServerUrlChanges(context: Context, orgId: String, serverUrl: String) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            val job = scheduler.getPendingJob(SYNC_JOB_ID) ?: return
            val extras = job.extras
            if (StringUtils.getBaseOrgId(extras.getString(KEY_ORG_ID, "")) != StringUtils.getBaseOrgId(orgId) ||
                extras.getString(KEY_SERVER_URL) == serverUrl) return
            extras.putString(KEY_SERVER_URL, serverUrl)
            val builder = JobInfo.Builder(SYNC_JOB_ID, job.service)
                .setExtras(extras)
                .setPersisted(job.isPersisted)
                .setRequiredNetwork(job.requiredNetwork)
            if (job.isPeriodic) builder.setPeriodic(job.intervalMillis, job.flexMillis)
            scheduler.schedule(builder.build())
        }
    }
}
