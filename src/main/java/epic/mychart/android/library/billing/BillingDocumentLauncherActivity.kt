/*
 * Turns the intent's query parameters into a billing document request, fetches the file, hands its
 * bytes to the PDF viewer and then closes itself. onCreate reads the parameters and finishes early
 * if a required one is missing. loadContent shows the loading view, and loadDocument, which this
 * class starts only from onContentFailed, asks the billing service for the document. A good
 * response is shown from its inline bytes or through a second blob request that uses its resource
 * ticket. A non-PDF or empty result, or any service error, leads to a failure alert whose OK
 * button finishes the activity.
 */
package epic.mychart.android.library.billing

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.brivitra.patientengagement.core.compat.getParcelableArrayListCompat
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.AuditUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.documents.GeneratedBlobResourceWebServiceAPI
import com.brivitra.patientengagement.core.utilities.nullIfTrue
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException

import epic.mychart.android.library.R
import epic.mychart.android.library.customactivities.TitledMyChartActivity
import epic.mychart.android.library.customviews.PdfViewerActivity
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.webapp.Parameter

import java.util.Locale

/**
 * Loads a billing document and opens it in the PDF viewer.
 */
class BillingDocumentLauncherActivity : TitledMyChartActivity() {

    private var fileName: String? = null
    /**
     * Required parameters: onCreate finishes the activity unless all five of these are set and
     * non-empty.
     */
    private lateinit var docType: String
    private lateinit var docID: String
    private lateinit var blobKey: String
    private lateinit var billSys: String
    private lateinit var earId: String
    /**
     * Optional, so it may stay null; it is passed to the service and chooses between the letter
     * and dental estimate titles for type "2".
     */
    private var pesId: String? = null
    /**
     * Assigned in loadContent, so showLoading and hideLoading must not run before loadContent has.
     */
    private lateinit var loadingView: View

    override fun getLayoutResId() = R.layout.wp_general_fragment_container

    override fun setUpContent(savedInstanceState: Bundle) {}

    override fun onContentReady() {}

    /**
     * This is the only call site of loadDocument in this class.
     */
    override fun onContentFailed() = loadDocument()

    override fun hasCachedContent() = false

    override fun isDataAvailable() = false

    override fun loadContent() {
        loadingView = findViewById(R.id.Loading_Container)
        findViewById<TextView>(R.id.wp_loading_message).setText(R.string.wp_document_loading_title)
        showLoading()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Parse relevant query parameters
        intent?.getParcelableArrayListCompat("queryparameters", Parameter::class.java)?.filterNotNull()?.let {
            // A later parameter with the same name overwrites an earlier one, and names not listed
            // below are ignored.
            for (param in it) {
                when (param.name) {
                    "type" -> docType = param.value
                    "id" -> docID = param.value
                    "fileName" -> fileName = param.value
                    "fileKey" -> blobKey = param.value
                    "PesId" -> pesId = param.value
                    "billSys" -> billSys = param.value
                    "earId" -> earId = param.value
                }
            }
        }

        // Don't continue unless all required queryParams are available
        if (!::blobKey.isInitialized || !::docType.isInitialized || !::docID.isInitialized ||
            !::billSys.isInitialized || !::earId.isInitialized ||
            listOf(blobKey, docType, docID, billSys, earId).any { StringUtils.isNullOrEmpty(it) }){
            // Reached when a required value was never seen or is null or empty; for example, a
            // request with type, id, fileKey and billSys but no earId ends here.
            finish()
        }
    }

    override fun getRetainedState(): Any? = null

    override fun handleSession(data: Any?) = false

    override fun onSaveState(savedInstanceState: Bundle) {}

