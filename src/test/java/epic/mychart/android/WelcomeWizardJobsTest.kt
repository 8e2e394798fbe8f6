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
        println("WIZARD: " + driver.current + " " + driver.screenText())
        println("FRAGMENTS: " + (driver.current as? ComponentActivity)?.supportFragmentManager?.fragments?.map { it.javaClass.name + " " + it.arguments })
        AppDriver.server.requests().forEach { println("REQ " + it.method() + " " + it.path()) }
        val web = (driver.current as ComponentActivity).supportFragmentManager.fragments.filterIsInstance<MyChartWebViewFragment>().single()
        assertTrue(web.manager.toString(), web.manager is WelcomeWizardWebViewFragmentManager)
    }
}
