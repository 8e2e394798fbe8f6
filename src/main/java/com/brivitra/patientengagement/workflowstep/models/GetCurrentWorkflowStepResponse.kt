package com.brivitra.patientengagement.workflowstep.models

import com.google.gson.annotations.SerializedName

/**
 * The answer to the current workflow step of an encounter.
 */
class GetCurrentWorkflowStepResponse {
    @SerializedName("WorkflowStepDetails") var workflowStepDetails: CurrentWorkflowStepDetails? = null
}
