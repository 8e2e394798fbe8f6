/*
 * Handles deep links natively instead of passing them to the web app, and reports each outcome as
 * a WPAPIDeepLinkExecuteResult. connectBluetoothDevice checks for an encrypted device id and opens
 * the device-link dialog. openDrivingDirections logs an audit entry, then starts the maps intent,
 * possibly after a consent dialog whose "allow always" choice is saved in shared preferences.
 * handleEppurlDeepLink takes the eppurl query parameter and either asks the user before opening it
 * in an external browser or opens it in a custom tab, depending on whether the current server
 * allows its host.
 */
package epic.mychart.android.library.springboard

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.FragmentActivity
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.core.compat.getParcelableArrayListCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.AuditUtil
import com.brivitra.patientengagement.core.utilities.DeviceUtil
import com.brivitra.patientengagement.core.utilities.nullIfTrue
import com.brivitra.patientengagement.core.utilities.IntentUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.WebUtil
import com.brivitra.patientengagement.core.utilities.WebUtils
import epic.mychart.android.library.R
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountLinker
import epic.mychart.android.library.general.AuditLogEntry
import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.timer.DeviceTimer
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.AuditLogger
import epic.mychart.android.library.webapp.Parameter

/**
 * Helper object for deep links that need to be handled via native code
 * instead of being passed to the web webapp.
 */
internal object DeepLinkHandler {
    /**
     * Matched against parameter names ignoring case, so "EPPURL" and "EppUrl" are both accepted.
     */
    private const val EPPURL = "eppurl"

    @JvmStatic
    fun connectBluetoothDevice(context: Context, deepLink: DeepLink): WPAPIDeepLinkExecuteResult {
        val deviceId = StringUtils.nullIfEmpty(deepLink.buildParams()["encryptedDeviceId"])
        // When the lookup yields null, no dialog is shown and the link is reported as a bad URL.
        if (deviceId == null) {
            return WPAPIDeepLinkExecuteResult.ExecuteFailedBadUrl
        }
        ExternalAccountLinker.showLinkDeviceDialog(
            context,
            deviceId,
            true,
            FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY
        )
        return WPAPIDeepLinkExecuteResult.ExecuteSuccess
    }

    /**
     * Requests Maps for driving directions.
     */
    @JvmStatic
    fun openDrivingDirections(context: Context, deepLink: DeepLink, intent: Intent): WPAPIDeepLinkExecuteResult {
        try {
            // The audit id falls back in order. A non-empty wprId on the link wins; otherwise a
            // non-empty encrypted account id is resolved to that person's identifier. If neither
            // applies, or the person is not found, the selected patient's accountId stays.
            var wprId: String = WPUser.getSelectedPatientOrNew().accountId
            if (!StringUtils.isNullOrEmpty(deepLink.getWprId())) {
                deepLink.getWprId()?.let { wprId = it }
            } else if (!StringUtils.isNullOrEmpty(deepLink.getEncryptedAccountId())) {
                WPUser.findPersonById(deepLink.getEncryptedAccountId())?.let { wprId = it.identifier }
            }

            AuditLogger.log(
                AuditLogEntry(
                    AuditUtil.LogType.DrivingDirections,
                    AuditUtil.CommandActionType.Get, "getting driving directions", wprId
                )
            )

            // Pins the intent to the Google Maps package only when it is installed; otherwise the
            // system picks a handler.
            if (IntentUtil.isGoogleMapsInstalled()) {
                intent.setPackage("com.google.android.apps.maps")
            }

            // Consent is read from the preferences file and key that showDrivingDirectionsConsent
            // writes. Only its "allow always" button stores true, so until then the dialog is
            // shown every time.
            if (WPUser.isFeatureAvailable(EpicServicesAvailable2024.DRIVING_DIRECTIONS_CONSENT_ENABLED)) {
                val sharedPref: SharedPreferences = context.getSharedPreferences("DRIVING_DIRECTIONS_CONSENT", Context.MODE_PRIVATE)
                if (sharedPref.getBoolean("DRIVING_DIRECTIONS_CONSENT", false)) context.startActivity(intent)
                else showDrivingDirectionsConsent(context, intent)
            } else {
                context.startActivity(intent)
            }

            // Success is returned even when only the consent dialog has been shown, before the
            // user chooses.
            return WPAPIDeepLinkExecuteResult.ExecuteSuccess
        } catch (anfe: ActivityNotFoundException) {
            // Reached when no activity can handle the maps intent. The user sees an alert, and the
            // caller gets ExecuteFailedUnsupported.
            AlertDialog.Builder(context)
                .setMessage(R.string.wp_futureappointment_directionsalert)
                .setPositiveButton(R.string.wp_generic_ok, null)
                .setTitle("")
                .create()
                .show()

            return WPAPIDeepLinkExecuteResult.ExecuteFailedUnsupported
        }
    }

    /**
     * Shows an alert dialog asking the user for consent
     * before opening driving directions.
     */
    private fun showDrivingDirectionsConsent(context: Context, intent: Intent) {
        // May be null, in which case the app display name passed into the second sentence is null.
        val applicationComponent: IApplicationComponentAPI? =
            ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)

