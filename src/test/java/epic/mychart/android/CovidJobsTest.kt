package epic.mychart.android

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.gson.JsonParser
import com.brivitra.patientengagement.core.file.FileViewActivity
import com.brivitra.patientengagement.homepage.header.ProxySelectionView
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.springboard.MainActivity
import epic.mychart.android.library.testresults.TestResultDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The COVID status page (the "covidstatus" route) of two people with different records: Ellis Brooks (no vaccines,
 * screenings, the immunization registry) and Jane Smith (a dose, a test result, health cards, a PDF, the wallet export
 * and the sync of an outside organization's vaccine). One test a class (see StartJobsTest).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PdfRendererStandIn::class, PdfRendererStandIn.Page::class])
class CovidJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    private fun state() = "${driver.current?.javaClass?.simpleName} ${driver.screenText()} dialog=${driver.dialogText()} " +
        AppDriver.server.requests().takeLast(4).map { "${it.method()} ${it.path()} ${it.body().take(200)}" }

    private fun shows(vararg texts: String) = driver.screenText().let { screen ->
        texts.forEach { t -> assertTrue("\"$t\" not in ${state()}", screen.any { t in it }) }
    }

    private fun sent(service: String) = AppDriver.server.requests().filter { it.path().endsWith(service) }

    private fun backToStatus() {
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()
        driver.back(); driver.settle()
        // The PDF's launcher screen under the viewer closes too.
        repeat(2) { if (driver.current !is MainActivity && "Show health cards" !in driver.screenText()) { driver.current!!.finish(); driver.settle() } }
        // Back from a page of the status (its activity's) closes it: the route opens the status again.
        if (driver.current is MainActivity) openStatus()
        shows("Show health cards")
    }

    /** The texts a scanner reads from the QR images shown. */
    private fun qrTexts(): List<String> {
        fun images(v: View): List<ImageView> = when (v) {
            is ImageView -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { images(v.getChildAt(it)) }
            else -> emptyList()
        }
        return images(driver.current!!.window.decorView).filter { it.isShown }.mapNotNull { (it.drawable as? BitmapDrawable)?.bitmap }.mapNotNull { b ->
            val pixels = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
            runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, pixels)))).text }.getOrNull()
        }
    }

    private fun openStatus() {
        DeepLinkManager.executeUrl(driver.current!!, "epichttp://covidstatus"); driver.settle()
    }

    @Test
    fun covidStatusJobs() {
        // Ellis Brooks taps a covidstatus link before signing in: after the login the status page opens, with no
        // vaccines or tests yet, the latest screening (low risk, with the earlier one) and no share or health cards.
        // His organization offers him the COVID status (2020 bit COVID_STATUS); kept to this test, so that his other tests
        // (a covidstatus link refused in LinkWebJobsTest) stay as they are.
        val accounts = JsonParser.parseString(AppDriver.server.read("NORTHWIND/accounts.json")).asJsonArray
        accounts.map { it.asJsonObject.getAsJsonObject("User") }.first { it.get("AccountID").asString == "NW1009" }.let {
            it.addProperty("Available2020Features", it.get("Available2020Features").asLong or 2L)
        }
        AppDriver.server.writeJson("NORTHWIND/accounts.json", accounts)
        driver.login("ebrooks", "Northwind#5", start = Intent(Intent.ACTION_VIEW, Uri.parse("epicmychart://covidstatus")))
        driver.settle()
        driver.savePng(java.io.File("target/screens/covid-ellis.png"))
        shows("Ellis Brooks", "Not vaccinated", "0 doses received", "Immunization registry", "No tests", "Low risk 3 hours ago")
        assertEquals(1, sent("/InfectionControl/GetCovidStatus").size)
        assertTrue(state(), "Share" !in driver.screenText() && "Show health cards" !in driver.screenText())
        // The screening row opens on a tap: its description and the earlier screening.
        driver.tap("Low risk 3 hours ago"); driver.settle()
        shows("You may visit the clinic as planned.", "Screening of")

        // The registry query: the registry's vaccine joins the record, and the page shows it.
        driver.tap("Check the registry"); driver.settle()
        assertEquals(1, sent("/InfectionControl/QueryImmunizationRegistry").size)
        shows("Partially vaccinated", "1 dose received", "COVID-19 viral vector vaccine")
        assertTrue(state(), "Check the registry" !in driver.screenText())

        // Jane Smith, after Ellis logs out, opens the status page from the app's route.
        while (driver.current !is MainActivity) { driver.back(); driver.settle() }
        driver.menu("Log out"); driver.settle(3000)
        driver.restart()
        driver.logInOnCard()
        openStatus()
        driver.savePng(java.io.File("target/screens/covid-jane.png"))
        shows("Jane Smith", "Partially vaccinated", "1 dose received", "COVID-19 tests", "SARS-CoV-2 PCR: Negative")
        assertTrue(state(), "Screening of" !in driver.screenText())

        // The health cards: the QR codes the organization generates for the vaccinations and the test result, shown as
        // images that a scanner reads back as the cards.
        driver.tap("Show health cards"); driver.settle()
        driver.savePng(java.io.File("target/screens/health-cards.png"))
        assertEquals(listOf("shc:/5676290952432060346029243740446031222959532654", "shc:/5676290952432060346029243740446031222959539999"), qrTexts())
        assertTrue(sent("/InfectionControl/GetCovidBarcode").single().body().contains("\"VaccineOrganizationID\":\"NORTHWIND\""))
        backToStatus()

        // Share, then cancel (a harmless change of mind): nothing is asked of the server.
        val before = AppDriver.server.requests().size
        driver.tap("Share"); driver.settle()
        assertTrue(state(), driver.dialogText().containsAll(listOf("Download PDF", "Add to health wallet")))
        driver.tap("Cancel"); driver.settle()
        assertEquals(before, AppDriver.server.requests().size)

        // The status as a PDF, shown in the app's PDF viewer.
        driver.tap("Share"); driver.settle()
        driver.tap("Download PDF"); driver.settle(3000)
        assertEquals(1, sent("/InfectionControl/GetCovidPDF").size)
        assertTrue(state(), driver.current is FileViewActivity)
        assertTrue(sent("/Document/getDocument").last().body().contains("COVIDSTATUSPDF"))
        backToStatus()

        // The wallet export: its intro, the health wallet page, then the confirmation, whose button hands the cards'
        // link to the wallet app.
        driver.tap("Share"); driver.settle()
        driver.tap("Add to health wallet"); driver.settle()
        shows("Your health cards in a wallet")
        driver.tap("Next"); driver.settle()
        shows("About health wallets")
        driver.tap("Next"); driver.settle()
        shows("Your vaccination and test result cards will be added.")
        driver.tap("Add to health wallet"); driver.settle()
        assertEquals(1, sent("/InfectionControl/GetCovidWalletExport").size)
        assertTrue(driver.outsideIntents.toString(), driver.outsideIntents.any { it.dataString?.startsWith("https://wallet.example.org/add?cards=") == true })
        shows("Show health cards")

        // The sync of an outside organization's vaccines, then its reconciliation: the new dose counts afterwards.
        driver.tap("Update from other organizations"); driver.settle()
        assertTrue(sent("/InfectionControl/QueryAndSyncExternalCovidVaccines").single().body().contains("BAYVIEW"))
        shows("Dose 2: COVID-19 mRNA vaccine, Dec 3, 2025, Bayview Medical (not yet in your record)", "Add to my record", "Next dose due")
        driver.tap("Add to my record"); driver.settle()
        assertTrue(sent("/InfectionControl/ReconcileCovidVaccination").single().body().contains("BV-IMM-7"))
        shows("Fully vaccinated", "2 doses received")
        assertTrue(state(), driver.screenText().none { "Next dose due" in it })

        // The test result's link: the result's detail for its order.
        driver.tap(driver.screenText().first { it.startsWith("SARS-CoV-2 PCR: Negative") }); driver.settle()
        assertTrue(state(), driver.current is TestResultDetailActivity)
        assertTrue(state(), sent("/testDetail/5501").isNotEmpty())
        shows("SARS-CoV-2 RNA")

        // Jane's proxy Sam (three doses in his series): Bayview's dose, dated before his dose at Northwind, synced and
        // added: the doses are numbered by date, and the next one is due after the latest.
        while (driver.current !is MainActivity) { driver.current!!.finish(); driver.settle(300) }
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        driver.current!!.findViewById<View>(R.id.wp_profile_image).performClick(); driver.settle()
        views(driver.current!!.window.decorView).first { it is ProxySelectionView }.let { s -> views(s).first { it is TextView && it.text.toString() == "Sam Smith" } }
            .let { name -> generateSequence(name) { it.parent as? View }.first { it.isClickable }.performClick() }
        driver.settle(3000)
        openStatus()
        // Sam's alerts, shown on the switch to him, are closed.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss(); driver.settle()
        shows("Sam Smith", "1 dose received")
        driver.tap("Update from other organizations"); driver.settle()
        driver.tap("Add to my record"); driver.settle()
        shows("Partially vaccinated", "2 doses received", "Next dose due Feb 17, 2026")
        assertEquals(listOf("Dose 1: COVID-19 mRNA vaccine, Oct 5, 2025, Bayview Medical", "Dose 2: COVID-19 mRNA vaccine, Jan 20, 2026, Northwind Clinic"),
            driver.screenText().filter { it.startsWith("Dose ") })

        // Robin Lee (2017 HAPPY_TOGETHER, so a result's detail is asked by POST testDetail): fully vaccinated; his test
        // result's link opens its detail.
        while (driver.current !is MainActivity) { driver.current!!.finish(); driver.settle(300) }
        driver.menu("Log out"); driver.settle(3000)
        driver.restart()
        driver.logInOnCard("rlee", "Northwind#2")
        openStatus()
        driver.savePng(java.io.File("target/screens/robin-covid.png"))
        shows("Robin Lee", "Fully vaccinated", "2 doses received")
        driver.tap(driver.screenText().first { it.startsWith("SARS-CoV-2 antigen: Negative") }); driver.settle()
        assertTrue(state(), driver.current is TestResultDetailActivity)
        assertTrue(state(), sent("/testDetail").last().let { it.method() == "POST" && "<TestDetailID>5601</TestDetailID>" in it.body() })
        shows("Not detected")
    }
}
