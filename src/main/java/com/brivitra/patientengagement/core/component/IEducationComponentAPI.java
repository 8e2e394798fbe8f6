/*
 * Declares the education access checks, one on a PatientContext and one on an EncounterContext,
 * each returning a ComponentAccessResult, and a factory for an encounter's education Fragment with
 * a title and a header flag.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The component API of patient education.
 */
public interface IEducationComponentAPI extends IComponentAPI {

    ComponentAccessResult checkEducationAccess(PatientContext patientContext);

    ComponentAccessResult checkEducationEncounterAccess(EncounterContext encounterContext);

    Fragment createEducationEncounterFragment(EncounterContext encounterContext, String title, boolean showHeader);
}
