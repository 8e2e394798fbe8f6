package epic.mychart.android

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Tasks
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment
import com.google.gson.JsonElement
import epic.mychart.android.library.appointments.WebSchedulingActivity
import epic.mychart.android.library.billing.WebBillPaymentActivity
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.customviews.PdfViewerActivity
import epic.mychart.android.library.general.AccessResult
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.location.AppointmentLocationManager
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity
import epic.mychart.android.library.location.activities.AppointmentMonitoringDebugActivity
import epic.mychart.android.library.location.models.CheckInData
import epic.mychart.android.library.location.services.AppointmentArrivalService
import epic.mychart.android.library.questionnaires.WebQuestionnairesActivity
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity
import epic.mychart.android.library.utilities.LocationUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import java.lang.reflect.Proxy
import java.net.URL
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * The visit jobs opened by the app's deep links (epichttp://visitdetails?csn=..., as a card or a message links them),
 * as Jane Smith against the stand-in server's records: a video visit's details, its start button and the waiting
 * room, which asks the server until the provider has joined and then joins the visit; a visit's guide (PDF); a
 * hospital stay's summaries (its bedside page's tile); the portal's questionnaires, visit notes, scheduling (tickets,
 * preferences), on-demand video visit, e-visit and On My Way pages; the appointment-monitoring debug screen; arrival
 * set-up (the location prompt) and the check-in it opens when the patient arrives at a visit's clinic.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [VisitJobsTest.PlayServices::class, VisitJobsTest.Locations::class, PdfRendererStandIn::class,
    PdfRendererStandIn.Page::class])
class VisitJobsTest {
    /** A device with Google Play services (Robolectric's has none), which geofenced arrival needs. */
    @Implements(GoogleApiAvailability::class)
    class PlayServices {
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }

    /**
     * Play services' location clients on such a device: the device is [here]; the location settings are fine; the
     * geofences the app adds are kept in [geofences], as Play services keeps them to report an arrival.
     */
    @Implements(LocationServices::class)
    class Locations {
        companion object {
            var here: Location? = null
            val geofences = mutableListOf<Pair<GeofencingRequest, PendingIntent>>()

            private inline fun <reified T> client(crossinline answer: (String, Array<Any?>) -> Any?): T =
                Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
                    when (method.name) {
                        "hashCode" -> System.identityHashCode(proxy)
                        "equals" -> proxy === args?.get(0)
                        "toString" -> T::class.java.simpleName
                        else -> Tasks.forResult(answer(method.name, args ?: emptyArray()))
                    }
                } as T

            @JvmStatic @Implementation
            fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
                client { name, _ -> if (name == "getLastLocation") here else null }

            @JvmStatic @Implementation
            fun getSettingsClient(context: Context): SettingsClient = client { _, _ -> null }

