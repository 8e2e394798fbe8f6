package epic.mychart.android

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.springboard.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.net.HttpURLConnection
import java.net.URL

/** The home page's cards that open another screen, as Jane Smith uses them after logging in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeCardsJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    private fun sent(path: String) = AppDriver.server.requests().filter { path in it.path() }

    @Test
    fun homeCardsJobs() {
        driver.login()
        assertTrue(driver.current.toString(), driver.current is MainActivity)

        // The after visit summary card: its link names the visit (DAT and CSN), whose summary opens with the visit and
        // its documents from the server's record.
        tapIn(feedCard("After Visit Summary"), "View summary"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is AppointmentAfterVisitSummaryActivity)
        assertEquals(1, sent("encounter/64001.1").size)
        assertTrue(driver.screenText().toString(), driver.screenText().containsAll(listOf("Office Visit", "Dr. Maria Lopez",
            "After Visit Summary", "Patient Instructions")))
        driver.savePng(java.io.File("target/screens/avs.png"))
        driver.current!!.finish(); driver.settle(700)

        // The header's pencil: the home page's shortcut editor (its page in shortcut personalization mode). The
        // button's tap lands on its inner button, which holds the listener.
        val pencil = driver.current!!.findViewById<View>(R.id.wp_shortcut_settings_button)
        views(pencil).drop(1).first { it.hasOnClickListeners() }.performClick(); driver.settle(3000)
        assertTrue(driver.current.toString(), (driver.current as? ComponentActivity)?.supportFragmentManager?.fragments
            ?.any { it is MyChartWebViewFragment } == true)
        assertTrue(page(), "/web/changeshortcuts?" in page())
        driver.savePng(java.io.File("target/screens/shortcuts.png"))
        // Its form (the page the WebView shows): Jane takes Medications for Appointments and saves; the saved form ends
        // the editor's workflow, and the home page, shown again, reads her shortcuts anew.
        val editor = URL(page()).openConnection() as HttpURLConnection
        val form = editor.inputStream.reader().readText()
        assertTrue(form, listOf("value=\"RECENTAPPTS\" checked", "value=\"MEDSREVIEW\">").all { it in form })
        val save = (URL(URL(page()), Regex("action=\"([^\"]+)\"").find(form)!!.groupValues[1]).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; instanceFollowRedirects = false
            setRequestProperty("Cookie", editor.getHeaderField("Set-Cookie").substringBefore(';'))
            outputStream.write("shortcut=INBOX&shortcut=LABS&shortcut=MEDSREVIEW".toByteArray())
        }
        assertEquals(303, save.responseCode)
        val web = views(driver.current!!.window.decorView).filterIsInstance<android.webkit.WebView>().single()
        web.webViewClient.shouldOverrideUrlLoading(web, URL(save.url, save.getHeaderField("Location")).toString()); driver.settle()
        org.robolectric.Shadows.shadowOf(web).lastEvaluatedJavascriptCallback?.onReceiveValue(""); driver.settle()
        assertTrue(driver.current.toString(), driver.current is MainActivity)
        val links = views(driver.current!!.findViewById(R.id.wp_quicklinks)).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
        assertTrue(links.toString(), "Medications" in links && "Appointments" !in links)

        // The linked accounts card: its button opens the home page of the organization it names (Riverbend's site, mode
        // home), for Jane's account there that is linked to hers.
        linkedCardButton(feedCard("Riverbend Health"))
        driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is ComponentActivity)
        assertTrue(page(), "/org/RIVERBEND/web/home?isPayviderPayer=false" in page())
        assertTrue(sent("GetMyChartLoginToken").last().body().let { "\"Mode\":\"home\"" in it && "\"OrgID\":\"RIVERBEND\"" in it })
        assertTrue(URL(page()).readText().contains("Riverbend Health: the home page of Jane Smith"))
        driver.current!!.finish(); driver.settle(700)
    }

    /** Taps the linked accounts card's button (its last clickable text). */
    private fun linkedCardButton(card: View) {
        views(card).last { it is TextView && it.isShown && generateSequence<View>(it) { v -> v.parent as? View }
            .takeWhile { v -> v !== card }.any { v -> v.isClickable } }.let { button ->
            generateSequence(button) { it.parent as? View }.first { it.isClickable }.performClick() }
    }

    /** The address the feature's web view was given. */
    private fun page(): String = org.robolectric.Shadows.shadowOf(views(driver.current!!.window.decorView)
        .filterIsInstance<android.webkit.WebView>().single()).lastLoadedUrl ?: ""

    private val feed get() = views(driver.current!!.window.decorView).first { it is RecyclerView } as RecyclerView

    /** The feed's card that shows [text], scrolled into view. */
    private fun feedCard(text: String): View {
        fun shows(i: Int) = feed.findViewHolderForAdapterPosition(i)?.itemView
            ?.takeIf { card -> views(card).any { it is TextView && it.isShown && it.text.toString() == text } }
        for (i in 0 until feed.adapter!!.itemCount) {
            feed.scrollToPosition(i); driver.follow(3000, 100)
            (0 until feed.adapter!!.itemCount).firstNotNullOfOrNull { shows(it) }?.let { return it }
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
}
