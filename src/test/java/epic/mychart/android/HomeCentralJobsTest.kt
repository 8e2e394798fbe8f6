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
        val fragments = (driver.current as MainActivity).supportFragmentManager.fragments
        assertTrue(fragments.toString(), fragments.any { it is HomePageFragment2 })
        // The central home's page of the organization, under the home page's header, whose menu opens.
        val page = views(driver.current!!.window.decorView).filterIsInstance<android.webkit.WebView>()
            .map { org.robolectric.Shadows.shadowOf(it).lastLoadedUrl ?: "" }.single()
        assertTrue(page, "/org/NORTHWIND/web/app/central-home?" in page)
        // Dev's organizations: this one and the one his account is linked to.
        val html = java.net.URL(page).readText()
        assertTrue(html, "<li>Northwind Connect</li><li>Bayview Health</li>" in html)
        assertTrue(driver.current!!.findViewById<android.view.View>(R.id.wp_header).isShown)
        views(driver.current!!.window.decorView).first {
            it.isShown && it.isClickable && it.contentDescription?.contains("menu", ignoreCase = true) == true
        }.performClick()
        driver.settle()
        assertTrue(driver.screenText().toString(), driver.screenText().any { it.endsWith("'s Menu") })
    }

    private fun views(v: android.view.View): List<android.view.View> = listOf(v) +
        ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
