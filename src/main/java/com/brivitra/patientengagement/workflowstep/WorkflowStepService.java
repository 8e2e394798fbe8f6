/*
 * Builds the workflow step widget's two requests against the encounter's context, adds their
 * parameters and returns them unsent for the caller to run. One shared instance serves both the
 * current-step call and the wait time's delay-seen call, which reaches it through
 * WaitTimeServiceProvider.
 */
package com.brivitra.patientengagement.workflowstep;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.EmptyResponse;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.homepage.content.webservice.FeedItemAuditor;
import com.brivitra.patientengagement.workflowstep.models.GetCurrentWorkflowStepResponse;

/**
 * The requests of the workflow step widget (JSON): an encounter's current step, and that the patient saw its wait
 * time's delay.
 */
public class WorkflowStepService implements WaitTimeServiceProvider.IWaitTimeDelaySeenApi {

    private static WorkflowStepService instance;

    /**
     * Created on the first call and reused after that; nothing else sets it.
     */
    public static WorkflowStepService getInstance() {
        if (instance == null) {
            instance = new WorkflowStepService();
        }
        return instance;
    }

    /**
     * The current step of the encounter (its CSN), with its wait time, self-registration and widgets.
     */
    public IWebService<GetCurrentWorkflowStepResponse> getCurrentWorkflowStep(EncounterContext encounterContext, String personId, String encounterCsn) {
        // Both requests pass the same second argument and a path under {PatientIndex}; only the
        // path, the response type and the parameters differ.
        IWebService<GetCurrentWorkflowStepResponse> webService = FeedItemAuditor.create(encounterContext, "_2024", "{PatientIndex}/WorkflowStep/GetCurrentWorkflowStep", GetCurrentWorkflowStepResponse.class);
        webService.addParameter("PersonID", personId);
        webService.addParameter("EncounterCSN", encounterCsn);
        return webService;
    }

    @Override
    public IWebService<EmptyResponse> markDelaySeen(EncounterContext encounterContext, String encounterId, String encounterIdType) {
        // Sends the encounter ID and its ID type as given; unlike getCurrentWorkflowStep, no
        // person ID is sent.
        IWebService<EmptyResponse> webService = FeedItemAuditor.create(encounterContext, "_2024", "{PatientIndex}/WorkflowStep/MarkWaitTimeDelaySeen", EmptyResponse.class);
        webService.addParameter("EncounterID", encounterId);
        webService.addParameter("EncounterIDType", encounterIdType);
        return webService;
    }
}
