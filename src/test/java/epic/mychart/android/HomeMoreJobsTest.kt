package epic.mychart.android

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.brivitra.patientengagement.core.session.IPETheme
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The home page of an organization that gives no branding, as Robin Lee uses it, then Jane Smith's home page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeMoreJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    @Test
    fun homePageJobs() {
        driver.login("rlee", "Northwind#2")
        assertTrue(driver.current.toString(), driver.current is MainActivity)

        // Readable without branding: the colours the app falls back to (seven distinct person colours, a light
        // background), the welcome line legible on what is drawn behind it.
        driver.savePng(java.io.File("target/screens/home-more.png"))
        val c = driver.current!!
        val theme = WebServer.currentServer!!.themeSettings
        val people = theme.getPersonColors(c).toList()
        assertEquals(people.toString(), 7, people.filter { ColorUtils.calculateContrast(android.graphics.Color.WHITE, it) >= 3.0 }.distinct().size)
        assertTrue(ColorUtils.calculateLuminance(theme.resolveBrandedColor(c, IPETheme.BrandedColor.BACKGROUND_COLOR)) > 0.8)
        val welcome = views(c.window.decorView).first { it is TextView && it.isShown && it.text.toString() == "Welcome, Robin Lee!" } as TextView
        assertTrue(contrast(welcome).toString(), contrast(welcome) >= 3.0)

        // His after visit summary card (2017 HAPPY_TOGETHER: the visit is asked by POST Visits/PastAppointmentDetails)
        // opens the visit with its summary.
        tapIn(feedCard("After Visit Summary"), "View summary"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity)
        assertTrue(AppDriver.server.requests().any { it.path().endsWith("/Visits/PastAppointmentDetails") && "65101.1" in it.body() })
        assertTrue(driver.screenText().toString(), driver.screenText().containsAll(listOf("Sick Visit", "Dr. Alan Grant", "After Visit Summary")))
        driver.savePng(java.io.File("target/screens/robin-avs.png"))
        driver.current!!.finish(); driver.settle(700)

        // A feature opened from the menu, and back: the menu is open again as it was; closed, the welcome line and
        // the quick links show.
        openMenu()
        driver.tap("Letters"); driver.settle()
        assertTrue(driver.current.toString(), driver.current is ComponentActivity)
        driver.current!!.finish(); driver.settle(700)
        assertTrue(driver.screenText().toString(), driver.current is MainActivity && "Robin's Menu" in driver.screenText())
        driver.back(); driver.settle()
        assertTrue(driver.screenText().toString(), driver.screenText().containsAll(listOf("Welcome, Robin Lee!", "Messages", "Appointments")))

        // Jane Smith (proxy for Sam Smith) on this device after Robin logs out.
        driver.menu("Log out"); driver.settle(3000)
        driver.restart()
        driver.logInOnCard()
        assertTrue(driver.screenText().toString(), "Welcome, Jane Smith!" in driver.screenText())
        // The feed's visit card shows the visit's date as the appointment has it (three days from today, 9:30 AM).
        val day = java.time.LocalDate.now().plusDays(3)
        val card = views(feedCard("Annual Physical")).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(card.toString(), card.containsAll(listOf(day.dayOfMonth.toString(), "9:30 AM")))

        // A fast-pass offer accepted (the card's Accept) moves the appointment: the list shows the offered time.
        tapIn(feedCard("An earlier appointment is available"), "Accept"); driver.settle()
        assertTrue(AppDriver.server.requests().any { it.path().contains("/fastpass/respondtooffer") })
        driver.tap("Appointments"); driver.settle(3000)
        assertTrue(driver.screenText().toString(), "8:00 AM" in driver.screenText() && "9:30 AM" !in driver.screenText())
        driver.back(); driver.settle()

        // Personalize: a name and a colour saved go to the server, and are Jane's again after logging out and in.
        openMenu(); driver.tap("Personalize"); driver.settle()
        driver.type("Name", "Janie")
        views(driver.current!!.window.decorView).first { it.contentDescription == "Colour 3" }.performClick()
        pickMenu("Save"); driver.settle(3000)
        assertTrue(driver.screenText().toString(), driver.current is MainActivity && "Welcome, Janie!" in driver.screenText())
        assertTrue(AppDriver.server.requests().any { it.path().endsWith("personalization/savepreferences") && "Janie" in it.body() })
        driver.menu("Log out"); driver.settle(3000)
        driver.restart()
        driver.logInOnCard()
        assertTrue(driver.screenText().toString(), "Welcome, Janie!" in driver.screenText())
        assertEquals(3, epic.mychart.android.library.general.WPUser.getCurrentUser()!!.colorIndex)

        // Alerts: switching the home page to Jane's proxy Sam asks Sam's alerts (his index, 1) and shows them over the page.
        assertTrue(AppDriver.server.requests().none { it.path().endsWith("/1/alerts") })
        view(R.id.wp_profile_image).performClick(); driver.settle()
        (views(driver.current!!.window.decorView).first { it is com.brivitra.patientengagement.homepage.header.ProxySelectionView }.let { switcher ->
            views(switcher).first { it is TextView && it.text.toString() == "Sam Smith" } }).let { name ->
            generateSequence(name) { it.parent as? View }.first { it.isClickable }.performClick() }
        driver.settle(3000)
        assertTrue(AppDriver.server.requests().any { it.path().endsWith("/1/alerts") })
        assertTrue(driver.dialogText().toString(), driver.dialogText().containsAll(listOf("Alerts", "Blood count")))
    }

    private fun view(id: Int): View = driver.current!!.findViewById(id)

    /** Picks a menu item as the system does, so that the fragments' menus get it too. */
    private fun pickMenu(title: String) {
        val menu = org.robolectric.Shadows.shadowOf(driver.current!!).optionsMenu
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }
        driver.current!!.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item)
    }

    private val feed get() = views(driver.current!!.window.decorView).first { it is androidx.recyclerview.widget.RecyclerView } as androidx.recyclerview.widget.RecyclerView

    /** The feed's card that shows [text], scrolled into view. */
    private fun feedCard(text: String): View {
        fun shows(i: Int) = feed.findViewHolderForAdapterPosition(i)?.itemView
            ?.takeIf { card -> views(card).any { it is TextView && it.isShown && it.text.toString() == text } }
        for (i in 0 until feed.adapter!!.itemCount) {
            shows(i)?.let { return it }
            feed.scrollToPosition(i); driver.follow(3000, 100)
            shows(i)?.let { return it }
        }
        error("No card shows \"$text\"")
    }

    private fun tapIn(parent: View, text: String) {
        val view = views(parent).first { it is TextView && it.isShown && it.text.toString() == text }
        generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
    }

    /** The contrast of the text view's colour with the screen drawn behind its top left corner. */
    private fun contrast(text: TextView): Double {
        val root = driver.current!!.window.decorView
        val shot = android.graphics.Bitmap.createBitmap(root.width, root.height, android.graphics.Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(shot))
        val at = IntArray(2).also { text.getLocationInWindow(it) }
        return ColorUtils.calculateContrast(text.currentTextColor or (0xFF shl 24), shot.getPixel(at[0] + 1, at[1] + 1) or (0xFF shl 24))
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Taps the home page's menu button (an icon, known by its description). */
    private fun openMenu() {
        // The menu is open already when a feature it opened has closed.
        if (driver.screenText().any { it.endsWith("'s Menu") }) return
        views(driver.current!!.window.decorView).first {
            it.isShown && it.isClickable && it.contentDescription?.contains("menu", ignoreCase = true) == true
        }.performClick()
        driver.settle()
    }
}
