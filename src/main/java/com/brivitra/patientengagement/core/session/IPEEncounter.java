package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.List;

/**
 * Representation of a patient's encounter (visit or hospital stay)
 */
public interface IPEEncounter {

    /**
     * Gets the identifier of the encounter (its CSN).
     */
    String getIdentifier();

    /**
     * Gets the unique contact identifier (UCI) of the encounter.
     */
    String getUniqueIdentifier();

    /**
     * Gets the type of the encounter (for example "2" for an emergency visit).
     */
    String getEncounterType();

    /**
     * Gets the system the encounter's identifier belongs to.
     */
    String getLinkSystem();

    /**
     * Gets the identifier of the encounter's MyChart Now context.
     */
    String getNowContextId();

    /**
     * Gets the URL of the encounter's web service of the given type, or null if the encounter has none.
     */
    String getWebServiceUrl(UrlType urlType);

    /**
     * Gets the alerts of the given patient that belong to this encounter.
     */
    List<IPEAlert> getAlerts(IPEPatient patient);
}
