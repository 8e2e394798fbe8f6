package epic.mychart.android

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.springboard.MainActivity
import epic.mychart.android.library.welcomewizard.WelcomeWizardWebViewFragmentManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.net.URL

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
        // Its last step leads to the organization's home page (Home/): the wizard closes itself there, without loading
        // that page (closing, it asks the page's script for a sign-out link, which the stand-in's page has none of).
        val text = URL(page).readText()
        assertTrue(text, "Welcome to Northwind Connect, Kai Wong" in text)
        val home = URL(URL(page), Regex("href=\"([^\"]+)\"").find(text)!!.groupValues[1]).toString()
        web.webView!!.let { it.webViewClient.shouldOverrideUrlLoading(it, home) }
        driver.settle()
        org.robolectric.Shadows.shadowOf(web.webView).lastEvaluatedJavascriptCallback.onReceiveValue("")
        driver.settle()
        assertTrue(driver.screenText().toString(), driver.current is MainActivity && "Welcome, Kai Wong!" in driver.screenText())
        assertTrue(AppDriver.server.requests().none { "/web/Home" in it.path() })
    }
}
