/*
 * Declares the medication access checks, one on a PatientContext and one on an EncounterContext,
 * and two ways to build an encounter's medication screen: a plain Fragment or a
 * MyChartWebViewFragment, each with a title.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The component API of medications.
 */
public interface IMedicationsComponentAPI extends IComponentAPI {

    ComponentAccessResult checkMedicationsAccess(PatientContext context);

    ComponentAccessResult checkMedicationsEncounterAccess(EncounterContext context);

    Fragment createMedicationsEncounterFragment(EncounterContext context, String title);

    MyChartWebViewFragment createMedicationsWebFragment(EncounterContext context, String title);
}
