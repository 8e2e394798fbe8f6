/*
 * Drives the app under Robolectric from launch through the tour, picks an organization by
 * searching "North", and logs in as jsmith. It then declines the biometric offer and checks that
 * the home page shows the user's name.
 */
package epic.mychart.android

import com.brivitra.patientengagement.onboarding.views.SecondaryLoginSetupView
import epic.mychart.android.library.springboard.MainActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Logging in with an account of the stand-in server reaches the home page of that user. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginHomeTest {
    private val driver = AppDriver()

    /**
     * Runs after the test even when an assertion fails, so the driver is stopped either way.
     */
    @After
    fun stop() = driver.stop()

    @Test
    fun loginReachesHome() {
        driver.launch()
        driver.passTour()
        driver.type("Search for your organization", "North"); driver.settle()
        // Selects the search result; "Add organizations (1)" then confirms that one choice.
        driver.tapCard(); driver.settle()
        driver.tap("Add organizations (1)"); driver.settle()
        driver.type("Username", "jsmith"); driver.type("Password", "Northwind#1")
        driver.tap("Log in"); driver.settle(3000)
        // The offer to turn on biometric login, declined.
        assertTrue(driver.current.toString(), driver.current is SecondaryLoginSetupView)
        driver.tap("Cancel"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is MainActivity)
        // Passes if any piece of visible text contains the name, and shows all the screen text on
        // failure.
        assertTrue(driver.screenText().toString(), driver.screenText().any { "Jane Smith" in it })
    }
}
