/*
 * Declares a questionnaires component: access and status checks for a patient, a single
 * questionnaire or an encounter, fragment factories for each of those views, and builders that
 * turn a list of questionnaires into MyChartWebArgs.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.ArrayList;

public interface IQuestionnairesComponentAPI extends IComponentAPI {
    // Methods which will support retrieving data
    ComponentAccessResult getQuestionnairesAccess(final PatientContext oPatientContext);
    /**
     * Narrows the access check to one questionnaire identified by its deployment key, the same key
     * that createQuestionnaireFragment takes.
     */
    ComponentAccessResult getQuestionnairesAccessFor(final PatientContext oPatientContext, final String sDeploymentKey);
    ComponentAccessResult getQuestionnairesStatus(final PatientContext oPatientContext);
    Fragment createQuestionnairesFragment(final PatientContext oPatientContext, final Context oContext);
    Fragment createQuestionnaireFragment(final PatientContext oPatientContext, final Context oContext, final String sDeploymentKey);
    Fragment createEncounterQuestionnaireFragment(final EncounterContext oEncounterContext, final Context oContext, final String sTitle);

    ComponentAccessResult getEncounterQuestionnaireAccess(final EncounterContext oEncounterContext);
    /**
     * Both builders take the same raw ArrayList of questionnaires, whose element type is
     * unchecked, and return MyChartWebArgs from separate methods.
     */
    MyChartWebArgs buildQuestionnaireArgs(final PatientContext oPatientContext, final ArrayList oQuestionnaires);
    MyChartWebArgs buildQuestionnaireUrlArgs(final PatientContext oPatientContext, final ArrayList oQuestionnaires);
}
