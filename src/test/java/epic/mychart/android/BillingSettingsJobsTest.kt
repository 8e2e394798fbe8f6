package epic.mychart.android

import android.os.LocaleList
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.platform.app.InstrumentationRegistry
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.JsonParser
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.utilities.DateUtil
import com.brivitra.patientengagement.onboarding.views.SecondaryLoginSetupView
import epic.mychart.android.library.accountsettings.NotificationPreferencesActivity
import epic.mychart.android.library.accountsettings.PasswordChangeActivity
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.customviews.PdfViewerActivity
import epic.mychart.android.library.device.AccountSettingsActivity
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.preferences.MyChartPreferencesActivity
import epic.mychart.android.library.springboard.MainActivity
import epic.mychart.android.library.utilities.ThisDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Date
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Billing, account settings, language and log out, as Jane Smith (proxy for Sam Smith) uses them after logging in:
 * the home page's menu items, the settings in the account-settings hub, the app's preferences and logging out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PdfRendererStandIn::class, PdfRendererStandIn.Page::class])
class BillingSettingsJobsTest {
    private val driver = AppDriver().also { AndroidKeyStoreStandIn.install() }

    private val deviceLocales = LocaleList.getDefault()

    @After
    fun stop() {
        driver.stop()
        LocaleList.setDefault(deviceLocales)
    }

    @Test
    fun billingAndSettingsJobs() {
        driver.login()

        // Billing accounts (web): the home page's Billing Summary opens the billing accounts page in the app's web view,
        // which asks the server for the signed-in page's login token.
        driver.openMenu(); driver.tap("Billing Summary"); driver.settle(3000)
        assertTrue(driver.current.toString(), (driver.current as? ComponentActivity)?.supportFragmentManager?.fragments
            ?.any { it is MyChartWebViewFragment } == true)
        assertTrue(driver.screenText().toString(), "Billing Accounts List" in driver.screenText())
        assertTrue(page(), page().startsWith(AppDriver.sharedBaseUrl + "org/NORTHWIND/web/billing/summary?") && "token=" in page())
        val billingPage = URL(page()).readText()
        assertTrue(billingPage, "Billing accounts of Jane Smith" in billingPage && "Guarantor account 1001: amount due $45.00, due Apr 1" in billingPage)

        // A billing statement (PDF): the billing page's statement link (the app's billingdocument link) opens the
        // statement the server keeps in the app's PDF viewer.
        val web = views(driver.current!!.window.decorView).filterIsInstance<WebView>().single()
        web.webViewClient.shouldOverrideUrlLoading(web, Regex("href=\"(epichttp://billingdocument[^\"]+)\"").find(billingPage)!!.groupValues[1])
        driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is PdfViewerActivity)
        assertTrue(AppDriver.server.requests().any { it.path.endsWith("/Billing/getBillingDocument") })
        driver.current!!.finish(); driver.settle()
        // Automatic payments, paperless statements, financial assistance, estimates, insurance, the coverage card and
        // premium billing: the billing page's links open each page of the organization's site in the app's web view,
        // with a login token.
        val links = Regex("href=\"(epichttp://[^\"]+)\"").findAll(billingPage).map { it.groupValues[1] }.filter { "billingdocument" !in it }.toList()
        val texts = listOf("Sign up for automatic payments for", "Paperless statements for", "Apply for financial assistance for", "Cost estimates for",
            "Coverage of", "Insurance ID card of", "Insurance premiums of")
        assertEquals(texts.size, links.size)
        for ((link, text) in links.zip(texts)) {
            val view = views(driver.current!!.window.decorView).filterIsInstance<WebView>().single()
            view.webViewClient.shouldOverrideUrlLoading(view, link)
            driver.settle(3000)
            val mode = link.removePrefix("epichttp://").substringBefore('?')
            assertTrue(page(), page().startsWith(AppDriver.sharedBaseUrl + "org/NORTHWIND/web/$mode?") && "token=" in page())
            assertTrue(page(), "$text Jane Smith" in URL(page()).readText())
            driver.current!!.finish(); driver.settle()
        }
        driver.current!!.finish(); driver.settle()
        assertTrue(driver.current.toString(), driver.current is MainActivity)

