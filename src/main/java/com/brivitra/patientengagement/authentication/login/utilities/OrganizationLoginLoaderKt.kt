/*
 * Rebuilds an OrganizationLogin's login-screen state from either a remotely fetched response or a
 * localized XML configuration file, and can apply a theme or clear everything. Both applyConfig
 * variants start by wiping all existing info, so each config replaces the previous one rather than
 * merging into it. The remote variant also writes prelogin, passkey and RTT settings onto the
 * phonebook entry. When that response carries theme data, it builds the theme through the MyChart
 * ref API.
 */
@file:JvmName("OrganizationLoginLoaderKt")

package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import com.brivitra.patientengagement.authentication.login.models.AvailablePreloginFeatures
import com.brivitra.patientengagement.authentication.login.models.BannerType
import com.brivitra.patientengagement.authentication.login.models.GetLoginInformationResponse
import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile
import com.brivitra.patientengagement.authentication.login.models.LoginTheme
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.models.SupportedPreloginFeatures
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.session.IPETheme

/*
    Apply the config retrieved remotely
 */
fun OrganizationLogin.applyConfig(context: Context, config: GetLoginInformationResponse, language: String) {
    // Because of this wipe, anything this config leaves out ends up empty instead of keeping the
    // value from an earlier load.
    clearOutAllInfo()

    config.banner?.let {
        it.shortText?.let { setInfoBannerShortText(it) }
        it.longText?.let { setInfoBannerLongText(it, true) }
        it.feature?.let { setInfoBannerFeature(it) }
        // The banner type is set whenever a banner object exists, even if it has no text or
        // feature.
        setBannerType(it.getBannerType())
    }

    config.features?.forEach { addLoginFeature(it) }
    config.methods?.forEach { addLoginMethod(it) }
    config.supportFeatures?.forEach { addSupportFeature(it) }

    // The feature set is replaced on each call, so the checks below see only this response's
    // prelogin features.
    preloginFeatures = AvailablePreloginFeatures(config.availablePreloginFeatures)
    val mychartCentralPreloginMyChartCentral = preloginFeatures?.isPreloginFeatureAvailable(SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL) ?: false
    val mychartCentralPreloginMyChartCentralOn = preloginFeatures?.isPreloginFeatureAvailable(SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL_ON) ?: false

    // The central config is copied only when the "on" feature is present and the plain central
    // feature is absent; with both present, the entry's prelogin config is left unchanged.
    if (mychartCentralPreloginMyChartCentralOn
        && !mychartCentralPreloginMyChartCentral
    ) {
        config.myChartCentralPreloginConfig?.let { phonebookEntry.setPreloginConfig(it) }
    }

    config.myChartPreloginConfig?.let {
        it.localPasskeyLoginUrl?.let { passkeyLoginUrl ->
            phonebookEntry.setLocalPasskeyLoginUrl(passkeyLoginUrl)
        }
    }

    config.rttSettings?.let { phonebookEntry.setRttSettings(it) }

    // If getMyChartRefAPI returns null, the theme steps are skipped without error.
    if (config.hasThemeData()) {
        config.themeSettings?.let { themeSettings ->
            getMyChartRefAPI()?.let { myChartApi ->
                val pesTheme = myChartApi.getMyChartTheme(language, themeSettings, "default", phonebookEntry.getOrganizationId(), phonebookEntry)
                // The same theme object goes onto the phonebook entry and, wrapped, into the login
                // theme.
                phonebookEntry.setTheme(pesTheme)
                setLoginTheme(LoginTheme(context, pesTheme))
                setBackgroundImageUrl(pesTheme.getBackgroundImageUrl())
            }
        }
    }
}

/**
 * Apply the XML config file
 */
fun OrganizationLogin.applyConfig(config: LoginConfigurationFile, language: String) {
    clearOutAllInfo()

    config.infoBanner?.let { infoBanner ->
        infoBanner.shortText?.let { setInfoBannerShortText(it.getString(language)) }
        infoBanner.longText?.let { setInfoBannerLongText(it.getString(language), false) }
        infoBanner.feature?.let { setInfoBannerFeature(LoginFeature(it, language)) }
        // The XML banner can only become WARNING or INFO.
        setBannerType(if (infoBanner.isWarningBanner()) BannerType.WARNING else BannerType.INFO)
    }

    // This variant sets only the banner, features and login methods; it leaves prelogin features
    // and the phonebook entry untouched.
    config.features?.features?.forEach { addLoginFeature(LoginFeature(it, language)) }
    config.loginMethods?.features?.forEach { addLoginMethod(LoginMethod(it, language)) }
}

/**
 * Applies the same login theme and background as the themed branch of the remote applyConfig, but
 * does not store the theme on the phonebook entry.
 */
fun OrganizationLogin.applyTheme(context: Context, theme: IPETheme) {
    setLoginTheme(LoginTheme(context, theme))
    setBackgroundImageUrl(theme.getBackgroundImageUrl())
}

fun OrganizationLogin.clearConfig() {
    clearOutAllInfo()
}
