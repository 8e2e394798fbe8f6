package com.brivitra.patientengagement.core.rtt

import android.os.SystemClock
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.SupportedFeature
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object RttManager {

    /**
     * A [Mutex] guarding writes to [currentSettings] made by [clearStateAndUpdateRttSettings].
     */
    internal val settingsMutex = Mutex()

    @Volatile
    private var currentSettings: RttSettings? = null
    // Tracks whether RTT settings have been set.
    @Volatile
    private var rttEnabled = false
    // Tracks overall tracking toggle when rttEnabled is true.
    @Volatile
    private var trackingEnabled = true
    // Active step names cached for quick lookup when rttEnabled is true.
    @Volatile
    private var activeStepNames: Set<String> = emptySet()
    // Pending RTT steps.
    private val pendingSteps = ConcurrentHashMap<String, RttWorkflowStepData>()
    // Default CoroutineScope used across this manager.
    private val defaultScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Optional custom scope; defaults to null.
    private var customScope: CoroutineScope? = null
    // Timestamp formatter.
    private val timestampFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /**
     * Updates the RTT settings.
     */
    fun clearStateAndUpdateRttSettings(settings: RttSettings?) {
        // Clear pending steps whenever new settings come in.
        pendingSteps.clear()

        // Null settings put the manager back into the untracked-by-settings state, where
        // startWorkflow accepts every step type.
        if (settings == null) {
            rttEnabled = false
            trackingEnabled = true
            activeStepNames = emptySet()
        } else {
            rttEnabled = true
            trackingEnabled = settings.responseTimeTrackingEnabled
            activeStepNames = settings.workflowStepRecords
                .filter { it.value.status == WorkflowStepStatus.ACTIVE.value }
                .keys
        }

        // The flags above change immediately, but currentSettings is written later on the scope.
        // Readers can briefly see new flags with old settings.
        getScope().launch {
            settingsMutex.withLock {
                this@RttManager.currentSettings = settings
            }
        }
    }

    /**
     * Marks the start of an RTT workflow step, if enabled.
     *
     * @param type An [RttWorkflowStepDescriptor] identifying the type of step.
     * @param pivot A [String] specifying the mechanism to complete the step,
     * or null if not applicable.
     * @return Returns the generated UUID string for this step, or null if RTT tracking is not enabled.
     */
    @JvmStatic
    fun startWorkflow(type: RttWorkflowStepDescriptor, pivot: String?): String? {
        // Before any settings arrive (rttEnabled false), every step is tracked and gets an id.
        // Once settings exist, a step gets an id only if tracking is on and its rawValue is an
        // ACTIVE record key. For example, tracking enabled with LOGIN marked INACTIVE (2) returns
        // null.
        if (rttEnabled && (!trackingEnabled || !activeStepNames.contains(type.rawValue))) {
            return null
        }

        // The start time is captured before launching, so scheduling delay is not counted.
        // elapsedRealtime is monotonic and ignores wall-clock changes.
        val startedTimeElapsedMs = SystemClock.elapsedRealtime()
        val id = UUID.randomUUID().toString()

        // The step is stored asynchronously. A recordMetrics or endWorkflowStep call that runs
        // before putStep finds no entry and silently does nothing. A put launched before
        // clearStateAndUpdateRttSettings can also land after the clear.
        getScope().launch {
            putStep(id, type, pivot, startedTimeElapsedMs)
        }
        return id
    }

    /**
     * Records the completion of an RTT workflow step, if enabled.
     *
     * @param id The unique identifier for the workflow step to finalize.
     * @param org The [IPEOrganization] to check for RTT availability, or null to use the
     * current organization context.
     */
    @JvmStatic
    fun endWorkflowStep(id: String, org: IPEOrganization? = null) {
        // End times are captured before the organization lookup, so the lookup is not included in
        // the measured time.
        val endedTimeElapsedMs = SystemClock.elapsedRealtime()
        val endTimestamp = currentTimestamp()

        val organization = org ?: ContextProvider.getInstance().organizationContext?.organization

        if (organization != null) {
            finishStep(id, organization, endedTimeElapsedMs, endTimestamp)
        } else {
            // No organization is available, so discard the step without reporting it.
            discardStep(id)
        }
    }

    private fun finishStep(
        id: String,
        org: IPEOrganization,
        endedTimeElapsedMs: Long,
        endTimestampIso: String
    ) {
        // An unknown id (never started, already finished, discarded or cleared) is ignored.
        val data = pendingSteps[id] ?: return
        try {
            // Without the MOBILE_RTT feature, the step is dropped without setting end times or
            // reporting.
            if (isMobileRttAvailable(org)) {
                data.mobileClientEndTime = endedTimeElapsedMs
                data.mobileClientEndDateUtcIso = endTimestampIso
                RttWebServiceAPI.reportRttData(data)
            }
        } finally {
            // Removal happens even if reporting throws, so each id is reported at most once.
            discardStep(id)
        }
    }

    /**
     * Checks if Mobile RTT is available for the specified Epic Organization.
     *
     * @param org The [IPEOrganization] to check.
     */
    private fun isMobileRttAvailable(org: IPEOrganization): Boolean =
        org.isFeatureAvailable(SupportedFeature.MOBILE_RTT)

    /**
     * Records metrics from a web service call into the specified workflow step.
     *
     * @param id The unique identifier for the workflow step to reference.
     * @param requestSendTime The timestamp, in milliseconds since boot, when the request was sent.
     * @param responseReceivedTime The timestamp, in milliseconds since boot, when the response was
     * received.
     * @param headers The response headers map, typically containing additional metrics (e.g., RTT
     * diagnostics or timing data) returned by the server.
     */
    @JvmStatic
    fun recordMetrics(
        id: String,
        requestSendTime: Long,
        responseReceivedTime: Long,
        headers: Map<String, List<String>>
    ) {
        val data = pendingSteps[id] ?: return
        // Web service time accumulates across calls. For example, 120 ms and 80 ms give 200.
        data.mobileClientWebserviceTime =
            (data.mobileClientWebserviceTime ?: 0) + (responseReceivedTime - requestSendTime)
        // Header names match case-insensitively and only the first match is used. Each call
        // appends one entry, whether or not the other header is present.
        headers.entries
            .firstOrNull { it.key.equals("MyChartInterconnectMetrics", ignoreCase = true) }
            ?.value
            ?.let { data.interconnectTimings.add(it.toList()) }
        headers.entries
            .firstOrNull { it.key.equals("MyChartServerMetrics", ignoreCase = true) }
            ?.value
            ?.let { data.serverTimings.add(it.toList()) }
    }

    /**
     * Orphans a mobile RTT workflow step without reporting it to the [RttWebServiceAPI].
     *
     * @param id The unique identifier for the workflow step to remove.
     */
    @JvmStatic
    fun discardStep(id: String?) {
        if (id == null) return
        // Silently discard unfinished workflows and ensure no calls to
        // `RttWebServiceAPI.reportRttData(_)` are made at this time.
        pendingSteps.remove(id)
    }

    /**
     * Returns the [CoroutineScope] to use for background work.
     */
    private fun getScope(): CoroutineScope = customScope ?: defaultScope

    /** Returns the current UTC timestamp formatted using the manager's timestamp formatter. */
    internal fun currentTimestamp(): String = timestampFormatter.format(Instant.now())

    /**
     * Adds a pending RTT workflow step with the given parameters.
     */
    private fun putStep(
        id: String, type: RttWorkflowStepDescriptor, pivot: String?, startedTimeMs: Long
    ) {
        pendingSteps[id] = RttWorkflowStepData(
            recordDescriptor = type.rawValue,
            pivot = pivot,
            mobileClientStartTime = startedTimeMs
        )
    }
}
