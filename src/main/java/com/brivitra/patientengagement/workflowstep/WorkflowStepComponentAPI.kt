package com.brivitra.patientengagement.workflowstep

import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IWorkflowStepComponentAPI
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.workflowstep.fragments.WorkflowStepFragment

/**
 * The workflow step widget of an encounter (the bedside page's WB_WORKFLOW_STEP).
 */
class WorkflowStepComponentAPI : IWorkflowStepComponentAPI {
    override fun getWorkflowStepAccess(encounterContext: EncounterContext): ComponentAccessResult =
        // The step is asked for the encounter of a signed-in patient of an organization.
        if (encounterContext.patient != null && encounterContext.organization != null && encounterContext.encounter != null) {
            ComponentAccessResult.ACCESS_ALLOWED
        } else {
            ComponentAccessResult.NOT_AUTHENTICATED
        }

    override fun createWorkflowStepFragment(encounterContext: EncounterContext): Fragment =
        WorkflowStepFragment.newInstance(encounterContext)
}
