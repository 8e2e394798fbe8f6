package com.brivitra.patientengagement.continuingcare

import android.content.Context
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI
import com.brivitra.patientengagement.core.component.util.encounterAccess
import com.brivitra.patientengagement.core.component.util.encounterPageFragment
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.session.EncounterContext

/**
 * Continuing care of a hospital stay (the bedside page's WB_CONTINUINGCARE activity): the app's continuing care page
 * (the one its "continuingcare" link opens with the stay's CSN) for the stay's encounter. The app's continuing care
 * feature has no security point or server feature, so access asks for a signed-in patient of an organization and
 * the stay's encounter.
 */
class ContinuingCareComponentAPI : IContinuingCareComponentAPI {
    override fun checkEncounterAccess(encounterContext: EncounterContext?): ComponentAccessResult =
        encounterAccess(encounterContext)

    /** The stay's continuing care, titled as the caller asks (the bedside page passes the activity's name). */
    override fun createContinuingCareFragment(encounterContext: EncounterContext, context: Context?, title: String?): Fragment? =
        encounterPageFragment(encounterContext, DeepLinkFeatureIdentifier.CONTINUING_CARE.featureString, title)
}
