/*
 * Builds the three JSON requests of the inpatient schedule for an encounter: the schedule itself,
 * and the details of one medication administration or one nursing task event. Each method creates
 * the request through FeedItemAuditor.create and adds the encounter's link parameters. It hands
 * the request back unrun, so the caller sets its complete and error listeners and then calls run,
 * as InpatientScheduleFragment and TaskDetailsFragment do.
 */
package com.brivitra.patientengagement.happeningsoon;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.GetInpatientMedAdminEventDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.GetInpatientScheduleResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.GetInpatientTaskEventDetailsResponse;
import com.brivitra.patientengagement.homepage.content.webservice.FeedItemAuditor;

/**
 * The requests of the inpatient schedule (JSON).
 */
public class HappeningSoonService {

    /**
     * Made on the first getInstance call and reused after that; the service keeps no other state,
     * so one instance serves every encounter.
     */
    private static HappeningSoonService instance;

    public static HappeningSoonService getInstance() {
        if (instance == null) {
            instance = new HappeningSoonService();
        }
        return instance;
    }

    /**
     * The medications of one administration event of the encounter (linkId, linkSystem).
     */
    public IWebService<GetInpatientMedAdminEventDetailsResponse> getMedAdminEventDetails(EncounterContext encounterContext, String linkId, String linkSystem, String eventId) {
        // The path starts with the {PatientIndex} placeholder, and the response class tells the
        // request what type to produce; the string "_2020" is passed as given.
        IWebService<GetInpatientMedAdminEventDetailsResponse> webService = FeedItemAuditor.create(encounterContext, "_2020", "{PatientIndex}/HappeningSoon/GetInpatientMedAdminEventDetails", GetInpatientMedAdminEventDetailsResponse.class);
        webService.addParameter("LinkID", linkId);
        webService.addParameter("LinkSystem", linkSystem);
        // EventID picks the one event within the encounter named by LinkID and LinkSystem.
        webService.addParameter("EventID", eventId);
        return webService;
    }

    /**
     * The schedule of the encounter (linkId, linkSystem): its events around today.
     */
    public IWebService<GetInpatientScheduleResponse> getInpatientSchedule(EncounterContext encounterContext, String linkId, String linkSystem) {
        IWebService<GetInpatientScheduleResponse> webService = FeedItemAuditor.create(encounterContext, "_2020", "{PatientIndex}/HappeningSoon/GetInpatientSchedule", GetInpatientScheduleResponse.class);
        webService.addParameter("LinkID", linkId);
        webService.addParameter("LinkSystem", linkSystem);
        return webService;
    }

    /**
     * The details of one nursing task event of the encounter (linkId, linkSystem).
     */
    public IWebService<GetInpatientTaskEventDetailsResponse> getTaskEventDetails(EncounterContext encounterContext, String linkId, String linkSystem, String eventId) {
        IWebService<GetInpatientTaskEventDetailsResponse> webService = FeedItemAuditor.create(encounterContext, "_2020", "{PatientIndex}/HappeningSoon/GetInpatientTaskEventDetails", GetInpatientTaskEventDetailsResponse.class);
        webService.addParameter("LinkID", linkId);
        webService.addParameter("LinkSystem", linkSystem);
        webService.addParameter("EventID", eventId);
        return webService;
    }
}
