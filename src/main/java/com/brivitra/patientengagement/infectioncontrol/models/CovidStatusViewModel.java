/*
 * Holds the fetched infection-control status in a ViewModel's LiveData, which outlives
 * configuration changes. The status is loaded once on first observation and again on each refresh.
 * loadStatus builds the service through CovidStatus.createWebService, attaches both listeners and
 * runs it. A success publishes the status after adding locally stored vaccines, and a failure
 * publishes null. observeStatus must run before setStatus or any load result, because only it
 * creates the LiveData.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

public class CovidStatusViewModel extends ViewModel {

    private MutableLiveData<CovidStatus> statusLiveData;

    // Loads the status only on first observation; later calls return the cached data
    public LiveData observeStatus(PatientContext patientContext, TokenType tokenType) {
        // Later calls ignore their arguments and return the existing instance without fetching.
        if (statusLiveData == null) {
            statusLiveData = new MutableLiveData<CovidStatus>();
            loadStatus(patientContext, tokenType);
        }
        return statusLiveData;
    }

    /**
     * Overwrites the published value directly, so observers receive it exactly like a fetched
     * status.
     */
    public void setStatus(CovidStatus covidStatus) {
        statusLiveData.setValue(covidStatus);
    }

    public void refreshStatus(PatientContext patientContext, TokenType tokenType) {
        loadStatus(patientContext, tokenType);
    }

    private void loadStatus(PatientContext patientContext, TokenType tokenType) {
        final WebService webService = CovidStatus.createWebService(patientContext, tokenType);

        // Both listeners are set before run() starts the request; LiveData.setValue inside them
        // must execute on the main thread.
        webService.setCompleteListener(new OnWebServiceCompleteListener() {
            @Override
            public void onWebServiceComplete(Object result) {
                handleStatus((CovidStatus) result);
            }

            private void handleStatus(CovidStatus covidStatus) {
                // The unlinked organizations from this same service become the status's locally
                // stored vaccines before observers are notified.
                covidStatus.setLocallyStoredVaccines(webService.getUnlinkedOrganizations());
                statusLiveData.setValue(covidStatus);
            }
        });

        webService.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException wsfe) {
                // Observers receive null as the failure signal, which replaces any previously
                // published status.
                statusLiveData.setValue(null);
            }
        });

        webService.run();
    }
}
