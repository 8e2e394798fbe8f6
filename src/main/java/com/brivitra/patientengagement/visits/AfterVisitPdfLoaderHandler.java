/*
 * Handles PDF loader callbacks. When a PDF is shown within an encounter, it asks the encounter
 * component API to refresh an activity badge. When an attachment loads with a document id, it
 * builds and runs a log-view service from AfterVisitServiceProvider's factory. When loading fails,
 * it shows a generic server error and passes the failure to the host.
 */
package com.brivitra.patientengagement.visits;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.pdfviewer.IPDFLoaderHandler;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

public final class AfterVisitPdfLoaderHandler implements IPDFLoaderHandler {

    @Override
    public void onPdfDisplayed(@Nullable PatientContext patientContext, @Nullable Context context) {
        // Only an EncounterContext carries an encounter; any other context, including null, makes
        // this call do nothing.
        EncounterContext encounterContext = patientContext instanceof EncounterContext ? (EncounterContext) patientContext : null;

        if (encounterContext != null) {
            IMyChartNowComponentAPI api = ComponentAPIProvider.Companion.getSharedInstance().getComponentAPI(
                    ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (api != null) {
                // The badge key is a fixed string; nothing happens if no component API is
                // registered under the key.
                api.invalidateActivityBadge(context, encounterContext, "WB_AVS");
            }
        }
    }

    @Override
    public void onAttachmentLoaded(@Nullable PatientContext patientContext, @Nullable String dcsId) {
        IApplicationComponentAPI appComponentAPI = ComponentAPIProvider.Companion.getSharedInstance().getComponentAPI(
                ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // A missing application component and a null identifier both become the empty string, so
        // the ApplicationID parameter is never null.
        String applicationId = appComponentAPI != null ? appComponentAPI.getAppIdentifier() : "";
        applicationId = applicationId == null ? "" : applicationId;

        // Without a document id nothing is logged, although the application id has already been
        // resolved.
        if (dcsId != null) {
            // Log usage with encounter context if it is present, blank string otherwise
            EncounterContext encounterContext = patientContext instanceof EncounterContext ? (EncounterContext) patientContext : null;

            String encounterCSN = "";
            String encounterUCI = "";
            if (encounterContext != null) {
                IPEEncounter encounter = encounterContext.getEncounter();
                // CSN comes from the encounter's identifier and UCI from its unique identifier;
                // each falls back to empty when the encounter or the value is null.
                encounterCSN = encounter != null && encounter.getIdentifier() != null ? encounter.getIdentifier() : "";
                IPEEncounter uciEncounter = encounterContext.getEncounter();
                encounterUCI = uciEncounter != null && uciEncounter.getUniqueIdentifier() != null ? uciEncounter.getUniqueIdentifier() : "";
            }

            // Log the view whenever a dcsId is present
            IWebService ws = AfterVisitServiceProvider.getInstance().createLogViewService(
                    patientContext, applicationId, dcsId, encounterCSN, encounterUCI);

            // The service is created and run here; its result is not inspected.
            ws.run();
        }
    }

    @Override
    public void onLoadFailed(@Nullable Activity activity, @Nullable IComponentHost componentHost) {
        if (activity != null) {
            // The toast needs an activity, but the two checks are independent, so the host is
            // still told even when the activity is null.
            Toast.makeText(activity, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }

        if (componentHost != null) {
            // No error object is passed to the host.
            componentHost.handleServiceError(null);
        }
    }
}
