package epic.mychart.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.patientengagement.homepage.header.ProxySelectionView
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import epic.mychart.android.library.accountsettings.NotificationPreferencesActivity
import epic.mychart.android.library.appointments.AppointmentsActivity
import epic.mychart.android.library.appointments.FutureAppointmentFragment
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.messages.InboxPagerActivity
import epic.mychart.android.library.springboard.MainActivity
import epic.mychart.android.library.virtualassistant.AiAgentWebViewFragmentManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

/** The home page's jobs, as Jane Smith (proxy for Sam Smith) uses them after logging in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    @Test
    fun homePageJobs() {
        // Home-page onboarding and the proxy splash: the login lands on the deep-link home (DeepLinkMainActivity), which,
        // with no link pending, opens the home page with the default overlay logic. Jane has the how-to videos and has
        // not been through them, so she gets their welcome page (Done); then, having a proxy, she picks whose record to
        // see (the driver picks her own).
        val firstPages = mutableListOf<List<String>>()
        driver.login(seen = { firstPages += driver.screenText() })
        assertTrue(firstPages.toString(), firstPages.size == 2 && firstPages[0].any { it.startsWith("Welcome to ") }
            && firstPages[1].any { it.startsWith("Welcome, Jane Smith. Whose record") } && "Sam Smith" in firstPages[1])
        assertTrue(driver.current.toString(), driver.current is MainActivity)
        // Alerts: the login asks for the selected person's alerts ({person index}/alerts), and the person has what the
        // stand-in keeps for her (the alert badges that the bedside switcher reads).
        assertTrue(AppDriver.server.requests().any { it.path().endsWith("/0/alerts") })
        assertEquals(listOf(2), epic.mychart.android.library.general.WPUser.getSelectedPatient()!!.getAlerts()
            .map { (it as epic.mychart.android.library.alerts.PopulationManagementAlert).count })
        driver.savePng(java.io.File("target/screens/home.png"))
        assertTrue(driver.screenText().toString(), "Welcome, Jane Smith!" in driver.screenText())

        // Feed: each card shows its stand-in data, and its button opens its feature: a visit's details, a message (the
        // message itself, as the card's code routes it), an organization's web page (the page the feature asks for),
        // a native screen.
        val visit = { assertTrue(driver.current.toString(), (driver.current as? ComponentActivity)?.supportFragmentManager
            ?.fragments?.any { it is FutureAppointmentFragment } == true) }
        val message = { body: String -> {
            assertTrue(driver.current.toString(), driver.current is InboxPagerActivity)
            assertTrue(driver.screenText().toString() + AppDriver.server.requests().takeLast(3).map { it.path() },
                driver.screenText().any { body in it }) } }
        val web = { path: String -> { assertTrue(page(), webFragment() != null && "/web/$path" in page()) } }
        // The bedside card opens the bedside page of Jane's hospital stay (its welcome first).
        val bedside = {
            assertTrue(driver.current.toString(), (driver.current as? ComponentActivity)?.supportFragmentManager
                ?.fragments?.any { it is com.brivitra.patientengagement.mychartnow.fragments.MyChartNowClassicFragment } == true)
            if ("OK" in driver.dialogText()) { driver.tap("OK"); driver.settle() }
            assertTrue(driver.screenText().toString(), "Hospital Stay" in driver.screenText()) }
        for ((card, opens) in listOf(
                ("Pneumonia" to "Open my stay") to bedside,
                ("Annual Physical" to "View details") to visit,
                ("Dermatology Follow-up" to "View details") to visit,
                ("Your lab results" to "Read message") to message("Your cholesterol looks good this year."),
                ("Resulted Mar 2" to "View result") to web("labs"),
                ("You have 2 tasks today" to "Open To Do") to web("todo?"),
                ("After Visit Summary" to "View summary") to { assertTrue(driver.current.toString(),
                        driver.current is epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity) },
                ("$45.00" to "Pay now") to web("billing/summary"),
                ("$120.00" to "View premium") to web("premiumbilling"),
                ("About the size of a banana" to "Open pregnancy hub") to web("pregnancyhub/enroll"),
                ("Flu shots are here" to "Learn more") to web("letters"),
                // The cards of the other feed item types.
                ("Knee brace fitting" to "View conversation") to message("Your knee brace is ready; bring your walking shoes"),
                ("Please call the clinic today" to "Read urgent message") to message("We need to talk about your latest potassium result"),
                ("3 new test results" to "View results") to web("labs"),
                ("Your care team updated your To Do" to "View changes") to web("todochanges"),
                ("Suggested tasks for you" to "See suggestions") to web("todo?"),
                // Contact information: the card hands its e-mail address and phone number to the preferences screen.
                ("Is your contact information right?" to "Review contact information") to {
                    assertTrue(driver.current.toString(), driver.current is NotificationPreferencesActivity)
                    val params = driver.current!!.intent.getParcelableArrayListExtra<epic.mychart.android.library.webapp.Parameter>("queryparameters")
                    assertEquals("jane.smith@example.com", params?.firstOrNull { it.name == "email" }?.value) },
                ("Pregnancy Hub" to "Join the hub") to web("pregnancyhub/enroll"),
                ("Your letters" to "Read letters") to web("letters"))) {
            tapIn(feedCard(card.first), card.second); driver.settle()
            opens()
            closeFeature()
        }
        tapIn(feedCard("An earlier appointment is available"), "Accept"); driver.settle()
        assertTrue(AppDriver.server.requests().any { it.path().contains("/fastpass/respondtooffer") })
        // Linked accounts, and Sam's empty feed as the zero state.
        feedCard("Riverbend Health"); feedCard("You're all caught up.")
        scrollFeedTo(0)

        // Fun facts: the logo shows the header's facts; a hint's button opens its feature, here personalize.
        view(R.id.wp_powered_by_epic).performClick(); driver.settle()
        assertTrue(driver.screenText().toString(), driver.screenText().any { it.endsWith("Give each record a name, a colour and a photo of your choice.") })
        driver.tap("Personalize"); driver.settle()
        // Personalize: Jane's name and colour, shown on the home page afterwards.
        assertTrue(driver.current.toString(), (driver.current as? ComponentActivity)?.supportFragmentManager?.fragments
            ?.any { it is epic.mychart.android.library.personalize.PersonalizeFragment } == true)
        assertTrue(driver.screenText().toString(), driver.screenText().containsAll(listOf("Jane Smith", "Edit photo", "Save")))
        driver.type("Name", "Janie")
        views(driver.current!!.window.decorView).first { it.contentDescription == "Colour 3" }.performClick()
        // Her photo: chosen from the device's pictures and cropped, both in other apps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val picture = Uri.parse("content://media.example/pictures/jane.png")
        val red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        shadowOf(driver.current!!.contentResolver).registerInputStream(picture,
            java.io.ByteArrayOutputStream().also { red.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray().inputStream())
        driver.tap("Edit photo"); driver.settle()
        val asked = shadowOf(driver.current!!).lastRequestedPermission
        pickFromList("Choose existing photo")
        if (shadowOf(driver.current!!).lastRequestedPermission !== asked) { driver.answerPermissions(true); driver.settle() }
        val chooser = driver.outsideIntents.last()
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        shadowOf(driver.current!!).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picture)); driver.settle()
        val crop = driver.outsideIntents.last()
        assertEquals("com.android.camera.action.CROP", crop.action)
        shadowOf(driver.current!!).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra("data", red)); driver.settle()
        if ("OK" in driver.dialogText()) { driver.tap("OK"); driver.settle() }
        pickMenu("Save"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is MainActivity)
        assertTrue(driver.screenText().toString(), "Welcome, Janie!" in driver.screenText())
        val photo = view(R.id.wp_profile_image)
        val shot = Bitmap.createBitmap(photo.width, photo.height, Bitmap.Config.ARGB_8888).also { photo.draw(Canvas(it)) }
        assertEquals(Color.RED, shot.getPixel(shot.width / 2, shot.height / 2))

        // Menus: a shortcut opens a native screen, menu items (found by a synonym) a web feature and an external link.
        driver.tap("Appointments"); driver.settle()
        assertTrue(driver.current.toString(), driver.current is AppointmentsActivity)
        backHome()

        openMenu()
        driver.type("Search", "blood"); driver.settle(300)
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
        // A harmless mistake: a blank name is no change, so Save stays off; back on the home page Jane keeps her name.
        openMenu(); driver.tap("Personalize"); driver.settle()
        driver.type("Name", " "); driver.settle(300)
        val options = shadowOf(driver.current!!).optionsMenu
        driver.current!!.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, options)
        assertFalse((0 until options.size()).map { options.getItem(it) }.first { it.title == "Save" }.isEnabled)
        backHome()
        // Back from a feature the menu opened, the menu is open again; closed, the home page shows its welcome.
        assertTrue(driver.screenText().toString(), "Jane's Menu" in driver.screenText())
        driver.back(); driver.settle()
        assertTrue(driver.screenText().toString(), "Welcome, Janie!" in driver.screenText() && "Messages" in driver.screenText())

        // Custom features: the organization's feature, launched through its link (FeatureLauncher.fetchLink), which the
        // server says opens outside the app.
        openMenu()
        driver.tap("Parking and Directions"); driver.settle(3000)
        assertTrue(AppDriver.server.requests().any { it.path().endsWith("/Extensibility/GetExtensibleLink") && "NWPARKING" in it.body() })
        assertEquals("https://parking.northwind.example.org/", driver.outsideIntents.last().dataString)
        if (driver.current !is MainActivity) closeFeature()

        // The virtual assistant (found by its name in the menu): its web page, with its own manager.
        openMenu()
        driver.type("Search", "Assistant"); driver.settle(300)
        driver.tap("Ask the Assistant"); driver.settle()
        assertTrue(driver.current.toString() + webFragment()?.manager, webFragment()?.manager is AiAgentWebViewFragmentManager)
        closeFeature()
        driver.back(); driver.settle()

        // Header: the person switcher opens from the photo; Sam's shortcuts replace Jane's.
        view(R.id.wp_profile_image).performClick(); driver.settle()
        (views(driver.current!!.window.decorView).first { it is ProxySelectionView }.let { switcher ->
            views(switcher).first { it is TextView && it.text.toString() == "Sam Smith" } }).let { name ->
            generateSequence(name) { it.parent as? View }.first { it.isClickable }.performClick() }
        driver.settle(3000)
        driver.savePng(java.io.File("target/screens/sam.png"))
        assertTrue(driver.screenText().toString(), "Viewing Sam Smith's record" in driver.screenText()
            && driver.screenText().containsAll(listOf("Appointments", "Test Results")))
        assertFalse(driver.screenText().toString(), "Messages" in driver.screenText())
    }

    /** Picks a menu item as the system does, so that the fragments' menus get it too. */
    private fun pickMenu(title: String) {
        val menu = org.robolectric.Shadows.shadowOf(driver.current!!).optionsMenu
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }
        driver.current!!.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item)
    }

    /** The address the feature's web view was given (the organization's page, opened with a login token). */
    private fun page(): String = org.robolectric.Shadows.shadowOf(views(driver.current!!.window.decorView)
        .filterIsInstance<android.webkit.WebView>().single()).lastLoadedUrl ?: ""

    /** Picks the item showing [text] from the list of the dialog on screen. */
    private fun pickFromList(text: String) {
        val list = (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        driver.settle()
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
        driver.current!!.finish(); driver.settle(700)
        assertTrue(driver.current.toString(), driver.current is MainActivity)
    }

    private val feed get() = views(driver.current!!.window.decorView).first { it is RecyclerView } as RecyclerView

    private fun scrollFeedTo(position: Int) {
        feed.scrollToPosition(position); driver.follow(3000, 100)
    }

    /** The feed's card that shows [text], scrolled into view (cards already laid out are looked at first). */
    private fun feedCard(text: String): View {
        fun shows(i: Int) = feed.findViewHolderForAdapterPosition(i)?.itemView
            ?.takeIf { card -> views(card).any { it is TextView && it.isShown && it.text.toString() == text } }
        fun anyShows() = (0 until feed.adapter!!.itemCount).firstNotNullOfOrNull { shows(it) }
        anyShows()?.let { return it }
        for (i in 0 until feed.adapter!!.itemCount) {
            if (feed.findViewHolderForAdapterPosition(i) != null) continue
            scrollFeedTo(i)
            anyShows()?.let { return it }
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
        if (driver.screenText().any { it.endsWith("'s Menu") }) return
        views(driver.current!!.window.decorView).first {
            it.isShown && it.isClickable && it.contentDescription?.contains("menu", ignoreCase = true) == true
        }.performClick()
        driver.settle()
    }
}
