package epic.mychart.android

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.viewpager2.widget.ViewPager2
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitApi
import epic.mychart.android.library.externalaccounts.shared.healthlinks.HealthLinksActivity
import epic.mychart.android.library.springboard.MainActivity
import epic.mychart.android.library.utilities.PreferenceStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import portal.devices.GoogleFitStandIn
import portal.devices.HealthConnectStandIn

/**
 * The move from Google Fit to Health Connect on a phone that has both: the Health Connect onboarding screen that the
 * health data screen and Track My Health's page open while Google Fit is linked, put off (Not now) or taken (Continue).
 * Health Connect is switched off and on by its switch in the preferences of an internal build, which offers it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GoogleFitStandIn.SignedInAccount::class, GoogleFitStandIn.SignInClient::class,
    LogoutGatesJobsTest.InternalBuild::class], instrumentedPackages = ["epic.mychart.android.library.utilities.MyChartRefComponentAPI"])
class HealthConnectOnboardingJobsTest {
    private val app = RuntimeEnvironment.getApplication().also { HealthConnectStandIn.install(it) }
    private val googleFit = GoogleFitStandIn()
    private val driver = AppDriver().also { AndroidKeyStoreStandIn.install() }
    private val steps = HealthDataSteps(driver, app)

    @After
    fun stop() {
        driver.stop()
        googleFit.stop()
    }

    @Test
    fun moveToHealthConnect() {
        // A phone with Health Connect, switched off in the app's preferences before log in: Jane links Google Fit.
        PreferenceStore.putString(GoogleFitApi.PREF_KEY_GOOGLE_SERVICES_URL, googleFit.baseUrl)
        driver.launch(); driver.passTour()
        switchHealthConnect()
        driver.type("Search for your organization", "North"); driver.settle()
        driver.tapCard(); driver.settle()
        driver.tap("Add organizations (1)"); driver.settle()
        driver.logInOnCard()
        steps.openMenuItem("Connect Health Data")
        steps.linkGoogleFit(googleFit)

        // Switched on (log out, the switch, log in): the health data screen offers the move first. Not now keeps Google
        // Fit; at the next log in the screen does not offer it again, but its banner's button does.
        logInAgain(switches = 1)
        steps.openMenuItem("Connect Health Data")
        assertTrue(driver.screenText().toString(), "Patient Portal can now connect with Health Connect" in driver.screenText())
        driver.tap("Not now"); driver.settle()
        assertTrue(driver.screenText().toString(), "Disconnect Google Fit" in driver.screenText())
        logInAgain(switches = 0)
        steps.openMenuItem("Connect Health Data")
        assertTrue(driver.current.toString(), driver.current is HealthLinksActivity)
        assertTrue(driver.screenText().toString(), driver.screenText().containsAll(listOf("Disconnect Google Fit", "Learn more")))
        driver.tap("Learn more"); driver.settle()
        assertTrue(driver.screenText().toString(), "Not now" in driver.screenText())
        driver.back(); driver.settle()

        // Switched off and on again, which forgets the choice: Track My Health's page offers the move as it starts to
        // load; Continue unlinks Google Fit and links Health Connect, asking for its permissions.
        logInAgain(switches = 2)
        steps.openMenuItem("Track My Health")
        startPage()
        driver.tap("Continue"); driver.settle()
        driver.answerPermissions(true); driver.settle()
        val calls = AppDriver.server.requests().map { it.path().substringAfterLast("/") to it.body() }
            .filter { it.first == "Link" || it.first == "Unlink" }.takeLast(2)
        assertEquals(calls.toString(), listOf("Unlink", "Link"), calls.map { it.first })
        assertTrue(calls[0].second, "\"DevicePlatform\":\"GoogleFit\"" in calls[0].second)
        assertTrue(calls[1].second, "\"Platform\":\"HealthConnect\"" in calls[1].second)
    }

    /**
     * Logs out, flips the Health Connect switch [switches] times in the preferences of the organization search (which
     * the login pager's last page opens), and logs in again.
     */
    private fun logInAgain(switches: Int) {
        while (driver.current !is MainActivity) { driver.back(); driver.settle() }
        driver.menu("Log out"); driver.settle(3000)
        if (switches > 0) {
            find(ViewPager2::class.java)!!.let { it.setCurrentItem(it.adapter!!.itemCount - 1, false) }; driver.settle()
            driver.tap("Add an organization"); driver.settle()
            repeat(switches) { switchHealthConnect() }
            driver.back(); driver.settle()
            find(ViewPager2::class.java)!!.setCurrentItem(0, false); driver.settle()
        }
        driver.logInOnCard()
    }

    /** The page of the web screen shown starts to load, as its WebView reports it. */
    private fun startPage() {
        val web = find(WebView::class.java)!!
        web.webViewClient.onPageStarted(web, web.url, null); driver.settle()
    }

    /** The Health Connect switch of the app's preferences, from the organization search's menu. */
    private fun switchHealthConnect() {
        driver.menu("Preferences"); driver.settle()
        driver.tap("Health connect"); driver.settle()
        driver.back(); driver.settle()
    }

    private fun <T : View> find(type: Class<T>, view: View = driver.current!!.window.decorView): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(type, view.getChildAt(it)) }
        else -> null
    }
}
