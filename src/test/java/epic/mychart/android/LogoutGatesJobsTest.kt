package epic.mychart.android

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.onboarding.DocumentUpdateActivity
import com.brivitra.patientengagement.onboarding.PreLoginOnboardingActivity
import com.brivitra.patientengagement.onboarding.views.SecondaryLoginSetupView
import com.google.gson.JsonParser
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.LogoutActivity
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.preferences.MyChartPreference
import epic.mychart.android.library.preferences.MyChartPreferences
import epic.mychart.android.library.preferences.date.DatePreference
import epic.mychart.android.library.springboard.MainActivity
import epic.mychart.android.library.utilities.MyChartRefComponentAPI
import epic.mychart.android.library.utilities.PreferenceStore
import java.io.File
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The start-up gates and log out, against the stand-in server, in an internal build of the app: the age gate (the
 * test client the code uses in an internal build answers the age chosen in the app's test settings), the tour's
 * Notifications step on a device whose notifications are not allowed yet, log out for an account whose server
 * lacks the LOGOUT service (Arjun Patel, Riverbend; BillingSettingsJobsTest logs out an account whose server offers it),
 * before which he picks a theme in the internal build's theme selector, log out through the organization's logout page
 * outside the app (Sam Ortiz, Maplewood), and the EULA and privacy policy update gates.
 * The organizations come through the internal build's phonebook setting, not the custom server (with which the app
 * skips the update check), and the documents' update dates through their Document update settings.
 * One test a class: Compose under Robolectric recomposes only in the first test of a process.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp", shadows = [LogoutGatesJobsTest.InternalBuild::class],
    instrumentedPackages = ["epic.mychart.android.library.utilities.MyChartRefComponentAPI"])
class LogoutGatesJobsTest {
    /** An internal build of the app (LibraryConfig.DEBUG, a constant false in this build), which offers its test settings. */
    @Implements(MyChartRefComponentAPI::class)
    class InternalBuild {
        @Implementation
        fun isDebugBuild(): Boolean = true

        @Implementation
        fun allowsEulaUpdateOverride(): Boolean = true
    }

    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    private fun state() = "${driver.current?.javaClass?.simpleName} ${driver.screenText()} " +
        AppDriver.server.requests().takeLast(4).map { it.path() }

