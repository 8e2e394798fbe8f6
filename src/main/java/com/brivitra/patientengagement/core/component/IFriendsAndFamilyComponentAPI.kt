package com.brivitra.patientengagement.core.component

import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.session.EncounterContext

/**
 * Proxy access is reported by checkProxyAccess, separately from checkAccess. Nothing here links
 * the two results, so one does not imply the other. The full and panel fragment getters take the
 * same title and button style. Each may return null when nothing can be shown for the given
 * context.
 */
interface IFriendsAndFamilyComponentAPI : IComponentAPI {
    /**
     * Gets the access status of Friends and Family.
     *
     * @param encounterContext Contains the session whose access should be checked.
     * @return The access result for Friends and Family.
     */
    fun checkAccess(encounterContext: EncounterContext): ComponentAccessResult

    /**
     * Gets the friends and family fragment for the specified context.
     *
     * @param encounterContext Contains the session and encounter whose friends and family should be loaded.
     * @param activityTitle The value that should be displayed on the top nav bar if the user hasn't yet authenticated.
     * @param buttonStyle The style of button that should be rendered.
     * @return The fragment that displays friends and family for [encounterContext] if available.
     */
    fun getFriendsAndFamilyFragment(encounterContext: EncounterContext, activityTitle: String, buttonStyle: MyChartWebViewFragment.ButtonStyle): Fragment?

    /**
     * Gets the friends and family panel fragment for the specified context.
     *
     * @param encounterContext Contains the session and encounter whose friends and family should be loaded.
     * @param activityTitle The value that should be displayed on the top nav bar if the user hasn't yet authenticated.
     * @param buttonStyle The style of button that should be rendered.
     * @return The fragment that displays the friends and family panel for [encounterContext] if available.
     */
    fun getFriendsAndFamilyPanelFragment(encounterContext: EncounterContext, activityTitle: String, buttonStyle: MyChartWebViewFragment.ButtonStyle): Fragment?

    /**
     * Gets the access status of Friends and Family for proxies.
     *
     * @param encounterContext Contains the session whose access should be checked.
     * @return The access result for Friends and Family for proxies.
     */
    fun checkProxyAccess(encounterContext: EncounterContext): ComponentAccessResult

}
