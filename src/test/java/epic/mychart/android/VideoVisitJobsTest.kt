package epic.mychart.android

import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import epic.mychart.android.library.R
import epic.mychart.android.library.appointments.FutureAppointmentActivity
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity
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
import java.io.File

/**
 * The in-app video visit from the appointment list, as Jane Smith on a phone with a front camera, a microphone and the
 * video vendor's client (VideoClientStandIn), against the stand-in server's records and its stand-in of the vendor's
 * portal: the visit's screen finds the device ready and begins the visit; the patient waits alone in the room until
 * the provider joins, mutes and unmutes the microphone and the camera, and ends the call; a portal that refuses the
 * join ends the visit with its error.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [VideoClientStandIn::class])
class VideoVisitJobsTest {
    private val driver = AppDriver()
    private val appointments = AppDriver.server.readJson("NORTHWIND/appointments.json")

    @After
    fun stop() {
        AppDriver.server.writeJson("NORTHWIND/appointments.json", appointments)
        driver.stop()
    }

    private fun screen() = driver.screenText()

    private fun sent(path: String) = AppDriver.server.requests().filter { path in it.path() }

    /** Taps the list row that shows [text], as a user's tap on it does. */
    private fun tapRow(text: String) {
        fun find(v: View): View? = when {
            v is TextView && v.isShown && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var row = find(driver.current!!.window.decorView) ?: error("No row \"$text\": ${screen()}")
        while (row.parent !is AdapterView<*>) row = row.parent as View
        val list = row.parent as AdapterView<*>
        val position = list.getPositionForView(row)
        list.performItemClick(row, position, list.getItemIdAtPosition(position))
    }

    /** The video visit's record at the stand-in (Jane's visit 7004), after [change] when one is given. */
    private fun visit(change: (com.google.gson.JsonObject) -> Unit = {}): com.google.gson.JsonObject {
        val records = AppDriver.server.readJson("NORTHWIND/appointments.json").asJsonObject
        val visit = records.getAsJsonObject("NW1001").getAsJsonArray("Future").map { it.asJsonObject }
            .first { it.get("Csn").asString == "7004" }
        change(visit)
        AppDriver.server.writeJson("NORTHWIND/appointments.json", records)
        return visit
    }

    private fun tapButton(id: Int) { driver.current!!.findViewById<View>(id).performClick(); driver.settle(2000) }

    @Test
    fun videoVisitFromTheAppointmentList() {
        listOf(PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT, PackageManager.FEATURE_MICROPHONE)
            .forEach { shadowOf(driver.app.packageManager).setSystemFeature(it, true) }
        driver.login()
        driver.tap("Appointments"); driver.settle(3000)
        tapRow("Video Visit"); driver.settle(3000)
        val details = driver.current as FutureAppointmentActivity
        driver.savePng(File("target/start/video-visit-details.png"))

        // The hardware check finds a front camera, a microphone and the video client: the visit may begin. Begin
        // asks for the camera and microphone (allowed), then the organization for the visit's room.
        assertTrue(screen().toString(), "Begin video visit" in screen() && "Video not supported" !in screen())
        driver.tap("Begin video visit"); driver.settle()
        driver.answerPermissions(allow = true); driver.settle(4000)
        assertTrue(sent("Telemedicine/Initialize").single().body().contains("<Dat>65004.1</Dat>"))
        val room = driver.current as VidyoVisitActivity

        // The client logs in, the app joins the room at the visit's portal, and the patient waits there alone.
        val join = sent("videoportal/services/user").single { "JoinConferenceRequest" in it.body() }.body()
        assertTrue(join, "<v1:conferenceID>NWV-7004</v1:conferenceID>" in join && "<v1:pin>4417</v1:pin>" in join)
        assertTrue(screen().toString(), "Waiting for Dr. Priya Nair" in screen())
        assertEquals("1", visit().get("ConnectionStatus").asString)
        driver.savePng(File("target/start/video-visit-waiting.png"))

        // The provider joins: the client hears the room has another participant, and the video takes the screen.
        visit { it.addProperty("ProviderReady", "true") }
        driver.settle(3000)
        assertFalse(screen().toString(), "Waiting for Dr. Priya Nair" in screen())
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.WP_Video_VideoView).visibility)

        // Microphone off: "No audio" shows; on again: it is gone.
        tapButton(R.id.WP_Video_MicrophoneButton)
        assertTrue(screen().toString(), "No audio" in screen())
        driver.savePng(File("target/start/video-visit-call.png"))
        tapButton(R.id.WP_Video_MicrophoneButton)
        assertFalse(screen().toString(), "No audio" in screen())
        // Camera off: the organization is told the patient's video is paused (3); on again: playing (0).
        tapButton(R.id.WP_Video_CameraButton)
        assertEquals("3", visit().get("StreamingStatus").asString)
        tapButton(R.id.WP_Video_CameraButton)
        assertEquals("0", visit().get("StreamingStatus").asString)

        // End the call (confirmed): the client leaves the room, the organization hears of the hang-up, and the visit's
        // screen is back.
        tapButton(R.id.WP_Video_HangupButton)
        driver.tap("End Visit"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current === details)
        assertEquals("2", visit().get("ConnectionStatus").asString)

        // Begun again with the provider already in the room: the video shows once the join is confirmed, and after the
        // microphone off and on, camera off still tells the organization (3).
        driver.tap("Begin video visit"); driver.settle(4000)
        assertEquals(View.VISIBLE, driver.current!!.findViewById<View>(R.id.WP_Video_VideoView).visibility)
        listOf(R.id.WP_Video_MicrophoneButton, R.id.WP_Video_MicrophoneButton, R.id.WP_Video_CameraButton).forEach(::tapButton)
        assertEquals("3", visit().get("StreamingStatus").asString)
        tapButton(R.id.WP_Video_HangupButton)
        driver.tap("End Visit"); driver.settle(3000)

        // A portal that refuses the join (another organization's, which knows neither the room nor its member): the
        // visit shows its error.
        visit { it.getAsJsonObject("VideoRoom").addProperty("PortalAddress", AppDriver.sharedBaseUrl + "org/RIVERBEND/videoportal/") }
        driver.tap("Begin video visit"); driver.settle(4000)
        assertTrue(driver.dialogText().toString(), "The video visit could not be connected. Please try again later." in driver.dialogText())
        driver.savePng(File("target/start/video-visit-refused.png"))
        assertTrue(sent("org/RIVERBEND/videoportal/services/user").any { "<v1:conferenceID>NWV-7004</v1:conferenceID>" in it.body() })
        driver.tap("OK"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current === details)
    }
}
