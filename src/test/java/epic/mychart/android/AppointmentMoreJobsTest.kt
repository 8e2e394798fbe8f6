package epic.mychart.android

import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonElement
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment
import epic.mychart.android.library.appointments.AppointmentAvsPdfActivity
import epic.mychart.android.library.appointments.AppointmentsActivity
import epic.mychart.android.library.appointments.FutureAppointmentActivity
import epic.mychart.android.library.appointments.WebAppointmentQuestionnairesActivity
import epic.mychart.android.library.billing.BillPaymentActivity
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.location.fragments.AppointmentArrivalOnboardingFragment
import epic.mychart.android.library.scheduling.ScheduleStartActivity
import epic.mychart.android.library.scheduling.SlotReviewActivity
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * More appointment jobs, as Jane Smith against the stand-in server's records: the list's next seven days in date
 * order; a copay's payment screen titled with the visit; a video visit on a device without camera and microphone;
 * the arrival item of a visit today and the arrival set-up link; scheduling with another provider and day; a past
 * visit's after visit summary PDF and its notes page.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [VisitJobsTest.PlayServices::class, VisitJobsTest.Locations::class, PdfRendererStandIn::class,
    PdfRendererStandIn.Page::class])
class AppointmentMoreJobsTest {
    private val driver = AppDriver()
    private var appointments: JsonElement? = null
    private var scheduling: JsonElement? = null

    @After
    fun stop() {
        appointments?.let { AppDriver.server.writeJson("NORTHWIND/appointments.json", it) }
        scheduling?.let { AppDriver.server.writeJson("NORTHWIND/scheduling.json", it) }
        driver.stop()
    }

    private fun screen() = driver.screenText()

    private fun sent(path: String) = AppDriver.server.requests().filter { path in it.path() }

