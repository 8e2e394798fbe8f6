package com.brivitra.patientengagement.core.component.util

import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.SupportedFeature

/**
 * The access check of the component APIs that open a site's page: a signed-in patient of an organization, then the
 * feature's server feature and security point where it has them.
 */
fun patientAccess(patientContext: PatientContext?, securityPoint: String? = null,
                  serverFeature: SupportedFeature? = null): ComponentAccessResult {
    val patient = patientContext?.patient
    val organization = patientContext?.organization
    return when {
        patient == null || organization == null -> ComponentAccessResult.NOT_AUTHENTICATED
        serverFeature != null && !organization.isFeatureAvailable(serverFeature) -> ComponentAccessResult.MISSING_SERVER_UPDATE
        securityPoint != null && !patient.hasSecurityPoint(securityPoint) -> ComponentAccessResult.MISSING_SECURITY
        else -> ComponentAccessResult.ACCESS_ALLOWED
    }
}

/** [patientAccess] for a hospital stay, whose encounter must be there too. */
fun encounterAccess(encounterContext: EncounterContext?, securityPoint: String? = null,
                    serverFeature: SupportedFeature? = null): ComponentAccessResult =
    if (encounterContext?.encounter != null) patientAccess(encounterContext, securityPoint, serverFeature)
    else ComponentAccessResult.NOT_AUTHENTICATED

/**
 * The site's [page] for a hospital stay (its encounter's CSN and UCI after [parameters]), in a web view with a close
 * button, titled [title]; null without an encounter.
 */
fun encounterPageFragment(encounterContext: EncounterContext, page: String, title: String?,
                          manager: MyChartWebViewFragmentManager? = null,
                          parameters: List<Parameter> = emptyList()): MyChartWebViewFragment? {
    val encounter = encounterContext.encounter ?: return null
    val pageParameters = parameters + listOf(
        Parameter("NowEncounterCSN", encounter.identifier),
        Parameter("NowEncounterUCI", encounter.uniqueIdentifier)
    )
    val args = MyChartWebArgs(encounterContext, encounterContext, encounterContext, page, pageParameters)
    return MyChartWebViewFragment.newWebInstance(args, manager, title, MyChartWebViewFragment.ButtonStyle.CLOSE)
}
