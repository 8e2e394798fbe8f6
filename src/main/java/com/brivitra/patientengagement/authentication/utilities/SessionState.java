/*
 * Process-wide holder for the restricted-access patient context, patient, user, organization and
 * theme used during initial authentication. All five values live in static fields, so every caller
 * of the single instance shares them. clear() resets all five to null together.
 */
package com.brivitra.patientengagement.authentication.utilities;

import com.brivitra.patientengagement.authentication.models.RestrictedAccessOrganization;
import com.brivitra.patientengagement.authentication.models.RestrictedAccessPatient;
import com.brivitra.patientengagement.authentication.models.RestrictedAccessPatientContext;
import com.brivitra.patientengagement.authentication.models.RestrictedAccessUser;
import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * This is a singleton containing session state related to initial authentication.
 */
public final class SessionState {
    public static final int STABILITY = 8;

    private static RestrictedAccessPatientContext patientContext = null;
    private static RestrictedAccessPatient patient = null;
    private static RestrictedAccessUser user = null;
    private static RestrictedAccessOrganization organization = null;
    private static IPETheme theme = null;

    /**
     * Private, so the instance field below is the only object and callers reach it through
     * getInstance().
     */
    private SessionState(){

    }

    public final static SessionState getInstance()
    {
        return instance;
    }

    /**
     * Also resets patientContext, which has no getter here; every getter returns null afterwards
     * until new values are stored.
     */
    public final void clear(){
        patientContext = null;
        patient = null;
        user = null;
        organization = null;
        theme = null;
    }

    public final void setTheme(IPETheme newTheme){
        theme = newTheme;
    }

    public final RestrictedAccessOrganization getOrganization(){
        return organization;
    }
    public final RestrictedAccessPatient getPatient(){
        return patient;
    }
    public final IPETheme getTheme(){
        return theme;
    }
    public final RestrictedAccessUser getUser(){
        return user;
    }

    public static final SessionState instance = new SessionState();
}
