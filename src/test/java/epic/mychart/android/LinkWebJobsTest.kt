package epic.mychart.android

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.svgrasterizer.SvgFile
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.customactivities.MyChartTestErrorsActivity
import epic.mychart.android.library.general.SVGLibraryViewerActivity
import epic.mychart.android.library.pushnotifications.CustomFcmListenerService
import epic.mychart.android.library.springboard.MainActivity
import epic.mychart.android.library.utilities.MyChartRefComponentAPI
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayInputStream
import java.net.URL

/**
 * Deep links, push notifications, the portal's web pages and the debug tools, run from the program's start against
 * the stand-in server. A WebView renders nothing here: a page is shown by the address the app gives its WebView (the
 * stand-in's page, with the web session's token) and by how the app handles the page's links.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [LinkWebJobsTest.PrintingWebView::class, LinkWebJobsTest.PrintService::class, LinkWebJobsTest.DebugBuild::class],
    instrumentedPackages = ["epic.mychart.android.library.utilities.MyChartRefComponentAPI"])
class LinkWebJobsTest {
    /**
     * A debug build of the app (LibraryConfig.DEBUG, a constant false in this build), which offers the debug tool tips
     * in the preferences and shows them; switched on for the step that uses them.
     */
    @Implements(MyChartRefComponentAPI::class)
    class DebugBuild {
        @Implementation
        fun isDebugBuild(): Boolean = on

        companion object {
            var on = false
        }
    }

    /** A WebView that can be printed, as a device's can (Robolectric's WebView has no print adapter). */
    @Implements(WebView::class)
    class PrintingWebView : ShadowWebView() {
        @Implementation
        fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
            override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?,
                                  callback: LayoutResultCallback?, extras: Bundle?) {
                callback?.onLayoutFinished(PrintDocumentInfo.Builder(documentName).build(), true)
            }
            override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor?,
                                 cancel: CancellationSignal?, callback: WriteResultCallback?) {
                callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }
        }
    }

    /** The system print service: keeps the names of the jobs the app hands it. */
    @Implements(PrintManager::class)
    class PrintService {
        @Implementation
        fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
            jobs += printJobName
            return null
        }

        companion object {
            val jobs = mutableListOf<String>()
        }
    }

    private val driver = AppDriver()
    private val site get() = AppDriver.sharedBaseUrl + "org/NORTHWIND/web/"

    @After
    fun stop() = driver.stop()

    private fun webViews(view: View = driver.current!!.window.decorView): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun webView() = webViews().single()

    /** The address the screen's WebView was asked to load. */
    private fun page(): String = shadowOf(webView()).lastLoadedUrl ?: error("No page on ${driver.current}: ${driver.screenText()}")

    /** What the stand-in's site answers for that address (the WebView renders nothing here). */
    private fun pageText(url: String = page()) = URL(url).readText()

    /** A link the user taps on the page. */
    private fun tapPageLink(url: String) {
        webView().let { it.webViewClient.shouldOverrideUrlLoading(it, url) }
        driver.settle()
    }

    /**
     * Closes a web page with its Close button; a portal page answers that it has no close step and no sign-out link.
     */
    private fun closePage() {
        val web = webView()
        driver.menu("Close")
        // A page of the portal is asked first (its JavaScript); a page of another site closes at once.
        val ask = shadowOf(web).lastEvaluatedJavascriptCallback
        if (ask == null) { driver.settle(); return }
        ask.onReceiveValue("false")
        driver.settle()
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("")
        driver.settle()
    }

    /** A link tapped outside the app (the app's own scheme). */
    private fun link(url: String) {
        driver.open(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        driver.settle()
    }

    /** Turns a debug tool tip on or off in the preferences' tool-tip selector, then goes back to the home page. */
    private fun toolTip(title: String, on: Boolean) {
        driver.menu("Preferences"); driver.settle()
        driver.tap("Tool tips"); driver.settle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val item = (0 until list.count).first { list.adapter.getItem(it).toString() == title }
        assertEquals(!on, list.isItemChecked(item))
        list.performItemClick(list.getChildAt(item), item, list.adapter.getItemId(item))
        driver.tap("Close"); driver.settle()
        driver.back(); driver.settle()
    }

    /** The print onboarding that a page the user may print can show over it the first time, confirmed. */
    private fun printOnboarding() {
        if ("Print Pages" in driver.screenText()) { driver.tap("Got It"); driver.settle() }
    }

    /** Closes the web pages (or other screens) over the home page. */
    private fun backHome() {
        repeat(4) {
            if (driver.current is MainActivity) return
            if (driver.current is ComponentActivity && webViews().isNotEmpty()) closePage() else { driver.back(); driver.settle() }
        }
        assertTrue(driver.current.toString(), driver.current is MainActivity)
    }

    @Test
    fun linksWebPagesPrintingFdiDebugToolsSharingAndPush() {
        // A link in the app's scheme tapped before anyone is signed in waits for the login, then opens its feature:
        // claims, a page of the portal's site shown in a web view, asked for with a login token that opens the web
        // session for the signed-in person.
        driver.login("ebrooks", "Northwind#5", start = Intent(Intent.ACTION_VIEW, Uri.parse("epicmychart://claims")))
        driver.settle()
        printOnboarding()
        assertEquals(ComponentActivity::class.java, driver.current!!.javaClass)
        val claims = page()
        assertTrue(claims, claims.startsWith(site + "claims?") && "token=" in claims)
        val claimsPage = pageText(claims)
        assertTrue(claimsPage, "Claims for Ellis Brooks" in claimsPage && "Knee X-ray: in review" in claimsPage)

        // The page's links into the app: one to a feature the organization's server does not offer is answered with
        // the app's alert, one to another page of the site opens that page.
        tapPageLink("epichttp://covidstatus")
        assertEquals(listOf("Something went wrong", "This link is not supported by the app.", "OK"), driver.dialogText())
        driver.tap("OK")
        tapPageLink("epichttp://app/goals")
        printOnboarding()
        assertTrue(page(), page().startsWith(site + "app/goals?"))
        val goalsPage = pageText()
        assertTrue(goalsPage, "Goals for Ellis Brooks" in goalsPage)
        // Closing the pages goes back through the claims page to the home page.
        val shown = mutableListOf<String>()
        repeat(4) {
            if (driver.current is MainActivity) return@repeat
            if (webViews().isEmpty()) { driver.back(); driver.settle() } else { shown += page(); closePage() }
        }
        assertEquals(2, shown.size)
        assertTrue(shown.toString(), shown[1].startsWith(site + "claims?"))
        assertTrue(driver.current.toString(), driver.current is MainActivity)

        // The generic jumps of GENERIC_MO_JUMP: each opens its page of the portal's site for the signed-in person.
        for ((feature, text) in listOf("letters" to "Physical therapy plan, 2026-11-05, from Northwind Sports Medicine", "insurance" to "Coverage of Ellis Brooks",
                "sharinghub" to "record of Ellis Brooks", "research" to "Studies open to Ellis Brooks")) {
            link("epicmychart://$feature")
            printOnboarding()
            assertTrue(page(), page().startsWith(site + "$feature?"))
            val body = pageText()
            assertTrue(body, text in body)
            if (feature == "letters") {
                // Printing the page hands it to the system's print service, named by the brand and the page.
                driver.menu("Print"); driver.settle()
                assertEquals(listOf("Northwind Connect - Letters"), PrintService.jobs)
            }
            backHome()
        }

        // Communication preferences from the account settings (Ellis's 2022 bit MO_COMMUNICATION_PREFERENCES and his
        // PATIENTPREFERENCES security point): the portal's page for him, where a way the site does not offer is refused
        // and a change is kept and read back.
        driver.openMenu(); driver.tap("Account Settings"); driver.settle(3000)
        driver.tap("Communication preferences"); driver.settle(3000)
        assertTrue(page(), page().startsWith(site + "communicationpreferences?"))
        val opened = URL(page()).openConnection()
        assertTrue("Appointment reminders: Text message" in opened.getInputStream().reader().readText())
        val cookie = opened.getHeaderField("Set-Cookie").substringBefore(';')
        fun preferences(query: String) = URL(site + "communicationpreferences?" + query).openConnection()
            .apply { setRequestProperty("Cookie", cookie) }.getInputStream().reader().readText()
        assertTrue("Choose a topic" in preferences("topic=Appointment+reminders&by=Pigeon"))
        preferences("topic=Appointment+reminders&by=Email")
        assertTrue("Appointment reminders: Email" in preferences(""))
        backHome()

        // The debug tools: the SVG theme library, the button sandbox, the theme selector, the error test pages (the
        // portal's page and the old one).
        link("epicmychart://svg_theme_library")
        assertTrue(driver.screenText().toString(), driver.current is SVGLibraryViewerActivity && "Valid SVGS: 3/3" in driver.screenText())
        // An image whose defs hold a symbol keeps the shapes after them.
        val nested = SvgFile("""<svg><symbol id="a" viewBox="0 0 10 10"><defs><symbol id="b"><rect width="1" height="1"/>""" +
            """</symbol></defs><rect width="10" height="10"/></symbol></svg>""").apply { parse(null) }
        assertEquals(1, nested.imageMap()["a"]!!.components.size)
        backHome()
        link("epicmychart://button_sandbox")
        assertTrue(driver.screenText().toString(), "A Sample Button" in driver.screenText())
        backHome()
        link("epicmychart://debug_theme_selector")
        assertTrue(driver.screenText().toString(), "Choose the theme to apply to the app." in driver.screenText())
        backHome()
        link("epicmychart://home/testerror")
        assertTrue(page(), page().startsWith(site + "home/testerror?"))
        assertTrue("Error pages to try, signed in as Ellis Brooks" in pageText())
        backHome()
        link("epicmychart://home/testerrorold")
        assertEquals(MyChartTestErrorsActivity::class.java, driver.current!!.javaClass)
        backHome()
        // The realtime event log (a debug build): a tool tip chosen in the preferences' selector floats over each
        // screen as a pill with the log's count; tapped, it opens the log with its clear and close buttons.
        // The internal build's logging writes to it: opening a page logs the broadcasts the app sends.
        DebugBuild.on = true
        toolTip("Logging", true)
        link("epicmychart://letters"); printOnboarding(); backHome()
        val pill = driver.screenText().first { Regex("\\d+ entries \\| .*").matches(it) }
        assertTrue(pill, pill.substringBefore(" ").toInt() > 0)
        driver.tap(pill); driver.settle()
        driver.savePng(java.io.File("target/screens/event-log.png"))
        assertTrue(driver.screenText().toString(), driver.screenText().containsAll(listOf("CLR", "X")) &&
            driver.screenText().any { it.startsWith("Log (") && it != "Log (0)" } && driver.screenText().any { "SENT broadcast" in it })
        driver.tap("X"); driver.settle()
        assertTrue(driver.screenText().toString(), driver.screenText().none { it.startsWith("Log (") })
        toolTip("Logging", false)
        assertTrue(driver.screenText().toString(), driver.screenText().none { " entries | " in it })
        DebugBuild.on = false

        // FDI links: a web address opens in the browser; a link the organization's server resolves (GetExtensibleLink)
        // opens outside the app or in it, as the server says.
        link("epicmychart://fdiredirect?url=https%3A%2F%2Fexample.org%2Fnews")
        assertEquals("https://example.org/news", driver.outsideIntents.last().dataString)
        backHome()
        link("epicmychart://fdiredirect?webid=NWFDI2")
        assertEquals("https://library.northwind.example/health?patient=NW1009", driver.outsideIntents.last().dataString)
        backHome()
        // One the server says opens in the app: the page of the organization's site (health library) in a web view.
        link("epicmychart://fdiredirect?webid=NWFDI1")
        assertEquals(site + "healthlibrary?patient=NW1009", page())
        assertTrue("Articles from Northwind's health library" in pageText())
        backHome()
        // A page's links out of the app: the app's openurl link opens the address in the browser; a link of another app
        // (a phone number) asks first, then hands it to the phone.
        link("epicmychart://research"); printOnboarding()
        tapPageLink("epichttp://openurl?url=https%3A%2F%2Fexample.org%2Fabout")
        assertEquals("https://example.org/about", driver.outsideIntents.last().dataString)
        tapPageLink("tel:+15555550100")
        assertEquals(listOf("This link opens in another app. Do you want to continue?", "Cancel", "Open"), driver.dialogText())
        driver.tap("Open"); driver.settle()
        assertEquals("tel:+15555550100", driver.outsideIntents.last().dataString)
        backHome()

        // A PDF shared into the app from another app (the share sheet hands it to the app's share target): it is
        // uploaded to the person's documents, and the organization's page for a message to the doctor opens with it.
        val pdf = Uri.parse("content://com.example.files/visit-notes.pdf")
        shadowOf(driver.app.contentResolver).registerInputStream(pdf, ByteArrayInputStream("%PDF-1.4 visit notes".toByteArray()))
        driver.open(Intent(Intent.ACTION_SEND).setClassName(driver.app, "epic.mychart.android.library.attachments.SharedDocumentActivity")
            .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf).putExtra(Intent.EXTRA_SUBJECT, "visit-notes.pdf"))
        driver.settle(3000)
        val documents = AppDriver.server.readJson("NORTHWIND/documents.json").asJsonObject.getAsJsonObject("NW1009")
        val dcsId = documents.entrySet().single { it.value.asJsonObject["Label"].asString == "visit-notes.pdf" }.key
        assertTrue(page(), page().startsWith(site + "medadvice?dcsId=$dcsId&"))
        assertTrue("A new message to your doctor from Ellis Brooks" in pageText())
        backHome()

        // A push message while signed in, about the user: the notification's tap opens its feature (claims).
        Robolectric.buildService(CustomFcmListenerService::class.java).create().get()
            .handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "0:2")
                .putExtra("payload", """{"customerID":"NW-NORTHWIND","notificationID":"NW-PN-2","alert":"Your claim was processed","messageTitle":"Northwind Connect"}"""))
        val notification = shadowOf(driver.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        driver.open(shadowOf(notification.contentIntent).savedIntent)
        driver.settle(3000)
        assertTrue(page(), page().startsWith(site + "claims?"))
        assertTrue("Claims for Ellis Brooks" in pageText())

        // Log out: the login screen shows; a link tapped right then opens after the next login.
        backHome()
        driver.menu("Log out"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is LoginActivity)
        link("epicmychart://letters")
        driver.logInOnCard("ebrooks", "Northwind#5"); driver.settle(); printOnboarding()
        assertTrue(page(), page().startsWith(site + "letters?"))
        assertTrue("Letters for Ellis Brooks" in pageText())
    }
}
