package com.brivitra.patientengagement.mychartnow.utilities;

import android.content.Context;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens deep links and web sessions for MyChartNow.
 */
public class WebSessionLauncher {
    /**
     * Opens a deep link on behalf of the given person.
     *
     * @param context The active context.
     * @param person The person information.
     * @param deepLink The deep link destination as a string.
     */
    public static void openDeepLink(Context context, IPEPerson person, String deepLink) {
        // When no deep link component is registered, the call does nothing.
        IDeepLinkComponentAPI componentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (componentAPI != null) {
            Map<DeepLinkParam, String> params = new HashMap<>();
            // The person must not be null; their identifier is passed as WprId so the link opens
            // in that person's context.
            params.put(DeepLinkParam.WprId, person.getIdentifier());
            componentAPI.handleDeepLinkWithParams(context, deepLink, params);
        }
    }

    /**
     * Starts a new web session with the given encounter context when the encounter uses a different
     * Interconnect than the patient, otherwise updates the encounter of the current session.
     * @param context The context.
     * @param userContext The current user context.
     * @param patientContext The current patient context.
     * @param nowEncounterContext The current encounter context.
     */
    public static void openWebSession(Context context, UserContext userContext, PatientContext patientContext, EncounterContext nowEncounterContext) {
        // A different Interconnect needs a fresh session that carries the encounter; otherwise the
        // existing session only has its encounter swapped.
        if (hasDifferentInterconnect(patientContext, nowEncounterContext)){
            WebSessionManager.notifySessionStart(context, userContext, patientContext, nowEncounterContext);
        } else {
            WebSessionManager.updateCurrentSessionEncounter(context, userContext, patientContext, nowEncounterContext);
        }
    }

    /**
     * Returns true when the encounter has an Interconnect URL that differs from the patient's.
     */
    public static boolean hasDifferentInterconnect(PatientContext patientContext, EncounterContext encounterContext) {
        // A missing patient or encounter counts as an empty URL rather than failing.
        String patientWebServiceUrl = patientContext.getPatient() != null ? patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect):"";
        String encounterWebServiceUrl = encounterContext.getEncounter() != null ? encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect):"";
        return !TextUtils.isEmpty(encounterWebServiceUrl) && !encounterWebServiceUrl.equalsIgnoreCase(patientWebServiceUrl);
    }

    /**
     * Starts a new web session for the patient when the encounter uses a different Interconnect than
     * the patient, otherwise updates the current session. No encounter is passed on to the session.
     * @param context The context.
     * @param userContext The current user context.
     * @param patientContext The current patient context.
     * @param preLaunchEncounterContext The encounter context used for the Interconnect comparison.
     */
    public static void openWebSessionForPatient(Context context, UserContext userContext, PatientContext patientContext, EncounterContext preLaunchEncounterContext) {
        // The encounter only decides which path to take; null is passed so neither path attaches
        // an encounter to the session.
        if (hasDifferentInterconnect(patientContext, preLaunchEncounterContext)) {
            WebSessionManager.notifySessionStart(context, userContext, patientContext, null);
        } else {
            WebSessionManager.updateCurrentSessionEncounter(context, userContext, patientContext, null);
        }
    }
}