        // The three buttons act as follows: allow once starts the intent without saving anything,
        // allow always saves consent and then starts it, and don't allow only dismisses.
        AlertDialog.Builder(context)
            .setTitle(R.string.wp_driving_directions_consent_popup_title)
            .setMessage(
                context.getString(R.string.wp_driving_directions_consent_popup_text_unknown_sentenceone) + "\n\n" +
                        context.getString(R.string.wp_driving_directions_consent_popup_text_unknown_sentencetwo, applicationComponent?.getAppDisplayName(context))
            )
            .setPositiveButton(R.string.wp_generic_allow_once) { _, _ ->
                context.startActivity(intent)
            }
            .setNegativeButton(R.string.wp_generic_allow_always) { _, _ ->
                val editor = context.getSharedPreferences("DRIVING_DIRECTIONS_CONSENT", Context.MODE_PRIVATE).edit()
                editor.putBoolean("DRIVING_DIRECTIONS_CONSENT", true)
                // apply writes in the background but updates the in-memory preferences at once, so
                // the next openDrivingDirections call already sees true.
                editor.apply()
                context.startActivity(intent)
            }
            .setNeutralButton(R.string.wp_generic_dont_allow) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Gets eppurl from parameters and either asks the user whether to open the url in an
     * external browser, or opens it in a custom tab.
     */
    @JvmStatic
    fun handleEppurlDeepLink(context: Context, intent: Intent?): WPAPIDeepLinkExecuteResult {
        // A null intent or a missing "queryparameters" extra leaves params null, and the method
        // falls through to ExecuteFailedUnknown.
        val params: ArrayList<Parameter>? = intent?.getParcelableArrayListCompat(
            "queryparameters", Parameter::class.java
        )

        // The first parameter named eppurl decides the result through the returns inside the loop;
        // any later ones are ignored.
        params?.let { params ->
            for (param in params) {
                if (EPPURL.equals(param.name, true)) {
                    val isHttpUrl = !StringUtils.isNullOrEmpty(param.value) && param.value.startsWith("http", true)
                    nullIfTrue(isHttpUrl)?.let {
                        return WPAPIDeepLinkExecuteResult.ExecuteFailedBadUrl
                    }

                    nullIfTrue(WebServer.currentServer != null)?.let {
                        return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown
                    }
                    val server = WebServer.currentServer!!

                    // The host is checked against the current server's allowedLocales. A
                    // disallowed host gets the browser prompt, and an allowed one opens in a
                    // custom tab.
                    if (!WebUtil.isAllowedHost(param.value, server.allowedLocales)) {

                        // The prompt needs supportFragmentManager, so other contexts cannot show
                        // it.
                        if (context !is FragmentActivity) {
                            return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown
                        }

                        //Prompt to open in browser
                        val appname = context.getString(R.string.app_name)
                        val fragment = AlertUtil.makeAlert(
                            context,
                            server.theme, "", context.getString(
                                R.string.wp_web_gotobrowser,
                                param.value,
                                appname
                            ), true
                        )

                        // The cast to Activity holds because the check above ensured context is a
                        // FragmentActivity.
                        val webcallback = DialogInterface.OnClickListener { dialog, which ->
                            WebUtils.tryOpenExternalBrowser(
                                context as Activity,
                                param.value
                            )
                            dialog.dismiss()
                        }

                        val cancelcallback =
                            DialogInterface.OnClickListener { dialog, which ->
                                dialog.dismiss()
                            }

                        fragment.setPositiveButton(
                            context.getString(R.string.wp_web_yes),
                            webcallback
                        )
                        fragment.setNegativeButton(
                            context.getString(R.string.wp_web_no),
                            cancelcallback
                        )

                        // Showing the dialog does not block, so ExecuteSuccess is returned before
                        // the user answers.
                        fragment.show(
                            context.supportFragmentManager,
                            null
                        )
                    } else {
                        // The toolbar takes the theme's bar tint only when a current theme exists;
                        // otherwise the custom tab keeps its default colours.
                        val intentBuilder = CustomTabsIntent.Builder()
                        ContextProvider.getCurrentTheme()
                            ?.let { theme ->
                                val customTabsIntent = CustomTabColorSchemeParams.Builder()
                                customTabsIntent.setToolbarColor(
                                    theme.getBrandedColor(
                                        context, IPETheme.BrandedColor.BAR_TINT_COLOR
                                    )
                                )
                                intentBuilder.setDefaultColorSchemeParams(customTabsIntent.build())
                            }
                        intentBuilder.setBookmarksButtonEnabled(false)
                        intentBuilder.setDownloadButtonEnabled(false)
                        intentBuilder.setShowTitle(true)

                        val customTabsIntent = intentBuilder.build()

                        // Both are set before the tab is launched, so they are already in effect
                        // when the app goes to the background.
                        DeviceUtil.setLaunchingExternalBrowser(true)
                        DeviceTimer.pause()
                        val uri = Uri.parse(param.value)
                        // Assigning flags replaces any flags the builder put on the intent,
                        // leaving only NO_HISTORY and CLEAR_TOP.
                        customTabsIntent.intent.flags = (
                            Intent.FLAG_ACTIVITY_NO_HISTORY
                                or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                        // These extras are added on top of the builder's own bookmark and download
                        // settings, for browsers that read them directly.
                        customTabsIntent.intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_STAR_BUTTON", true)
                        customTabsIntent.intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON", true)
                        customTabsIntent.launchUrl(context, uri)
                    }
                    return WPAPIDeepLinkExecuteResult.ExecuteSuccess
                }
            }
        }

        // Reached when there are no parameters or none is named eppurl.
        return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown
    }
}
