/*
 * Keeps the care team list and the treatment team list for the activity's screens across
 * configuration changes. Each load method builds a request from CareTeamServiceLocator and runs
 * it. It returns its LiveData at once, so callers can observe before the answer arrives. On
 * success it wraps the providers in a ProviderFilterState and sets it on that LiveData. On error
 * it passes the failure to the listener's onLoadError and leaves the LiveData as it was.
 * loadProviders also records which linked organizations could not be reached, for
 * getRetrievalErrors.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.careteam.CareTeamServiceLocator;
import com.brivitra.patientengagement.careteam.ICareTeamWebServiceAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Loads a patient's care team (outpatient providers) or a hospital stay's treatment team, and keeps what it loaded
 * with the patient's filters for the screens of the activity.
 */
public class CareTeamViewModel extends ViewModel {

    /**
     * Told when the team could not be loaded.
     */
    public interface CareTeamListener {
        /**
         * Receives the failure exactly as the web service's error listener reports it.
         */
        void onLoadError(WebServiceFailedException exception);
    }

    /**
     * There is one LiveData per list. Every call returns the same object and each load replaces
     * its value, so observers attached earlier also see later loads.
     */
    private final MutableLiveData<ProviderFilterState> providers = new MutableLiveData<>();
    private final MutableLiveData<ProviderFilterState> encounterProviders = new MutableLiveData<>();
    /** The linked organizations whose providers could not be retrieved. */
    private List<PEOrganizationInfo> retrievalErrors = new ArrayList<>();

    /**
     * Loads the patient's care team (GetOutpatientProviders).
     */
    @SuppressWarnings("unchecked")
    public LiveData<ProviderFilterState> loadProviders(Context context, PatientContext patientContext, CareTeamListener listener) {
        IWebService<ICareTeamWebServiceAPI.GetOutpatientProvidersResponse> webService = CareTeamServiceLocator.getInstance()
                .getOutpatientProviders(patientContext, new String[0], new String[0], false, false);
        webService.setCompleteListener(response -> {
            // Taken from the finished request through a cast to WebService. A new list is made on
            // each success, so a list returned by an earlier getRetrievalErrors call keeps its old
            // contents.
            retrievalErrors = new ArrayList<>(((WebService<?>) webService).getUnlinkedOrganizations());
            OutpatientProvider[] loaded = response == null ? null : response.getProviders();
            // A null response and a null provider array both become an empty list, so each success
            // sets a state rather than null.
            providers.setValue(new ProviderFilterState(loaded == null ? Collections.emptyList() : Arrays.asList(loaded)));
        }).setErrorListener(listener::onLoadError).run();
        return providers;
    }

    /**
     * Loads the treatment team of the encounter's stay (getEncounterSpecificProviders2018).
     */
    @SuppressWarnings("unchecked")
    public LiveData<ProviderFilterState> loadEncounterProviders(Context context, EncounterContext encounterContext, CareTeamListener listener) {
        // A missing encounter gives a null CSN here instead of throwing.
        String csn = encounterContext.getEncounter() == null ? null : encounterContext.getEncounter().getIdentifier();
        IWebService<ICareTeamWebServiceAPI.GetEncounterSpecificProvidersResponse2018> webService = CareTeamServiceLocator.getInstance()
                .getEncounterSpecificProviders2018(encounterContext, null, csn, false);
        webService.setCompleteListener(response -> {
            EncounterSpecificListableProvider2018[] loaded = response == null ? null : response.getProviders();
            encounterProviders.setValue(new ProviderFilterState(loaded == null ? Collections.emptyList() : Arrays.asList(loaded)));
        }).setErrorListener(listener::onLoadError).run();
        return encounterProviders;
    }

    /**
     * Empty until the first successful loadProviders. Each later success replaces it rather than
     * adding to it.
     */
    public List<PEOrganizationInfo> getRetrievalErrors() {
        return retrievalErrors;
    }
}