            @JvmStatic @Implementation
            fun getGeofencingClient(context: Context): GeofencingClient = client { name, args ->
                if (name == "addGeofences") geofences += args[0] as GeofencingRequest to args[1] as PendingIntent
                null
            }
        }
    }

    private val driver = AppDriver()
    private var appointments: JsonElement? = null

    @After
    fun stop() {
        appointments?.let { AppDriver.server.writeJson("NORTHWIND/appointments.json", it) }
        driver.stop()
    }

    private fun screen() = driver.screenText()

    private fun sent(path: String) = AppDriver.server.requests().filter { path in it.path() }

    private fun fragments(activity: FragmentActivity): List<Fragment> {
        fun all(fragment: Fragment): List<Fragment> = listOf(fragment) + fragment.childFragmentManager.fragments.flatMap { all(it) }
        return activity.supportFragmentManager.fragments.flatMap { all(it) }
    }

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

    private fun location(latitude: Double, longitude: Double) = Location("fused").apply {
        this.latitude = latitude; this.longitude = longitude; accuracy = 10f; time = System.currentTimeMillis()
    }

    /** A visit at Northwind Family Medicine (its place known) that began a few minutes ago: its arrival window is open. */
    private fun visitNow(csn: String) {
        val records = AppDriver.server.readJson("NORTHWIND/appointments.json").asJsonObject
        appointments = appointments ?: records.deepCopy()
        val future = records.getAsJsonObject("NW1001").getAsJsonArray("Future")
        val visit = future.map { it.asJsonObject }.first { it.get("Csn").asString == "7001" }.deepCopy()
        val at = { minutes: Long -> ZonedDateTime.now().plusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")) }
        visit.addProperty("Csn", csn); visit.addProperty("Dat", "6$csn.1"); visit.addProperty("DateTime", at(-5))
        visit.addProperty("ArrivalWindowStartDateTime", at(-30)); visit.addProperty("ArrivalWindowEndDateTime", at(60))
        visit.addProperty("IsLocationBasedArrivalAllowed", "true")
        visit.getAsJsonObject("PrimaryDepartment").apply { addProperty("Latitude", "45.5231"); addProperty("Longitude", "-122.6765") }
        future.add(visit)
        AppDriver.server.writeJson("NORTHWIND/appointments.json", records)
    }

    /** Play services reports that the device entered the geofence: the broadcast it sends with the app's intent. */
    private fun enter(request: GeofencingRequest, intent: PendingIntent) {
        val fences = ArrayList(request.geofences.map { fence ->
            Parcel.obtain().run { (fence as Parcelable).writeToParcel(this, 0); marshall().also { recycle() } }
        })
        intent.send(driver.app, 0, Intent()
            .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
            .putExtra("com.google.android.location.intent.extra.geofence_list", fences))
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

        // The hardware test (a get-ready item): the server's link for the visit's hardware-test FDI, in the app.
        val details = driver.current!!
        driver.tap("Test your camera and microphone"); driver.settle(3000)
        assertTrue(sent("GetExtensibleLink").last().body().contains("VIDEOTEST"))
        assertTrue(page(), page().startsWith(site + "videotest?csn=7004&dat="))
        while (driver.current !== details) { driver.current!!.finish(); driver.settle(300) }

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

        // The visit guide of the annual physical: the server's PDF of it, in the app's PDF viewer.
        openLink("epichttp://visitdetails?csn=7001")
        driver.tap("View visit guide"); driver.settle(3000)
        assertEquals(1, sent("visits/guide").size)
        assertTrue(driver.current.toString(), driver.current is PdfViewerActivity)
        // Its copay, prepaid from the details: the portal's visit payment page for the visit.
        driver.back(); driver.settle()
        driver.tap("Pay"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is WebBillPaymentActivity)
        assertTrue(page(), page().startsWith(site + "billing/visitpayment/loadpaymentamounts?csn=7001"))
        assertTrue("Annual Physical with Dr. Maria Lopez: copay due $25.00" in URL(page()).readText())

        // A hospital stay's after visit summaries (the Visit Summary tile of its bedside page): the stay has two, so the
        // portal's page lists them.
        openLink("epichttp://MyChartNow/Home")
        if ("OK" in driver.dialogText()) { driver.tap("OK"); driver.settle() }
        driver.tap("Visit Summary"); driver.settle(3000)
        assertEquals(1, sent("Appointments/GetBedsideAVS").size)
        assertTrue(page(), page().startsWith(site + "bedside-avs?showHeader=false"))
        assertTrue("Hospital stay summaries for Jane Smith" in URL(page()).readText())
        // A stay with one summary: its PDF in the app, the document asked with a blob ticket, its bytes from the blob
        // service, the viewing logged.
        val records = AppDriver.server.readJson("NORTHWIND/appointments.json").asJsonObject
        appointments = appointments ?: records.deepCopy()
        records.getAsJsonObject("NW1001").getAsJsonArray("BedsideAvs").remove(1)
        AppDriver.server.writeJson("NORTHWIND/appointments.json", records)
        driver.back(); driver.settle()
        driver.tap("Visit Summary"); driver.settle(3000)
        assertTrue(sent("Document/getDocument").single().body().contains("\"UseBlobResourceTicket\":true"))
        assertTrue(sent("Utilities/getBlobResource").single().body().contains("DCS601"))
        assertEquals(1, sent("Appointments/LogViewAVS").size)
        assertTrue(driver.current.toString(), fragments(driver.current as FragmentActivity).any { it is PdfFragment })

        // The portal's questionnaires page (once the web app is found available), a past visit's notes, web scheduling,
        // an e-visit and On My Way (their links): each signed in with a login token for Jane (scheduling's parameter
        // names percent-encoded).
        opensPage("epichttp://questionnairelist", "Questionnaires?token=", "Questionnaires for Jane Smith")
        assertTrue(driver.current.toString(), driver.current is WebQuestionnairesActivity)
        opensPage("epichttp://visitsummary?dat=64001.1&submode=notes", "notes?csn=6001&hidetabs=1&", "Visit notes for Jane Smith")
        assertEquals(1, sent("encounter/64001.1").size)
        assertTrue(driver.current.toString(), driver.current is ComponentActivity)
        // The same notes by the feature's own link (the router adds submode=notes).
        opensPage("epichttp://visitsummary/notes?dat=64001.1", "notes?csn=6001&hidetabs=1&", "Office Visit with Dr. Maria Lopez")
        // Another visit's notes are that visit's own.
        openLink("epichttp://visitsummary/notes?dat=64002.1")
        val fluShot = URL(page()).readText()
        assertTrue(fluShot, "Flu Shot with Nurse Alex Kim" in fluShot && "Office Visit" !in fluShot)
        opensPage("epichttp://apptmake", "Scheduling?supportsmobilebannerlinks=1&skipmobilelogout=1&token=",
            "Schedule an appointment for Jane Smith")
        assertTrue(driver.current.toString(), driver.current is WebSchedulingActivity)
        // A scheduling ticket: the app's ticket link opens web scheduling in its ticket mode; the portal's ticket link
        // (workflow=ticket, tktId) opens the portal's scheduling page for the ticket.
        opensPage("epichttp://scheduling?webSchedulingType=7&ticketId=T100", "Ticket?ticketId=T100&",
            "Schedule the visit your provider ordered for Jane Smith")
        assertTrue(driver.current.toString(), driver.current is WebSchedulingActivity)
        opensPage("epichttp://scheduling?workflow=ticket&tktId=T100", "scheduling?workflow=ticket&tktId=T100",
            "Schedule an appointment for Jane Smith")
        opensPage("epichttp://app/scheduling/preferences", "app/scheduling/preferences?", "Scheduling preferences of Jane Smith")
        opensPage("epichttp://ondemandtelehealth?rfvId=R1", "ondemandtelehealth?rfvId=R1", "On-demand video visit for Jane Smith")
        opensPage("epichttp://evisit", "evisit?", "E-Visit for Jane Smith")
        opensPage("epichttp://onmyway", "OnMyWay?", "On my way: Jane Smith")

        // The appointment-monitoring debug screen (its internal link): without arrival set up nothing is monitored.
        openLink("epichttp://internal_appointment_monitoring")
        assertTrue(driver.current.toString(), driver.current is AppointmentMonitoringDebugActivity)
        assertTrue(screen().toString(), "No appointments are being monitored." in screen())

        // Arrival set-up from the account settings, on a device that lets the app set exact alarms: the introduction;
        // the location card asks for location all the time (the disclosure, then the system's prompt; the app may use
        // it while in use since the start), the user allows it and the card shows it; Enable saves this device, turns arrival on and closes the set-up.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Locations.here = location(45.5890, -122.5950)
        visitNow("7005")
        openLink("epichttp://mobileaccountsettings")
        driver.tap("Appointment arrival"); driver.settle(3000)
        assertTrue(screen().toString(), "Let us know when you arrive for your appointment so you can check in faster." in screen())
        driver.tap("Get started"); driver.settle(3000)
        val setup = driver.current!!
        driver.tap("Turn on location"); driver.settle()
        if ("Agree" in driver.dialogText()) { driver.tap("Agree"); driver.settle() }
        val prompt = shadowOf(setup).lastRequestedPermission
        assertTrue(prompt.requestedPermissions.toList().toString(), Manifest.permission.ACCESS_BACKGROUND_LOCATION in prompt.requestedPermissions)
        shadowOf(driver.app).grantPermissions(*prompt.requestedPermissions)
        setup.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
            IntArray(prompt.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        driver.settle(3000)
        assertTrue(screen().toString(), screen().containsAll(listOf("Location access is set to \"Allow all the time\".",
            "Precise location is on.", "Alarms and reminders are on.")))
        val saves = sent("auth/device/save").size
        driver.tap("Enable"); driver.settle(3000)
        assertEquals(saves + 1, sent("auth/device/save").size)
        assertTrue(LocationUtil.isArrivalFeatureEnabled())
        assertEquals(AccessResult.ACCESS_ALLOWED, AppointmentLocationManager.getAccessResult(driver.app))
        assertTrue(setup.isFinishing)

        // Arrival is monitored for the visit that is on now: a geofence around its clinic, while the patient is away.
        assertTrue(sent("Visits/FutureAppointments").any { it.method() == "POST" })
        val started = generateSequence { shadowOf(driver.app).nextStartedService }
            .first { it.component?.className == AppointmentArrivalService::class.java.name }
        Robolectric.buildService(AppointmentArrivalService::class.java, started).create().startCommand(0, 1)
        driver.settle()
        val (fence, report) = Locations.geofences.last()
        assertEquals("7005", fence.geofences.single().requestId)

        // The patient arrives: the check-in for the visit opens (the portal's self-arrival page).
        Locations.here = location(45.5231, -122.6765)
        enter(fence, report)
        driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is AppointmentArrivalCheckInActivity)
        assertTrue(page(), page().startsWith(site + "app/self-arrival?") && "csn=7005" in page())
        assertTrue("You have arrived for your visit" in URL(page()).readText())

        // After a restart, before the user's data is loaded again, the check-in still comes back whole from its parcel.
        val parcel = Parcel.obtain()
        driver.current!!.intent.getParcelableExtra("checkInData", CheckInData::class.java)!!.writeToParcel(parcel, 0)
        parcel.writeString("next")
        WPUser.setCurrent(null)
        parcel.setDataPosition(0)
        assertEquals("7005", CheckInData.CREATOR.createFromParcel(parcel).monitoredAppointment.appointmentId)
        assertEquals("next", parcel.readString())
    }
}
