package com.brivitra.patientengagement.questionnaires

import android.content.Context
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IQuestionnairesComponentAPI
import com.brivitra.patientengagement.core.component.util.encounterAccess
import com.brivitra.patientengagement.core.component.util.encounterPageFragment
import com.brivitra.patientengagement.core.component.util.patientAccess
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.PatientContext

/**
 * Questionnaires of a patient, and of a hospital stay (the bedside page's WB_QUESTIONNAIRES activity). The app's
 * questionnaires feature has no security point of its own, so access asks for a signed-in patient of an organization
 * (and, for a stay, its encounter), as the other bedside component APIs do.
 */
class QuestionnairesComponentAPI : IQuestionnairesComponentAPI {
    override fun getQuestionnairesAccess(oPatientContext: PatientContext?): ComponentAccessResult =
        patientAccess(oPatientContext)

    override fun getEncounterQuestionnaireAccess(oEncounterContext: EncounterContext?): ComponentAccessResult =
        encounterAccess(oEncounterContext)

    /**
     * The stay's questionnaires: the site's bedside questionnaires page for the encounter (its CSN and UCI), in a web
     * view titled as the caller asks (the bedside page passes the activity's name here).
     */
    override fun createEncounterQuestionnaireFragment(oEncounterContext: EncounterContext, oContext: Context?, sTitle: String?): Fragment? =
        encounterPageFragment(oEncounterContext, "bedside-questionnaires", sTitle)

    // Nothing in the app calls these.
    override fun getQuestionnairesAccessFor(oPatientContext: PatientContext?, sDeploymentKey: String?): ComponentAccessResult =
        getQuestionnairesAccess(oPatientContext)

    override fun getQuestionnairesStatus(oPatientContext: PatientContext?): ComponentAccessResult =
        getQuestionnairesAccess(oPatientContext)

    override fun createQuestionnairesFragment(oPatientContext: PatientContext?, oContext: Context?): Fragment? = null

    override fun createQuestionnaireFragment(oPatientContext: PatientContext?, oContext: Context?, sDeploymentKey: String?): Fragment? = null

    override fun buildQuestionnaireArgs(oPatientContext: PatientContext?, oQuestionnaires: java.util.ArrayList<*>?): MyChartWebArgs? = null

    override fun buildQuestionnaireUrlArgs(oPatientContext: PatientContext?, oQuestionnaires: java.util.ArrayList<*>?): MyChartWebArgs? = null
}
