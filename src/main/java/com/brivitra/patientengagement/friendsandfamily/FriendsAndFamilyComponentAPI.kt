/*
 * Serves the Friends & Family web screens: both access checks require an organization and a
 * patient in the encounter context. The two factories build MyChart web fragments for the
 * friendsandfamilyupdates and friendsandfamilyaccess pages. Each fragment is paired with its own
 * fragment manager, which receives the same encounter context.
 */
package com.brivitra.patientengagement.friendsandfamily

import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IFriendsAndFamilyComponentAPI
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.core.session.EncounterContext
import java.util.ArrayList

class FriendsAndFamilyComponentAPI : IFriendsAndFamilyComponentAPI {

    companion object {}

    override fun checkAccess(encounterContext: EncounterContext): ComponentAccessResult {
        // No encounter is needed to pass this check; only organization and patient are checked.
        return if (encounterContext.organization == null || encounterContext.patient == null) {
            ComponentAccessResult.NOT_AUTHENTICATED
        } else {
            ComponentAccessResult.ACCESS_ALLOWED
        }
    }

    override fun getFriendsAndFamilyFragment(
                encounterContext: EncounterContext,
                activityTitle: String,
                buttonStyle: MyChartWebViewFragment.ButtonStyle
            ): Fragment? {
        val encounter = encounterContext.encounter

        // Returns null when there is no encounter, since the page needs the encounter's identifier
        // as its csn parameter.
        return encounter?.let {
            val params = ArrayList<Parameter>().apply {
                add(Parameter("csn", it.identifier))
            }

            // The encounter context is passed for all three leading MyChartWebArgs arguments.
            MyChartWebViewFragment.newWebInstance(
                MyChartWebArgs(encounterContext,
                    encounterContext,
                    encounterContext,
                    "friendsandfamilyupdates",
                    params),
                FriendsUpdatesWebViewManager.newInstance(encounterContext),
                activityTitle,
                buttonStyle
            )
        }
    }

    override fun getFriendsAndFamilyPanelFragment(
                encounterContext: EncounterContext,
                activityTitle: String,
                buttonStyle: MyChartWebViewFragment.ButtonStyle
            ): Fragment {
        // Unlike the updates fragment, this page needs no encounter and passes no parameters, so
        // it never returns null.
        return MyChartWebViewFragment.newWebInstance(
            MyChartWebArgs(
                encounterContext,
                encounterContext,
                encounterContext,
                "friendsandfamilyaccess",
                null
            ),
            ProxyAccessWebViewManager.newInstance(encounterContext),
            activityTitle,
            buttonStyle
        )
    }

    override fun checkProxyAccess(encounterContext: EncounterContext): ComponentAccessResult {
        // Same rule as checkAccess: organization and patient must both be present.
        return if (encounterContext.organization == null || encounterContext.patient == null) {
            ComponentAccessResult.NOT_AUTHENTICATED
        } else {
            ComponentAccessResult.ACCESS_ALLOWED
        }
    }
}
