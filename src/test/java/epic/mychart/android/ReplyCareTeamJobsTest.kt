package epic.mychart.android

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import com.brivitra.patientengagement.homepage.header.ProxySelectionView
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.messages.ComposeActivity
import epic.mychart.android.library.messages.InboxPagerActivity
import epic.mychart.android.library.springboard.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** A reply to a message from the message screen, the care team's actions by the provider's record, and web pages per person. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReplyCareTeamJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    private fun views(v: View = driver.current!!.window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Opens the home page's menu (its button, known by its description) and taps the item. */
    private fun openMenuItem(text: String) {
        // The menu is open already when a feature it opened has closed.
        if (driver.screenText().none { it.endsWith("'s Menu") }) views().first { it.isShown && it.isClickable && it.contentDescription?.contains("menu", ignoreCase = true) == true }.performClick()
        driver.settle(500)
        driver.tap(text); driver.settle(2000)
    }

    private fun backHome() {
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()
        while (driver.current !is MainActivity) { driver.current!!.finish(); driver.settle(300) }
    }

    /** Follows a link of the web page on screen (an epichttp:// link the page hands the app). */
    private fun followPageLink(url: String) {
        val web = views().filterIsInstance<WebView>().single()
        shadowOf(web).webViewClient!!.shouldOverrideUrlLoading(web, url)
        driver.settle(2000)
    }

    /** The page the web view on screen was given, as the stand-in serves it (a web view renders nothing here). */
    private fun shownPage(): String = java.net.URL(shadowOf(views().filterIsInstance<WebView>().single()).lastLoadedUrl).readText()

    /** The page a link opens (see [shownPage]). */
    private fun pageOf(link: String): String {
        DeepLinkManager.executeUrl(driver.current!!, link); driver.settle(2000)
        if ("Print Pages" in driver.screenText()) { driver.tap("Got It"); driver.settle() }
        return shownPage().also { backHome() }
    }

    /** Follows a link of the login card's web page; true when the page does not load it itself. */
    private fun followPrelogin(url: String): Boolean {
        val web = views().filterIsInstance<WebView>().single()
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return shadowOf(web).webViewClient!!.shouldOverrideUrlLoading(web, request).also { driver.settle() }
    }

    private fun backTo(screen: Class<*>) {
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()
        while (!screen.isInstance(driver.current)) { driver.current!!.finish(); driver.settle(300) }
    }

    /** Whether the care-team dialog on screen offers [action]. */
    private fun offers(action: String) = views(ShadowDialog.getLatestDialog().window!!.decorView)
        .any { it is android.widget.TextView && it.isShown && it.text.toString() == action }

    @Test
    fun replyCareTeamAndPagesPerPerson() {
        driver.login("rlee", "Northwind#2")

        // Care team: Alice Carter may be scheduled and messaged; Dana Whitfield's record allows neither.
        openMenuItem("Care Team")
        driver.tap("Alice Carter, MD"); driver.settle()
        assertTrue(offers("Schedule an Appointment") && offers("Send a Message") && offers("View Details"))
        ShadowDialog.getLatestDialog().dismiss(); driver.settle()
        driver.tap("Show inactive members"); driver.settle()
        views().filterIsInstance<androidx.recyclerview.widget.RecyclerView>().single().let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
        driver.settle()
        driver.tap("Dana Whitfield, MD"); driver.settle()
        assertTrue(offers("View Details"))
        assertFalse(offers("Schedule an Appointment") || offers("Send a Message"))
        backHome()

        // A provider's View Details and Send a Message open the site's pages of that provider of Robin's care team.
        openMenuItem("Care Team")
        driver.tap("Ben Okafor, NP"); driver.settle()
        driver.tap("View Details"); driver.settle(2000)
        if ("Print Pages" in driver.screenText()) { driver.tap("Got It"); driver.settle() }
        shownPage().let { assertTrue(it, "Ben Okafor, NP: Nurse Practitioner, on the care team of Robin Lee" in it) }
        backHome()
        openMenuItem("Care Team")
        driver.tap("Alice Carter, MD"); driver.settle()
        driver.tap("Send a Message"); driver.settle(2000)
        shownPage().let { assertTrue(it, "A new message to Alice Carter, MD from Robin Lee" in it) }
        backHome()

        // Reply: a message that can be replied to offers Reply; the reply (empty at first, which is caught) is sent to
        // its sender as part of its conversation and read back in the message screen.
        openMenuItem("Messages")
        followPageLink("epichttp://messagedetail?id=M1002")
        assertTrue(driver.current.toString(), driver.current is InboxPagerActivity)
        assertFalse(driver.screenText().toString(), "Reply" in driver.screenText())
        driver.back(); driver.settle()
        followPageLink("epichttp://messagedetail?id=M1001")
        driver.tap("Reply"); driver.settle(2000)
        assertTrue(driver.current.toString(), driver.current is ComposeActivity)
        driver.menu("Send"); driver.settle()
        assertTrue(driver.dialogText().toString(), "Your message can't be only spaces." in driver.dialogText())
        driver.tap("OK"); driver.settle()
        views().filterIsInstance<EditText>().single { it.hint == "Message" }.text.insert(0, "The new medicine works well, thank you.")
        driver.menu("Send"); driver.settle(3000)
        assertTrue(driver.dialogText().toString(), "Your message has been sent." in driver.dialogText())
        driver.tap("OK"); driver.settle()
        val reply = AppDriver.server.readJson("NORTHWIND/messages.json").asJsonObject.getAsJsonObject("People")
            .getAsJsonObject("NW1003").getAsJsonArray("Messages")[0].asJsonObject
        assertEquals(listOf("RE: Follow-up after your visit", "M1001", "P100"),
            listOf(reply["Subject"].asString, reply["ParentMessageID"].asString, reply["To"].asJsonObject["ObjectID"].asString))
        backHome()
        openMenuItem("Messages")
        followPageLink("epichttp://messagedetail?id=" + reply["ObjectID"].asString)
        assertTrue(driver.screenText().toString(), driver.screenText().any { it.startsWith("The new medicine works well, thank you.") })
        backHome()

        // Web pages per person: Robin's preventive care lists his reminders.
        val robin = pageOf("epichttp://healthmaint")
        assertTrue(robin, "Tetanus vaccine: Overdue since 1/5/2026" in robin && "Flu vaccine" !in robin)

        // Jane's results page lists her result; her proxy Sam's, his (none).
        driver.menu("Log out"); driver.settle(3000)
        driver.restart()
        // The login card's page of the organization (its prelogin allowed host is the server's own, "."): a link to
        // the organization's site stays in the page; one elsewhere is offered to the browser.
        driver.tap("About Northwind"); driver.settle()
        assertFalse(followPrelogin(AppDriver.sharedBaseUrl + "org/NORTHWIND/web/clinics"))
        assertTrue(followPrelogin("https://maps.example.org/clinics"))
        assertTrue(driver.dialogText().toString(), "Open https://maps.example.org/clinics in the browser?" in driver.dialogText())
        backTo(LoginActivity::class.java)
        driver.logInOnCard("jsmith", "Northwind#1")
        assertTrue(pageOf("epichttp://labs").let { "Lipid panel, Final" in it })
        // Jane's Messages (no CommCenter: the organization's messages page) lists her messages, each linking to it; from
        // its link she (no HAPPY_TOGETHER: a reply's limits come from the 2011 message/replySettings) replies to her lab
        // message, and the reply is listed as sent to its sender.
        openMenuItem("Messages")
        val inbox = shownPage()
        assertTrue(inbox, "Knee brace fitting</a>, from Dr. Kenji Sato to Jane Smith, 2026-12-11" in inbox)
        followPageLink(Regex("href=\"(epichttp://messagedetail[^\"]*)\">Your lab results<").find(inbox)!!.groupValues[1])
        driver.tap("Reply"); driver.settle(2000)
        assertTrue(AppDriver.server.requests().any { it.path().endsWith("/0/message/replySettings") })
        views().filterIsInstance<EditText>().single { it.hint == "Message" }.text.insert(0, "Thank you, I will book a follow-up.")
        driver.menu("Send"); driver.settle(3000)
        assertTrue(driver.dialogText().toString(), "Your message has been sent." in driver.dialogText())
        backHome()
        assertTrue(pageOf("epichttp://messages").let { "RE: Your lab results</a>, from Jane Smith to Dr. Maria Lopez" in it })
        driver.current!!.findViewById<View>(R.id.wp_profile_image).performClick(); driver.settle()
        views().first { it is ProxySelectionView }.let { switcher -> views(switcher).first { it is android.widget.TextView && it.text.toString() == "Sam Smith" } }
            .let { name -> generateSequence(name) { it.parent as? View }.first { it.isClickable }.performClick() }
        driver.settle(3000)
        val sam = pageOf("epichttp://labs")
        assertTrue(sam, "Test results of Sam Smith" in sam && "No test results" in sam && "Lipid panel" !in sam)

        // Care team without web messaging (Avery Hale has no CommCenter): Send a Message opens the composer with the
        // provider chosen (the recipient whose SerID is the provider's ID), and the message goes to that provider.
        driver.menu("Log out"); driver.settle(3000)
        driver.restart()
        driver.logInOnCard("ahale", "Northwind#12")
        openMenuItem("Care Team")
        driver.tap("Alice Carter, MD"); driver.settle()
        driver.tap("Send a Message"); driver.settle(2000)
        assertTrue(driver.current.toString(), driver.current is ComposeActivity)
        assertTrue(driver.screenText().toString(), driver.screenText().any { it.startsWith("Alice Carter, MD") } && "Choose a recipient" !in driver.screenText())
        driver.tap("Choose a subject"); driver.settle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.let { list ->
            val at = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "Non-urgent medical question" }
            list.performItemClick(list.getChildAt(at) ?: list, at, list.adapter.getItemId(at))
        }
        driver.settle()
        driver.type("Message", "Could we talk about my blood pressure readings?")
        driver.menu("Send"); driver.settle(3000)
        assertTrue(driver.dialogText().toString(), "Your message has been sent." in driver.dialogText())
        val sent = AppDriver.server.readJson("NORTHWIND/messages.json").asJsonObject.getAsJsonObject("People")
            .getAsJsonObject("NW1032").getAsJsonArray("Messages")[0].asJsonObject
        assertEquals(listOf("Non-urgent medical question", "P100"), listOf(sent["Subject"].asString, sent["To"].asJsonObject["ObjectID"].asString))
    }
}