    /** Taps the row of a list (the screen's or an open dialog's) that shows [text]. */
    private fun tapRow(text: String) {
        fun find(v: View): View? = when {
            v is TextView && v.isShown && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        var row = dialog?.let { find(it) } ?: find(driver.current!!.window.decorView) ?: error("No row \"$text\": ${screen()}")
        while (row.parent !is AdapterView<*>) row = row.parent as View
        val list = row.parent as AdapterView<*>
        val position = list.getPositionForView(row)
        list.performItemClick(row, position, list.getItemIdAtPosition(position))
    }

    /** Scrolls the screen's list until a row shows [text] (a list lays out only the rows in view). */
    private fun scrollTo(text: String) {
        fun find(v: View): AdapterView<*>? = v as? AdapterView<*>
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val list = find(driver.current!!.window.decorView)!!
        for (i in 0 until list.count) {
            if (text in screen()) break
            list.setSelection(i); driver.settle(0)
        }
    }

    private fun openLink(url: String) {
        DeepLinkManager.executeUrl(driver.current!!, url)
        driver.settle(3000)
    }

    /**
     * A visit today at Northwind Family Medicine (its place known) whose arrival window is open: in 20 minutes, or after
     * 11 PM (so as not to fall on tomorrow, for which the app offers no arrival) 20 minutes ago.
     */
    private fun arrivalVisit(csn: String) {
        val records = AppDriver.server.readJson("NORTHWIND/appointments.json").asJsonObject
        appointments = appointments ?: records.deepCopy()
        val future = records.getAsJsonObject("NW1001").getAsJsonArray("Future")
        val visit = future.map { it.asJsonObject }.first { it.get("Csn").asString == "7001" }.deepCopy()
        val at = { minutes: Long -> ZonedDateTime.now().plusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")) }
        visit.addProperty("Csn", csn); visit.addProperty("Dat", "6$csn.1"); visit.addProperty("DateTime", at(if (LocalTime.now().hour < 23) 20 else -20))
        visit.addProperty("VisitType", "Lab Visit"); visit.remove("Copay")
        visit.addProperty("ArrivalWindowStartDateTime", at(-10)); visit.addProperty("ArrivalWindowEndDateTime", at(60))
        visit.addProperty("IsLocationBasedArrivalAllowed", "true")
        visit.getAsJsonObject("PrimaryDepartment").apply { addProperty("Latitude", "45.5231"); addProperty("Longitude", "-122.6765") }
        future.add(visit)
        // A surgery in five days whose case has a questionnaire to answer.
        val surgery = visit.deepCopy()
        surgery.addProperty("Csn", "7007"); surgery.addProperty("Dat", "67007.1"); surgery.addProperty("DateTime", at(5 * 24 * 60L))
        surgery.addProperty("VisitType", "Knee Surgery"); surgery.remove("HistoryQuestionnaires"); surgery.remove("IsLocationBasedArrivalAllowed")
        surgery.add("Cases", com.google.gson.JsonParser.parseString("""{"SurgicalCase": [{"Csn": "7007", "Date": "${at(5 * 24 * 60L)}",
            "Questionnaires": {"Questionnaire": [{"IsCompleted": "false"}]}}]}"""))
        future.add(surgery)
        AppDriver.server.writeJson("NORTHWIND/appointments.json", records)
    }

    private fun fragmentsOf(activity: android.app.Activity) = (activity as FragmentActivity).supportFragmentManager.fragments

    @Test
    fun nextSevenDaysCopayVideoArrivalAndScheduling() {
        // A device with neither a front camera nor a microphone.
        shadowOf(driver.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false)
        shadowOf(driver.app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false)
        arrivalVisit("7006")
        driver.login()

        // The arrival set-up link straight after login (Jane's organization offers arrival): the app's own set-up.
        assertEquals(WPAPIDeepLinkExecuteResult.ExecuteSuccess, DeepLinkManager.executeUrl(driver.current!!, "epichttp://appointmentarrival/setup"))
        driver.settle(3000)
        assertTrue(fragmentsOf(driver.current!!).any { it is AppointmentArrivalOnboardingFragment })
        assertTrue(screen().toString(), "Let us know when you arrive for your appointment so you can check in faster." in screen())
        driver.current!!.finish(); driver.settle(700)

        // The next seven days hold every visit in them, by date: the video visit (tomorrow), then the physical.
        driver.tap("Appointments"); driver.settle(3000)
        val list = screen()
        assertTrue(list.toString(), list.indexOf("Next 7 Days") in 0 until list.indexOf("Lab Visit"))
        assertTrue(list.toString(), list.indexOf("Lab Visit") < list.indexOf("Video Visit"))
        scrollTo("Future Appointments")
        assertTrue(screen().toString(), screen().indexOf("Annual Physical") in 0 until screen().indexOf("Future Appointments"))

        // The copay's payment screen is titled with the visit, and opens with no error.
        tapRow("Annual Physical"); driver.settle(3000)
        driver.tap("Pay"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is BillPaymentActivity)
        assertTrue(screen().toString(), screen().any { it.startsWith("Annual Physical on ") })
        assertFalse(driver.dialogText().toString(), "Device error" in driver.dialogText())
        driver.back(); driver.settle()
        driver.back(); driver.settle()

        // Scheduling a sick visit with Dr. Sato: his open times on the first day; 8:00 AM is taken by someone else
        // before it is booked, so the booking is refused; then another day of his, whose 3:40 PM asks for comments
        // (scheduling without them is refused) and is booked.
        scheduling = AppDriver.server.readJson("NORTHWIND/scheduling.json").deepCopy()
        assertTrue(driver.current.toString(), driver.current is AppointmentsActivity)
        driver.current!!.findViewById<View>(R.id.wp_appointment_schedule).performClick(); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is ScheduleStartActivity)
        driver.tap("Follow-up visit"); driver.settle()
        tapRow("Sick visit"); driver.settle(3000)
        driver.tap("Dr. Maria Lopez"); driver.settle()
        tapRow("Dr. Kenji Sato"); driver.settle()
        driver.tap("Available Times"); driver.settle(3000)
        assertTrue(screen().toString(), "8:00 AM" in screen() && "9:00 AM" !in screen())
        tapRow("8:00 AM"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is SlotReviewActivity)
        assertTrue(screen().toString(), screen().containsAll(listOf("Dr. Kenji Sato", "Northwind Dermatology")))
        val records = AppDriver.server.readJson("NORTHWIND/scheduling.json").asJsonObject
        records.getAsJsonArray("Times").removeAll { it.asJsonObject.get("At").asString.endsWith("08:00}}") }
        AppDriver.server.writeJson("NORTHWIND/scheduling.json", records)
        driver.type("Please enter comments for this appointment.", "Sore throat")
        driver.tap("Schedule an Appointment"); driver.settle(3000)
        assertTrue(screen().toString() + driver.dialogText(), "The appointment could not be scheduled." in driver.dialogText())
        driver.tap("OK"); driver.settle()
        if (driver.current is SlotReviewActivity) { driver.back(); driver.settle() }
        // The day list starts at his first day (tomorrow); the day after next is two rows down.
        val days = driver.current!!.findViewById<AdapterView<*>>(R.id.SlotsView_Dates)
        days.performItemClick(null, 2, days.getItemIdAtPosition(2)); driver.settle(3000)
        tapRow("3:40 PM"); driver.settle(3000)
        driver.tap("Schedule an Appointment"); driver.settle()
        assertTrue(driver.dialogText().toString(), "Please enter comments for this appointment." in driver.dialogText())
        driver.tap("OK"); driver.settle()
        driver.type("Please enter comments for this appointment.", "Sore throat")
        driver.tap("Schedule an Appointment"); driver.settle(3000)
        assertEquals("Your appointment has been scheduled.", ShadowToast.getTextOfLatestToast())
        assertTrue(sent("scheduling/post").last().body().let { "<ProviderID>P200</ProviderID>" in it && "<Time>15:40" in it })
        driver.back(); driver.settle()
        driver.tap("Appointments"); driver.settle(3000)
        scrollTo("Sick Visit")
        assertTrue(screen().toString(), "Sick Visit" in screen())

        // The video visit on this device (its link, as a card gives it): its button says what is missing and does not
        // open the waiting room.
        openLink("epichttp://visitdetails?csn=7004")
        if ("No" in driver.dialogText()) { driver.tap("No"); driver.settle() }
        assertTrue(screen().toString(), "No camera or microphone found" in screen())
        driver.tap("No camera or microphone found"); driver.settle(2000)
        assertFalse(driver.current.toString(), driver.current is TelehealthWaitingRoomActivity)
        assertTrue(sent("getproviderstatus").isEmpty())
        driver.back(); driver.settle()

        // The lab visit whose arrival window is open: its arrival item's action opens the app's arrival set-up.
        openLink("epichttp://visitdetails?csn=7006")
        driver.tap("Turn on"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is ComponentActivity)
        // (its onboarding was seen after the login, so the set-up goes on past it)
        assertTrue(fragmentsOf(driver.current!!).toString(), fragmentsOf(driver.current!!).any { "AppointmentArrival" in it.javaClass.simpleName })
        driver.back(); driver.settle()
        driver.back(); driver.settle()

        // The surgery's questionnaire: Answer opens the portal's questionnaires.
        openLink("epichttp://visitdetails?csn=7007")
        assertTrue(screen().toString(), screen().any { it.startsWith("Please answer the questionnaires for your surgery on ") })
        driver.tap("Answer questionnaires"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is WebAppointmentQuestionnairesActivity)
        driver.back(); driver.settle()
        driver.back(); driver.settle()

        // A past visit's after visit summary as a PDF in the app (its link, as the visit's summary page gives it): the
        // visit the link names is loaded, and its summary PDF shows on its own screen under the warning.
        openLink("epichttp://avs-pdf?dat=64001.1&csn=6001")
        assertTrue(driver.current.toString(), driver.current is AppointmentAvsPdfActivity)
        assertEquals(1, sent("encounter/64001.1").size)
        assertTrue(fragmentsOf(driver.current!!).any { it is PdfFragment })
        assertTrue(screen().toString(), screen().containsAll(listOf("After Visit Summary", "This visit summary may contain sensitive information.")))
        driver.savePng(java.io.File("target/screens/avs-pdf.png"))
        driver.back(); driver.settle()
        // A visit without a summary PDF: the screen says so.
        openLink("epichttp://avs-pdf?dat=64002.1&csn=6002")
        assertTrue(screen().toString(), "This after visit summary could not be shown." in screen())
        driver.back(); driver.settle()

        // The visit's notes (its link): the portal's notes page for that visit.
        openLink("epichttp://visitsummary/notes?dat=64002.1&csn=6002&submode=notes")
        val page = shadowOf(webViews(driver.current!!.window.decorView).single()).lastLoadedUrl
        assertTrue(page, page.startsWith(AppDriver.sharedBaseUrl + "org/NORTHWIND/web/notes?csn=6002"))
        assertTrue(java.net.URL(page).readText().let { "Visit notes for Jane Smith" in it && "Flu Shot with Nurse Alex Kim" in it })
    }

    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
