package com.brivitra.patientengagement.core.component

import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.session.EncounterContext

/**
 * The component API for the Checklist component.
 */
interface IChecklistComponentAPI : IComponentAPI {
    /**
     * Gets the access status of the Checklist component.
     *
     * @param encounterContext Contains the session whose access should be checked.
     * @return The access result for the Checklist component.
     */
    fun checkAccess(encounterContext: EncounterContext): ComponentAccessResult

    /**
     * Gets the checklist fragment for the specified context.
     *
     * @param encounterContext Contains the session and encounter whose checklist should be loaded.
     * @param activityTitle The value that should be displayed on the top nav bar if the user hasn't yet authenticated.
     * @param buttonStyle The style of button that should be rendered.
     * @return The fragment that displays the checklist for [encounterContext] if available.
     */
    fun getChecklistFragment(encounterContext: EncounterContext, activityTitle: String, buttonStyle: MyChartWebViewFragment.ButtonStyle): Fragment?

}
