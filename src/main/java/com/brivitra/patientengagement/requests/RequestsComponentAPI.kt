package com.brivitra.patientengagement.requests

import android.content.Context
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IRequestsComponentAPI
import com.brivitra.patientengagement.core.component.util.encounterAccess
import com.brivitra.patientengagement.core.component.util.encounterPageFragment
import com.brivitra.patientengagement.core.session.EncounterContext

/**
 * Requests of a hospital stay (the bedside page's WB_REQUESTS activity): the site's bedside requests page for the
 * stay's encounter. Requests have no feature of their own in the app (no security point, no server feature), so
 * access asks for a signed-in patient of an organization and the stay's encounter.
 */
class RequestsComponentAPI : IRequestsComponentAPI {
    override fun getRequestsAccess(oEncounterContext: EncounterContext?): ComponentAccessResult =
        encounterAccess(oEncounterContext)

    /**
     * The stay's requests, titled by the third argument: the bedside page passes the activity's name there, although
     * the interface calls it sOrderIds.
     */
    override fun createRequestsFragment(oEncounterContext: EncounterContext, oContext: Context?, sOrderIds: String?): Fragment? =
        encounterPageFragment(oEncounterContext, "bedside-requests", sOrderIds)
}
