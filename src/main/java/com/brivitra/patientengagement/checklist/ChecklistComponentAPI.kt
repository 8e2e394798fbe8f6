package com.brivitra.patientengagement.checklist

import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IChecklistComponentAPI
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.core.session.EncounterContext
import java.util.Locale

class ChecklistComponentAPI : IChecklistComponentAPI {
    companion object {}

    override fun checkAccess(encounterContext: EncounterContext): ComponentAccessResult {
        val organization = encounterContext.organization
        // Both a patient and an organization are required. If either is missing, the result is
        // NOT_AUTHENTICATED rather than a separate denial value.
        return if (encounterContext.patient != null && organization != null) {
            ComponentAccessResult.ACCESS_ALLOWED
        } else {
            ComponentAccessResult.NOT_AUTHENTICATED
        }
    }

    /**
     * Gets the checklist fragment for the specified context.
     *
     * @param encounterContext Contains the session and encounter whose checklist should be loaded.
     * @param activityTitle The value that should be displayed on the top nav bar if the user hasn't yet authenticated.
     * @param buttonStyle The style of button that should be rendered.
     * @return The fragment that displays the checklist for [encounterContext] if available.
     */
    override fun getChecklistFragment(encounterContext: EncounterContext, activityTitle: String, buttonStyle: MyChartWebViewFragment.ButtonStyle): Fragment? {
        // With no encounter there is no checklist to load, so the caller gets null instead of a
        // fragment.
        val encounter = encounterContext.encounter ?: return null
        val queryParams = mutableListOf<Parameter>()
        // Parameter names are lowercased with Locale.ROOT so the key does not change with the
        // device locale. Under a Turkish locale, for example, "I" would lowercase to a dotless i.
        queryParams.add(Parameter("NowEncounterCSN".lowercase(Locale.ROOT), encounter.identifier))
        queryParams.add(Parameter("NowEncounterUCI".lowercase(Locale.ROOT), encounter.uniqueIdentifier))

        val args = MyChartWebArgs(encounterContext, encounterContext, encounterContext, "checklist", queryParams)
        val manager = ChecklistWebViewFragmentManager.create(encounterContext)
        return MyChartWebViewFragment.newWebInstance(args, manager, activityTitle, buttonStyle)
    }
}
