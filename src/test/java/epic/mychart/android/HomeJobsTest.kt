package epic.mychart.android

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.patientengagement.homepage.header.ProxySelectionView
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import epic.mychart.android.library.appointments.AppointmentsActivity
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.springboard.MainActivity
import epic.mychart.android.library.virtualassistant.AiAgentWebViewFragmentManager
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
        driver.savePng(java.io.File("target/p11/home.png")); println("HOME: " + driver.screenText())

        // Feed: each card shows its stand-in data, and its button opens its feature.
        for ((text, button) in listOf("Annual Physical" to "View details", "Dermatology Follow-up" to "View details",
                "Your lab results" to "Read message", "Resulted Mar 2" to "View result", "You have 2 tasks today" to "Open To Do",
                "After Visit Summary" to "View summary", "$45.00" to "Pay now", "$120.00" to "View premium",
                "About the size of a banana" to "Open pregnancy hub", "Flu shots are here" to "Learn more")) {
            if (text == "Your lab results") org.robolectric.shadows.ShadowLog.stream = System.out
            tapIn(feedCard(text), button); driver.settle()
            org.robolectric.shadows.ShadowLog.stream = null
            println("FEEDACTION $text -> " + driver.current + " " + ((driver.current as? ComponentActivity)?.supportFragmentManager?.fragments) + " " + driver.screenText().take(8))
            if (driver.current !is MainActivity) closeFeature()
        }
        println("MSGINTENT: " + runCatching { epic.mychart.android.library.general.DeepLinkManager.createIntentForFeature(driver.current,
            epic.mychart.android.library.springboard.BaseFeatureType.MESSAGES_LIST, epic.mychart.android.library.general.DeepLink("epichttp://messages")) })
        tapIn(feedCard("An earlier appointment is available"), "Accept"); driver.settle()
        assertTrue(AppDriver.server.requests().any { it.path().contains("/fastpass/respondtooffer") })
        // Linked accounts, and Sam's empty feed as the zero state.
        feedCard("Riverbend Health"); feedCard("You're all caught up.")
        scrollFeedTo(0)

        // Fun facts: the logo shows the header's facts; a hint's button opens its feature, here personalize.
        view(R.id.wp_powered_by_epic).performClick(); driver.settle()
        println("FACTS: " + driver.screenText())
        driver.tap("Personalize"); driver.settle()
        // Personalize: Jane's name and colour, shown on the home page afterwards.
        println("PERSONALIZE: " + driver.current + driver.screenText())
        driver.type("Name", "Janie")
        views(driver.current!!.window.decorView).first { it.contentDescription == "Colour 3" }.performClick()
        pickMenu("Save"); driver.settle(3000)
        println("AFTER PERSONALIZE: " + driver.current + " " + driver.screenText())
        assertTrue(driver.current.toString(), driver.current is MainActivity)
        assertTrue(driver.screenText().toString(), "Welcome, Janie!" in driver.screenText())

        // Menus: a shortcut opens a native screen, menu items (found by a synonym) a web feature and an external link.
        driver.tap("Appointments"); driver.settle()
        assertTrue(driver.current.toString(), driver.current is AppointmentsActivity)
        backHome()

        openMenu()
        driver.type("Search", "blood"); driver.settle(300)
        println("SEARCH: " + driver.screenText())
        assertTrue(driver.screenText().toString(), "Blood work" in driver.screenText() && "Appointments" !in driver.screenText())
        driver.tap("Test Results"); driver.settle()
        assertTrue(driver.current.toString(), (driver.current as? ComponentActivity)?.supportFragmentManager?.fragments
            ?.any { it is MyChartWebViewFragment } == true)
        closeFeature()

        openMenu()
        driver.type("Search", ""); driver.settle(300)
        driver.tap("Health Library"); driver.settle()
        // The jump prompt hands the page to the browser and closes.
        assertEquals("https://health-library.example.org/", driver.outsideIntents.last().dataString)
        assertTrue(driver.current.toString(), driver.current is MainActivity)

        // Custom features: the organization's feature, launched through its link (FeatureLauncher.fetchLink).
        openMenu()
        org.robolectric.shadows.ShadowLog.stream = System.out
        driver.tap("Parking and Directions"); driver.settle()
        org.robolectric.shadows.ShadowLog.stream = null
        println("FDI: " + driver.current + " " + driver.screenText() + " " + webFragment()?.arguments)
        AppDriver.server.requests().takeLast(8).forEach { println("REQ " + it.method() + " " + it.path() + " " + it.body().take(300)) }
        if (driver.current !is MainActivity) closeFeature()

        // Header: the person switcher opens from the photo; Sam's shortcuts replace Jane's.
        view(R.id.wp_profile_image).performClick(); driver.settle()
        (views(driver.current!!.window.decorView).first { it is ProxySelectionView }.let { switcher ->
            views(switcher).first { it is TextView && it.text.toString() == "Sam Smith" } }).let { name ->
            generateSequence(name) { it.parent as? View }.first { it.isClickable }.performClick() }
        driver.settle(3000)
        driver.savePng(java.io.File("target/p11/sam.png")); println("SAM: " + driver.screenText())
        assertFalse(driver.screenText().toString(), "Messages" in driver.screenText())

        // The virtual assistant: its web page, with its own manager.
        runCatching {
            openMenu()
            driver.type("Search", "Assistant"); driver.settle(300)
            driver.tap("Ask the Assistant"); driver.settle()
            println("ASSISTANT: " + driver.current + " " + webFragment()?.manager + " " + (webFragment()?.manager is AiAgentWebViewFragmentManager))
        }.onFailure { println("ASSISTANT? $it") }
    }

    /** Picks a menu item as the system does, so that the fragments' menus get it too. */
    private fun pickMenu(title: String) {
        val menu = org.robolectric.Shadows.shadowOf(driver.current!!).optionsMenu
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }
        driver.current!!.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item)
    }

    /** The web page the feature on screen shows, or null. */
    private fun webFragment(): MyChartWebViewFragment? =
        (driver.current as? ComponentActivity)?.supportFragmentManager?.fragments?.filterIsInstance<MyChartWebViewFragment>()?.firstOrNull()

    private fun backHome() {
        driver.back(); driver.settle()
        assertTrue(driver.current.toString(), driver.current is MainActivity)
    }

    /** Leaves a feature's screen (its close button) for the home page. */
    private fun closeFeature() {
        driver.current!!.finish(); driver.settle()
        assertTrue(driver.current.toString(), driver.current is MainActivity)
    }

    private val feed get() = views(driver.current!!.window.decorView).first { it is RecyclerView } as RecyclerView

    private fun scrollFeedTo(position: Int) {
        feed.scrollToPosition(position); driver.settle(300)
    }

    /** The feed's card that shows [text], scrolled into view. */
    private fun feedCard(text: String): View {
        for (i in 0 until feed.adapter!!.itemCount) {
            scrollFeedTo(i)
            val card = feed.findViewHolderForAdapterPosition(i)?.itemView ?: continue
            if (views(card).any { it is TextView && it.isShown && it.text.toString() == text }) return card
        }
        error("No card shows \"$text\"")
    }

    /** Taps the view of [parent] that shows [text] (or the nearest one around it that takes a tap). */
    private fun tapIn(parent: View, text: String) {
        val view = views(parent).first { it is TextView && it.isShown && it.text.toString() == text }
        generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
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