    /** The login screen's pager of organization cards (its last page adds an organization). */
    private fun pagers(view: View = driver.current!!.window.decorView): List<ViewPager2> = when (view) {
        is ViewPager2 -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { pagers(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The app's next start in a new process, whose start-up checks run again. */
    private fun restartProcess() {
        MyChartManager::class.java.getDeclaredField("sStartupComplete").apply { isAccessible = true }.setBoolean(null, false)
        driver.restart()
    }

    @Test
    fun gatesNotificationsStepAndLogout() {
        // The internal build's phonebook setting: the organization list at the stand-in.
        MyChartManager.getMyChartManager().setCustomServerEnabled(driver.app, false)
        PreferenceStore.putString(MyChartManager.sPrefKeyPhoneBook, AppDriver.sharedBaseUrl + "phonebook.xml")
        // A first start on a device whose notifications are not allowed yet. The age gate asks the test client, which
        // answers the test settings' default (verified adult): the tour starts.
        shadowOf(driver.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        driver.launch()
        assertTrue(state(), driver.current is PreLoginOnboardingActivity && "Patient Portal" in driver.screenText())

        // The tour asks for notifications after the welcome; Continue asks the system, and a refusal moves on.
        driver.tapCard(); driver.tap("Access Patient Portal"); driver.settle()
        assertTrue(state(), driver.screenText().containsAll(listOf("Stay up to date",
            "Get notified about new messages, test results and appointments.")))
        driver.tap("Continue"); driver.settle()
        assertTrue(shadowOf(driver.current).lastRequestedPermission!!.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        driver.answerPermissions(false); driver.settle()
        assertTrue(state(), "Keep Patient Portal active" in driver.screenText())
        driver.tap("Skip"); driver.settle()
        driver.tap("Continue"); driver.settle()
        driver.tap("Agree"); driver.settle()
        driver.answerPermissions(true); driver.settle()
        driver.tap("Find my organization"); driver.settle()

        // The test settings: the age the test client answers from the next start on.
        driver.menu("Preferences"); driver.settle()
        driver.tap("Age verification test status"); driver.settle()
        driver.tap("Supervised Approval Denied"); driver.settle()
        driver.back(); driver.settle()

        // Log out of an account whose server lacks the LOGOUT service: no call, and the session ends on the device.
        driver.type("Search for your organization", "River"); driver.settle()
        driver.tapCard(); driver.settle()
        driver.tap("Add organizations (1)"); driver.settle()
        driver.logInOnCard("apatel", "Riverbend#1")
        assertTrue(state(), driver.current is MainActivity && "Welcome, Arjun Patel!" in driver.screenText())

        // The internal build's theme selector (the home menu's Internal group) lists the themes of the organization's
        // login information; the current one offers no Save. The one saved gives the app its colours, default the app's own.
        fun color(c: IPETheme.BrandedColor) = PEThemeProvider.getTheme().getBrandedColor(driver.current!!, c)
        val appTint = color(IPETheme.BrandedColor.TINT_COLOR)
        fun chooseTheme(name: String) {
            driver.openMenu(); driver.tap("Theme selector"); driver.settle()
            assertTrue(state(), driver.screenText().containsAll(listOf("Choose the theme to apply to the app.", "default", "Evergreen", "Plum")))
            driver.savePng(java.io.File("target/screens/themes-${PEThemeProvider.getTheme().currentThemeName()}.png"))
            driver.tap(PEThemeProvider.getTheme().currentThemeName()!!); driver.settle()
            assertFalse(state(), "Save" in driver.screenText())
            driver.tap(name); driver.settle()
            driver.tap("Save"); driver.settle()
            assertEquals(name, PEThemeProvider.getTheme().currentThemeName())
            driver.back(); driver.settle()
        }
        chooseTheme("Evergreen")
        // Its header text (white) reads on its header (dark green).
        assertEquals(listOf(0xFF1B5E20, 0xFF144618, 0xFFFFFFFF).map { it.toInt() }, listOf(IPETheme.BrandedColor.TINT_COLOR,
            IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR, IPETheme.BrandedColor.HEADER_TEXT_COLOR).map { color(it) })
        chooseTheme("default")
        assertEquals(appTint, color(IPETheme.BrandedColor.TINT_COLOR))
        driver.menu("Log out"); driver.settle(3000)
        assertFalse(AppDriver.server.requests().any { it.path().endsWith("api_2018/Logout") })
        assertNull(WPUser.getCurrentUser())
        // Once the logout is done, the login screen shows, with the card of the organization.
        assertTrue(state(), driver.current is LoginActivity && driver.screenText().containsAll(listOf("apatel", "Log in")))

        // Log out through the organization's outside logout page (Sam Ortiz, Maplewood, signed in through its OpenID
        // Connect page in the browser): the page opens in the browser; only once he is back in the app is the server's
        // logout sent, and then the login screen shows.
        pagers().first().let { it.setCurrentItem(it.adapter!!.itemCount - 1, false) }; driver.settle()
        driver.tap("Add an organization"); driver.settle()
        driver.type("Search for your organization", "Maple"); driver.settle()
        driver.tapCard(); driver.settle()
        driver.tap("Add organizations (1)"); driver.settle(3000)
        driver.tap("Log in with Maplewood Health in a browser"); driver.settle()
        val code = JsonParser.parseString(File(AppDriver.server.orgDir("MAPLEWOOD"), "login-links.json").readText())
            .asJsonObject.getAsJsonObject("MW4004").get("Code").asString
        driver.open(Intent(Intent.ACTION_VIEW, Uri.parse("mychart://tokenlogin?orgid=MAPLEWOOD&oauthtoken=$code"))); driver.settle(3000)
        if (driver.current is SecondaryLoginSetupView) { driver.tap("Cancel"); driver.settle(3000) }
        assertTrue(state(), driver.current is MainActivity && driver.screenText().any { "Sam Ortiz" in it })
        driver.menu("Log out"); driver.settle(3000)
        val logoutPage = driver.outsideIntents.last()
        assertEquals(Intent.ACTION_VIEW, logoutPage.action)
        assertEquals(AppDriver.sharedBaseUrl + "org/MAPLEWOOD/web/authentication/oidc/logout?user=sortiz", logoutPage.dataString)
        fun loggedOut() = AppDriver.server.requests().any { it.path() == "/org/MAPLEWOOD/api_2018/Logout" }
        assertTrue(state(), driver.current is LogoutActivity && !loggedOut())
        driver.comeBack()
        assertTrue(state(), loggedOut() && driver.current is LoginActivity && "Log in" in driver.screenText())

        // The internal build's Document update settings: the EULA accepted 90 days ago was updated 60 days ago (past the
        // 30 days the app waits): the next start shows the update, and only the user's acceptance leads on to the login.
        fun setDate(key: MyChartPreference, daysAgo: Long) = MyChartPreferences.getDocumentUpdateSections().flatMap { it.items }
            .filterIsInstance<DatePreference>().first { it.key == key }.onSetDate(ZonedDateTime.now(ZoneOffset.UTC).minusDays(daysAgo))
        setDate(MyChartPreference.DocumentUpdateLastEulaConsentInstant, 90)
        setDate(MyChartPreference.DocumentUpdateLastEulaUpdateInstantOverride, 60)
        driver.restart()
        assertTrue(state(), driver.current is DocumentUpdateActivity &&
            "The Patient Portal End User License Agreement has been updated." in driver.screenText())
        // Going back without accepting leaves the start screen, whose next resume asks again.
        driver.back(); driver.settle()
        assertTrue(state(), driver.current is DocumentUpdateActivity && !driver.current!!.isFinishing)
        driver.tapCard(); driver.tap("Access Patient Portal"); driver.settle()
        assertTrue(state(), driver.current is LoginActivity && "Log in" in driver.screenText())
        // The privacy policy's update the same way: the next start shows it alone (the EULA's acceptance was kept),
        // and accepting it leads on to the login, which the start after shows at once.
        setDate(MyChartPreference.DocumentUpdateLastPrivacyPolicyConsentInstant, 90)
        setDate(MyChartPreference.DocumentUpdateLastPrivacyPolicyUpdateInstantOverride, 60)
        driver.restart()
        assertTrue(state(), driver.current is DocumentUpdateActivity && "The Patient Portal Privacy Policy has been updated." in
            driver.screenText() && driver.screenText().none { "License Agreement has been updated" in it })
        driver.tapCard(); driver.tap("Access Patient Portal"); driver.settle()
        assertTrue(state(), driver.current is LoginActivity && "Log in" in driver.screenText())
        driver.restart()
        assertTrue(state(), driver.current is LoginActivity && "Log in" in driver.screenText())

        // The next start in a new process: the age gate stops a user the test client reports as denied.
        restartProcess()
        assertEquals(listOf("Access not allowed", "This app is not available for your age group."), driver.dialogText().take(2))
        driver.tap("Close"); driver.settle()
        assertTrue(state(), driver.current!!.isFinishing)
    }
}
