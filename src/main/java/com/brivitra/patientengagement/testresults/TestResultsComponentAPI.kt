package com.brivitra.patientengagement.testresults

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI
import com.brivitra.patientengagement.core.component.util.encounterPageFragment
import com.brivitra.patientengagement.core.component.util.patientAccess
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.PatientContext

/**
 * Test results of a hospital stay (the bedside page's WB_RESULTS activity): the site's test results page (the app's
 * own results list, "labs") for the stay's encounter. Access asks for a signed-in patient of an organization with the
 * results list's security point (LABS, as BaseFeatureType.TEST_RESULTS_LIST).
 */
class TestResultsComponentAPI : ITestResultsComponentAPI {
    override fun getTestResultsAccess(oPatientContext: PatientContext?): ComponentAccessResult =
        patientAccess(oPatientContext, "LABS")

    override fun getTestResultsAccessStatus(oPatientContext: PatientContext?): ComponentAccessResult =
        getTestResultsAccess(oPatientContext)

    /**
     * The stay's results: the results page for the encounter (its CSN and UCI), in a web view titled as the caller
     * asks (the bedside page passes the activity's name here).
     */
    override fun createEncounterResultsFragment(oEncounterContext: EncounterContext, sTitle: String?, bLoadOnStart: Boolean): Fragment? =
        encounterPageFragment(oEncounterContext, DeepLinkFeatureIdentifier.TEST_RESULTS.featureString, sTitle)

    // Nothing in the app calls the others.
    override fun createTestResultsFragment(oPatientContext: PatientContext?, sTitle: String?): Fragment? = null

    override fun createEncounterTestResultsFragment(oEncounterContext: EncounterContext?, sTitle: String?): Fragment? = null

    // The names of the parameters the COVID status page puts on a result's link: a flag asking for one component,
    // that component's id, and the outside organization of the result. Nothing in the app reads the first two; the
    // organization is read as every link's h2g_org_id (DeepLink).
    override fun getComponentIdParamName(): String = "componentId"

    override fun getShowComponentParamName(): String = "showComponent"

    override fun getOrgIdParamName(): String = "h2g_org_id"

    override fun createTestResultDetailFragment(oPatientContext: PatientContext?, sResultId: String?, sExternalSystemId: String?): Fragment? = null

    override fun isTestResultVisible(oPatientContext: PatientContext?, sStatusFlag: String?): Boolean = false

    override fun buildTestResultsArgs(oPatientContext: PatientContext?, oContext: Context?, sLinkName: String?, oResultsList: List<*>?): Bundle? = null
}
