/*
 * Declares a test results component: access and visibility checks, fragment factories for patient,
 * encounter and detail views, a Bundle builder, and getters that return parameter names.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.List;

public interface ITestResultsComponentAPI extends IComponentAPI {
    ComponentAccessResult getTestResultsAccess(final PatientContext oPatientContext);
    Fragment createTestResultsFragment(final PatientContext oPatientContext, final String sTitle);
    Fragment createEncounterTestResultsFragment(final EncounterContext oEncounterContext, final String sTitle);
    /**
     * This getter, getShowComponentParamName and getOrgIdParamName return parameter names as
     * Strings, so callers build parameters from the returned names.
     */
    String getComponentIdParamName();
    String getShowComponentParamName();
    ComponentAccessResult getTestResultsAccessStatus(final PatientContext oPatientContext);
    Fragment createTestResultDetailFragment(final PatientContext oPatientContext, final String sResultId, final String sExternalSystemId);
    boolean isTestResultVisible(final PatientContext oPatientContext, final String sStatusFlag);

    /**
     * oResultsList is a raw List, so its element type is not checked at compile time.
     */
    Bundle buildTestResultsArgs(final PatientContext oPatientContext, final Context oContext, final String sLinkName, final List oResultsList);
    Fragment createEncounterResultsFragment(final EncounterContext oEncounterContext, final String sTitle, final boolean bLoadOnStart);
    String getOrgIdParamName();
}
