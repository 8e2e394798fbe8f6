package epic.mychart.android

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivitra.patientengagement.homepage.header.ProxySelectionView
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import epic.mychart.android.library.appointments.AppointmentsActivity
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.springboard.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The home page's jobs, as Jane Smith (proxy for Sam Smith) uses them after logging in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    @Test
    fun homePageJobs() {
        driver.login()
        assertTrue(driver.current.toString(), driver.current is MainActivity)

        // Menus: a shortcut opens a native screen, menu items a web feature and an external link.
        driver.tap("Appointments"); driver.settle()
        assertTrue(driver.current.toString(), driver.current is AppointmentsActivity)
        backHome()

        openMenu()
        driver.tap("Letters"); driver.settle()
        assertTrue(driver.current.toString(), (driver.current as? ComponentActivity)?.supportFragmentManager?.fragments
            ?.any { it is MyChartWebViewFragment } == true)
        closeFeature()

        openMenu()
        driver.tap("Health Library"); driver.settle()
        // The jump prompt hands the page to the browser and closes.
        assertEquals("https://health-library.example.org/", driver.outsideIntents.last().dataString)
        assertTrue(driver.current.toString(), driver.current is MainActivity)

        // Header: the person switcher opens from the photo; Sam's shortcuts replace Jane's.
        view(R.id.wp_profile_image).performClick(); driver.settle()
        (views(driver.current!!.window.decorView).first { it is ProxySelectionView }.let { switcher ->
            views(switcher).first { it is TextView && it.text.toString() == "Sam Smith" } }).let { name ->
            generateSequence(name) { it.parent as? View }.first { it.isClickable }.performClick() }
        driver.settle(3000)
        assertFalse(driver.screenText().toString(), "Messages" in driver.screenText())
    }

    private fun backHome() {
        driver.back(); driver.settle()
        assertTrue(driver.current.toString(), driver.current is MainActivity)
    }

    /** Leaves a feature's screen (its close button) for the home page. */
    private fun closeFeature() {
        driver.current!!.finish(); driver.settle()
        assertTrue(driver.current.toString(), driver.current is MainActivity)
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun view(id: Int): View = driver.current!!.findViewById(id)

    /** Taps the home page's menu button (an icon, known by its description). */
    private fun openMenu() {
        views(driver.current!!.window.decorView).first {
            it.isShown && it.isClickable && it.contentDescription?.contains("menu", ignoreCase = true) == true
        }.performClick()
        driver.settle()
    }
}
