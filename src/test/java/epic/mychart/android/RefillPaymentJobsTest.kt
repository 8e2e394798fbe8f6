package epic.mychart.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import epic.mychart.android.library.R
import epic.mychart.android.library.appointments.FutureAppointmentActivity
import epic.mychart.android.library.billing.AddNewCardActivity
import epic.mychart.android.library.billing.BillPaymentActivity
import epic.mychart.android.library.springboard.MainActivity
import epic.mychart.android.library.attachments.TiffLauncherActivity
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.medications.MedicationsActivity
import epic.mychart.android.library.medications.MedRefillActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

/**
 * Jobs run from the home page against the stand-in server's records as Jane Smith: a scanned (TIFF)
 * document, downloaded and previewed; a visit's copay paid with a new card of her own (an expired one refused first),
 * which the server takes and keeps among her cards; a medication refill from her medication list, through pharmacy,
 * mail-order price and pick-up time, kept by the server; a mail-order refill paid with a card chosen on the server's page.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RefillPaymentJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    private fun screen() = driver.screenText()

    private fun sent(path: String) = AppDriver.server.requests().filter { path in it.path() }

    private fun <T : View> views(type: Class<T>, view: View = driver.current!!.window.decorView): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(view) }?.cast(view)) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(type, g.getChildAt(it)) } } ?: emptyList())

    /** Taps the row of a list (in an open dialog, else on the screen) that shows [text], as a user's tap on it does. */
    private fun tapRow(text: String) {
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        var row: View = (dialog?.let { views(TextView::class.java, it) }.orEmpty() + views(TextView::class.java)).firstOrNull { it.isShown && it.text.toString() == text } ?: error("No row \"$text\": ${screen()}")
        while (row.parent !is AdapterView<*>) row = row.parent as View
        val list = row.parent as AdapterView<*>
        val position = list.getPositionForView(row)
        list.performItemClick(row, position, list.getItemIdAtPosition(position))
    }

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
    fun scannedDocumentAndVisitCopay() {
        driver.login()
        // Download: the server's document, saved where the user picks (after the warning that other apps may read it).
        openScannedDocument()
        driver.savePng(File("target/screens/tiff-prompt.png"))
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
        assertEquals("Portal Page", driver.current!!.title.toString())
        driver.savePng(File("target/screens/tiff-preview.png"))
        assertEquals("DCS603", webPage().webArgs.parameters.single { it.name == "dcsId" }.value)
        // The page is of Jane's document.
        fun preview() = URL(shadowOf(views(android.webkit.WebView::class.java).single()).lastLoadedUrl).openConnection() as HttpURLConnection
        assertTrue(preview().inputStream.reader().readText().contains("Referral scan: a scanned document of Jane Smith"))
        while (driver.current !is MainActivity) { driver.current!!.finish(); driver.settle(300) }

        // A visit's copay with a new card: the stored cards are asked for the visit by its DAT, in the copay workflow, and
        // an expired new card is refused.
        driver.tap("Appointments"); driver.settle(3000)
        tapRow("Annual Physical"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is FutureAppointmentActivity)
        driver.tap("Pay"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is BillPaymentActivity)
        assertTrue(sent("billing/storedcards").single().body().let { "<AppointmentDAT>65001.1</AppointmentDAT>" in it && "<Workflow>4</Workflow>" in it })
        // The item after the stored card adds a new one (picked through the spinner's layout, as on a device: Robolectric's
        // setSelection(int) also calls the listener itself, which would open the add-card screen twice).
        driver.current!!.findViewById<Spinner>(R.id.wp_billpayment_cardsspinner).let { it.setSelection(it.adapter.count - 1, false) }
        driver.settle()
        assertTrue(driver.current.toString() + screen(), driver.current is AddNewCardActivity)
        // The number as printed on the card, with spaces (pasted in one go): dashed every four digits.
        driver.type("Card number", "4111 1111 1111 1111")
        assertTrue(screen().toString(), "4111-1111-1111-1111" in screen())
        driver.type("Name on card", "Jane A. Smith")
        driver.type("Security code", "123")
        val month = driver.current!!.findViewById<Spinner>(R.id.NewCard_ExpirationMonthSpinner)
        val year = driver.current!!.findViewById<Spinner>(R.id.NewCard_ExpirationYearSpinner)
        // A card that ran out last month (the first year offered is this one) is refused.
        val thisMonth = Calendar.getInstance().get(Calendar.MONTH)
        if (thisMonth > 0) {
            month.setSelection(thisMonth - 1); driver.settle()
            driver.tap("Add Card"); driver.settle()
            assertTrue(screen().toString(), "This card has expired." in screen())
            driver.tap("OK"); driver.settle()
        }
        year.setSelection(2); driver.settle()
        driver.tap("Save this card for future payments")
        driver.savePng(File("target/screens/new-card.png"))
        driver.tap("Add Card"); driver.settle(3000)
        assertTrue(driver.current.toString() + screen(), driver.current is BillPaymentActivity)
        driver.tap("Make Payment"); driver.settle()
        driver.tap("Pay"); driver.settle(3000)
        val body = sent("billing/makepayment").single().body()
        assertTrue(body, "<Number>4111111111111111</Number>" in body && "<StoreCard>true</StoreCard>" in body)
        driver.back(); driver.settle()
        assertTrue(screen().toString(), "Copay paid $25.00" in screen())
        // The server keeps the card among Jane's.
        assertTrue("\"LastFourDigits\":\"1111\"" in AppDriver.server.readJson("NORTHWIND/billing.json").toString())

        medicationRefill()
    }

    /** Sets the date or time of the open picker dialog, as a user turns its wheels, and presses its button. */
    private fun pick(set: (View) -> Unit, button: Int) {
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        set(views(View::class.java, dialog.window!!.decorView).first { it is android.widget.DatePicker || it is android.widget.TimePicker })
        dialog.getButton(button).performClick(); driver.settle()
    }

    /**
     * The native refill, walked after the copay in the same start and login (a second login in one class's JVM finds
     * the first one's leftover windows).
     */
    private fun medicationRefill() {
        while (driver.current !is MainActivity) { driver.current!!.finish(); driver.settle(300) }
        // The route: the medications list, where a refillable medication opens its refill at its fill pharmacy.
        DeepLinkManager.executeUrl(driver.current!!, "epichttp://medslist"); driver.settle()
        driver.tap("Lisinopril 10 mg tablet"); driver.settle(2000)
        assertTrue(driver.current.toString(), driver.current is MedRefillActivity)
        assertTrue(sent("medication/preferredpharmacies").single().body().contains("RX1001"))
        assertTrue(screen().toString(), screen().containsAll(listOf("Lisinopril 10 mg tablet", "Harbor Street Pharmacy", "Pick up")))
        // Pharmacy: another of hers, priced by the server.
        driver.tap("Harbor Street Pharmacy"); driver.settle()
        tapRow("Elm Avenue Pharmacy"); driver.settle(2000)
        assertTrue(sent("medication/refillpaymentinformation").last().body().contains("<PharmacyID>PH2</PharmacyID>"))
        // Payment: mail order asks for the server's amount and a payment method; back to pick-up, nothing is due.
        driver.tap("Pick up"); driver.settle()
        tapRow("Mail order"); driver.settle()
        assertTrue(screen().toString(), screen().containsAll(listOf("Amount due", "$12.50", "Payment method")))
        driver.tap("Mail order"); driver.settle()
        tapRow("Pick up"); driver.settle()
        assertTrue(screen().toString(), "Amount due" !in screen())
        // Pick-up: a time already past today is refused; tomorrow at 10:30 is taken.
        val now = Calendar.getInstance()
        if (now.get(Calendar.HOUR_OF_DAY) > 0) {
            driver.tap("No pick-up time chosen"); driver.settle()
            pick({}, android.content.DialogInterface.BUTTON_POSITIVE)
            pick({ (it as android.widget.TimePicker).hour = now.get(Calendar.HOUR_OF_DAY) - 1 }, android.content.DialogInterface.BUTTON_POSITIVE)
            assertTrue(driver.dialogText().toString(), driver.dialogText().any { "Please pick a time in the future." in it })
            org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss(); driver.settle()
        }
        val tomorrow = (now.clone() as Calendar).apply { add(Calendar.DATE, 1) }
        driver.tap("No pick-up time chosen"); driver.settle()
        pick({ (it as android.widget.DatePicker).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE)) },
            android.content.DialogInterface.BUTTON_POSITIVE)
        pick({ (it as android.widget.TimePicker).apply { hour = 10; minute = 30 } }, android.content.DialogInterface.BUTTON_POSITIVE)
        assertTrue(screen().toString(), screen().any { it.endsWith("at 10:30 AM") })
        driver.savePng(File("target/screens/refill.png"))
        // Sent: the server keeps the refill and marks the medication sent, which a new read of the list shows.
        driver.tap("Request refill"); driver.settle(3000)
        val request = sent("medication/refillRequest").single().body()
        assertEquals(listOf("RX1001", "PH2", "1", "10:30 AM"), listOf("OrderID", "PharmacyID", "DeliveryMethod", "Time").map { portal.stubserver.PortalStubServer.tag(request, it) })
        assertTrue(driver.current.toString(), driver.current is MedicationsActivity)
        val records = AppDriver.server.readJson("NORTHWIND/clinical.json").asJsonObject.getAsJsonObject("NW1001")
        assertEquals("35", records.getAsJsonArray("Medications")[0].asJsonObject["RefillPendingStatus"].asString)
        assertEquals("PH2", records.getAsJsonArray("Refills")[0].asJsonObject["PharmacyID"].asString)

        // Mail order paid by card: her Metformin by mail asks for a payment method before it is sent; the card she
        // chooses on the server's card-selection page pays the server's amount, shown confirmed and kept by the server.
        driver.tap("Metformin 500 mg tablet"); driver.settle(2000)
        driver.tap("Pick up"); driver.settle()
        tapRow("Mail order"); driver.settle()
        driver.tap("Request refill"); driver.settle()
        assertTrue(driver.dialogText().toString(), "Please choose a payment method." in driver.dialogText())
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss(); driver.settle()
        driver.tap("Payment method"); driver.settle(2000)
        val web = views(android.webkit.WebView::class.java).single()
        val address = URL(shadowOf(web).lastLoadedUrl)
        assertTrue(address.toString(), "/web/billing/payment/cardselection?" in address.toString() && "departmentId=1010" in address.toString())
        val page = address.openConnection() as HttpURLConnection
        assertTrue("Visa ending in 4242, expires 8/2031" in page.inputStream.reader().readText())
        val choose = (URL(address, "cardselection").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; instanceFollowRedirects = false
            setRequestProperty("Cookie", page.getHeaderField("Set-Cookie").substringBefore(';'))
            outputStream.write("card=3101".toByteArray())
        }
        assertEquals(303, choose.responseCode)
        val redirect = Uri.parse(URL(choose.url, choose.getHeaderField("Location")).toString())
        web.webViewClient.shouldOverrideUrlLoading(web, object : android.webkit.WebResourceRequest {
            override fun getUrl() = redirect
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }); driver.settle()
        // The page's log out script finds no portal script on the stand-in's page and closes the window.
        (shadowOf(web).getJavascriptInterface("Android") as epic.mychart.android.library.webapp.WebAppBridge).closeWindow(); driver.settle()
        assertTrue(screen().toString(), "Visa Expires 8/2031" in screen())
        driver.tap("Request refill"); driver.settle(3000)
        val paid = portal.stubserver.PortalStubServer.tag(sent("medication/refillRequest").last().body(), "CardID")
        val payment = AppDriver.server.readJson("NORTHWIND/billing.json").asJsonObject.getAsJsonObject("NW1001").getAsJsonArray("Payments").last().asJsonObject
        assertEquals(listOf("3101", "3101", "18.00"), listOf(paid, payment["PaymentCardID"].asString, payment["Amount"].asString))
        assertTrue(screen().toString(), screen().containsAll(listOf("Payment Confirmation", "$18.00", payment["AuthorizationCode"].asString, "Ending in 4242")))
        driver.savePng(File("target/screens/refill-paid.png"))
    }
}
