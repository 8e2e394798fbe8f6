package com.brivitra.patientengagement.education

import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IEducationComponentAPI
import com.brivitra.patientengagement.core.component.util.encounterAccess
import com.brivitra.patientengagement.core.component.util.encounterPageFragment
import com.brivitra.patientengagement.core.component.util.patientAccess
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.education.views.EducationWebViewFragmentManager

/**
 * Patient education of a hospital stay (the bedside page's WB_EDUCATION activity): the app's education page for the
 * stay's encounter, handled by the education web view manager. Access asks for a signed-in patient of an organization
 * whose server offers education (as BaseFeatureType.EDUCATION).
 */
class EducationComponentAPI : IEducationComponentAPI {
    override fun checkEducationAccess(patientContext: PatientContext?): ComponentAccessResult =
        patientAccess(patientContext, serverFeature = SupportedFeature.EDUCATION)

    override fun checkEducationEncounterAccess(encounterContext: EncounterContext?): ComponentAccessResult =
        encounterAccess(encounterContext, serverFeature = SupportedFeature.EDUCATION)

    /**
     * The stay's education, titled as the caller asks (the bedside page passes the activity's name); the page shows its
     * header as [showHeader] asks, sent as the bedside after visit summary sends it (BedsideAvsFragment).
     */
    override fun createEducationEncounterFragment(encounterContext: EncounterContext, title: String?, showHeader: Boolean): Fragment? =
        encounterPageFragment(encounterContext, DeepLinkFeatureIdentifier.EDUCATION.featureString, title,
            EducationWebViewFragmentManager(encounterContext), listOf(Parameter("showHeader", "$showHeader")))
}
