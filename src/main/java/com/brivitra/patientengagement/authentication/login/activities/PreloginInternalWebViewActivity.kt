/*
 * Hosts a pre-login WebView screen that shows either a URL or inline HTML content inside a
 * PreloginInternalWebViewFragment. Callers build the Intent with one of the companion factory
 * methods, because the extra keys they fill are private. onCreate reads those extras through lazy
 * getters, creates or reuses the fragment, and applies the LoginTheme colors to the action bar and
 * system bars. The options menu shows a single item, either a tinted close icon or a colored login
 * label, and selecting it finishes the activity.
 */
package com.brivitra.patientengagement.authentication.login.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginTheme
import com.brivitra.patientengagement.core.compat.getSerializableExtraCompat
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.core.utilities.UiUtil

/**
 * Activity that displays HTML content from a URL inside an internal WebView.
 *
 * When preloginExtensibility is set to true, the menu shows a login button in place of the
 * close icon.
 */
class PreloginInternalWebViewActivity : PreloginActivity() {

    /**
     * Holds the fragment found in or added to the container; onCreate sets it.
     */
    private var webFragment: PreloginInternalWebViewFragment? = null

    /**
     * Argument getter for HTML content
     */
    private val htmlContent: String?
            by lazy {
                intent?.getStringExtra(HTML_CONTENT_KEY)
            }

    /**
     * Argument getter for URL that will be loaded
     */
    private val url: String?
            by lazy {
                intent?.getStringExtra(URL_KEY)
            }


    /**
     * Argument getter for organization id
     */
    private val orgId: String?
            by lazy {
                intent?.getStringExtra(ORG_ID_KEY)
            }

    /**
     * Argument getter for Interconnect organization url
     */
    private val orgICUrl: String?
            by lazy {
                intent?.getStringExtra(ORG_IC_URL_KEY)
            }

    /**
     * Argument getter for organization name
     */
    private val orgName: String?
            by lazy {
                intent?.getStringExtra(ORG_NAME_KEY)
            }

    /**
     * Argument getter for [LoginTheme] that will be used to style this activity
     */
    private val loginTheme: LoginTheme
            by lazy {
                // Falls back to a default LoginTheme when the extra is absent or the compat getter
                // returns null, so the theming calls in onCreate always have a theme.
                intent?.getSerializableExtraCompat(LOGIN_THEME_KEY, LoginTheme::class.java)
                        ?: LoginTheme()
            }

    /**
     * Argument getter for an array of hosts that are allowed for this WebView
     */
    private val allowedHosts: Array<String>
            by lazy {
                // An absent extra yields an empty array, which is passed on to the fragment
                // unchanged.
                intent?.getStringArrayExtra(ALLOWED_HOSTS_KEY) ?: arrayOf()
            }

    /**
     * Flag to determine if should load the [PreloginInternalWebViewFragment] with
     * prelogin extensibility enabled or not.
     */
    private val isPreloginExtensibility: Boolean
            by lazy {
                intent?.getBooleanExtra(IS_PRELOGIN_EXTENSIBILITY, false) ?: false
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wp_login_prelogin_webview_activity)

