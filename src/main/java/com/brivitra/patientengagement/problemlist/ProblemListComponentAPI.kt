package com.brivitra.patientengagement.problemlist

import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IProblemListComponentAPI
import com.brivitra.patientengagement.core.component.util.encounterAccess
import com.brivitra.patientengagement.core.component.util.encounterPageFragment
import com.brivitra.patientengagement.core.component.util.patientAccess
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.PatientContext
import epic.mychart.android.library.healthsummary.HealthSummaryType

/**
 * Problems of a patient and of a hospital stay (the bedside header's problems button): the app's health issues page
 * (the health summary page on its health issues tab, as the app's "healthissues" link opens it), for the stay's
 * encounter where the stay asks. Access asks for a signed-in patient of an organization with the health issues
 * security point (HEALTHISSUES, as BaseFeatureType.HEALTH_ISSUES).
 */
class ProblemListComponentAPI : IProblemListComponentAPI {
    override fun getProblemListAccess(oPatientContext: PatientContext?): ComponentAccessResult =
        patientAccess(oPatientContext, "HEALTHISSUES")

    override fun getEncounterProblemAccess(oEncounterContext: EncounterContext?): ComponentAccessResult =
        encounterAccess(oEncounterContext, "HEALTHISSUES")

    /** The patient's health issues, in a web view titled as the caller asks. */
    override fun createProblemListFragment(oEncounterContext: EncounterContext, sTitle: String?): Fragment? {
        val args = MyChartWebArgs(oEncounterContext, oEncounterContext, oEncounterContext, healthSummaryPage, listOf(healthIssuesTab))
        return MyChartWebViewFragment.newWebInstance(args, null, sTitle, MyChartWebViewFragment.ButtonStyle.CLOSE)
    }

    /** The stay's problems: the health issues page for the encounter (its CSN and UCI). */
    override fun createEncounterProblemFragment(oEncounterContext: EncounterContext, sTitle: String?): Fragment? =
        encounterPageFragment(oEncounterContext, healthSummaryPage, sTitle, parameters = listOf(healthIssuesTab))

    private val healthSummaryPage = DeepLinkFeatureIdentifier.HEALTH_SUMMARY.featureString
    private val healthIssuesTab = Parameter("tab", HealthSummaryType.HealthIssues.urlQueryParameter)
}
