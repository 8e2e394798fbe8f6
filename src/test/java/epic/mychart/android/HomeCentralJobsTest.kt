package epic.mychart.android

import com.brivitra.patientengagement.homepage.HomePageFragment2
import epic.mychart.android.library.springboard.MainActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The multi-organization (central) home page, which an organization's central feature bits turn on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeCentralJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    @Test
    fun centralHomePage() {
        driver.login("dnguyen", "Northwind#8")
        println("CENTRAL: " + driver.current + " " + driver.screenText())
        val fragments = (driver.current as MainActivity).supportFragmentManager.fragments
        println("FRAGMENTS: " + fragments + " " + fragments.flatMap { it.childFragmentManager.fragments })
        assertTrue(fragments.toString(), fragments.any { it is HomePageFragment2 })
    }
}
