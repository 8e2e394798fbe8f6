package epic.mychart.android

import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import epic.mychart.android.library.R
import epic.mychart.android.library.customviews.PdfViewerActivity
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.medications.MedicationsActivity
import epic.mychart.android.library.messages.ComposeActivity
import epic.mychart.android.library.springboard.MainActivity
import epic.mychart.android.library.testresults.TestResultDetailActivity
import epic.mychart.android.library.trackmyhealth.activities.AddFlowsheetReadingsActivity
import epic.mychart.android.library.trackmyhealth.activities.FlowsheetDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The clinical jobs (test results, medications, track my health, ...) of a signed-in patient, each from the route a
 * user takes: the home page's shortcuts, a page's links and the app's deep links. One test a class (see StartJobsTest).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PdfRendererStandIn::class, PdfRendererStandIn.Page::class])
class ClinicalJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    private fun <T : View> views(type: Class<T>, v: View = driver.current!!.window.decorView): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)!!) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(type, g.getChildAt(it)) } } ?: emptyList())

    /** Follows a link as the page shown in the current screen's web view hands it to the app. */
    private fun followPageLink(url: String) {
        val web = views(WebView::class.java).single()
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)
        driver.settle()
    }

    /** The address the current screen's web view was given: the stand-in's page, opened with a one-time login token. */
    private fun page(): String {
        // The first web page offers printing first (PrintOnboardingFragment); its web view comes after "Got It".
        if ("Print Pages" in driver.screenText()) { driver.tap("Got It"); driver.settle() }
        return shadowOf(views(WebView::class.java).single()).lastLoadedUrl ?: ""
    }

    /** Taps the home page's menu button (an icon, known by its description). */
    private fun openMenu() {
        // The menu is open already when a feature it opened has closed.
        if (driver.screenText().any { it.endsWith("'s Menu") }) return
        views(View::class.java).first {
            it.isShown && it.isClickable && it.contentDescription?.contains("menu", ignoreCase = true) == true
        }.performClick()
        driver.settle()
    }

    /** Opens a feature through the app's deep-link route, as a home menu item or a feed card does. */
    private fun open(link: String) {
        DeepLinkManager.executeUrl(driver.current!!, link)
        driver.settle()
    }

    /** Picks an options-menu item as a user does, so that a fragment's item reaches the fragment. */
    private fun menu(title: String) {
        val menu = shadowOf(driver.current!!).optionsMenu
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }
        driver.current!!.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
        driver.settle()
    }

    private fun shows(vararg texts: String) = driver.screenText().let { screen ->
        texts.forEach { t -> assertTrue("\"$t\" not in $screen", screen.any { t in it }) }
    }

    private fun backHome() {
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()
        while (driver.current !is MainActivity) {
            driver.current!!.finish(); driver.settle()
        }
    }

    @Test
    fun clinicalJobs() {
        driver.login()

        // Test results: the home page's shortcut opens the results page, whose result link opens the result's detail:
        // components (with a component's comment), narrative and addenda, its scans, and asking a question about it.
        driver.tap("Test Results"); driver.settle()
        assertTrue(page(), "/web/labs?" in page() && "token=" in page())
        followPageLink("epichttp://labdetail?orderId=123")
        assertTrue(driver.current.toString(), driver.current is TestResultDetailActivity)
        shows("Lipid panel", "Status: Final", "Total cholesterol", "Above the goal; repeat after six months of diet.",
            "HDL cholesterol", "Narrative and Impression", "Addenda", "Signed by Alan Grant, MD")
        // Its scans: the result's page of scanned images, whose scan link opens the scan the server keeps as a PDF.
        driver.tap("View Scanned Images"); driver.settle()
        assertTrue(page(), "/web/labdetail?" in page() && "eorderid=123" in page())
        followPageLink("epichttp://blobscanpdf?blobKey=SCAN123&eordId=123&displayName=Lipid%20panel%20scan")
        driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is PdfViewerActivity)
        assertTrue(AppDriver.server.requests().any { it.path.endsWith("/TestResults/getBlobScan") })
        while (driver.current !is TestResultDetailActivity) { driver.current!!.finish(); driver.settle() }
        // Ask a question about the result: a new message about it.
        driver.tap("Ask a Question About This Result"); driver.settle()
        assertTrue(driver.current.toString(), driver.current is ComposeActivity)
        backHome()

        // Medications: the native list of the patient's medications.
        open("epichttp://medslist")
        assertTrue(driver.current is MedicationsActivity)
        shows("Lisinopril 10 mg tablet", "Take 1 tablet by mouth once daily.", "Atorvastatin 20 mg tablet")
        backHome()

        // Track my health: the menu's page links a flowsheet to its readings list and graph, whose button adds a reading;
        // no value, then one out of range, are caught before anything is sent; a good one is kept and listed.
        openMenu(); driver.tap("Track My Health"); driver.settle()
        assertTrue(page(), "/web/trackmyhealth?" in page())
        followPageLink("epichttp://trackmyhealthdetails?episodeId=1")
        assertTrue(driver.current.toString(), driver.current is FlowsheetDetailActivity)
        shows("Weight", "June 20, 2026", "162.4")
        driver.tap("Add readings"); driver.settle()
        assertTrue(driver.current.toString(), driver.current is AddFlowsheetReadingsActivity)
        shows("Weigh yourself each morning.", "Weight", "lb")
        val sent = AppDriver.server.requests().size
        menu("Save")
        assertTrue(driver.dialogText().toString(), "Enter at least one reading." in driver.dialogText())
        driver.tap("OK")
        val reading = views(EditText::class.java).single { it.id == R.id.wp_flowsheet_row_reading }
        reading.requestFocus(); reading.setText("2000")
        menu("Save")
        assertTrue(driver.dialogText().toString(), driver.dialogText().any { "2,000.0 is not a valid value for Weight" in it })
        driver.tap("OK")
        assertEquals(sent, AppDriver.server.requests().size)
        reading.requestFocus(); reading.setText("158.2")
        menu("Save")
        assertTrue(AppDriver.server.requests().drop(sent).any {
            it.path.endsWith("/Flowsheets/AddReadings") && "<NumericValue>158.2</NumericValue>" in it.body })
        assertTrue(driver.current.toString(), driver.current is FlowsheetDetailActivity)
        shows("158.2", "162.4")
        backHome()

        // The web jobs: preventive care, the health summary, the to-do list with its changes, reminders and progress,
        // care companion, upcoming orders and wounds, each the page of the organization's site for Jane (her COVID status is
        // the app's own page: CovidJobsTest).
        for (link in listOf("healthmaint", "snapshot", "todo", "todochanges", "todo/managereminders", "todo/progress",
                "app/care-companion", "app/upcoming-orders", "app/track-my-health/wound-details")) {
            open("epichttp://$link")
            assertTrue(page(), "/web/$link?" in page() && "token=" in page())
            backHome()
        }

        // The bedside page: Jane's hospital stay (the stand-in's record) opens by its link, first with its welcome, then
        // its header (the stay, its dates) and its activities, whose organization's own one opens its feature.
        open("epichttp://MyChartNow/Home")
        assertTrue(driver.dialogText().toString(), "Welcome to Northwind General Hospital" in driver.dialogText())
        driver.tap("OK"); driver.settle()
        shows("Hospital Stay", "Admitted", "Est. Discharge", "YOUR STAY", "My Medications")
        // Its workflow step widget: where Jane is in her visit (the stay's record), the wait time with its unseen delay,
        // self-registration and a widget under them. The delay's update opens learn more (and is marked seen, so back on
        // the page it no longer shows); registering opens the site's page; the widget opens its link.
        val bedside = driver.current!!
        fun backToBedside() { while (driver.current !== bedside) { driver.current!!.finish(); driver.settle() } }
        shows("Where You Are", "Waiting for Test Results", "Your blood tests are in the lab.", "Estimated wait for results",
            "30-60 min", "Updated 4:10 PM", "Finish Registering", "Check your address and insurance while you wait.",
            "Test Results", "2 of 3 results are back", "Your care team reviews them first.")
        // The step is asked for Jane (her ID, not the stay's) and the stay's CSN.
        val steps = AppDriver.server.requests().filter { it.path.endsWith("/WorkflowStep/GetCurrentWorkflowStep") }
        assertTrue(steps.joinToString { it.body }, steps.isNotEmpty() &&
            steps.all { "\"PersonID\":\"NW1001\"" in it.body && "\"EncounterCSN\":\"9001\"" in it.body })
        // A long description shows its first lines; Read More shows it whole, and again folds it.
        val details = views(TextView::class.java).single { "Your blood tests are in the lab." in it.text }
        assertTrue(details.maxLines.toString(), details.maxLines <= 4)
        driver.tap("Read More"); driver.settle()
        assertEquals(Int.MAX_VALUE, details.maxLines)
        driver.tap("Read More"); driver.settle()
        assertTrue(details.maxLines.toString(), details.maxLines <= 4)
        driver.tap("Updated 4:10 PM"); driver.settle()
        shows("Your wait changed at 4:10 PM", "The lab is busier than usual, so results are taking longer.", "How It Works",
            "The estimate comes from how long results of the same tests took today.",
            "are estimates and can change as new patients arrive.", "If you feel worse while you wait, tell a member of staff right away.")
        assertTrue(AppDriver.server.requests().any { it.path.endsWith("/WorkflowStep/MarkWaitTimeDelaySeen") && "9001" in it.body })
        backToBedside()
        assertTrue(driver.screenText().toString(), "Updated 4:10 PM" !in driver.screenText())
        shows("30-60 min")
        driver.tap("Register Now"); driver.settle()
        assertTrue(page(), "/web/edselfregistration?" in page() && "token=" in page())
        backToBedside()
        driver.tap("2 of 3 results are back"); driver.settle()
        assertTrue(page(), "/web/labs?" in page())
        backToBedside()
        // Its care team widget lists the stay's providers; one opens their details.
        shows("My Care Team", "Ellen Sattler, MD", "Attending Physician", "Ian Malcolm, RN")
        driver.tap("Ellen Sattler, MD"); driver.settle()
        shows("Dr. Sattler leads the team caring for you during your stay.")
        driver.back(); driver.settle()
        bedsideSchedule(bedside)
        // Its Medications activity: the stay's medications, upcoming, as needed (linked) and given, with the warning.
        // (The schedule widget's administration event is titled "Medications" too: the activity's button is the last.)
        views(TextView::class.java).last { it.text.toString() == "Medications" && it.isShown }
            .let { generateSequence<View>(it) { v -> v.parent as? View }.first { v -> v.isClickable }.performClick() }
        driver.settle()
        shows("This Stay", "Only take medications your care team gives you during your stay.", "Upcoming Medications",
            "Ceftriaxone 1 g IV", "Next due 6:00 PM", "As Needed", "Take one of these as needed", "Acetaminophen 650 mg tablet")
        // Its switcher's other tab lists all of Jane's medications (the native list); back to the stay's.
        driver.tap("All Medications"); driver.settle()
        shows("Lisinopril 10 mg tablet", "Atorvastatin 20 mg tablet")
        driver.tap("This Stay"); driver.settle()
        views(RecyclerView::class.java).last().let { it.scrollToPosition(it.adapter!!.itemCount - 1) }; driver.settle()
        shows("Recently Given", "Last given Yesterday 6:00 PM")
        // A given medication opens its administration's details (the stay's record); who gave it opens their details.
        driver.tap("Last given Yesterday 6:00 PM"); driver.settle()
        shows("Medications", "Ceftriaxone 1 g IV", "1 g Intravenous Every 24 hours", "Given at 6:05 PM",
            "Ordered by Ellen Sattler, MD", "Given by Ian Malcolm, RN")
        driver.tap("Given by Ian Malcolm, RN"); driver.settle()
        shows("Ian Malcolm, RN", "Nurse")
        driver.back(); driver.settle()
        shows("Given at 6:05 PM")
        driver.back(); driver.settle()
        // Its Questionnaires activity: the site's questionnaires page for the stay, opened with a login token.
        driver.tap("Questionnaires"); driver.settle()
        page().lowercase().let { assertTrue(it, "/web/bedside-questionnaires?" in it && "token=" in it &&
            "nowencountercsn=9001" in it && "nowencounteruci=nw-9001" in it) }
        backToBedside()
        // Its Results activity: the site's test results page for the stay.
        driver.tap("Results This Stay"); driver.settle()
        page().lowercase().let { assertTrue(it, "/web/labs?" in it && "token=" in it &&
            "nowencountercsn=9001" in it && "nowencounteruci=nw-9001" in it) }
        backToBedside()
        // Its problems: the header names the stay's principal problem; its button opens the health issues page.
        shows("You are being treated for Pneumonia.")
        driver.tap("Learn more"); driver.settle()
        page().lowercase().let { assertTrue(it, "/web/snapshot?" in it &&
            "tab=healthissues" in it && "token=" in it) }
        backToBedside()
        bedsideActivities(::backToBedside)
        bedsideCareCompanion(::backToBedside)
        driver.tap("My Medications"); driver.settle()
        assertTrue(driver.current.toString(), driver.current is MedicationsActivity)
        backHome()
    }

    /**
     * The bedside page's Education, Continuing Care and Requests activities: each opens the site's page for the stay
     * (its CSN and UCI) with a login token; education, asked without its header, shows its tutorial over its page first.
     */
    private fun bedsideActivities(backToBedside: () -> Unit) {
        for ((tile, link) in listOf("Education" to "education", "Continuing Care" to "continuingcare", "Requests" to "bedside-requests")) {
            driver.tap(tile); driver.settle()
            if (tile == "Education") {
                page()
                assertTrue(driver.dialogText().toString(), "Read the teaching material your care team assigned to you, and ask them questions about it." in driver.dialogText())
                driver.tap("Done"); driver.settle()
                assertTrue(page(), "showheader=false" in page().lowercase())
            }
            page().lowercase().let { assertTrue(it, "/web/$link?" in it && "token=" in it &&
                "nowencountercsn=9001" in it && "nowencounteruci=nw-9001" in it) }
            backToBedside()
        }
    }

    /**
     * The bedside page's Schedule widget ("Happening Soon"): the stay's events of yesterday, today and tomorrow on one
     * timeline under their days' names (the stand-in's Schedule record); the medication administration and the nursing task
     * open their details.
     */
    private fun bedsideSchedule(bedside: android.app.Activity) {
        shows("Happening Soon", "Yesterday", "Medications", "6:00 PM", "Vital Signs Check", "6:00 AM", "Tomorrow", "Chest X-Ray")
        assertTrue(AppDriver.server.requests().any { it.path.endsWith("/HappeningSoon/GetInpatientSchedule") && "9001" in it.body })
        driver.tap("Medications"); driver.settle()
        shows("Ceftriaxone 1 g IV", "1 g Intravenous Every 24 hours", "Given at 6:05 PM", "Ordered by Ellen Sattler, MD")
        while (driver.current !== bedside) { driver.current!!.finish(); driver.settle() }
        // The nursing task opens its details: how often, what it is, done when and by whom (who opens their details).
        driver.tap("Vital Signs Check"); driver.settle()
        shows("How Often", "Every 4 hours", "Your nurse checks your blood pressure", "Done at 6:10 AM", "Done by Ian Malcolm, RN")
        driver.tap("Done by Ian Malcolm, RN"); driver.settle()
        shows("Ian Malcolm, RN", "Nurse")
        assertTrue(driver.screenText().toString(), "Done by Ian Malcolm, RN" !in driver.screenText())
        while (driver.current !== bedside) { driver.current!!.finish(); driver.settle() }
    }

    /**
     * The bedside page's to-do activity (the classic page labels it "To Do"): Jane's organization has care companion,
     * so it opens the care companion page with the bedside menu as its source.
     */
    private fun bedsideCareCompanion(backToBedside: () -> Unit) {
        driver.tap("To Do"); driver.settle()
        assertTrue(page(), "/web/app/care-companion?srcActivity=20&" in page() && "token=" in page())
        backToBedside()
    }
}
