/*
 * Implements the visits component's entry points: deep-link checks, access checks, and builders
 * for fragments and launch bundles. Each access check returns the first failing
 * ComponentAccessResult in a fixed order: a missing organization or patient, then a server
 * feature, then security points. A deep link counts as external when it contains any of three
 * markers. canOpenDeepLinkForPatient combines the patient access check with a rule that an
 * external link must carry a pageMode query value. Only createEncounterFragment is gated by an
 * access check; the other builders always return a fragment or bundle.
 */
package com.brivitra.patientengagement.visits

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IVisitsComponentAPI
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.core.pdfviewer.PEPdfLoaderFragment
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.visits.fragments.BedsideAvsFragment

class VisitsComponentAPI: IVisitsComponentAPI {

    companion object {}

    override fun getExternalParamName(): String {
        return "isExternal"
    }

    /**
     * The same literal "pageMode" is read from the deep link in canOpenDeepLinkForPatient.
     */
    override fun getPageModeParamName(): String {
        return "pageMode"
    }

    override fun canOpenDeepLink(deepLinkUrl: String?): Boolean {
        deepLinkUrl?.let {
            return (it.contains("h2g_org_id") || it.contains("eorgid") || it.contains("isExternal"))
        }
        return false
    }

    override fun canOpenDeepLinkForPatient(patientContext: PatientContext?,
                                           deepLinkUrl: String?): Boolean {
        // Denied patient access returns false whatever the link is. If access is allowed, a
        // non-external link is accepted, and an external link needs a non-empty pageMode:
        // "...?isExternal=1&pageMode=2" passes, but "...?isExternal=1" fails.
        val isExternalLink = canOpenDeepLink(deepLinkUrl)
        val patientAllowed = isPatientAllowedToAccessFeature(patientContext)
        if (patientAllowed != ComponentAccessResult.ACCESS_ALLOWED) {
            return false
        }
        // External links can only be opened when they carry a page mode.
        return if (isExternalLink) !StringUtils.isNullOrEmpty(Uri.parse(deepLinkUrl).getQueryParameter("pageMode")) else true
    }

    /**
     * A missing organization or patient gives NOT_AUTHENTICATED before the VISITSUMMARY security
     * point is checked.
     */
    override fun checkEncounterAccess(encounterContext: EncounterContext): ComponentAccessResult {
        encounterContext.organization ?: return ComponentAccessResult.NOT_AUTHENTICATED
        val patient = encounterContext.patient ?: return ComponentAccessResult.NOT_AUTHENTICATED
        if (!patient.hasSecurityPoint("VISITSUMMARY")) {
            return ComponentAccessResult.MISSING_SECURITY
        }

        return ComponentAccessResult.ACCESS_ALLOWED
    }

    /**
     * Returns null when the context or its encounter is null, or when the detail access check
     * fails. The inner return leaves the whole function, not only the let block. Otherwise it
     * opens the "visitnotes" page with the encounter identifier as "csn".
     */
    override fun createEncounterFragment(encounterContext: EncounterContext?, activityTitle: String?): Fragment? {
        return encounterContext?.encounter?.let {
            if (checkEncounterDetailAccess(encounterContext) != ComponentAccessResult.ACCESS_ALLOWED) {
                return null
            }

            val parameters = ArrayList<Parameter>().apply {
                add(Parameter("csn", it.identifier))
            }

            MyChartWebViewFragment.newWebInstance(MyChartWebArgs(encounterContext, encounterContext, encounterContext, "visitnotes", parameters),
                    null,
                    activityTitle,
                    MyChartWebViewFragment.ButtonStyle.CLOSE)
        }
    }

    /**
     * The deny point is checked first, so a patient who has both DENYBEDSIDECLINICALNOTES and
     * NOTESHARING is still refused with MISSING_SECURITY.
     */
    override fun checkEncounterDetailAccess(encounterContext: EncounterContext): ComponentAccessResult {
        encounterContext.organization ?: return ComponentAccessResult.NOT_AUTHENTICATED
        val patient = encounterContext.patient ?: return ComponentAccessResult.NOT_AUTHENTICATED

        if (patient.hasSecurityPoint("DENYBEDSIDECLINICALNOTES")) {
            return ComponentAccessResult.MISSING_SECURITY
        }

        if (!patient.hasSecurityPoint("NOTESHARING")) {
            return ComponentAccessResult.MISSING_SECURITY
        }

        return ComponentAccessResult.ACCESS_ALLOWED
    }

    /**
     * No access check is made here; BedsideAvsFragment does its own loading and error handling.
     */
    override fun createEncounterFragmentWithHeader(encounterContext: EncounterContext,
                                                   showHeader: Boolean,
                                                   activityTitle: String?)
    : Fragment {
        return BedsideAvsFragment.newInstance(
                encounterContext,
                showHeader,
                activityTitle
        )
    }

    override fun createVisitsFragment(
            patientContext: PatientContext,
            activityTitle: String?
    ) : Fragment {
        // The final true asks the web fragment to refresh, matching the refresh flag set in
        // buildLaunchArguments.
        return MyChartWebViewFragment.newWebInstanceWithRefresh(
                MyChartWebArgs(patientContext, patientContext, "visitsummary", null),
                null,
                activityTitle,
                MyChartWebViewFragment.ButtonStyle.CLOSE,
                true
        )
    }

    override fun createDcsVisitFragment(patientContext: PatientContext?, dcsID: String, orgID: String?): Fragment {
        val callback = AfterVisitPdfLoaderHandler()
        // The last two arguments take the positions that BedsideAvsFragment fills with the
        // snapshot title and activity title; here both are left empty.
        return PEPdfLoaderFragment.newInstance(patientContext,
                dcsID,
                orgID,
                callback,
                "",
                "")
    }

    override fun buildLaunchArguments(patientContext: PatientContext,
                                      context: Context,
                                      activityTitle: String?,
                                      encodedParameters: List<Parameter>
    ) : Bundle {
        // Holds the same setup as createVisitsFragment: the "visitsummary" page, a CLOSE button,
        // refresh enabled and the title. It also carries the caller's encoded parameters, so a
        // launch can be built without a fragment instance.
        return Bundle().apply {
            putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS",
                    MyChartWebArgs(patientContext, patientContext, "visitsummary", encodedParameters))
            putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.value)
            putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true)
            putString("MyChartWebViewFragment.KEY_TITLE", activityTitle)
        }
    }

    /**
     * The feature check comes before the security point, so an organization without past visit
     * details gives MISSING_SERVER_UPDATE even when the patient also lacks PASTVISITDETAILS.
     */
    private fun isPatientAllowedToAccessFeature(patientContext: PatientContext?) : ComponentAccessResult {
        if (patientContext == null || patientContext.organization == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED
        }

        val patient = patientContext.patient ?: return ComponentAccessResult.NOT_AUTHENTICATED
        val org = patientContext.organization ?: return ComponentAccessResult.NOT_AUTHENTICATED

        if (!org.isFeatureAvailable(SupportedFeature.MO_PAST_VISIT_DETAILS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE
        }

        if (!patient.hasSecurityPoint("PASTVISITDETAILS")) {
            return ComponentAccessResult.MISSING_SECURITY
        }

        return ComponentAccessResult.ACCESS_ALLOWED
    }

}