        // The account-settings hub lists the settings the account and the server allow.
        driver.openMenu(); driver.tap("Account Settings"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.hubShown())
        assertTrue(driver.screenText().toString(), driver.screenText().containsAll(listOf("Change Password", "Contact information", "My devices")))
        // Central link status: the server reports the organization linked to the central portal, so the hub
        // offers the way there at its top.
        assertTrue(AppDriver.server.requests().any { it.path.endsWith("api_2025/GetMyChartCentralLinkStatus") })
        assertTrue(driver.screenText().toString(), "Central account settings" in driver.screenText())
        driver.tap("Central account settings"); driver.settle(3000)
        assertTrue(page(), page().startsWith(AppDriver.sharedBaseUrl + "org/NORTHWIND/web/centraljumpcard?workflow=accountsettings"))
        assertTrue("Continue to the central portal" in URL(page()).readText())
        driver.current!!.finish(); driver.settle()
        assertTrue(driver.current.toString(), driver.hubShown())

        // Change password: a new password the organization's rules refuse is refused with the rule; a good one
        // replaces the account's.
        driver.tap("Change Password"); driver.settle()
        assertTrue(driver.current.toString(), driver.current is PasswordChangeActivity)
        changePassword("Northwind#1", "short1")
        assertEquals(listOf("Password not changed", "Your password must be between 8 and 20 characters long.", "OK"), driver.dialogText())
        driver.tap("OK"); driver.settle()
        changePassword("Northwind#1", "Northwind#3")
        assertEquals("Your password was changed.", ShadowToast.getTextOfLatestToast())
        assertTrue(AppDriver.server.read("NORTHWIND/accounts.json").contains("\"Northwind#3\""))
        assertTrue(driver.current.toString(), driver.hubShown())
        // The hub reads the preferences again: the password was changed today.
        val today = DateUtil.formatDate(Date(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR)
        assertTrue(driver.screenText().toString(), "Last changed $today" in driver.screenText())

        // Contact information: an e-mail address that is not one is refused before anything is sent.
        driver.tap("Contact information"); driver.settle()
        assertTrue(driver.current.toString(), driver.current is NotificationPreferencesActivity)
        edit("jane.smith@example.com", "jane.smith@")
        driver.tap("Save"); driver.settle()
        assertTrue(driver.dialogText().toString(), "Please enter a valid email address." in driver.dialogText())
        driver.tap("OK"); driver.settle()
        // A new address is kept; verifying it is offered, and put off here.
        edit("jane.smith@", "jane.smith@mail.example.com")
        driver.tap("Save"); driver.settle()
        assertTrue(driver.dialogText().toString(), "Your email address changed. Verify it now?" in driver.dialogText())
        driver.tap("Later"); driver.settle()
        assertTrue(driver.current.toString(), driver.hubShown())
        assertTrue(driver.screenText().toString(), driver.screenText().any { "jane.smith@mail.example.com" in it })
        // Both changed and verified now: the verification page opens in Jane's web session and asks for the code sent
        // to the new addresses (a wrong one refused); when it closes, the hub reads the new details.
        driver.tap("Contact information"); driver.settle()
        edit("jane.smith@mail.example.com", "jane@mail.example.com")
        edit("6085550142", "6085550199")
        driver.tap("Save"); driver.settle()
        assertTrue(driver.dialogText().toString(), "Your email address and mobile number changed. Verify them now?" in driver.dialogText())
        driver.tap("Verify"); driver.settle(3000)
        assertTrue(page(), page().startsWith(AppDriver.sharedBaseUrl + "org/NORTHWIND/web/personalinformation/contactverification?"))
        val opened = URL(page()).openConnection()
        assertTrue("We sent a code to jane@mail.example.com and 6085550199" in opened.getInputStream().reader().readText())
        val cookie = opened.getHeaderField("Set-Cookie").substringBefore(';')
        fun submit(code: String) = URL(page().substringBefore('?') + "?code=$code").openConnection()
            .apply { setRequestProperty("Cookie", cookie) }.getInputStream().reader().readText()
        assertTrue("That code is not correct" in submit("000000"))
        val settings = { JsonParser.parseString(AppDriver.server.read("NORTHWIND/settings.json")).asJsonObject.getAsJsonObject("NW1001") }
        assertTrue("verified" in submit(settings().get("SentCode").asString))
        assertTrue(settings().get("EmailVerified").asBoolean && settings().get("PhoneVerified").asBoolean)
        driver.current!!.finish(); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.hubShown())
        assertTrue(driver.screenText().toString(), driver.screenText().any { "jane@mail.example.com" in it })