        // After the activity is recreated, the fragment manager restores the earlier fragment into
        // the container, so looking it up first avoids stacking a second fragment on top of it.
        webFragment = supportFragmentManager.findFragmentById(R.id.wp_prelogin_webview_container)
                as? PreloginInternalWebViewFragment
        if (webFragment == null) {
            // The root flag is read here rather than through a lazy getter; it defaults to true,
            // so intents from getWebViewContentIntent, which never set it, count as root.
            webFragment = PreloginInternalWebViewFragment.newInstance(
                url,
                allowedHosts,
                isPreloginExtensibility,
                intent?.getBooleanExtra(IS_ROOT_WEB_VIEW_KEY, true) ?: true,
                orgId,
                orgICUrl,
                loginTheme,
                htmlContent,
                orgName,
            )

            supportFragmentManager.beginTransaction()
                .replace(R.id.wp_prelogin_webview_container, webFragment!!)
                .commit()
        }
        setActionBarColor(
            loginTheme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR),
            loginTheme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TEXT_COLOR)
        )
        // Clears the activity label so the themed action bar shows no title text.
        title = ""
        with(SystemBarsUtils) { applyThemeToLayouts(
            findViewById(R.id.wp_sudo_status_bar),
            findViewById(R.id.wp_sudo_action_bar),
            findViewById(R.id.wp_root_component_view),
            findViewById(R.id.wp_main_layout_view),
            findViewById(R.id.wp_prelogin_webview_container),
            loginTheme,
            supportActionBar
        ) }
        SystemBarsUtils.applyThemeToStatusBar(this, loginTheme)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflates only when the close item is not already present, so a repeated call does not
        // add a duplicate item.
        if (menu.findItem(R.id.wp_mychartweb_close) == null) {
            menuInflater.inflate(R.menu.wp_mychart_close, menu)

            val closeItem = menu.findItem(R.id.wp_mychartweb_close)

            val buttonColor =
                loginTheme.getBrandedColor(this, IPETheme.BrandedColor.BAR_BUTTON_COLOR)
            // In extensibility mode the same menu item drops its icon and shows the login string
            // instead, colored across its whole length (span 0 to length) with the bar button
            // color.
            if (isPreloginExtensibility) {
                closeItem.setIcon(null)
                val spannableTitle =
                    SpannableString(getString(R.string.wp_login_login_button))
                spannableTitle.setSpan(
                    ForegroundColorSpan(buttonColor), 0, spannableTitle.length, 0
                )
                closeItem.title = spannableTitle
            } else {
                // The icon is tinted with the bar button color and set back on the item.
                val closeDrawable = closeItem.icon
                UiUtil.tintDrawable(closeDrawable, buttonColor)
                closeItem.icon = closeDrawable
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both the close icon and the login label use this id, so either one simply finishes the
        // activity. The super result is still returned.
        if (item.itemId == R.id.wp_mychartweb_close) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {

        private const val URL_KEY = "URL_KEY"
        private const val HTML_CONTENT_KEY = "HTML_CONTENT_KEY"
        private const val ALLOWED_HOSTS_KEY = "ALLOWED_HOSTS_KEY"
        private const val LOGIN_THEME_KEY = "LOGIN_THEME_KEY"
        /**
         * Public so other code can use the key; nothing in this activity reads the extra back.
         */
        const val DOWNLOAD_MANAGER_URI_KEY = "DOWNLOAD_MANAGER_URI_KEY"

        private const val IS_PRELOGIN_EXTENSIBILITY = "IS_PRELOGIN_EXTENSIBILITY_KEY"

        // A flag to inform the app if this WebView is the top-level one in the flow
        // or if it is nested deeper within the flow.
        private const val IS_ROOT_WEB_VIEW_KEY = "IS_ROOT_WEB_VIEW_KEY"

        private const val ORG_ID_KEY = "ORG_ID_KEY"
        private const val ORG_IC_URL_KEY = "ORG_IC_URL_KEY"
        private const val ORG_NAME_KEY = "ORG_NAME_KEY"

        @JvmStatic
        @JvmOverloads
        fun getWebViewIntent(
            context: Context?,
            url: String?,
            allowedHosts: Array<String?>?,
            isPreLoginExtensibility: Boolean,
            orgId: String?,
            orgICUrl: String?,
            loginTheme: LoginTheme,
            downloadManagerUri: Uri? = null,
            isRootWebView: Boolean = true,
        ): Intent {
            return Intent(context, PreloginInternalWebViewActivity::class.java)
                .putExtra(URL_KEY, url)
                .putExtra(ORG_ID_KEY, orgId)
                .putExtra(ORG_IC_URL_KEY, orgICUrl)
                .putExtra(IS_PRELOGIN_EXTENSIBILITY, isPreLoginExtensibility)
                .putExtra(ALLOWED_HOSTS_KEY, allowedHosts?.plus(url) ?: arrayOf(url))
                .putExtra(LOGIN_THEME_KEY, loginTheme)
                .putExtra(DOWNLOAD_MANAGER_URI_KEY, downloadManagerUri)
                .putExtra(IS_ROOT_WEB_VIEW_KEY, isRootWebView)
        }

        /**
         * Builds a non-extensible root intent whose theme is constructed from the context. The URL
         * is again appended to the allowed hosts.
         */
        @JvmStatic
        fun getApplicationWebViewIntent(
            context: Context,
            url: String,
            allowedHosts: Array<String>?
        ): Intent {
            return Intent(context, PreloginInternalWebViewActivity::class.java)
                .putExtra(URL_KEY, url)
                .putExtra(IS_PRELOGIN_EXTENSIBILITY, false)
                .putExtra(LOGIN_THEME_KEY, LoginTheme(context, null))
                .putExtra(ALLOWED_HOSTS_KEY, allowedHosts?.plus(url) ?: arrayOf(url))
                .putExtra(IS_ROOT_WEB_VIEW_KEY, true)
        }

        @JvmStatic
        fun getWebViewContentIntent(
            context: Context?,
            htmlContent: String,
            allowedHosts: Array<String>?,
            orgId: String?,
            orgICUrl: String?,
            loginTheme: LoginTheme,
            orgName: String?
        ): Intent {
            // Builds an intent for inline HTML with no URL extra, so the allowed hosts are stored
            // as given, or as empty when null. Extensibility is set to false, and because the root
            // flag is not set, onCreate treats the view as root.
            return Intent(context, PreloginInternalWebViewActivity::class.java)
                .putExtra(HTML_CONTENT_KEY, htmlContent)
                .putExtra(ORG_ID_KEY, orgId)
                .putExtra(ORG_IC_URL_KEY, orgICUrl)
                .putExtra(ALLOWED_HOSTS_KEY, allowedHosts ?: arrayOf())
                .putExtra(IS_PRELOGIN_EXTENSIBILITY, false)
                .putExtra(LOGIN_THEME_KEY, loginTheme)
                .putExtra(ORG_NAME_KEY, orgName)
        }
    }
}
