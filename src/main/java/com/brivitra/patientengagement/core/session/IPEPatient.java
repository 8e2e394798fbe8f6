package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

import java.util.List;

/**
 * Representation of a patient whose record is accessed
 */
public interface IPEPatient extends IPEPerson {

    String getNowContextId();

    void setNowContextId(String nowContextId);

    /**
     * Returns true if the patient is currently admitted.
     */
    boolean isAdmitted();

    /**
     * Returns true if the patient is currently in the emergency department.
     */
    boolean isInED();

    /**
     * Gets the patient's alerts.
     */
    List<IPEAlert> getAlerts();

    /**
     * Gets the patient's own token of the given type. A patient's records are reached with the
     * user's token, so by default a patient has none and callers fall back to the user's token.
     */
    default String getToken(TokenType tokenType) {
        return null;
    }
}
