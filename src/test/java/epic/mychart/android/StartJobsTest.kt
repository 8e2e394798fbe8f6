package epic.mychart.android

import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.onboarding.PreLoginOnboardingActivity
import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start chain's jobs before a login, run from the launcher against the stand-in server as a user runs them.
 * One test a class: Compose under Robolectric recomposes only in the first test of a process (surefire forks a
 * process per class).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    @Test
    fun launchTourFilterDemoSearchSelectAndRefusedLogins() {
        // Launcher -> splash (age and document gates) -> the login screen, which starts the onboarding tour on a first
        // start; its last step opens the organization search, and once seen the tour is not offered again.
        driver.launch()
        assertTrue(driver.current.toString(), driver.current is PreLoginOnboardingActivity)
        driver.passTour()
        assertTrue(driver.current.toString(), driver.current is OrgSelectionActivity)
        assertTrue(getMyChartRefAPI()!!.hasUserViewedPreLoginOnboarding(driver.app))

        // The location filter lists only the organizations of the chosen state, or of the chosen country.
        driver.tap("Select location"); driver.settle()
        driver.tap("IL"); driver.settle()
        driver.tap("OR"); driver.settle()
        driver.tap("Set location"); driver.settle()
        assertTrue(driver.screenText().toString(), "Riverbend Health" in driver.screenText())
        assertFalse(driver.screenText().toString(), "Northwind Connect" in driver.screenText())
        // A state picked and then cancelled leaves the saved location as it was. With no cards found, the location
        // button is the first "OR" and the sheet's state field the second.
        driver.type("Search for your organization", "Nothing"); driver.settle()
        driver.tap("OR"); driver.settle()
        driver.tap("OR", nth = 1); driver.settle()
        driver.tap("IL"); driver.settle()
        driver.tap("Cancel"); driver.settle()
        driver.type("Nothing", "Health"); driver.settle()
        assertTrue(driver.screenText().toString(), "Riverbend Health" in driver.screenText())
        driver.type("Health", ""); driver.settle()
        driver.tap("Clear location"); driver.settle()
        driver.tap("Select location"); driver.settle()
        driver.tap("United States"); driver.settle()
        driver.tap("Canada"); driver.settle()
        driver.tap("Set location"); driver.settle()
        assertTrue(driver.screenText().toString(), "Maplewood Health" in driver.screenText())
        assertFalse(driver.screenText().toString(), "Riverbend Health" in driver.screenText())
        driver.tap("Clear location"); driver.settle()

        // Demo mode, turned on in the app's preferences (the screen's menu), adds the demo organizations.
        driver.menu("Preferences"); driver.settle()
        driver.tap("Demo mode"); driver.settle()
        driver.back(); driver.settle()
        driver.type("Search for your organization", "Lake"); driver.settle()
        assertTrue(driver.screenText().toString(), "Lakeside Demo" in driver.screenText())
        driver.type("Lake", ""); driver.settle()

        // Organization search lists only the organizations whose name matches.
        driver.type("Search for your organization", "Riverbend"); driver.settle()
        assertTrue(driver.screenText().toString(), "Riverbend Health" in driver.screenText())
        assertFalse(driver.screenText().toString(), "Northwind Connect" in driver.screenText())
        driver.type("Riverbend", "North"); driver.settle()
        assertTrue(driver.screenText().toString(), "Northwind Connect" in driver.screenText())

        // The chosen organization becomes a login card.
        driver.tapCard(); driver.settle()
        driver.tap("Add organizations (1)"); driver.settle()
        assertTrue(driver.current is LoginActivity)

        // An empty password sends no login.
        driver.type("Username", "jsmith")
        driver.tap("Log in"); driver.settle()
        assertTrue(driver.current is LoginActivity)
        assertEquals(emptyList<String>(), driver.dialogText())

        // A wrong password is refused with the message for it.
        driver.type("Password", "Northwind#2")
        driver.tap("Log in"); driver.settle(3000)
        assertEquals(listOf("The Username or Password is incorrect.", "OK"), driver.dialogText())
    }
}