        // Trusted devices: another device of the account is forgotten, at the server too.
        driver.tap("My devices"); driver.settle()
        assertTrue(driver.screenText().toString(), "Jane's Tablet" in driver.screenText())
        driver.tap("Forget device"); driver.settle()
        assertFalse(driver.screenText().toString(), "Jane's Tablet" in driver.screenText())
        assertFalse(AppDriver.server.read("NORTHWIND/devices.json").contains("Jane's Tablet"))
        driver.back(); driver.settle()
        assertTrue(driver.current.toString(), driver.hubShown())

        // Default person at login: Sam Smith, chosen in the picker, becomes the default (the next login opens on him).
        driver.tap("Patient"); driver.settle()
        driver.tap("Sam Smith"); driver.settle()
        driver.tap("Save"); driver.settle()
        assertTrue(driver.current.toString(), driver.hubShown())
        assertTrue(driver.screenText().toString(), "Default: Sam Smith" in driver.screenText())

        // Passcode login: set from the hub (this device registered for it at the server), then changed.
        driver.tap("Use passcode"); driver.settle()
        driver.type("Enter passcode", "2468")
        driver.tap("Finish"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.hubShown())
        assertTrue(AppDriver.server.requests().any { it.path.endsWith("api_2015/auth/device/add") })
        assertTrue(driver.screenText().toString(), "On" in driver.screenText())
        driver.tap("Use passcode"); driver.settle()
        tapTagged("passcodeWorkflow_changePasscode")
        driver.type("Enter passcode", "1357")
        driver.tap("Finish"); driver.settle()
        assertEquals("Your passcode was updated.", ShadowToast.getTextOfLatestToast())
        assertEquals("1357", ThisDevice.getCurrentPasscode())
        assertTrue(driver.current.toString(), driver.hubShown())

        // Biometric login: turned on (after its confirmation) and off again.
        driver.tap("Use biometrics"); driver.settle()
        driver.tap("Turn on biometric login"); driver.settle(3000)
        assertTrue(ThisDevice.isFingerprintEnabledForCurrent())
        driver.tap("Use biometrics"); driver.settle()
        assertTrue(driver.dialogText().toString(), "Turn off biometric login?" in driver.dialogText())
        driver.tap("Turn off"); driver.settle()
        assertFalse(ThisDevice.isFingerprintEnabledForCurrent())

        // Preview features: opted in, at the server too.
        driver.tap("Try new features before they are released."); driver.settle()
        assertTrue(JsonParser.parseString(AppDriver.server.read("NORTHWIND/settings.json")).asJsonObject
            .getAsJsonObject("NW1001").get("PreviewFeaturesEnabled").asBoolean)

        // Deactivate account: the organization's deactivation page opens in the app's web view, signed in with a
        // one-time login token.
        driver.tap("Deactivate account"); driver.settle(3000)
        assertTrue(page(), page().startsWith(AppDriver.sharedBaseUrl + "org/NORTHWIND/web/app/account-management/deactivate-account?") && "token=" in page())
        assertTrue("Deactivate the account of Jane Smith" in URL(page()).readText())
        driver.current!!.finish(); driver.settle()
        assertTrue(driver.current.toString(), driver.hubShown())

