/*
 * Declares access checks and Fragment creation for a workflow step, both keyed by an
 * EncounterContext.
 */
package com.brivitra.patientengagement.core.component

import androidx.fragment.app.Fragment

import com.brivitra.patientengagement.core.session.EncounterContext

interface IWorkflowStepComponentAPI: IComponentAPI {
     fun getWorkflowStepAccess(encounterContext: EncounterContext): ComponentAccessResult
     fun createWorkflowStepFragment(encounterContext: EncounterContext): Fragment
}
