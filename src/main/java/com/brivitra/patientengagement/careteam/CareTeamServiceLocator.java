/*
 * Builds the care team's server requests but does not run them. Each method asks
 * FeedItemAuditor.create for a web service typed to its response class, with a path template under
 * {PatientIndex}/CareTeam/, adds the call's named parameters and returns the request. Callers such
 * as CareTeamViewModel and EncounterProviderDetailFragment then attach complete and error
 * listeners and call run. The one shared instance has no fields, so its methods can be called in
 * any order and from any caller.
 */
package com.brivitra.patientengagement.careteam;

import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.homepage.content.webservice.FeedItemAuditor;

/**
 * Hands out the care team's web services: JSON calls to the organization's Interconnect server for the patient of
 * the context.
 */
public final class CareTeamServiceLocator implements ICareTeamWebServiceAPI {
    /**
     * The single instance. The private constructor stops other instances from being made, and
     * getInstance hands this one out typed as the interface.
     */
    private static final CareTeamServiceLocator INSTANCE = new CareTeamServiceLocator();

    private CareTeamServiceLocator() {
    }

    public static ICareTeamWebServiceAPI getInstance() {
        return INSTANCE;
    }

    /**
     * Hides a provider from, or shows them again on, the patient's care team (providerID is the provider's id).
     */
    @Override
    public IWebService updateProviderCareTeamStatus(PatientContext patientContext, String providerID, ProviderCareTeamStatus status) {
        IWebService<UpdateProviderCareTeamStatusResponse> webService = FeedItemAuditor.create(patientContext, "_2019",
                "{PatientIndex}/CareTeam/UpdateProviderCareTeamStatus", UpdateProviderCareTeamStatusResponse.class);
        webService.addParameter("ProviderID", providerID);
        // getValue sends the enum's number rather than its name, so NoStatus goes as 0 and Hidden
        // as 1.
        webService.addParameter("Status", status.getValue());
        return webService;
    }

    /**
     * CareTeamViewModel calls this with two empty arrays and false for both flags, so the server
     * gets empty lists rather than missing parameters.
     */
    @Override
    public IWebService getOutpatientProviders(PatientContext patientContext, String[] patientEncounterCsns, String[] includeBasicPatientInfoForContacts,
                                              boolean includeBroadDemographicsForContact, boolean includeTreatmentTeamTeamFlags) {
        IWebService<GetOutpatientProvidersResponse> webService = FeedItemAuditor.create(patientContext, "_2019",
                "{PatientIndex}/CareTeam/GetOutpatientProviders", GetOutpatientProvidersResponse.class);
        webService.addParameter("PatientEncounterCSNs", patientEncounterCsns);
        webService.addParameter("IncludeBasicPatientInfoForContacts", includeBasicPatientInfoForContacts);
        webService.addParameter("IncludeBroadDemographicsForContact", includeBroadDemographicsForContact);
        // The Java argument includeTreatmentTeamTeamFlags is sent under the parameter name
        // IncludeTreatmentTeamFlags.
        webService.addParameter("IncludeTreatmentTeamFlags", includeTreatmentTeamTeamFlags);
        return webService;
    }

    /**
     * This uses the same path and response class as getEncounterSpecificProviders2018. However,
     * the caller's request body goes as one string parameter named Request, alongside
     * EncounterCSN.
     */
    @Override
    public IWebService sendEncounterRequest(EncounterContext context, String myChartAuthToken, String encounterCSN, String requestBodyJson) {
        IWebService<GetEncounterSpecificProvidersResponse2018> webService = FeedItemAuditor.create(context, "_2019",
                "{PatientIndex}/CareTeam/GetEncounterSpecificProviders", GetEncounterSpecificProvidersResponse2018.class);
        webService.addParameter("EncounterCSN", encounterCSN);
        webService.addParameter("Request", requestBodyJson);
        return webService;
    }

    /**
     * CareTeamViewModel uses this to load a stay's treatment team, passing a null token and false.
     * The answer is decoded into GetEncounterSpecificProvidersResponse2018.
     */
    @Override
    public IWebService getEncounterSpecificProviders2018(EncounterContext context, String myChartAuthToken, String encounterCSN, boolean includeBasicPatientInfoForContacts) {
        IWebService<GetEncounterSpecificProvidersResponse2018> webService = FeedItemAuditor.create(context, "_2019",
                "{PatientIndex}/CareTeam/GetEncounterSpecificProviders", GetEncounterSpecificProvidersResponse2018.class);
        webService.addParameter("EncounterCSN", encounterCSN);
        webService.addParameter("IncludeBasicPatientInfoForContacts", includeBasicPatientInfoForContacts);
        return webService;
    }

    /**
     * EncounterProviderDetailFragment calls this when it has only a provider id. It passes a null
     * CSN when its context has no encounter.
     */
    @Override
    public IWebService getEncounterSpecificProviderBio(EncounterContext context, String myChartAuthToken, String encounterCSN, String providerID) {
        IWebService<GetEncounterSpecificProviderBioResponse> webService = FeedItemAuditor.create(context, "_2019",
                "{PatientIndex}/CareTeam/GetEncounterSpecificProviderBio", GetEncounterSpecificProviderBioResponse.class);
        webService.addParameter("EncounterCSN", encounterCSN);
        webService.addParameter("ProviderID", providerID);
        return webService;
    }

    /**
     * This hits the same server path as the 2018 call, but decodes into
     * GetEncounterSpecificProvidersResponse. It sends IncludeHidden instead of
     * IncludeBasicPatientInfoForContacts.
     */
    @Override
    public IWebService getEncounterSpecificProviders(EncounterContext context, String myChartAuthToken, String encounterCSN, boolean doIncludeHidden) {
        IWebService<GetEncounterSpecificProvidersResponse> webService = FeedItemAuditor.create(context, "_2019",
                "{PatientIndex}/CareTeam/GetEncounterSpecificProviders", GetEncounterSpecificProvidersResponse.class);
        webService.addParameter("EncounterCSN", encounterCSN);
        webService.addParameter("IncludeHidden", doIncludeHidden);
        return webService;
    }
}
