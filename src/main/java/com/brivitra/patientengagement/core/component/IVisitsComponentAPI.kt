/*
 * Declares how a visits component checks deep links, builds visit, encounter and DCS visit
 * Fragments, checks encounter access and builds launch arguments. The parameter names it uses are
 * exposed through getExternalParamName and getPageModeParamName.
 */
package com.brivitra.patientengagement.core.component

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.PatientContext

interface IVisitsComponentAPI: IComponentAPI {
    /**
     * A null URL is accepted. The second check also takes an optional PatientContext.
     */
    fun canOpenDeepLink(deepLinkUrl: String?): Boolean
    fun canOpenDeepLinkForPatient(patientContext: PatientContext?, deepLinkUrl: String?): Boolean

    fun createVisitsFragment(patientContext: PatientContext, activityTitle: String?): Fragment
    /**
     * This can return null, unlike the other Fragment factories, so callers must handle a missing
     * Fragment.
     */
    fun createEncounterFragment(encounterContext: EncounterContext?, activityTitle: String?): Fragment?
    fun createEncounterFragmentWithHeader(encounterContext: EncounterContext, showHeader: Boolean, activityTitle: String?): Fragment
    fun createDcsVisitFragment(patientContext: PatientContext?, dcsID: String, orgID: String?): Fragment
    /**
     * This checks access to the encounter itself, while the next method checks access to its
     * detail. Both return a ComponentAccessResult.
     */
    fun checkEncounterAccess(encounterContext: EncounterContext): ComponentAccessResult
    fun checkEncounterDetailAccess(encounterContext: EncounterContext): ComponentAccessResult

    /**
     * The returned Bundle can be null, so a caller has to check it before using it to launch
     * anything.
     */
    fun buildLaunchArguments(patientContext: PatientContext, context: Context,
                                     activityTitle: String?, encodedParameters: List<Parameter>): Bundle?

    fun getExternalParamName(): String
    fun getPageModeParamName(): String
}
