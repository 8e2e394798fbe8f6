package com.brivitra.patientengagement.workflowstep

import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.webservice.EmptyResponse
import com.brivitra.patientengagement.core.webservice.IWebService

/**
 * Where the wait time's requests come from.
 */
object WaitTimeServiceProvider {
    interface IWaitTimeDelaySeenApi {
        /** Records that the patient saw the wait time's delay of the encounter (its ID and ID type). */
        fun markDelaySeen(encounterContext: EncounterContext, encounterId: String, encounterIdType: String): IWebService<EmptyResponse>
    }

    @JvmStatic
    fun getWaitTimeDelaySeenApi(): IWaitTimeDelaySeenApi = WorkflowStepService.getInstance()
}
