/*
 * Holds the current step read from JSON: its title, its description and its kind.
 */
package com.brivitra.patientengagement.workflowstep.models

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.brivitra.patientengagement.workflowstep.R
import com.google.gson.annotations.SerializedName

/**
 * The step of the visit the patient is at: its title, what it means, and its kind (icon and colour).
 */
class CurrentStep {
    /**
     * Each kind pairs an icon drawable with its background colour resource; the JSON gives the
     * kind as a number string, mapped by the serialized names below, so "3" reads as Exam.
     */
    enum class StepType(@DrawableRes val workflowStepIcon: Int, @ColorRes val iconBackgroundColor: Int) {
        @SerializedName("1") Arrival(R.drawable.wp_workflow_step_arrival, R.color.wp_workflow_step_arrival),
        @SerializedName("2") Waiting(R.drawable.wp_workflow_step_waiting, R.color.wp_workflow_step_waiting),
        @SerializedName("3") Exam(R.drawable.wp_workflow_step_exam, R.color.wp_workflow_step_exam),
        @SerializedName("4") Testing(R.drawable.wp_workflow_step_testing, R.color.wp_workflow_step_testing),
        @SerializedName("5") Discharge(R.drawable.wp_workflow_step_discharge, R.color.wp_workflow_step_discharge),
    }

    @SerializedName("Title") var title: String? = null
    @SerializedName("Description") var description: String? = null
    /**
     * Null when the JSON has no StepType, and there is then no icon or colour to read.
     */
    @SerializedName("StepType") var stepType: StepType? = null
}