    /**
     * Load the document
     */
    private fun loadDocument() {
        var userContext: UserContext? = ContextProvider.getInstance()
            .getUserContext(WebServer.currentServer, WPUser.getCurrentUser())
        // Use the PatientContext if possible, otherwise fallback
        val patientContext = ContextProvider.getInstance().getPatientContext(
            WebServer.currentServer, WPUser.getCurrentUser(), WPUser.getSelectedPatient()
        )
        if (patientContext != null) {
            userContext = patientContext
        }
        // The request carries the patient context when one exists, otherwise the user context,
        // along with every parsed value.
        GetBillingDocumentServiceFactory.create()
            .createService(
                userContext,
                blobKey, docType, docID, billSys, earId, pesId, true
            )
            .apply {
                // Cases are checked in order: extension, then inline bytes, then ticket.
                // Lowercasing with Locale.ROOT lets "PDF" pass, while a null extension fails. A
                // PDF response with data is shown without a second request.
                setCompleteListener { response ->
                    // Ensure the format is PDF, if not fail.
                    if (response.fileExtension?.lowercase(Locale.ROOT) != "pdf") {
                        handleLoadError(null)
                    } else if (response.data != null) {
                        showPdf(response.data, response.decryptedDocID)
                    } else if (!StringUtils.isNullOrEmpty(response.blobResourceTicket)) {
                        // Load the blob from the resource ticket
                        GeneratedBlobResourceWebServiceAPI.getBlobResourceWebServiceAPI().createBlobResourceWebServiceForUser(
                            userContext, response.blobResourceTicket, null
                        )
                            .setCompleteListener { data -> showPdf(data, response.decryptedDocID) }
                            .setErrorListener { handleLoadError(null) }
                            .run()
                    } else {
                        // Reached when the response is a PDF but has no bytes and a null or empty
                        // ticket.
                        handleLoadError(null)
                    }
                }
                // Service errors lead to the same alert as a bad response; the exception is not
                // shown to the user.
                setErrorListener { error -> handleLoadError(error) }
            }.run()
    }

    /**
     * Handle an error while loading a document
     */
    private fun handleLoadError(error: WebServiceFailedException?) {
        // Skip when the activity is no longer alive
        if (nullIfTrue(!isFinishing && !isDestroyed) != null) {
            return
        }
        showLoadFailedAlert()
    }

    /**
     * Show an alert that informs the user the document failed to load
     */
    private fun showLoadFailedAlert() {
        // The alert replaces the loading view, and the activity stays open until the user taps OK.
        hideLoading()

        // The message is filled in with the current server's brand name.
        val msg =
            getString(R.string.wp_document_center_load_Failed, WebServer.getCurrent().myChartBrandName)

        val alertDialog = AlertUtil.makeAlert(
            this, ContextProvider.getCurrentTheme(), null, msg, true
        )
        // OK both dismisses the dialog and finishes the activity, so confirming the alert leaves
        // this screen.
        alertDialog.setOkButton(this) { _, _ ->
            alertDialog.dismiss()
            finish()
        }
        alertDialog.show(supportFragmentManager, null)
    }

    /**
     * Launch the activity to view the pdf
     */
    private fun showPdf(data: ByteArray, decryptedDocID: String?) {
        // Skip when the activity is no longer alive
        if (nullIfTrue(!isFinishing && !isDestroyed) != null) {
            return
        }

        // For example, type "2" with pesId set gives the dental estimate title, and type "3" with
        // decryptedDocID "A1" gives the receipt title formatted with "A1". Any type other than "1"
        // to "3" gives the default title.
        val title = when (docType) {
            "1" -> getString(R.string.wp_billing_document_statement_title)
            "2" -> if (StringUtils.isNullOrEmpty(pesId)) {
                getString(R.string.wp_billing_document_letter_title)
            } else {
                getString(R.string.wp_billing_document_dental_estimate_title)
            }

            "3" -> if (!StringUtils.isNullOrEmpty(decryptedDocID)) {
                getString(R.string.wp_billing_document_receipt_title, decryptedDocID)
            } else {
                getString(R.string.wp_billing_document_receipt_default_title)
            }

            else -> getString(R.string.wp_billing_document_default_title)
        }

        hideLoading()
        // The viewer gets the bytes and title. This activity then sets its own title, logs the
        // download audit entry and finishes, so it does not stay on the back stack behind the
        // viewer.
        startActivity(
            PdfViewerActivity.createIntent(
                baseContext, data, title, true, true, ""
            )
        )
        setTitle(title)
        AuditUtil.log(AuditUtil.createEntry(AuditUtil.E1MEntryType.DOCUMENT_DETAILS_DOWNLOADED))
        finish()
    }

    private fun showLoading() {
        loadingView.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        loadingView.visibility = View.GONE
    }
}
