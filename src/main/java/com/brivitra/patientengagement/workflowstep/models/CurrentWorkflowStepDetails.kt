package com.brivitra.patientengagement.workflowstep.models

import com.google.gson.annotations.SerializedName

/**
 * What the workflow step widget shows of an encounter: the current step, its wait time, a self-registration offer and
 * the widgets under them.
 */
class CurrentWorkflowStepDetails {
    @SerializedName("CurrentStep") var currentStep: CurrentStep? = null
    @SerializedName("WaitTimeData") var waitTimeData: WaitTimeData? = null
    @SerializedName("SelfRegistration") var selfRegistration: SelfRegistration? = null
    @SerializedName("Widgets") var widgets: ArrayList<WorkflowStepWidget>? = null
}
