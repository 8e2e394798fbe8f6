package com.brivitra.patientengagement.core.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.auth.AuthTabColorSchemeParams
import androidx.browser.auth.AuthTabIntent
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider

/**
 * Helper methods for opening URLs in custom tabs or in an external browser.
 */
internal object WebUtils {

    private fun buildAuthTabIntent(barTintColor: Int, prefersEphemeralSession: Boolean): AuthTabIntent {
        val colorScheme = AuthTabColorSchemeParams.Builder().setToolbarColor(barTintColor).build()
        return AuthTabIntent.Builder().setDefaultColorSchemeParams(colorScheme).setEphemeralBrowsingEnabled(prefersEphemeralSession).build()
    }

    private fun buildCustomTabsIntent(barTintColor: Int, prefersEphemeralSession: Boolean): CustomTabsIntent {
        val colorSchemeParams = CustomTabColorSchemeParams.Builder().setToolbarColor(barTintColor).build()
        return CustomTabsIntent.Builder().setDefaultColorSchemeParams(colorSchemeParams).setEphemeralBrowsingEnabled(prefersEphemeralSession).setShowTitle(true).setUrlBarHidingEnabled(false).setInstantAppsEnabled(false).setBookmarksButtonEnabled(false).setDownloadButtonEnabled(false).build()
    }

    /**
     * Open [urlString] in an in app browser (Chrome Custom Tab) with Auth Tab theming
     */
    @JvmStatic
    internal fun openAuthTab(context: Context, launcher: androidx.activity.result.ActivityResultLauncher<Intent>, urlString: String, barTintColor: Int, prefersEphemeralSession: Boolean) {
        // The context must be the AppCompatActivity the tab is launched from
        if (!context.registerCustomTabsListener()) return
        // Throws Error, not an Exception, when the application API is absent or returns no device
        // token. The token is passed as the launch scheme along with the URL.
        val scheme = (getApplicationAPI()?.getLaunchScheme(context)
            ?: throw Error("Invalid Configuration. Unable to get launch scheme"))
        buildAuthTabIntent(barTintColor, prefersEphemeralSession).launch(launcher, Uri.parse(urlString), scheme)
    }

    @JvmStatic
    fun tryOpenExternalBrowser(activity: Activity, urlString: String?): Boolean {
        // A null or blank URL returns false without showing a toast.
        return urlString?.takeUnless { it.isBlank() }?.let { url ->
            IntentUtil.createViewIntent(url)?.apply {
                // The browser starts in its own task rather than on top of this app's back stack.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK

                // The returns inside these inline lambdas exit tryOpenExternalBrowser itself. A
                // launch failure, such as no app handling the intent, shows a toast and yields
                // false.
                runCatching {
                    activity.startActivity(this)
                }.onFailure {
                    Toast.makeText(activity, R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show()
                    return false
                }
                return true
            }
            // Reached only when no browser intent could be built.
            return false
        } ?: false
    }

    /**
     * Open [urlString] in an in app browser (Chrome Custom Tab) with PrairieTheme theming
     * @see [openCustomTab]
     * @see [openUrlWithOptions]
     */
    @JvmStatic
    fun openUrl(context: Context, urlString: String) {
        // Uses the current PEThemeProvider theme and a non-ephemeral session.
        openUrlWithOptions(context, urlString)
    }

    /**
     * Open [urlString] in an in app browser (Chrome Custom Tab)
     * @param barTintColor: The toolbar color passed through to the custom tab's color scheme.
     * @param prefersEphemeralSession: Whether the custom tab should use an ephemeral browsing session.
     * @see [openUrl]
     * @see [openUrlWithOptions]
     */
    @JvmStatic
    fun openCustomTab(context: Context, urlString: String, barTintColor: Int, prefersEphemeralSession: Boolean) {
        // The context must be the AppCompatActivity the tab is launched from
        if (!context.registerCustomTabsListener()) return

        val customTabsIntent = buildCustomTabsIntent(barTintColor, prefersEphemeralSession)

        // CLEAR_TOP finishes the activities stacked above an existing matching activity instead of
        // starting a second copy.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        customTabsIntent.launchUrl(context, Uri.parse(urlString))
    }

    /**
     * Opens a URL with configurable appearance options.
     *
     * This function allows opening a URL using a default theme or a custom theme
     * and offers the option to indicate a preference for an ephemeral session.
     *
     * @param context The [Context] used to open the URL.
     * @param urlString The URL to be opened.
     * @param overrideTheme The theme to override the default theme.
     * @param prefersEphemeralSession A boolean indicating whether an ephemeral session is preferred.
     */
    @JvmStatic
    fun openUrlWithOptions(
        context: Context, urlString: String,
        overrideTheme: IPETheme = PEThemeProvider.getTheme(), prefersEphemeralSession: Boolean = false,
    ) {
        openCustomTab(context, urlString, overrideTheme.getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR), prefersEphemeralSession)
    }

    /**
     * Returns false for any other Context, so callers open nothing and report no error. Each
     * successful call adds another listener to the activity's lifecycle.
     */
    private fun Context.registerCustomTabsListener(): Boolean {
        if (this !is AppCompatActivity) return false
        lifecycle.addObserver(WebUtil.CustomTabsListener())
        // The privacy screen is turned on before the tab is shown.
        DeviceUtil.setIsPrivacyScreenEnabled(true)
        return true
    }
}
