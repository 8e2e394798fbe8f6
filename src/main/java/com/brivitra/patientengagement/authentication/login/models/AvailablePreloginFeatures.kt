/*
 * Wraps the prelogin feature bit word from the login service and answers whether a given supported
 * feature is turned on. The Long is decoded once, on first use, into a set of
 * EpicServicesAvailablePrelogin flags by that enum's companion toEnumSet. Each supported feature
 * is then checked against the flag of the same name.
 */
package com.brivitra.patientengagement.authentication.login.models

import java.util.EnumSet

/**
 * Class to hold the available prelogin features from the web service and check for prelogin features with a
 * [com.brivitra.patientengagement.authentication.login.models.SupportedPreloginFeatures].
 */
class AvailablePreloginFeatures(val preloginFeatures: Long) {
    /**
     * The delegate field is transient, so Gson and Java serialization skip the cached set and keep
     * only preloginFeatures.
     */
    @delegate:Transient
    val availablePreloginFeatures: EnumSet<EpicServicesAvailablePrelogin> by lazy {
        EpicServicesAvailablePrelogin.toEnumSet(preloginFeatures)
    }

    /**
     * Check that a [feature] is available.
     */
    fun isPreloginFeatureAvailable(feature: SupportedPreloginFeatures): Boolean {
        // There is no else branch, so adding an entry to SupportedPreloginFeatures fails
        // compilation until it gets a branch here. Example: preloginFeatures 0x5 sets CENTRAL_ON
        // and PASSKEY_LOGIN_ENABLED, so asking for MYCHART_CENTRAL returns false.
        return when (feature) {
            // UNKNOWN has no bit of its own, so it is never available.
            SupportedPreloginFeatures.UNKNOWN ->
                false
            SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL_ON ->
                availablePreloginFeatures.contains(EpicServicesAvailablePrelogin.MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL_ON)
            SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL ->
                availablePreloginFeatures.contains(EpicServicesAvailablePrelogin.MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL)
            SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_PASSKEY_LOGIN_ENABLED ->
                availablePreloginFeatures.contains(EpicServicesAvailablePrelogin.MYCHART_EPIC_PRELOGIN_MYCHART_PASSKEY_LOGIN_ENABLED)
            SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_COMBINED_RECOVERY ->
                availablePreloginFeatures.contains(EpicServicesAvailablePrelogin.MYCHART_EPIC_PRELOGIN_MYCHART_COMBINED_RECOVERY)
            SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_USE_SYSTEM_WEBVIEWS_FOR_EXTERNAL_SSO ->
                availablePreloginFeatures.contains(EpicServicesAvailablePrelogin.MYCHART_EPIC_PRELOGIN_USE_SYSTEM_WEBVIEWS_FOR_EXTERNAL_SSO)
            SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MOBILE_PASSTHROUGH ->
                availablePreloginFeatures.contains(EpicServicesAvailablePrelogin.MYCHART_EPIC_PRELOGIN_MOBILE_PASSTHROUGH)
            SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_ID_VERIFICATION_OPENID_PROVIDER_CONFIGURED ->
                availablePreloginFeatures.contains(EpicServicesAvailablePrelogin.MYCHART_EPIC_PRELOGIN_ID_VERIFICATION_OPENID_PROVIDER_CONFIGURED)
        }
    }
}
