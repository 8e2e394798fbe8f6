package epic.mychart.android

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.welcomewizard.WelcomeWizardWebViewFragmentManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The welcome wizard, which the home page opens for a central organization's user the server says still needs it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WelcomeWizardJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    @Test
    fun welcomeWizard() {
        driver.login("kwong", "Northwind#7")
        // The home page asked the server whether the wizard is still needed, and the server said so.
        assertTrue(AppDriver.server.requests().any { it.path().endsWith("/homepage/IsWelcomeWizardRequired") })
        val web = (driver.current as ComponentActivity).supportFragmentManager.fragments.filterIsInstance<MyChartWebViewFragment>().single()
        assertTrue(web.manager.toString(), web.manager is WelcomeWizardWebViewFragmentManager)
        // The wizard's page of the organization, for an account not yet linked.
        val page = org.robolectric.Shadows.shadowOf(web.webView).lastLoadedUrl ?: ""
        assertTrue(page, "/org/NORTHWIND/web/welcomewizard?launchForUnlinked=1" in page)
    }
}
