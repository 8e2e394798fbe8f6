/*
 * Web-service contract for care-team data, together with the Gson-mapped shapes of its replies.
 * Each method returns an IWebService for one request, scoped by a PatientContext for outpatient
 * providers and care-team status, or by an EncounterContext, an auth token and an encounter CSN
 * for encounter-specific calls. The nested classes map the JSON keys Providers, Provider and
 * Success onto private fields read through getters.
 */
package com.brivitra.patientengagement.careteam;

import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider2018;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.google.gson.annotations.SerializedName;

public interface ICareTeamWebServiceAPI {
    IWebService updateProviderCareTeamStatus(PatientContext patientContext, String providerID, ProviderCareTeamStatus status);
    /**
     * Takes arrays of encounter CSNs and of contacts for basic patient info, plus two boolean
     * options.
     */
    IWebService getOutpatientProviders(PatientContext patientContext, String[] patientEncounterCsns, String[] includeBasicPatientInfoForContacts, boolean includeBroadDemographicsForContact, boolean includeTreatmentTeamTeamFlags);
    /**
     * Sends a caller-built JSON body for the given encounter.
     */
    IWebService sendEncounterRequest(EncounterContext context, String myChartAuthToken, String encounterCSN, String requestBodyJson);
    IWebService getEncounterSpecificProviders2018(EncounterContext context, String myChartAuthToken, String encounterCSN, boolean includeBasicPatientInfoForContacts);
    IWebService getEncounterSpecificProviderBio(EncounterContext context, String myChartAuthToken, String encounterCSN, String providerID);
    IWebService getEncounterSpecificProviders(EncounterContext context, String myChartAuthToken, String encounterCSN, boolean doIncludeHidden);


    /**
     * Gson fills the array from the Providers key; if the key is absent the getter returns null.
     */
    class GetOutpatientProvidersResponse {
        @SerializedName(value="Providers")
        private OutpatientProvider[] _providers;
        public OutpatientProvider[] getProviders(){ return _providers; }
    }

    class GetEncounterSpecificProvidersResponse {
        @SerializedName(value="Providers")
        private EncounterSpecificListableProvider[] _providers;
        public EncounterSpecificListableProvider[] getProviders(){ return _providers; }
    }

    class GetEncounterSpecificProvidersResponse2018 {
        @SerializedName(value="Providers")
        private EncounterSpecificListableProvider2018[] _providers;
        public EncounterSpecificListableProvider2018[] getProviders(){ return _providers; }
    }

    class GetEncounterSpecificProviderBioResponse {
        @SerializedName(value="Provider")
        private EncounterSpecificProviderBioDetails _provider;
        public EncounterSpecificProviderBioDetails getProvider() {return _provider; }
    }

    /**
     * When the Success key is absent, Gson leaves the field false, so isSuccess reports failure.
     */
    class UpdateProviderCareTeamStatusResponse {
        @SerializedName(value="Success")
        private boolean _success;
        public boolean isSuccess() { return _success; }
    }

}
