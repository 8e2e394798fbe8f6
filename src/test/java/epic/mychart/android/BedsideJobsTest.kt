package epic.mychart.android

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment
import com.brivitra.patientengagement.mychartnow.utilities.SwankAuthService
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.utilities.PreferenceStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import portal.devices.SwankAuthStandIn

/**
 * The bedside (hospital stay) jobs of Jane's stay, each from the route a user takes: the home feed's bedside card, the
 * stay's page by its link (epichttp://MyChartNow/Home), its Visit Summary, its movies and TV and its schedule. One test
 * a class (see StartJobsTest).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PdfRendererStandIn::class, PdfRendererStandIn.Page::class])
class BedsideJobsTest {
    private val driver = AppDriver()
    private val swank = SwankAuthStandIn()

    @After
    fun stop() {
        driver.stop()
        swank.stop()
    }

    private fun <T : View> views(type: Class<T>, v: View = driver.current!!.window.decorView): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)!!) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(type, g.getChildAt(it)) } } ?: emptyList())

    private fun fragments(activity: FragmentActivity): List<Fragment> {
        fun all(fragment: Fragment): List<Fragment> = listOf(fragment) + fragment.childFragmentManager.fragments.flatMap { all(it) }
        return activity.supportFragmentManager.fragments.flatMap { all(it) }
    }

    private fun sent(path: String) = AppDriver.server.requests().filter { path in it.path() }

    private fun shows(vararg texts: String) = driver.screenText().let { screen ->
        texts.forEach { t -> assertTrue("\"$t\" not in $screen", screen.any { t in it }) }
    }

    /** The icon the home feed's bedside card shows in its view of that id (the drawable resource it was given). */
    private fun cardIcon(id: Int): Int =
        views(ImageView::class.java).first { it.id == id }.drawable.let { if (it == null) 0 else shadowOf(it).createdFromResId }

    /** The accessibility label of the bedside page's activity button named so (its badge count, when it has one). */
    private fun activityLabel(name: String): String =
        views(View::class.java).first { it.isShown && it.contentDescription?.startsWith(name) == true }.contentDescription.toString()

    @Test
    fun bedsideJobs() {
        // The app reaches the streaming service through its setting, here the stand-in on this machine.
        PreferenceStore.putString(SwankAuthService.PREF_KEY_SWANK_SERVICE_URL, swank.baseUrl)
        driver.login()

        // The home feed's bedside card: the icons of a hospital stay (its kind, the feed item's context id) beside its
        // location and dates.
        shows("Northwind General Hospital", "Admitted Dec 14")
        assertEquals(R.drawable.wp_now_icon_inpatient_location, cardIcon(R.id.wp_promoted_feed_mychart_now_location_icon))
        assertEquals(R.drawable.wp_now_icon_inpatient_start, cardIcon(R.id.wp_promoted_feed_mychart_now_start_date_icon))
        assertEquals(R.drawable.wp_now_icon_inpatient_end, cardIcon(R.id.wp_promoted_feed_mychart_now_end_date_icon))

        // The stay's page (the classic page: nothing in the stay's data picks another), its Visit Summary with one new.
        DeepLinkManager.executeUrl(driver.current!!, "epichttp://MyChartNow/Home"); driver.settle()
        if ("OK" in driver.dialogText()) { driver.tap("OK"); driver.settle() }
        val bedside = driver.current!!
        fun backToBedside() { while (driver.current !== bedside) { driver.current!!.finish(); driver.settle() } }
        assertEquals("Visit Summary, 2 new", activityLabel("Visit Summary"))

        // The stay's two summaries: the portal's page lists the stay's summaries, whose links open each one's PDF for the
        // stay; each viewing is kept for the stay, and the count of new ones follows.
        for ((dcsId, left) in listOf("DCS601" to "Visit Summary, 1 new", "DCS602" to "Visit Summary")) {
            driver.tap("Visit Summary"); driver.settle(3000)
            val web = views(WebView::class.java).single()
            val html = java.net.URL(shadowOf(web).lastLoadedUrl).readText()
            assertTrue(html, "Admission Summary" in html && "Discharge Summary" in html)
            web.webViewClient.shouldOverrideUrlLoading(web, Regex("href=\"(epichttp://avs-pdf\\?dcsId=$dcsId)\"").find(html)!!.groupValues[1])
            driver.settle(3000)
            assertTrue(driver.current.toString(), fragments(driver.current as FragmentActivity).any { it is PdfFragment })
            if (dcsId == "DCS601") driver.savePng(java.io.File("target/screens/bedside-summary.png"))
            val kept = AppDriver.server.readJson("NORTHWIND/appointments.json").asJsonObject.getAsJsonObject("NW1001").getAsJsonArray("AvsViews").last().toString()
            assertTrue(kept, dcsId in kept && "\"NowEncounterCSN\":\"9001\"" in kept)
            backToBedside()
            assertEquals(left, activityLabel("Visit Summary"))
        }

        // The stay's one after visit summary: its PDF at the bedside, the viewing logged for the stay; the page then asks
        // again for the Visit Summary count, which the server now has at none, and the badge is gone.
        val records = AppDriver.server.readJson("NORTHWIND/appointments.json").asJsonObject
        records.getAsJsonObject("NW1001").getAsJsonArray("BedsideAvs").remove(1)
        AppDriver.server.writeJson("NORTHWIND/appointments.json", records)
        driver.tap("Visit Summary"); driver.settle(3000)
        assertTrue(driver.current.toString(), fragments(driver.current as FragmentActivity).any { it is PdfFragment })
        assertTrue(sent("Appointments/LogViewAVS").any { "\"NowEncounterCSN\":\"9001\"" in it.body() })
        assertTrue(sent("MyChartNow/GetActivityBadgeCount").any { "WB_AVS" in it.body() })
        backToBedside()
        assertEquals("Visit Summary", activityLabel("Visit Summary"))

        // Movies and TV (a streaming activity): its link opens once the streaming service accepts the link's portal id;
        // while the service does not know the portal, the page says so and opens nothing.
        driver.tap("Movies and TV"); driver.settle()
        assertTrue(driver.dialogText().toString(), driver.dialogText().any { "Movies and TV could not be opened" in it })
        assertEquals(listOf("NWP100"), swank.asked())
        driver.tap("OK"); driver.settle()
        swank.addPortal("NWP100")
        driver.tap("Movies and TV"); driver.settle(3000)
        assertTrue(sent("Extensibility/GetExtensibleLink").any { "NWMOVIES" in it.body() })
        assertEquals("https://movies.northwind.example.org/", driver.outsideIntents.last().dataString)
        backToBedside()

        // The stay's schedule, asked for by the stay's link (its CSN and link system); its medication administration's
        // details offer the medication's education, which opens the education page the server names for its order.
        assertTrue(sent("HappeningSoon/GetInpatientSchedule").any { "\"LinkSystem\":\"NWHOSP\"" in it.body() && "9001" in it.body() })
        driver.tap("Medications"); driver.settle()
        shows("Ceftriaxone 1 g IV", "Learn about Ceftriaxone 1 g IV")
        assertTrue(sent("HappeningSoon/GetInpatientMedAdminEventDetails").any { "\"LinkSystem\":\"NWHOSP\"" in it.body() })
        driver.tap("Learn about Ceftriaxone 1 g IV"); driver.settle()
        assertTrue(sent("Extensibility/GetExtensibleLink").any { "ORD7001" in it.body() && "\"INI\":\"ORD\"" in it.body() })
        // The first web page offers printing first (PrintOnboardingFragment); its web view comes after "Got It".
        if ("Print Pages" in driver.screenText()) { driver.tap("Got It"); driver.settle() }
        val page = views(WebView::class.java).singleOrNull()?.let { shadowOf(it).lastLoadedUrl } ?: driver.screenText().toString()
        assertTrue(page, "/web/healthlibrary?topic=ceftriaxone" in page)
        backToBedside()
    }
}
