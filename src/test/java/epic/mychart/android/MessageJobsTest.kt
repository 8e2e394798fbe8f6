package epic.mychart.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import com.brivitra.patientengagement.core.file.FileViewActivity
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import epic.mychart.android.library.appointments.WebSchedulingActivity
import epic.mychart.android.library.community.CommunityOnboardingActivity
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.messages.ComposeActivity
import epic.mychart.android.library.messages.InboxPagerActivity
import epic.mychart.android.library.springboard.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.brivitra.patientengagement.pdfviewer.PdfViewerFragment

/** Messages, attachments, care team, documents and family access, from the program's start against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PdfRendererStandIn::class, PdfRendererStandIn.Page::class])
class MessageJobsTest {
    private val driver = AppDriver().also { org.robolectric.shadows.ShadowLog.stream = System.out }

    @After
    fun stop() = driver.stop()

    private fun webViews(view: View = driver.current!!.window.decorView): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Picks [text] from the single-choice list of the dialog on screen (a selector's choices). */
    private fun choose(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list: ListView = dialog.listView
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(list.getChildAt(position) ?: list, position, list.adapter.getItemId(position))
        driver.settle()
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Opens the home page's menu (its button, known by its description) and taps the item. */
    private fun openMenuItem(text: String) {
        // The menu is open already when a feature it opened has closed.
        if (driver.screenText().none { it.endsWith("'s Menu") }) views(driver.current!!.window.decorView).first {
            it.isShown && it.isClickable && it.contentDescription?.contains("menu", ignoreCase = true) == true
        }.performClick()
        driver.settle(500)
        driver.tap(text); driver.settle(2000)
    }

    /** The newest message the stand-in keeps for Robin Lee (the one just sent). */
    private fun newestMessage(): com.google.gson.JsonObject = AppDriver.server.readJson("NORTHWIND/messages.json").asJsonObject
        .getAsJsonObject("People").getAsJsonObject("NW1003").getAsJsonArray("Messages")[0].asJsonObject

    /** The web page of the feature on screen. */
    private fun webPage(): MyChartWebViewFragment = (driver.current as epic.mychart.android.library.components.ComponentActivity)
        .supportFragmentManager.fragments.filterIsInstance<MyChartWebViewFragment>().single()

    private fun backHome() {
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()
        while (driver.current !is MainActivity) { driver.current!!.finish(); driver.settle(300) }
    }

    /** Opens a feature through the app's deep-link route, as a home menu item, a feed card or a page's link does. */
    private fun open(link: String) {
        DeepLinkManager.executeUrl(driver.current!!, link)
        driver.settle(2000)
    }

    /** The care-team status the stand-in keeps for one of Robin Lee's providers (1 hidden). */
    private fun careTeamStatus(providerId: String): Int = AppDriver.server.readJson("NORTHWIND/careteam.json").asJsonObject
        .getAsJsonArray("NW1003").map { it.asJsonObject }.single { it["ProviderID"].asString == providerId }["CareTeamStatus"].asInt

    /** Follows a link of the web page on screen (an epichttp:// link the page hands the app). */
    private fun followPageLink(url: String) {
        val web = webViews().single()
        shadowOf(web).webViewClient!!.shouldOverrideUrlLoading(web, url)
        driver.settle(2000)
    }

    @Test
    fun messagesDocumentsAndFamilyAccess() {
        // A device's shared storage is mounted (attachments and downloads go through it).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        driver.login("rlee", "Northwind#2")

        // The care team: the active providers listed; one hidden from the list (the stand-in keeps it), one messaged.
        openMenuItem("Care Team")
        assertTrue(driver.screenText().toString(), "Alice Carter, MD" in driver.screenText() && "Ben Okafor, NP" in driver.screenText())
        driver.tap("Ben Okafor, NP"); driver.settle()
        driver.tap("Hide from My Care Team"); driver.settle(2000)
        assertEquals(1, careTeamStatus("P101"))
        assertTrue(driver.screenText().toString(), "Ben Okafor, NP" !in driver.screenText())
        driver.tap("Alice Carter, MD"); driver.settle()
        driver.tap("Send a Message"); driver.settle(2000)
        // The conversation page to write to the provider (the web view is given the provider as its recipient).
        assertEquals("WP-24ENC-ALICE", webPage().webArgs.parameters.single { it.name == "provRecip" }.value)
        backHome()
        // Scheduling with the provider: the scheduling page, titled as such, for the provider.
        openMenuItem("Care Team")
        driver.tap("Alice Carter, MD"); driver.settle()
        driver.tap("Schedule an Appointment"); driver.settle(2000)
        assertTrue(driver.current.toString(), driver.current is WebSchedulingActivity)
        assertEquals("Web Schedule Appointment", driver.current!!.title.toString())
        assertEquals("P100", Uri.parse(shadowOf(webViews().single()).lastLoadedUrl).getQueryParameter("prov"))
        backHome()
        // The provider's details: the provider-details page by the provider's (encrypted) ID.
        openMenuItem("Care Team")
        driver.tap("Alice Carter, MD"); driver.settle()
        driver.tap("View Details"); driver.settle(2000)
        assertEquals("app/providers/details", webPage().webArgs.contentUrl)
        assertEquals("WP-24ENC-ALICE", webPage().webArgs.parameters.single { it.name == "id" }.value)
        backHome()

        // The part's web pages, each as the home menu opens it: the page the web view is given.
        // Billing questions from a billing page: its customer-service link for an account (custsvc with the account, which
        // the deep-link route tells from plain customer service) opens the billing customer-service composer for it.
        open("epichttp://custsvc?account=4401&context=HB")
        assertEquals("billingcustsvc", webPage().webArgs.contentUrl)
        assertEquals(listOf("4401", "HB"), listOf("account", "context").map { n -> webPage().webArgs.parameters.single { it.name == n }.value })
        backHome()
        for ((item, page) in listOf("Billing Questions" to "billingcustsvc", "Find a Provider" to "app/providers/search",
                "Find a Location" to "app/locations/search", "Documents" to "documentcenter")) {
            openMenuItem(item)
            assertEquals(item, page, webPage().webArgs.contentUrl)
            if (page == "documentcenter") {
                // Robin's documents, each opened by its link (dcsid) in the app.
                val url = shadowOf(webViews().single()).lastLoadedUrl
                val html = java.net.URL(url).readText()
                assertTrue(html, "Visit summary" in html && "Rash photo" in html)
                followPageLink(url.substringBefore('?') + "?" + Regex("href=\"documentcenter\\?([^\"]*DCS501[^\"]*)\"").find(html)!!.groupValues[1])
                assertTrue(driver.current.toString(), driver.current is FileViewActivity)
                assertTrue(AppDriver.server.requests().last { it.path().endsWith("/getDocument") }.body().contains("DCS501"))
            }
            backHome()
        }

        // Sharing the record: the family-access, proxy-confirmation and linked-accounts pages, each in a web session.
        for ((item, page) in listOf("Share My Record" to "familyaccess", "Confirm Access" to "proxyconfirmation",
                "Link My Accounts" to "communitymanage")) {
            openMenuItem(item)
            val url = Uri.parse(shadowOf(webViews().single()).lastLoadedUrl)
            assertEquals(item, "/org/NORTHWIND/web/$page", url.path)
            assertTrue(item, url.getQueryParameter("token") != null)
            if (item == "Link My Accounts") {
                // Linking accounts' onboarding: the page's Help shows what linking other organizations' accounts offers.
                driver.menu("Help"); driver.settle()
                assertTrue(driver.current.toString(), driver.current is CommunityOnboardingActivity)
                assertTrue(driver.screenText().toString(), "See your health information from other organizations in one place" in driver.screenText())
            }
            backHome()
        }
        // Connecting an organization (the home feed's linked-accounts link: the manage page on its linked tab), and
        // updating the linked accounts' data (the refresh page), each as the app's deep-link route opens it.
        for ((link, page) in listOf("epichttp://communitylinked" to "communitymanage", "epichttp://community/updatedata" to "communityrefresh")) {
            open(link)
            val url = Uri.parse(shadowOf(webViews().single()).lastLoadedUrl)
            assertEquals(link, "/org/NORTHWIND/web/$page", url.path)
            assertTrue(link, url.getQueryParameter("token") != null)
            if (page == "communitymanage") assertEquals(listOf("linked", "1"), listOf("tab", "showDXROrgInMO").map { url.getQueryParameter(it) })
            else assertEquals("1", url.getQueryParameter("canShowLinkMyAccountsJump"))
            backHome()
        }
        // Education and friends-and-family updates, as their links open them: the page the web view is given.
        for ((link, page) in listOf("epichttp://education?titleId=EDU100" to "education",
                "epichttp://app/bedside-updates?nowEncounterCSN=9001" to "app/bedside-updates")) {
            open(link)
            assertTrue("$link: ${driver.dialogText()}", driver.current !is MainActivity)
            assertEquals(link, page, webPage().webArgs.contentUrl)
            backHome()
        }

        // A medical question to a provider of the list, with a subject of the list; an empty message is caught.
        openMenuItem("Ask a Medical Question")
        assertTrue(driver.current.toString(), driver.current is ComposeActivity)
        driver.tap("Choose a recipient"); driver.settle()
        choose("Alice Carter, MD")
        driver.tap("Choose a subject"); driver.settle()
        choose("Medication question")
        driver.menu("Send"); driver.settle()
        assertTrue(driver.dialogText().toString(), "Please enter a message." in driver.dialogText())
        driver.tap("OK"); driver.settle()
        driver.type("Message", "The new medicine makes me sleepy. Should I take it at night?")
        // A photo attached from the device's gallery (the chooser the composer starts answers with the picked file).
        views(driver.current!!.window.decorView).first { it.isShown && it.contentDescription == "Tap to attach a photo or video" }.performClick()
        driver.settle()
        choose("Choose a photo")
        if (shadowOf(driver.current!!).lastRequestedPermission != null) { driver.answerPermissions(true); driver.settle() }
        val photo = java.io.File(driver.current!!.cacheDir, "rash.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(driver.current!!).receiveResult(driver.outsideIntents.last(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        driver.settle(2000)
        driver.tap("OK"); driver.settle()
        driver.menu("Send"); driver.settle(3000)
        assertTrue(driver.dialogText().toString(), "Your message has been sent." in driver.dialogText())
        driver.tap("OK"); driver.settle()
        assertTrue(driver.current.toString(), driver.current is MainActivity)

        // The inbox (the conversation pages) lists Robin's messages: the sent one, to its provider, links to the message,
        // which the pager shows, and to its photo, which opens as the photo sent (downloaded and shown).
        openMenuItem("Messages")
        val sent = java.net.URL(shadowOf(webViews().single()).lastLoadedUrl).readText().split("<li>").single { "Medication question</a>" in it }
        assertTrue(sent, "from Robin Lee to Alice Carter, MD" in sent)
        followPageLink(Regex("href=\"(epichttp://messagedetail[^\"]*)\"").find(sent)!!.groupValues[1])
        assertTrue(driver.current.toString(), driver.current is InboxPagerActivity)
        assertTrue(driver.screenText().toString(), "The new medicine makes me sleepy. Should I take it at night?" in driver.screenText())
        driver.back(); driver.settle()
        followPageLink(Regex("href=\"(epichttp://attachment[^\"]*)\"").find(sent)!!.groupValues[1])
        assertTrue(driver.current.toString(), driver.current is FileViewActivity)
        val shown = driver.current!!.intent.getParcelableExtra("FileViewActivity#FILE_URI", Uri::class.java)!!
        assertEquals(8, android.graphics.BitmapFactory.decodeFile(shown.path).width)
        // Back from the viewer closes the attachment's loading screen too, back on the page.
        driver.back(); driver.settle()
        assertTrue(driver.current.toString(), webViews().isNotEmpty())
        // A PDF attachment: shown in the PDF viewer, and shared as the viewer's Share does (the system's chooser, its
        // stream a copy of the downloaded file that the app's file provider serves).
        followPageLink("epichttp://attachment?dcsId=DCS500&dcsExt=pdf")
        assertTrue(driver.current.toString(), driver.current is FileViewActivity)
        assertTrue(driver.current.toString(), (driver.current as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments.any { it is PdfViewerFragment })
        driver.tap("Share"); driver.settle()
        driver.tap("Yes"); driver.settle()
        val share = driver.outsideIntents.last()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val shared = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", shared.type)
        assertEquals("content", shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.scheme)
        backHome()

        // A PDF shared from another app: uploaded, then a medical question to write about it.
        val pdf = java.io.File(driver.current!!.cacheDir, "referral.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        driver.open(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf))
            .putExtra(Intent.EXTRA_SUBJECT, "referral.pdf"))
        driver.settle(3000)
        val uploaded = AppDriver.server.readJson("NORTHWIND/documents.json").asJsonObject.getAsJsonObject("NW1003")
            .entrySet().single { it.value.asJsonObject["Label"].asString == "referral.pdf" }.key
        assertEquals(driver.screenText().toString(), "medadvice", webPage().webArgs.contentUrl)
        assertEquals(uploaded, webPage().webArgs.parameters.single { it.name == "dcsId" }.value)
        backHome()

        // Customer service: a topic of the organization's, the subject typed (an empty one is caught).
        openMenuItem("Customer Service")
        driver.tap("Choose a topic"); driver.settle()
        choose("Question about my account")
        driver.type("Message", "Please update my mailing address to 12 Elm Street.")
        driver.menu("Send"); driver.settle()
        assertTrue(driver.dialogText().toString(), "Please enter a subject." in driver.dialogText())
        driver.tap("OK"); driver.settle()
        driver.type("Subject", "New address")
        driver.menu("Send"); driver.settle(3000)
        driver.tap("OK"); driver.settle()
        assertEquals("New address", newestMessage()["Subject"].asString)
        assertTrue(AppDriver.server.requests().last { it.path().endsWith("/SendMessage") }.body().contains("<TopicID>10</TopicID>"))
        backHome()

        // The bedside page: Robin Lee's hospital stay (the stand-in's record) opens by its link, its welcome answered; its
        // activities are the stay's messages (with the stay's count of new ones), checklist, friends-and-family updates
        // and access, its care team widget the stay's providers.
        open("epichttp://MyChartNow/Home")
        assertTrue(driver.dialogText().toString(), "Welcome to Northwind General Hospital" in driver.dialogText())
        driver.tap("OK"); driver.settle()
        val stay = driver.current!!
        assertTrue(driver.screenText().toString(), driver.screenText().containsAll(listOf("YOUR STAY", "Messages", "2", "Documents", "Checklist",
            "Friends and Family Updates", "Friends and Family Access", "Grace Hopper, MD", "Sam Rivera, RN")))
        // The bedside care team: View all lists the stay's providers; the switcher's other tab, the whole care team; back
        // on the stay's tab, a provider's details.
        driver.tap("View all"); driver.settle(1000)
        assertTrue(driver.screenText().toString(), driver.screenText().containsAll(listOf("This Stay", "All Providers", "Grace Hopper, MD", "Sam Rivera, RN")))
        driver.tap("All Providers"); driver.settle(1000)
        assertTrue(driver.screenText().toString(), "Alice Carter, MD" in driver.screenText() && "Grace Hopper, MD" !in driver.screenText())
        driver.tap("This Stay"); driver.settle(1000)
        driver.tap("Grace Hopper, MD"); driver.settle()
        assertTrue(driver.screenText().toString(), "Dr. Hopper looks after you while you are in the hospital." in driver.screenText())
        while (driver.current !== stay) { driver.current!!.finish(); driver.settle(300) }
        // Inpatient messaging, the checklist, friends-and-family updates and access, and the stay's documents: each the
        // stay's page in a web session (the page the web view is given, with the stay's encounter where the page takes it).
        for ((item, page, parameters) in listOf(Triple("Messages", "commcenter", mapOf("folder" to "8")),
                Triple("Documents", "documentcenter", mapOf("NowEncounterCSN" to "9003", "NowEncounterUCI" to "NW-9003")),
                Triple("Checklist", "checklist", mapOf("nowencountercsn" to "9003", "nowencounteruci" to "NW-9003")),
                Triple("Friends and Family Updates", "friendsandfamilyupdates", mapOf("csn" to "9003")),
                Triple("Friends and Family Access", "friendsandfamilyaccess", mapOf()))) {
            driver.tap(item); driver.settle(1000)
            assertEquals(item, page, webPage().webArgs.contentUrl)
            val url = Uri.parse(shadowOf(webViews().single()).lastLoadedUrl)
            assertEquals(item, "/org/NORTHWIND/web/$page", url.path)
            assertTrue(item, url.getQueryParameter("token") != null)
            parameters.forEach { (name, value) -> assertEquals("$item $name", value, url.getQueryParameter(name)) }
            if (page == "friendsandfamilyupdates") {
                // The page's invite: the share sheet the page asks for carries the invitation and the page's link.
                (shadowOf(webViews().single()).getJavascriptInterface("Android") as com.brivitra.patientengagement.core.mychartweb.MyChartJavascriptInterface)
                    .launchShareSheet("https://northwind.example/follow/ABC123")
                driver.settle()
                val invite = driver.outsideIntents.last().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                assertEquals(Intent.ACTION_SEND, invite.action)
                assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT), invite.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://northwind.example/follow/ABC123"))
            }
            // Leaving the page goes back to the stay; leaving the messages, the stay asks again for their count of new ones.
            val asked = AppDriver.server.requests().size
            driver.current!!.finish(); driver.settle(1000)
            assertTrue(item, driver.current === stay)
            if (page == "commcenter") assertTrue(AppDriver.server.requests().drop(asked)
                .any { it.path().endsWith("/GetActivityBadgeCount", ignoreCase = true) && it.body().contains("WB_MESSAGES") })
        }
    }
}
