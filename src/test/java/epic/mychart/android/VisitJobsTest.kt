package epic.mychart.android

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import epic.mychart.android.library.appointments.WebSchedulingActivity
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.AccessResult
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.location.AppointmentLocationManager
import epic.mychart.android.library.location.activities.AppointmentMonitoringDebugActivity
import epic.mychart.android.library.questionnaires.WebQuestionnairesActivity
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity
import epic.mychart.android.library.utilities.LocationUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import java.net.URL

/**
 * The visit jobs opened by the app's deep links (epichttp://visitdetails?csn=..., as a card or a message links them),
 * as Jane Smith against the stand-in server's records: a video visit's details, its start button and the waiting
 * room, which asks the server until the provider has joined and then joins the visit; the portal's questionnaires,
 * visit notes, scheduling, e-visit and On My Way pages; the appointment-monitoring debug screen; arrival set-up.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [VisitJobsTest.PlayServices::class])
class VisitJobsTest {
    /** A device with Google Play services (Robolectric's has none), which geofenced arrival needs. */
    @Implements(GoogleApiAvailability::class)
    class PlayServices {
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }

    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    private fun screen() = driver.screenText()

    private fun sent(path: String) = AppDriver.server.requests().filter { path in it.path() }

    private fun openLink(url: String) {
        DeepLinkManager.executeUrl(driver.current!!, url)
        driver.settle(3000)
    }

    private fun webViews(view: View = driver.current!!.window.decorView): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The address the screen's WebView was asked to load (a WebView renders nothing here). */
    private fun page(): String = shadowOf(webViews().single()).lastLoadedUrl ?: error("No page on ${driver.current}: ${screen()}")

    private val site get() = AppDriver.sharedBaseUrl + "org/NORTHWIND/web/"

    /** Opens the link: its page is the site's [address] (the start of it), where the stand-in's page shows [text]. */
    private fun opensPage(link: String, address: String, text: String) {
        openLink(link)
        assertTrue(page(), page().startsWith(site + address))
        assertTrue(text in URL(page()).readText())
    }

    /** The provider joins the video visit: the server's record of the visit says so. */
    private fun providerJoins(csn: String) {
        val records = AppDriver.server.readJson("NORTHWIND/appointments.json").asJsonObject
        records.getAsJsonObject("NW1001").getAsJsonArray("Future").map { it.asJsonObject }
            .first { it.get("Csn").asString == csn }.addProperty("ProviderReady", "true")
        AppDriver.server.writeJson("NORTHWIND/appointments.json", records)
    }

    @Test
    fun videoVisitWaitingRoom() {
        // A device with a front camera and a microphone.
        shadowOf(driver.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        shadowOf(driver.app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        driver.login()

        // The video visit's details, and the offer to be notified when the provider is ready (declined).
        openLink("epichttp://visitdetails?csn=7004")
        assertTrue(driver.current.toString(), driver.current is ComponentActivity)
        assertTrue(screen().toString(), screen().containsAll(listOf("Video Visit", "Dr. Priya Nair")))
        assertTrue(driver.dialogText().toString(), "No" in driver.dialogText())
        driver.tap("No"); driver.settle()

        // Begin the visit: the provider is not there yet, so the patient waits in the waiting room, which asks again.
        driver.tap("Begin Visit"); driver.settle(3000)
        val room = driver.current as TelehealthWaitingRoomActivity
        assertTrue(screen().toString(), "Please wait. Dr. Priya Nair will join the video visit shortly." in screen())
        driver.settle(6000)
        val asked = sent("Telemedicine/GetProviderStatus")
        assertTrue(asked.size >= 2)
        assertTrue(asked[0].body().contains("<Dat>65004.1</Dat><Csn>7004</Csn>"))

        // The provider joins: the room joins the visit and closes with its result for the details screen.
        providerJoins("7004")
        driver.settle(7000)
        assertTrue(room.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(room).resultCode)
        assertTrue(driver.current.toString(), driver.current is ComponentActivity)

        // The portal's questionnaires page (once the web app is found available), a past visit's notes, web scheduling,
        // an e-visit and On My Way (their links): each signed in with a login token for Jane (scheduling's parameter
        // names percent-encoded).
        opensPage("epichttp://questionnairelist", "Questionnaires?token=", "Questionnaires for Jane Smith")
        assertTrue(driver.current.toString(), driver.current is WebQuestionnairesActivity)
        opensPage("epichttp://visitsummary/notes?csn=6001", "visitsummary/notes?csn=6001&submode=notes&",
            "Visit notes for Jane Smith")
        assertTrue(driver.current.toString(), driver.current is ComponentActivity)
        opensPage("epichttp://apptmake", "Scheduling?supportsmobilebannerlinks=1&skipmobilelogout=1&token=",
            "Schedule an appointment for Jane Smith")
        assertTrue(driver.current.toString(), driver.current is WebSchedulingActivity)
        opensPage("epichttp://evisit", "evisit?", "E-Visit for Jane Smith")
        opensPage("epichttp://onmyway", "OnMyWay?", "On my way: Jane Smith")

        // The appointment-monitoring debug screen (its internal link): without arrival set up nothing is monitored.
        openLink("epichttp://internal_appointment_monitoring")
        assertTrue(driver.current.toString(), driver.current is AppointmentMonitoringDebugActivity)
        assertTrue(screen().toString(), "No appointments are being monitored." in screen())

        // Arrival set-up from the account settings, on a device that already lets the app use its location all the
        // time and set exact alarms: the introduction, the prerequisites shown met, Enable saves this device and turns
        // arrival on.
        shadowOf(driver.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        openLink("epichttp://mobileaccountsettings")
        driver.tap("Appointment arrival"); driver.settle(3000)
        assertTrue(screen().toString(), "Let us know when you arrive for your appointment so you can check in faster." in screen())
        driver.tap("Get started"); driver.settle(3000)
        assertTrue(screen().toString(), screen().containsAll(listOf("Location access is set to \"Allow all the time\".",
            "Precise location is on.", "Alarms and reminders are on.")))
        val saves = sent("auth/device/save").size
        driver.tap("Enable"); driver.settle(3000)
        assertEquals(saves + 1, sent("auth/device/save").size)
        assertTrue(LocationUtil.isArrivalFeatureEnabled())
        assertEquals(AccessResult.ACCESS_ALLOWED, AppointmentLocationManager.getAccessResult(driver.app))
    }
}
