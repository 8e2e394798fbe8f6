/*
 * A trampoline activity that opens a URL in a Custom Tab and then finishes. createIntent stores
 * the URL, the bar tint color from the given or current theme and the ephemeral-session flag as
 * extras. onCreate reads them back with the same keys, showing the server error instead when the
 * URL is missing or blank.
 */
package com.brivitra.patientengagement.core.mychartweb

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.UiUtils
import com.brivitra.patientengagement.core.utilities.WebUtils

class MyChartCustomTabActivity : AppCompatActivity() {
    private fun finishWithError() {
        UiUtils.showServerError(this)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val targetUrl = intent.getStringExtra(EXTRA_URL)?.takeIf { it.isNotBlank() } ?: return finishWithError()
        val customTabTheme = intent.getIntExtra(EXTRA_THEME, THEME_FALLBACK)
        val prefersEphemeralSession = intent.getBooleanExtra(EXTRA_EPHEMERAL_SESSION, false)
        WebUtils.openCustomTab(this, targetUrl, customTabTheme, prefersEphemeralSession)
        // No result is awaited here, unlike the Auth Tab activity, so the activity finishes as
        // soon as the tab has been requested.
        finish()
    }

    companion object {
        private const val EXTRA_URL = "targetUrl"
        private const val EXTRA_THEME = "customTabTheme"
        private const val EXTRA_EPHEMERAL_SESSION = "prefersEphemeralSession"

        /**
         * Default passed to getIntExtra when the theme extra is missing, since that call needs a
         * fallback int.
         */
        private const val THEME_FALLBACK = -1

        fun createIntent(context: Context, url: String?, theme: IPETheme?, prefersEphemeralSession: Boolean): Intent {
            val customTabTheme = (theme ?: PEThemeProvider.getTheme()).getBrandedColor(
                context,
                IPETheme.BrandedColor.BAR_TINT_COLOR
            )
            return Intent(context, MyChartCustomTabActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_THEME, customTabTheme)
                .putExtra(EXTRA_EPHEMERAL_SESSION, prefersEphemeralSession)
        }
    }
}
