package epic.mychart.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import epic.mychart.android.library.attachments.TiffLauncherActivity
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.DeepLinkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Issue 31's jobs, run from the home page against the stand-in server's records as Jane Smith: a scanned (TIFF)
 * document, downloaded and previewed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RefillPaymentJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    private fun screen() = driver.screenText()

    private fun sent(path: String) = AppDriver.server.requests().filter { path in it.path() }

    private fun webPage(): MyChartWebViewFragment = (driver.current as ComponentActivity)
        .supportFragmentManager.fragments.filterIsInstance<MyChartWebViewFragment>().single()

    /**
     * Opens the scanned document through the app's deep-link route: the link My Documents' page hands the app for a
     * TIFF document where the organization has the TIFF viewer (MyDocumentsWebViewFragmentManager).
     */
    private fun openScannedDocument() {
        DeepLinkManager.executeUrl(driver.current!!, "epichttp://previewtiff?dcsId=DCS603&dcsExt=tiff")
        driver.settle(2000)
        assertTrue(driver.current.toString(), driver.current is TiffLauncherActivity)
        assertTrue(screen().toString(), "Do you want to preview this document or download it?" in screen())
    }

    @Test
    fun scannedDocumentDownloadedAndPreviewed() {
        driver.login()
        // Download: the server's document, saved where the user picks (after the warning that other apps may read it).
        openScannedDocument()
        driver.savePng(File("target/screens/i31-tiff-prompt.png"))
        driver.tap("Download"); driver.settle(3000)
        assertTrue(sent("Document/getDocument").last().body().contains("DCS603"))
        driver.tap("Yes"); driver.settle()
        val save = driver.outsideIntents.last()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.action)
        val file = File.createTempFile("scan", ".tiff")
        shadowOf(driver.current!!).receiveResult(save, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))); driver.settle()
        assertEquals("II*", String(file.readBytes().copyOf(3)))
        assertTrue(driver.current.toString(), driver.current !is TiffLauncherActivity)
        // Preview: the site's preview page of the document, in the app's web view.
        openScannedDocument()
        driver.tap("Preview"); driver.settle(2000)
        assertEquals("previewtiff", webPage().webArgs.contentUrl)
        assertEquals("DCS603", webPage().webArgs.parameters.single { it.name == "dcsId" }.value)
    }
}
