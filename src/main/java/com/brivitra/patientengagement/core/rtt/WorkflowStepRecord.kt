package com.brivitra.patientengagement.core.rtt

import com.google.gson.annotations.SerializedName

/**
 * Data class representing a workflow step record.
 *
 * @property recordId The identifier of the workflow step record.
 * @property status The status of the workflow step record.
 */
data class WorkflowStepRecord(
    @SerializedName("RecordId") val recordId: String,
    @SerializedName("Status") val status: Int
)
