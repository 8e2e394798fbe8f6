package com.brivitra.patientengagement.core.rtt

/**
 * Data class representing a single RTT workflow step.
 */
internal data class RttWorkflowStepData(
    /** String identifying this specific workflow step. */
    val recordDescriptor: String,
    /** The mechanism (pivot) used to complete the workflow step, or null if not applicable. */
    val pivot: String? = null,
    /** The start time in milliseconds since device boot (ELAPSED_REALTIME) when the workflow
     *  step began.  */
    val mobileClientStartTime: Long,
    /** Optional web service time measured on the mobile client, if available. */
    var mobileClientWebserviceTime: Long? = null,
    /** The end time in milliseconds since device boot (ELAPSED_REALTIME) when the workflow
     * step finished, or null if not completed. */
    var mobileClientEndTime: Long? = null,
    /** Optional ISO 8601 string representing the end time in UTC, or null if not completed. */
    var mobileClientEndDateUtcIso: String? = null,
    /** Encrypted server metrics for the request. */
    val serverTimings: MutableList<List<String>> = mutableListOf(),
    /** Encrypted interconnect metrics for the request. */
    val interconnectTimings: MutableList<List<String>> = mutableListOf()
) {
    /**
     * The total time spent on request, processing, and response, if available.
     *
     * @return the total time in milliseconds, or null if [mobileClientEndTime] is not set.
     */
    val totalTime: Double?
        get() = mobileClientEndTime?.let { it - mobileClientStartTime }?.toDouble()
}
