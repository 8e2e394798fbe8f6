package epic.mychart.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.viewpager2.widget.ViewPager2
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.authentication.login.activities.PreloginInternalWebViewActivity
import com.brivitra.patientengagement.authentication.login.activities.SSOLoginActivity
import com.brivitra.patientengagement.authentication.login.activities.SamlLoginActivity
import com.brivitra.patientengagement.core.mychartweb.MyChartAuthTabActivity
import com.brivitra.patientengagement.onboarding.views.SecondaryLoginSetupView
import com.google.gson.JsonParser
import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity
import epic.mychart.android.library.springboard.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The login card's jobs, against the stand-in server: the organization's info banner, support options and features (its
 * pages in the app's web view), its account pages (password and username recovery, the password reset the third wrong
 * password in a row offers, and sign up, which ends in a login with the token the
 * pages hand over), removing the organization, one-field login through a central organization (a passkey created
 * from the offer after it, and used from the card at the next start; the central organization as a cloud identity
 * provider of another one), a login link (used once) and single sign-on (SAML, OpenID Connect with an error page of
 * the identity provider first, SAML in the browser, which comes back as a login link, and OpenID Connect in the Auth
 * Tab, whose provider session the log out ends).
 * The screen is tall, so that the card's features below the login form are laid out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp", shadows = [CredentialManagerStandIn::class])
class LoginCardJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    private fun state() = "${driver.current?.javaClass?.simpleName} ${driver.screenText()} toast=${ShadowToast.getTextOfLatestToast()} " +
        AppDriver.server.requests().takeLast(6).map { "${it.method()} ${it.path()} ${it.body().take(300)}" }

    private fun <T : View> find(cls: Class<T>, view: View = driver.current!!.window.decorView): List<T> = when {
        cls.isInstance(view) -> listOf(cls.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { find(cls, view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun loadedUrl(): String = shadowOf(find(WebView::class.java).first()).lastLoadedUrl

    /** Tapping [button] opens [screen] on the organization's page at [path]. */
    private fun opensPage(button: String, screen: Class<*>, path: String) {
        driver.tap(button); driver.settle()
        assertTrue(state(), screen.isInstance(driver.current))
        assertTrue(loadedUrl(), loadedUrl().startsWith(AppDriver.sharedBaseUrl + path))
    }

    /**
     * Taps [text] in a dialog still open under later ones (the forgot-login panel stays open under the pages it opens
     * and their leave prompts, as a device shows it on return; the driver reads only the latest dialog).
     */
    private fun tapInOpenDialog(text: String) {
        fun roots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        var node: SemanticsNode? = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { roots(it.window!!.decorView) }
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
            .first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        driver.settle()
    }

    /** Leaves the account page shown (confirming when it asks) for the login card. */
    private fun leavePage() {
        driver.back(); driver.settle()
        if ("Leave" in driver.dialogText()) { driver.tap("Leave"); driver.settle() }
        assertTrue(state(), driver.current is LoginActivity)
    }

    /** The page sends its web view to [url] (a link or a redirect), as the organization's pages do. */
    private fun pageNavigates(url: String) {
        val view = find(WebView::class.java).first()
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        if (!shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request)) view.loadUrl(url)
        driver.settle(3000)
    }

    /** The one-time code the organization handed out (its sign-up pages, SSO pages or a link), as its page gives it. */
    private fun code(org: String, accountId: String): String = JsonParser.parseString(
        File(AppDriver.server.orgDir(org), "login-links.json").readText()).asJsonObject.getAsJsonObject(accountId).get("Code").asString

    /** Types into the card's field; a one-field card has its label above the field and a covered, disabled twin. */
    private fun typeInCard(value: String) = find(EditText::class.java).first { it.isShown && it.isEnabled }.setText(value)

    private fun addOrg(search: String) {
        driver.type("Search for your organization", search); driver.settle()
        driver.tapCard(); driver.settle()
        driver.tap("Add organizations (1)"); driver.settle(3000)
    }

    /** The card of the organization added last (the login pager's page before the one that adds an organization). */
    private fun showLastOrg() {
        find(ViewPager2::class.java).first().let { it.setCurrentItem(it.adapter!!.itemCount - 2, false) }
        driver.settle()
    }

    /** The login pager's last page, which adds an organization. */
    private fun addAnotherOrg(search: String) {
        find(ViewPager2::class.java).first().let { it.setCurrentItem(it.adapter!!.itemCount - 1, false) }
        driver.settle()
        driver.tap("Add an organization"); driver.settle()
        addOrg(search)
    }

    /** The app's next start an hour later: the signed-in session has timed out meanwhile. */
    private fun restartLater() {
        driver.stop()
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        driver.restart()
    }

    private fun assertHome(name: String) {
        if (driver.current is SecondaryLoginSetupView) { driver.tap("Cancel"); driver.settle(3000) }
        assertTrue(state(), driver.current is MainActivity)
        assertTrue(state(), driver.screenText().any { name in it })
    }

    @Test
    fun cardExtrasWebPagesRemoveCentralLinkAndSso() {
        driver.launch()
        driver.passTour()
        addOrg("North")

        // The organization's info banner: its short text on the card, its long text when tapped.
        driver.tap("Information: The portal is down for upgrades on Sunday from 2 to 4 AM. Tap for more."); driver.settle()
        assertTrue(state(), driver.current is PreloginInternalWebViewActivity)
        val banner = shadowOf(find(WebView::class.java).first()).let { it.lastLoadDataWithBaseURL?.data ?: it.lastLoadData?.data }
        assertTrue(state() + banner, "During the upgrade you can still call the clinic at 555-0100." in banner.orEmpty())
        driver.back(); driver.settle()

        // Support options: a call goes to the phone app, an e-mail to the mail app, the support site to the browser.
        for ((option, target) in listOf(0 to "tel:5550100", 1 to "mailto:help@northwind.example", 2 to "https://support.northwind.example/")) {
            driver.tap("Need help?"); driver.settle()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it.getChildAt(option), option, 0) }
            driver.settle()
            assertEquals(Intent.ACTION_VIEW, driver.outsideIntents.last().action)
            assertEquals(target, driver.outsideIntents.last().dataString)
        }

        // The organization's features: a page in the app's web view, and a text of the login information.
        opensPage("About Northwind", PreloginInternalWebViewActivity::class.java, "org/NORTHWIND/web/about?appversion=")
        driver.back(); driver.settle()
        opensPage("Find a clinic", PreloginInternalWebViewActivity::class.java, "org/NORTHWIND/web/clinics")
        driver.back(); driver.settle()
        driver.tap("Frequently asked questions"); driver.settle()
        assertTrue(state(), "Forgot your username? Use the link under the password field." in driver.dialogText())
        driver.tap("OK"); driver.settle()

        // Forgot login information: the organization's username recovery page (left as it opened), then its password
        // recovery page; when that reports the reset, the app says so and closes it.
        driver.tap("Forgot login information?"); driver.settle()
        opensPage("Recover Username", AccountManagementWebViewActivity::class.java, "org/NORTHWIND/web/recover-username")
        leavePage()
        tapInOpenDialog("Reset Password")
        assertTrue(state(), driver.current is AccountManagementWebViewActivity)
        assertTrue(loadedUrl(), loadedUrl().startsWith(AppDriver.sharedBaseUrl + "org/NORTHWIND/web/recover-password"))
        pageNavigates(AppDriver.sharedBaseUrl + "org/NORTHWIND/web/recover-password/done?moworkflow=passwordresetcomplete")
        assertTrue(state(), "Your Password has been reset." in driver.screenText())
        driver.tap("OK"); driver.settle()
        // The page's own logout (a script the page runs, which Robolectric's web view does not) would close it.
        if (driver.current is AccountManagementWebViewActivity) { driver.back(); driver.settle() }
        if ("Leave" in driver.dialogText()) { driver.tap("Leave"); driver.settle() }
        assertTrue(state(), driver.current is LoginActivity)

        // A third wrong password in a row: the alert offers the organization's password reset pages.
        repeat(3) {
            if (it > 0) { driver.tap("OK"); driver.settle() }
            driver.type("Username", "jsmith"); driver.type("Password", "Northwind#0")
            driver.tap("Log in"); driver.settle(2000)
        }
        assertTrue(state(), driver.dialogText().any { "Too many failed attempts." in it })
        driver.tap("Reset password"); driver.settle()
        assertTrue(state(), driver.current is AccountManagementWebViewActivity)
        assertTrue(loadedUrl(), loadedUrl().startsWith(AppDriver.sharedBaseUrl + "org/NORTHWIND/web/recover-password"))
        leavePage()

        // Sign up: the pages end with a login code, with which the app signs the new user in.
        driver.tap("Sign up"); driver.settle()
        assertTrue(loadedUrl(), loadedUrl().startsWith(AppDriver.sharedBaseUrl + "org/NORTHWIND/web/signup"))
        pageNavigates(AppDriver.sharedBaseUrl + "org/NORTHWIND/web/signup/done?moworkflow=signupcomplete&token=" + code("NORTHWIND", "NW1006"))
        assertHome("Pat Rivera")

        // A login link (used once): it signs its user in at the next start, and a second use is refused.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("epicmychart://tokenlogin?orgid=NORTHWIND&oauthtoken=" + code("NORTHWIND", "NW1003")))
        restartLater()
        driver.open(link); driver.settle(3000)
        assertHome("Robin Lee")
        restartLater()
        driver.open(link); driver.settle(3000)
        assertTrue(state(), driver.current is LoginActivity)
        // The stand-in answers that the login has expired (LoginStatus.LoginExpired), which the app says.
        assertTrue(state(), "Your login has expired." in driver.dialogText())

        // Removing the organization from the login screen leaves only the page that adds one.
        driver.tap("OK"); driver.settle()
        driver.menu("Edit"); driver.settle()
        driver.tap("Remove organization"); driver.settle()
        driver.tap("Remove"); driver.settle()
        assertTrue(state(), "Add an organization" in driver.screenText() && "Log in" !in driver.screenText())

        // One-field login: an identifier of the central organization logs in there, and its access token then signs
        // the user in at this organization.
        driver.tap("Add an organization"); driver.settle()
        addOrg("Bayview")
        typeInCard("lee.wong@example.org")
        driver.tap("Continue"); driver.settle(2000)
        typeInCard("Harbor#1")
        driver.tap("Log in"); driver.settle(5000)
        // The offer after the central login creates a passkey on the device; the central organization keeps its key.
        assertTrue(state(), driver.current is SecondaryLoginSetupView)
        driver.tap("Create passkey"); driver.settle(3000)
        assertTrue(state(), "Passkey created" in driver.dialogText())
        driver.tap("OK"); driver.settle(5000)
        assertHome("Lee Wong")
        val calls = AppDriver.server.requests().map { it.path() }
        assertTrue(calls.toString(), listOf("/org/HARBORID/api/authenticate", "/org/HARBORID/api_2025/Passkey/CreatePasskey",
            "/org/HARBORID/api_2025/GetMyChartCentralAccessToken", "/org/BAYVIEW/api_2021/oauthtoken/authenticate").all { it in calls })
        assertTrue(File(AppDriver.server.orgDir("HARBORID"), "passkeys.json").readText().contains("HB9001"))

        // Passkey login at the next start, from the card's passkey button: a signature the central organization
        // cannot check with the key it kept is refused; the passkey's own signs the user in.
        restartLater()
        CredentialManagerStandIn.foreignKeys = true
        driver.tap("Log in with passkey"); driver.settle(5000)
        // The central organization's refusal: the app cannot log the user in with the central identity.
        assertTrue(state(), driver.current is LoginActivity &&
            driver.dialogText().firstOrNull().orEmpty().startsWith("We could not log you in with your "))
        driver.tap("OK"); driver.settle()
        CredentialManagerStandIn.foreignKeys = false
        driver.tap("Log in with passkey"); driver.settle(5000)
        assertHome("Lee Wong")
        assertTrue(state(), AppDriver.server.requests().takeLast(12).any { it.path() == "/org/HARBORID/api_2025/Passkey/Authenticate" })

        // The central organization as a cloud identity provider (OpenID Connect) of another organization, whose card
        // offers the same central identity's passkey. Editing the identity runs the organization's lookup, which
        // starts an authorization at the central one; after the central password, the central organization's signed
        // response goes to the organization, whose code (with the app's PKCE verifiers) signs the user in.
        restartLater()
        addAnotherOrg("Pinecrest")
        assertTrue(state(), "Log in with passkey" in driver.screenText())
        driver.tap("lee.wong@example.org, Edit Epic ID"); driver.settle()
        typeInCard("lee.wong@example.org")
        driver.tap("Continue"); driver.settle(2000)
        typeInCard("Harbor#1")
        driver.tap("Log in"); driver.settle(5000)
        assertHome("Lee Wong")
        val oidcCalls = AppDriver.server.requests().map { it.path().substringBefore('?') }
        assertTrue(oidcCalls.toString(), listOf("/org/HARBORID/api_2025/openid/authorize", "/org/PINECREST/api_2025/openid/callback",
            "/org/PINECREST/api_2026/openid/authenticate").all { it in oidcCalls })

        // Single sign-on: the organization's SAML page, whose end hands the app the user's login code.
        restartLater()
        addAnotherOrg("Maplewood")
        opensPage("Log in with Maplewood ID", SamlLoginActivity::class.java, "org/MAPLEWOOD/web/authentication/saml/login")
        pageNavigates(AppDriver.sharedBaseUrl + "org/MAPLEWOOD/web/authentication/saml/showmobileloginpage?username=mnguyen&token=" +
            code("MAPLEWOOD", "MW4001"))
        assertHome("Minh Nguyen")

        // OpenID Connect in the app's web view: an error page of the identity provider is shown and closes the page;
        // the next try ends with an OAuth code for the user.
        restartLater()
        showLastOrg()
        opensPage("Log in with Maplewood Health", SSOLoginActivity::class.java, "org/MAPLEWOOD/web/authentication/oidc/authorize")
        pageNavigates(AppDriver.sharedBaseUrl + "org/MAPLEWOOD/web/authentication/saml/showmobileerrorpage?status=ACCESS_DENIED")
        assertTrue(state(), "Your organization did not allow this account to log in. (ACCESS_DENIED)" in driver.dialogText())
        driver.tap("OK"); driver.settle()
        assertTrue(state(), driver.current is LoginActivity)
        driver.tap("Log in with Maplewood Health"); driver.settle()
        pageNavigates(AppDriver.sharedBaseUrl + "org/MAPLEWOOD/web/authentication/saml/showmobileloginpage?username=&oauthtoken=" +
            code("MAPLEWOOD", "MW4002"))
        assertHome("Ava Brooks")

        // Single sign-on in the browser: the page opens outside the app, told the app's scheme, and its end comes back
        // to the app as a login link.
        restartLater()
        showLastOrg()
        driver.tap("Log in with Maplewood ID in a browser"); driver.settle()
        val page = driver.outsideIntents.last().dataString!!
        assertTrue(page, page.startsWith(AppDriver.sharedBaseUrl + "org/MAPLEWOOD/web/authentication/saml/external") &&
            "scheme=mychart" in page)
        driver.open(Intent(Intent.ACTION_VIEW, Uri.parse("mychart://tokenlogin?orgid=MAPLEWOOD&username=tkim&authtoken=" +
            code("MAPLEWOOD", "MW4003"))))
        driver.settle(3000)
        assertHome("Tae Kim")

        // OpenID Connect in the system's Auth Tab, once the organization turns the Auth Tab on for outside sign-on:
        // the tab opens the organization's page and hands its end back to the app, which signs the user in. At log
        // out the tab opens the end-session page of the organization's provider (federated logout).
        val information = File(AppDriver.server.orgDir("MAPLEWOOD"), "login-information.json")
        information.writeText(information.readText().replace("\"AvailablePreloginFeatures\": 0", "\"AvailablePreloginFeatures\": 16"))
        restartLater()
        showLastOrg()
        driver.tap("Log in with Maplewood Health in a browser"); driver.settle()
        assertTrue(state(), driver.current is MyChartAuthTabActivity)
        val tab = driver.outsideIntents.last()
        assertTrue(tab.dataString, tab.dataString!!.startsWith(AppDriver.sharedBaseUrl + "org/MAPLEWOOD/web/authentication/oidc/external"))
        shadowOf(driver.current).receiveResult(tab, Activity.RESULT_OK,
            Intent().setData(Uri.parse("mychart://tokenlogin?orgid=MAPLEWOOD&oauthtoken=" + code("MAPLEWOOD", "MW4004"))))
        driver.settle(3000)
        assertHome("Sam Ortiz")
        driver.menu("Log out"); driver.settle(3000)
        assertEquals(AppDriver.sharedBaseUrl + "org/MAPLEWOOD/web/authentication/oidc/logout?user=sortiz", driver.outsideIntents.last().dataString)
    }
}
