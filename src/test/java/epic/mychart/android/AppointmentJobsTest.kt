package epic.mychart.android

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.webkit.WebView
import android.widget.TextView
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity
import epic.mychart.android.library.appointments.AppointmentsActivity
import epic.mychart.android.library.appointments.CancelAppointmentActivity
import epic.mychart.android.library.appointments.FutureAppointmentActivity
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity
import epic.mychart.android.library.appointments.WebPostCheckInOnlineActivity
import epic.mychart.android.library.appointments.WebSchedulingActivity
import epic.mychart.android.library.appointments.WebAppointmentQuestionnairesActivity
import epic.mychart.android.library.billing.BillPaymentActivity
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.scheduling.ScheduleStartActivity
import epic.mychart.android.library.scheduling.SlotDate
import epic.mychart.android.library.scheduling.SlotReviewActivity
import epic.mychart.android.library.scheduling.SlotsViewActivity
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
import java.net.URL

/**
 * The appointment jobs, run from the home page as Jane Smith against the stand-in server's records: the list
 * (next 7 days, later, past), an appointment's details (get-ready items, confirm, copay, add to calendar, call, directions)
 * and cancelling it (a cancel without the reason the organization asks for is refused; then it is gone from the list);
 * another visit's eCheck-in, a checked-in visit's further steps and rescheduling (the portal's pages; a WebView renders
 * nothing here, so a page is shown by the address the app gives it and what the stand-in's site answers there);
 * scheduling a visit in the app; past visits' after-visit summaries (in the app with its documents, or the portal's).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PdfRendererStandIn::class, PdfRendererStandIn.Page::class])
class AppointmentJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    private fun screen() = driver.screenText()

    private fun sent(path: String) = AppDriver.server.requests().filter { path in it.path() }

    /** Taps the row of a list (the screen's or an open dialog's) that shows [text], as a user's tap on it does. */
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

    private fun webViews(view: View = driver.current!!.window.decorView): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The address the screen's WebView was asked to load, and the text of the stand-in's page there (its token opens once). */
    private fun page(): String = shadowOf(webViews().single()).lastLoadedUrl ?: error("No page on ${driver.current}: ${screen()}")
    private fun pageText() = URL(page()).readText()

    /** Scrolls the screen's list to its end, or back to its start (a list lays out only the rows in view). */
    private fun scroll(toEnd: Boolean) {
        fun find(v: View): AdapterView<*>? = v as? AdapterView<*>
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(driver.current!!.window.decorView)!!.let { it.setSelection(if (toEnd) it.count - 1 else 0) }
        driver.settle()
    }

    @Test
    fun listDetailsConfirmCalendarCallDirectionsAndCancel() {
        // The device has a calendar app, which takes the event the app hands it.
        val calendar = Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event")
        shadowOf(driver.app.packageManager).addResolveInfoForIntent(calendar,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "calendar.app"; name = "Edit" } })
        driver.login()

        // The list: the next seven days, later appointments and past ones, each section from the server's records.
        driver.tap("Appointments"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is AppointmentsActivity)
        val list = screen()
        assertTrue(list.toString(), list.containsAll(listOf("Next 7 Days", "Video Visit", "Annual Physical",
            "Dermatology Follow-up")))
        assertTrue(list.indexOf("Video Visit") < list.indexOf("Annual Physical"))
        scroll(toEnd = true)
        assertTrue(screen().toString(), screen().containsAll(listOf("Past Appointments", "Office Visit", "Flu Shot")))
        scroll(toEnd = false)

        // Two wait-list offers of an earlier time for the dermatology visit. The newest declined (the visit kept): the
        // server marks it declined and it leaves the list; the other accepted: the visit moves to the offered time.
        assertTrue(list.toString(), list.indexOf("Earlier Appointment Offers") < list.indexOf("Next 7 Days"))
        driver.tap("Decline"); driver.settle()
        driver.tap("Yes"); driver.settle(3000)
        val declined = sent("Visits/RespondToOffer").single().body()
        assertTrue(declined, "<IsAccept>false</IsAccept>" in declined && "<ID>OF0</ID>" in declined)
        assertFalse(screen().toString(), "Earlier Appointment Offers" in screen())
        // The list shows a wait-list entry's newest open offer: reopened, the other one.
        driver.back(); driver.settle()
        driver.tap("Appointments"); driver.settle(3000)
        driver.tap("Accept"); driver.settle()
        driver.tap("Yes"); driver.settle(3000)
        assertTrue(sent("Visits/RespondToOffer").last().body().let { "<IsAccept>true</IsAccept>" in it && "<ID>OF1</ID>" in it })
        assertTrue(driver.dialogText().toString(), "Offer accepted" in driver.dialogText())
        driver.tap("OK"); driver.settle()
        assertFalse(screen().toString(), "Earlier Appointment Offers" in screen())
        assertTrue(screen().toString(), screen().indexOf("Dermatology Follow-up") in screen().indexOf("Next 7 Days")..screen().indexOf("Past Appointments"))

        // Details: visit, provider, address and phone, the get-ready items and the instructions.
        tapRow("Annual Physical"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is FutureAppointmentActivity)
        assertTrue(screen().toString(), screen().containsAll(listOf("Dr. Maria Lopez", "100 Harbor Street\nPortland, OR 97201",
            "555-0100", "Confirm your appointment", "Please arrive 15 minutes early and bring your insurance card.")))

        // Confirm (and confirm the question): the server keeps it, the item turns to confirmed.
        driver.tap("Confirm"); driver.settle(1000)
        driver.tap("Confirm"); driver.settle(2000)
        assertTrue(screen().toString(), "Appointment confirmed" in screen())
        assertTrue(sent("confirmAppointment").single().body().contains("<Csn>7001</Csn>"))

        // Join the wait list for an earlier time: kept by the server, the item shows the patient on it.
        driver.tap("Join"); driver.settle(2000)
        assertTrue(sent("Visits/AddAppointmentToWaitList").single().body().contains("<CSN>7001</CSN><AddRemove>1</AddRemove>"))
        assertTrue(screen().toString(), screen().containsAll(listOf("You are on the wait list", "Leave")))

        // The copay, paid with the stored card and its security code: the server takes it, the step shows it paid.
        assertTrue(screen().toString(), "Copay due $25.00" in screen())
        driver.tap("Pay"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is BillPaymentActivity)
        driver.type("Security code", "737")
        driver.tap("Make Payment"); driver.settle()
        driver.tap("Pay"); driver.settle(3000)
        assertTrue(sent("billing/makepayment").single().body().contains("<AppointmentContactID>7001</AppointmentContactID>"))
        driver.back(); driver.settle()
        assertTrue(screen().toString(), "Copay paid $25.00" in screen())

        // The pre-visit questionnaire: the portal's questionnaires in a web session for Jane; back to the details.
        driver.tap("Start"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is WebAppointmentQuestionnairesActivity)
        assertTrue(page(), page().startsWith(AppDriver.sharedBaseUrl + "org/NORTHWIND/web/questionnairelist?token="))
        assertTrue("Questionnaires for your visit, Jane Smith" in pageText())
        driver.back(); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is FutureAppointmentActivity)

        // Add to calendar, call the clinic, directions: handed to the device's calendar, dialer and map.
        driver.tap("Add to calendar"); driver.settle()
        tapRow("With details"); driver.settle()
        driver.tap("555-0100"); driver.settle()
        driver.tap("Directions"); driver.settle()
        val outside = driver.outsideIntents.filter { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        assertEquals(listOf(Intent.ACTION_EDIT, Intent.ACTION_DIAL, Intent.ACTION_VIEW), outside.map { it.action })
        assertEquals("Annual Physical with Dr. Maria Lopez", outside[0].getStringExtra("title"))
        assertEquals("tel:555-0100", outside[1].dataString)
        assertTrue(outside[2].dataString, outside[2].dataString!!.startsWith("geo:") && "Harbor" in outside[2].dataString!!)
        // "Summary only": the same start under a title that names no visit. The organization does not let the app show
        // this visit's length (no CanDisplayDuration), so neither event is handed an end time: the calendar app gives
        // its own length (an end time of 0 is only what a reader of the missing value gets).
        driver.tap("Add to calendar"); driver.settle()
        tapRow("Summary only"); driver.settle()
        val summary = driver.outsideIntents.last()
        assertEquals(listOf("Appointment", outside[0].getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)),
            listOf(summary.getStringExtra("title"), summary.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)))
        assertTrue(summary.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) > System.currentTimeMillis())
        assertEquals(listOf(false, false), listOf(outside[0], summary).map { it.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME) })

        // Cancel: the organization asks for a reason, so cancelling without one is refused; with one it is cancelled
        // and gone from the list.
        driver.tap("Cancel"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is CancelAppointmentActivity)
        driver.tap("Cancel Appointment"); driver.settle()
        assertTrue(screen().toString(), "Please choose a reason for canceling." in driver.dialogText())
        assertTrue(sent("cancelAppointment").isEmpty())
        driver.tap("OK"); driver.settle()
        driver.tap("Select a reason"); driver.settle()
        tapRow("Feeling better"); driver.settle()
        // Refused while the organization no longer holds the visit under its DAT: the clinic's phone is offered and
        // dialled, and the screen closes.
        val held = AppDriver.server.readJson("NORTHWIND/appointments.json")
        val moved = held.deepCopy().apply {
            asJsonObject.getAsJsonObject("NW1001").getAsJsonArray("Future").map { it.asJsonObject }
                .single { it["Csn"].asString == "7001" }.addProperty("Dat", "65001.9")
        }
        AppDriver.server.writeJson("NORTHWIND/appointments.json", moved)
        driver.tap("Cancel Appointment"); driver.settle(3000)
        assertTrue(driver.dialogText().toString(), "To cancel this appointment, please call 555-0100." in driver.dialogText())
        driver.tap("Call"); driver.settle()
        assertEquals("tel:555-0100", driver.outsideIntents.last().dataString)
        assertTrue(driver.current.toString(), driver.current is FutureAppointmentActivity)
        AppDriver.server.writeJson("NORTHWIND/appointments.json", held)
        driver.tap("Cancel"); driver.settle(3000)
        driver.tap("Select a reason"); driver.settle()
        tapRow("Feeling better"); driver.settle()
        driver.current!!.findViewById<android.widget.EditText>(R.id.CancelAppt_MessageBody).setText("Better since Monday.")
        driver.tap("Cancel Appointment"); driver.settle(3000)
        assertTrue(sent("cancelAppointment").last().body().contains("<Dat>65001.1</Dat></AppointmentToRequestCancel></Appointments><Reason>2</Reason>"))
        assertTrue(driver.current.toString(), driver.current is AppointmentsActivity)
        assertFalse(screen().toString(), "Annual Physical" in screen())
        assertTrue(screen().toString(), "Dermatology Follow-up" in screen())

        // eCheck-in for the dermatology visit (at the offered time it took): its step opens the portal's eCheck-in page
        // for the visit, signed in with a login token; the page's completion marker ends the workflow, back then closes
        // it and the details load again.
        tapRow("Dermatology Follow-up"); driver.settle(3000)
        val loads = sent("FutureAppointmentDetails").size
        driver.tap("Begin"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is WebCheckInOnlineActivity)
        val site = AppDriver.sharedBaseUrl + "org/NORTHWIND/web/"
        assertTrue(page(), page().startsWith(site + "Echeckin?csn=7003&isStandaloneSupported=1&token="))
        // Its form sent: the visit is checked in, and the page that shows it ends the app's check-in.
        val form = URL(page()).openConnection() as java.net.HttpURLConnection
        val html = form.inputStream.reader().readText()
        assertTrue(html, "eCheck-In for Jane Smith" in html)
        val done = (URL(URL(page()), Regex("action=\"([^\"]+)\"").find(html)!!.groupValues[1]).openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Cookie", form.getHeaderField("Set-Cookie").substringBefore(';'))
            outputStream.write(ByteArray(0))
        }
        assertTrue("class=\"echeckincomplete\"" in done.inputStream.reader().readText())
        val view = webViews().single(); val web = shadowOf(view)
        web.webViewClient.onPageFinished(view, done.url.toString()); driver.settle()
        assertTrue(web.lastEvaluatedJavascript, "echeckincomplete" in web.lastEvaluatedJavascript)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("1")
        val checkIn = driver.current!!
        driver.back(); driver.settle(3000)
        assertTrue(checkIn.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(checkIn).resultCode)
        assertTrue(driver.current.toString(), driver.current is FutureAppointmentActivity)
        assertEquals(loads + 1, sent("FutureAppointmentDetails").size)
        assertFalse(screen().toString(), "Begin" in screen())

        // The video visit's check-in is done but the clinic asks for more steps: they open the portal's page for them.
        driver.back(); driver.settle()
        tapRow("Video Visit"); driver.settle(3000)
        assertTrue(screen().toString(), "There are more steps to complete before your appointment." in screen())
        driver.tap("More steps"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is WebPostCheckInOnlineActivity)
        assertTrue(page(), page().startsWith(site + "ApptDetails?csn=7004&eCheckInConfirm=1&token="))
        assertTrue("More steps for Jane Smith before the visit" in pageText())
        driver.back(); driver.settle()
        assertTrue(driver.current.toString(), driver.current is FutureAppointmentActivity)

        // Its calendar event: the visit has no instructions, so the event's description ends with the clinic's phone.
        driver.tap("Add to calendar"); driver.settle()
        tapRow("With details"); driver.settle()
        val event = driver.outsideIntents.last()
        val description = event.getStringExtra(CalendarContract.Events.DESCRIPTION)!!
        assertEquals("Video Visit with Dr. Priya Nair", event.getStringExtra("title"))
        assertTrue(description, description.endsWith("Phone: 555-0200") && "null" !in description)

        // Rescheduling it (it may be rescheduled): the portal's rescheduling page for the visit.
        driver.tap("Reschedule or cancel"); driver.settle()
        tapRow("Reschedule appointment"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is WebSchedulingActivity)
        assertTrue(page(), page().startsWith(site + "Reschedule?csn=7004&supportsmobilebannerlinks=1&skipmobilelogout=1&"))
        assertTrue("Reschedule the visit of Jane Smith" in pageText())
        driver.back(); driver.settle()
        driver.back(); driver.settle()

        // Scheduling a visit in the app (the list's Schedule button; the organization lets Jane schedule): the reason
        // and her primary care provider are chosen for her; the first day's open times; the review of 9:00, whose
        // button books it, back to the list, which then shows the new visit.
        assertTrue(driver.current.toString(), driver.current is AppointmentsActivity)
        driver.current!!.findViewById<View>(R.id.wp_appointment_schedule).performClick(); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is ScheduleStartActivity)
        assertTrue(screen().toString(), screen().containsAll(listOf("Follow-up visit", "Dr. Maria Lopez", "Northwind Family Medicine")))
        driver.tap("Available Times"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is SlotsViewActivity)
        // The days listed run to the visit type's last allowed day, that day included.
        val days = driver.current!!.findViewById<AdapterView<*>>(R.id.SlotsView_Dates).adapter
        val lastDay = (days.getItem(days.count - 1) as SlotDate).date
        assertEquals(driver.current!!.intent.getSerializableExtra(SlotsViewActivity.END_DATE), lastDay)
        assertTrue(screen().toString(), screen().containsAll(listOf("9:00 AM", "10:30 AM")))
        tapRow("9:00 AM"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is SlotReviewActivity)
        assertTrue(screen().toString(), screen().containsAll(listOf("Dr. Maria Lopez", "Northwind Family Medicine", "555-0100")))
        driver.tap("Schedule an Appointment"); driver.settle(3000)
        assertEquals(1, sent("scheduling/post").size)
        assertEquals("Your appointment has been scheduled.", ShadowToast.getTextOfLatestToast())
        assertTrue(driver.current.toString(), driver.current is AppointmentsActivity)
        driver.back(); driver.settle()
        driver.tap("Appointments"); driver.settle(3000)
        assertTrue(screen().toString(), "Follow-up Visit" in screen())

        // A past visit's after-visit summary in the app: the visit and its two summary documents from the server's
        // record; a document opens in the PDF viewer. Another visit's summary is the portal's page for it.
        scroll(toEnd = true)
        tapRow("Office Visit"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is AppointmentAfterVisitSummaryActivity)
        assertEquals(1, sent("encounter/64001.1").size)
        assertTrue(screen().toString(), screen().containsAll(listOf("Office Visit", "Dr. Maria Lopez",
            "Northwind Family Medicine", "After Visit Summary", "Patient Instructions")))
        driver.tap("Patient Instructions"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is ComponentActivity)
        assertTrue((driver.current as ComponentActivity).supportFragmentManager.fragments.any { it is PdfFragment })
        driver.back(); driver.settle()
        driver.back(); driver.settle()
        scroll(toEnd = true)
        tapRow("Flu Shot"); driver.settle(3000)
        assertTrue(page(), page().startsWith(site + "avsvisitsummary?csn=6002"))
        assertTrue("Flu Shot with Nurse Alex Kim" in pageText())
    }
}
