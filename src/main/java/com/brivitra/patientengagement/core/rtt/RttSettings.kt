/*
 * Holds RTT settings read by Gson; the step records arrive as a Key/Value JSON array that the
 * custom adapter turns into a map.
 */
package com.brivitra.patientengagement.core.rtt

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class RttSettings(
    @SerializedName("ResponseTimeTrackingEnabled")
    val responseTimeTrackingEnabled: Boolean,
    @JsonAdapter(WorkflowStepRecordsAdapter::class)
    @SerializedName("WorkflowStepRecords")
    val workflowStepRecords: Map<String, WorkflowStepRecord>
)
