package com.brivitra.patientengagement.core.rtt

/**
 * Enum representing the status of a workflow step.
 */
internal enum class WorkflowStepStatus(val value: Int) {
    /**
     * Only ACTIVE steps are tracked. Status is compared as the raw Int from the settings JSON.
     */
    ACTIVE(1),
    INACTIVE(2),
    SUPPRESSED(3)
}
