/*
 * Patient context whose organization, patient and user getters read the shared SessionState
 * singleton on every call. Their results track the session: they are null before it is filled and
 * after SessionState.clear().
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.utilities.SessionState;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * An implementation of {@link com.brivitra.patientengagement.core.session.PatientContext} which draws on session state
 * to determine Patient/User/Organization.
 */
public class RestrictedAccessPatientContext extends PatientContext {
    /**
     * {@inheritDoc}
     */
    public RestrictedAccessPatientContext(String orgId, String wprId, String userId) {
        // The IDs go only to the base class; none of the overridden getters below read them.
        super(orgId, wprId, userId);
    }

    @Override
    public IPEOrganization getOrganization() {
        return SessionState.getInstance().getOrganization();
    }
    @Override
    public IPEPatient getPatient() {
        return SessionState.getInstance().getPatient();
    }
    @Override
    public IPEUser getUser() {
        return SessionState.getInstance().getUser();
    }
}
