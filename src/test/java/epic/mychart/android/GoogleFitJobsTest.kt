package epic.mychart.android

import android.app.job.JobScheduler
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitApi
import epic.mychart.android.library.externalaccounts.shared.healthlinks.HealthLinksActivity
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

/**
 * Linking Google Fit on a phone without Health Connect (a start of its own) and its background sync: Google sign-in
 * (blood pressure not granted), the auth code exchanged for tokens, and the readings read from Google Fit posted; the
 * link opened again and disconnected.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GoogleFitStandIn.SignedInAccount::class, GoogleFitStandIn.SignInClient::class])
class GoogleFitJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val googleFit = GoogleFitStandIn()
    private val driver = AppDriver().also { AndroidKeyStoreStandIn.install() }
    private val steps = HealthDataSteps(driver, app)

    @After
    fun stop() {
        driver.stop()
        googleFit.stop()
    }

    @Test
    fun linkGoogleFitAndSync() {
        // The app reaches Google's services through its setting, here the stand-in on this machine. A scale and a
        // blood-pressure cuff wrote to Google Fit yesterday.
        PreferenceStore.putString(GoogleFitApi.PREF_KEY_GOOGLE_SERVICES_URL, googleFit.baseUrl)
        val taken = System.currentTimeMillis() - 24 * 3600 * 1000L
        googleFit.add("derived:com.google.weight:com.google.android.gms:merge_weight", taken, 78.2)
        googleFit.add("derived:com.google.blood_pressure:com.google.android.gms:merged", taken, 128.0, 82.0)

        driver.login()
        steps.openMenuItem("Connect Health Data")
        assertTrue(driver.current.toString(), driver.current is HealthLinksActivity)
        assertTrue(driver.screenText().toString(), "Google Fit" in driver.screenText())
        steps.linkGoogleFit(googleFit)
        val link = AppDriver.server.requests().last { it.path().endsWith("/Flowsheets/ExternalAccount/Link") }
        assertTrue(link.body(), "\"Platform\":\"GoogleFit\"" in link.body())
        assertEquals(listOf(32001, 32005), steps.syncJobRows("enabledrows"))
        assertEquals(listOf(32007, 32008), steps.syncJobRows("disabledrows"))

        // The scheduler's runs: the first after linking is skipped, the next reads Google Fit with the tokens the
        // auth code was exchanged for and posts the granted rows' readings.
        steps.runScheduledSync()
        steps.runScheduledSync()
        // Google Fit's 78.2 kg in the row's unit (lb).
        assertEquals(listOf("32001=172.4"), steps.readings("GoogleFit"))

        // Opened again, the link is refreshed with the account still signed in, without Google's sign-in screen.
        driver.back(); driver.settle()
        steps.openMenuItem("Connect Health Data")
        assertTrue(driver.current.toString(), driver.current is HealthLinksActivity)
        assertTrue(driver.screenText().toString(), driver.screenText().containsAll(listOf("jane.smith@example.com", "Disconnect Google Fit")))

        // Disconnecting revokes the app's access, unlinks the phone at the organization and ends the sync job.
        driver.tap("Disconnect Google Fit"); driver.settle()
        driver.tap("Disconnect"); driver.settle()
        val unlink = AppDriver.server.requests().last { it.path().endsWith("/Flowsheets/ExternalAccount/Unlink") }
        assertTrue(unlink.body(), "\"DevicePlatform\":\"GoogleFit\"" in unlink.body())
        assertTrue(driver.screenText().toString(), "Sign in with Google" in driver.screenText())
        assertTrue(app.getSystemService(JobScheduler::class.java).allPendingJobs.isEmpty())
    }
}