        // The language picker: Spanish, saved, becomes the app's language; Android applies it to the app (the
        // system's part, done here), and the server's texts follow it (the home page's menus at the next login).
        driver.tap("Communication language"); driver.settle()
        driver.tap("español"); driver.settle()
        driver.tap("Save"); driver.settle()
        assertEquals("es-US", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        LocaleList.setDefault(AppCompatDelegate.getApplicationLocales().unwrap() as LocaleList)
        driver.back(); driver.settle()
        assertTrue(driver.current.toString(), driver.hubShown())
        driver.back(); driver.settle()

        // The legacy account settings: this device and the other linked devices, and the notification settings.
        driver.openMenu(); driver.tap("Devices and Notifications"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is AccountSettingsActivity)
        assertTrue(driver.screenText().toString(), driver.screenText().containsAll(listOf("Linked Devices", "Android (this device)")))
        driver.back(); driver.settle()

        // App preferences from the home page's menu: the about box, and the custom-server setting the app runs on.
        driver.menu("Preferences"); driver.settle()
        assertTrue(driver.current.toString(), driver.current is MyChartPreferencesActivity)
        assertTrue(driver.screenText().toString(), "Use custom server" in driver.screenText())
        driver.tap("About"); driver.settle()
        assertTrue(driver.dialogText().toString(), driver.dialogText().any { it.startsWith("Version 11.8.4\n") })
        driver.tap("OK"); driver.settle()
        driver.back(); driver.settle()

        // Log out: the logout screen ends the session at the server, and the app forgets the user.
        driver.menu("Log out"); driver.settle(3000)
        assertTrue(AppDriver.server.requests().any { it.path.endsWith("api_2018/Logout") })
        assertNull(WPUser.getCurrentUser())

        // The next start asks for the login again; it takes the new password, the home page opens on the default
        // person, Sam Smith, and shows the server's texts in the language chosen.
        driver.restart()
        assertTrue(driver.current.toString(), driver.current is LoginActivity)
        // This device keeps its passcode login; the password is still offered beside it.
        driver.tap("Use Username and Password"); driver.settle()
        driver.type("Password", "Northwind#3")
        driver.tap("Log in"); driver.settle(3000)
        if (driver.current is SecondaryLoginSetupView) { driver.tap("Cancel"); driver.settle(3000) }
        assertTrue(driver.current.toString(), driver.current is MainActivity)
        assertTrue(driver.screenText().toString(), driver.screenText().containsAll(listOf("Viewing Sam Smith's record", "Citas")))

        // Session time-out: the app left in the background past the organization's device time-out (server.json
        // DeviceTimeout, 20 minutes) closes the home page as it comes back; the next start asks for the login.
        val home = driver.current!!
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.runOnMainSync { instrumentation.callActivityOnPause(home); instrumentation.callActivityOnStop(home) }
        ShadowLooper.idleMainLooper(21, TimeUnit.MINUTES)
        instrumentation.runOnMainSync {
            instrumentation.callActivityOnRestart(home); instrumentation.callActivityOnStart(home); instrumentation.callActivityOnResume(home)
        }
        assertTrue(home.isFinishing)
        assertEquals(WPAPIAuthenticationStatus.NOT_AUTHENTICATED, WPUser.getAuthenticationStatus())
        driver.restart()
        assertTrue(driver.current.toString(), driver.current is LoginActivity)
    }

    /** The address the screen's web view was asked to load (a web view renders nothing here). */
    private fun page(): String = driver.loadedPage()

    private fun changePassword(old: String, new: String) {
        driver.type("Current password", old)
        driver.type("New password", new)
        driver.type("Confirm new password", new)
        driver.tap("Update password"); driver.settle()
    }

    /** Replaces the text of the field showing [shown]. */
    private fun edit(shown: String, value: String) {
        views(driver.current!!.window.decorView).filterIsInstance<EditText>().first { it.text.toString() == shown }.setText(value)
    }

    /** Taps the Compose element tagged [tag] (a button whose text is also the screen's title). */
    private fun tapTagged(tag: String) {
        fun roots(v: View): List<ViewRootForTest> = if (v is ViewRootForTest) listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList()
        roots(driver.current!!.window.decorView).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
            .first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }.config[SemanticsActions.OnClick].action!!.invoke()
        driver.settle()
    }
}

/** The account-settings hub is the screen shown. */
internal fun AppDriver.hubShown() = (current as? ComponentActivity)?.supportFragmentManager?.fragments
    ?.any { it is AccountSettingsFragment } == true

/** Taps the home page's menu button (an icon, known by its description). */
internal fun AppDriver.openMenu() {
    // The menu is open already when a feature it opened has closed.
    if (screenText().any { it.endsWith("'s Menu") }) return
    views(current!!.window.decorView).first {
        it.isShown && it.isClickable && it.contentDescription?.contains("menu", ignoreCase = true) == true
    }.performClick()
    settle()
}

private fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** The address the screen's web view was asked to load (a web view renders nothing here). */
internal fun AppDriver.loadedPage(): String = shadowOf(views(current!!.window.decorView).filterIsInstance<WebView>().single()).lastLoadedUrl
