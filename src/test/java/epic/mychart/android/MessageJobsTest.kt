package epic.mychart.android

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import epic.mychart.android.library.general.DeepLinkManager
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Messages, attachments, care team, documents and family access, from the program's start against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessageJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    private fun webViews(view: View = driver.current!!.window.decorView): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun report(what: String) {
        println("=== $what: ${driver.current}")
        println("    text: ${driver.screenText()}")
        webViews().forEach { println("    webview: ${shadowOf(it).lastLoadedUrl}") }
    }

    private fun link(url: String) {
        DeepLinkManager.executeUrl(driver.current!!, url)
        driver.settle(2000)
    }

    /** Picks [text] from the single-choice list of the dialog on screen (a selector's choices). */
    private fun choose(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list: ListView = dialog.listView
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(list.getChildAt(position) ?: list, position, list.adapter.getItemId(position))
        driver.settle()
    }

    @Test
    fun messagesDocumentsAndFamilyAccess() {
        driver.login("rlee", "Northwind#2")
        link("epichttp://legacymedadvice")
        report("compose")
        driver.tap("Choose a recipient"); driver.settle(); report("recipients")
        choose("Alice Carter, MD"); report("chosen")
        driver.tap("Choose a subject"); driver.settle(); report("subjects")
        choose("Medication question"); report("chosen subject")
        driver.menu("Send"); driver.settle(); report("send empty")
        driver.tap("OK"); driver.settle()
        driver.type("Message", "The new medicine makes me sleepy. Should I take it at night?")
        driver.menu("Send"); driver.settle(3000); report("sent")
        driver.tap("OK"); driver.settle(); report("after sent")
        AppDriver.server.requests().filter { "SendMessage" in it.path() }.forEach { println("    req: ${it.path()} ${it.body()}") }
        report("home")
        driver.tap("Messages"); driver.settle(2000)
        report("messages")
        driver.back(); driver.settle()
        for (l in listOf("epichttp://messages", "epichttp://messagedetail?id=M1001", "epichttp://legacymedadvice", "epichttp://legacycustsvc",
                "epichttp://custsvc", "epichttp://billingcustsvc?account=123&context=x", "epichttp://askquestion",
                "epichttp://mydocs", "epichttp://letters", "epichttp://familyaccess", "epichttp://proxies/proxyconfirmation",
                "epichttp://app/providers/search", "epichttp://attachment?dcsId=DCS500&dcsExt=pdf", "epichttp://docdownload?dcsId=DCS500")) {
            runCatching { link(l) }.onFailure { println("!!! $l: $it") }
            report(l)
            driver.back(); driver.settle()
        }
        AppDriver.server.requests().forEach { println("    req: ${it.method()} ${it.path()} ${it.body().take(200)}") }
    }
}
