/*
 * Builds the web services for after-visit documents: one that logs a document view, and one that
 * fetches bedside summaries for an encounter.
 */
package com.brivitra.patientengagement.visits;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.visits.models.GetBedsideAfterVisitSummariesResponse;

public interface AfterVisitServiceFactory {

    IWebService createLogViewService(PatientContext patientContext, String applicationId, String dcsId, String encounterCSN, String encounterUCI);
    /**
     * logAuditing is a boxed Boolean that the default implementation passes straight through as a
     * request parameter.
     */
    IWebService<GetBedsideAfterVisitSummariesResponse> createBedsideService(EncounterContext encounterContext, String applicationId, Boolean logAuditing);
}
