/*
 * Opens a URL in an Auth Tab from a short-lived activity and passes the redirect URI to the
 * authentication API as a prelogin deeplink. Callers build the intent with createIntent or launch,
 * which fix the bar tint color up front. onCreate reads the extras back and opens the tab, and
 * handleAuthResult ends the activity once a result arrives.
 */
package com.brivitra.patientengagement.core.mychartweb

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.auth.AuthTabIntent
import com.brivitra.patientengagement.core.component.util.getAuthenticationAPI
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.UiUtils
import com.brivitra.patientengagement.core.utilities.WebUtils

class MyChartAuthTabActivity : AppCompatActivity() {
    /**
     * The activity finishes in every case, even when the result has no URI or the deeplink handler
     * throws; a null authentication API means the URI is dropped.
     */
    private fun handleAuthResult(result: AuthTabIntent.AuthResult) {
        try {
            val targetUrl = result.resultUri ?: return
            getAuthenticationAPI()?.handlePreLoginDeeplink(this, targetUrl.toString())
        } finally {
            finish()
        }
    }

    private fun finishWithError() {
        UiUtils.showServerError(this)
        finish()
    }

    /**
     * Registered in a property initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val authLauncher: ActivityResultLauncher<Intent> =
        AuthTabIntent.registerActivityResultLauncher(this, ::handleAuthResult)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or blank URL shows the server error and finishes without opening a tab.
        val targetUrl = intent.getStringExtra(EXTRA_URL)?.takeIf { it.isNotBlank() } ?: return finishWithError()
        val customTabTheme = intent.getIntExtra(EXTRA_THEME, THEME_FALLBACK)
        val prefersEphemeralSession = intent.getBooleanExtra(EXTRA_EPHEMERAL_SESSION, false)
        WebUtils.openAuthTab(this, authLauncher, targetUrl, customTabTheme, prefersEphemeralSession)
    }

    companion object {
        private const val EXTRA_URL = "targetUrl"
        private const val EXTRA_THEME = "customTabTheme"
        private const val EXTRA_EPHEMERAL_SESSION = "prefersEphemeralSession"

        private const val THEME_FALLBACK = -1

        /**
         * The tint comes from the given theme, or from the provider's current theme when theme is
         * null; a null url is stored as is and rejected later in onCreate.
         */
        fun createIntent(context: Context, url: String?, theme: IPETheme?, prefersEphemeralSession: Boolean): Intent {
            val customTabTheme = (theme ?: PEThemeProvider.getTheme()).getBrandedColor(
                context,
                IPETheme.BrandedColor.BAR_TINT_COLOR
            )
            return Intent(context, MyChartAuthTabActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_THEME, customTabTheme)
                .putExtra(EXTRA_EPHEMERAL_SESSION, prefersEphemeralSession)
        }

        fun launch(context: Context, urlString: String, theme: IPETheme?, prefersEphemeralSession: Boolean) =
            context.startActivity(createIntent(context, urlString, theme, prefersEphemeralSession))
    }
}
