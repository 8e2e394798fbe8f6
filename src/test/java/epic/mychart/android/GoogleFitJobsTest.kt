package epic.mychart.android

import android.app.Activity
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitApi
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitScope
import epic.mychart.android.library.externalaccounts.shared.healthlinks.HealthLinksActivity
import epic.mychart.android.library.utilities.PreferenceStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import portal.devices.GoogleFitStandIn

/**
 * Linking Google Fit on a phone without Health Connect (a start of its own) and its background sync: Google sign-in
 * (blood pressure not granted), the auth code exchanged for tokens, and the readings read from Google Fit posted.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GoogleFitJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val googleFit = GoogleFitStandIn()
    private val driver = AppDriver()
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

        // Google's sign-in screen: the user signs in and grants body and heart-rate data, not blood pressure.
        driver.tap("Sign in with Google")
        val signIn = shadowOf(app).nextStartedActivity
        shadowOf(driver.current).receiveResult(signIn, Activity.RESULT_OK,
            googleFit.signIn("jane.smith@example.com", GoogleFitScope.BODY_READ.scope.scopeUri, GoogleFitScope.HEART_RATE_READ.scope.scopeUri))
        driver.settle()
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
    }
}
