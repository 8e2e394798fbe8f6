package epic.mychart.android

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.healthadvisories.HealthAdvisoryMarkCompleteActivity
import epic.mychart.android.library.healthadvisories2013.HealthAdvisoriesActivity
import epic.mychart.android.library.medications.MedicationsActivity
import epic.mychart.android.library.springboard.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The health reminders of a patient whose organization offers no to-do list (Robin Lee): the menu's To Do opens the
 * native list of health maintenance topics, and a topic opens the page on which it is marked complete; her medication
 * list is her organization's page (the web branch of the medication list), with its prescriber and refill links. A
 * class of its own: another account, so another start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HealthRemindersJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    private fun views(v: View = driver.current!!.window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun healthRemindersAndMarkComplete() {
        driver.login("rlee", "Northwind#2")
        views().first { it.isShown && it.isClickable && it.contentDescription?.contains("menu", ignoreCase = true) == true }
            .performClick()
        driver.settle()
        driver.tap("To Do"); driver.settle()
        assertTrue(driver.current.toString(), driver.current is HealthAdvisoriesActivity)
        // Grouped as the code sorts them: overdue, then due (and due soon), then the others.
        val screen = driver.screenText()
        assertEquals(screen.toString(), listOf("Overdue", "Tetanus vaccine", "Due", "Eye exam", "Other", "Cholesterol screening"),
            screen.filter { it in listOf("Overdue", "Due", "Other", "Tetanus vaccine", "Eye exam", "Cholesterol screening") })

        driver.tap("Tetanus vaccine"); driver.settle()
        assertTrue(driver.current.toString(), driver.current is HealthAdvisoryMarkCompleteActivity)
        assertEquals("HM21", driver.current!!.intent.getStringExtra("HealthAdvisoryMarkCompleteActivity#id"))
        assertTrue(driver.screenText().toString(), "Tetanus vaccine" in driver.screenText())
        // Its page of the organization's site, for the topic, opened with a login token.
        val page = shadowOf(views().filterIsInstance<WebView>().single()).lastLoadedUrl ?: ""
        assertTrue(page, "/web/healthmaint?" in page && "id=HM21" in page && "topic=21" in page && "token=" in page)
        while (driver.current !is MainActivity) { driver.current!!.finish(); driver.settle() }

        // Robin's organization keeps the medication list on its site (MO_MEDICATIONS): the medications link opens that
        // page, and its link to a prescriber opens the prescriber's details page in a screen of its own.
        DeepLinkManager.executeUrl(driver.current!!, "epichttp://medslist"); driver.settle()
        assertTrue(driver.current.toString(), driver.current is MedicationsActivity)
        if ("Print Pages" in driver.screenText()) { driver.tap("Got It"); driver.settle() }
        val web = views().filterIsInstance<WebView>().single()
        val list = shadowOf(web).lastLoadedUrl ?: ""
        assertTrue(list, "/web/medslist?" in list && "token=" in list)
        // A link of the page to another page of the site: the URL the new screen's web view is given.
        fun follow(link: String): String {
            shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, AppDriver.server.baseUrl + "org/NORTHWIND/web/" + link)
            driver.settle()
            assertTrue(driver.current.toString(), driver.current is ComponentActivity)
            return shadowOf(views().filterIsInstance<WebView>().single()).lastLoadedUrl ?: ""
        }
        val provider = follow("medslist?mode=provider&widgetmode=details&id=SER1")
        assertTrue(provider, "/web/provider?" in provider && "id=SER1" in provider && "token=" in provider)
        // Its refill link for a medication prescribed at another organization opens that organization's refill page.
        driver.current!!.finish(); driver.settle()
        val refill = follow("medslist?orgID=BAYVIEW&orgName=Bayview%20Health&selectedPrescriptionIDs=RX9")
        assertTrue(refill, "/web/custommode?" in refill && "rx=1" in refill && "selectedPrescriptionIDs=RX9" in refill)
    }
}
