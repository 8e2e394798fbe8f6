package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Contract for a single test result's detail screen.
 */
public interface ITestResultDetailComponentAPI extends IComponentAPI {
    ComponentAccessResult getTestResultDetailAccess(final PatientContext oPatientContext, final IOrganizationInfo oOrganizationInfo);
    /**
     * Takes both a patient and an encounter context. The result is identified by its ID, and
     * bLogEncounterCsn has the detail screen send the encounter's identifiers.
     */
    Intent createTestResultDetailIntent(final PatientContext oPatientContext, final EncounterContext oEncounterContext, final Context oContext, final String sResultId, final String sTestResultName, final IOrganizationInfo oOrganizationInfo, final String sTitle, final String sActivityTitle, final boolean bLogEncounterCsn);
}
