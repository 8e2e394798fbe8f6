/*
 * Fetches the attachment for a document ID and shows it as a PDF in a child fragment, with an
 * optional save action. newInstance packs its inputs into the arguments bundle, and onCreate
 * unpacks them. onCreateView then starts the attachment web service, whose result either carries
 * the bytes directly or a blob ticket that triggers a second request. Both routes end in showPdf
 * or showLoadError. The loaded bytes stay in fileBytes so the save menu item can pass them to the
 * MyChartRef component, and the picker result comes back through saveFileLauncher, which writes
 * them. An optional IPDFLoaderHandler is told about the loaded attachment, the displayed PDF and
 * failures.
 */
package com.brivitra.patientengagement.core.pdfviewer

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.utilities.AuditUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.ToastUtil
import com.brivitra.patientengagement.core.utilities.UiUtil
import com.brivitra.patientengagement.core.utilities.documents.GeneratedAttachmentWebServiceAPI
import com.brivitra.patientengagement.core.utilities.documents.GeneratedBlobResourceWebServiceAPI
import com.brivitra.patientengagement.core.utilities.documents.models.Attachment
import com.brivitra.patientengagement.core.utilities.file.FileUtil
import com.brivitra.patientengagement.core.utilities.file.IOnDownloadFileListener
import java.io.FileNotFoundException

/**
 * The Patient Engagement PDF Loader is a reusable fragment that loads an attachment for a given DCS
 * ID. Then it sends the bytes to an implementation of a [PdfFragment] to display the file.
 */
class PEPdfLoaderFragment : Fragment(), IOnDownloadFileListener, IRemoteOrganizationSupport {
    private var patientContext: PatientContext? = null
    private var dcsId: String? = ""
    private var orgId: String? = ""
    /**
     * Set in onCreate from orgId being non-blank. Both values are passed to the attachment
     * service.
     */
    private var hasOrgId = false
    private var documentTitle: String? = ""
    private var activityTitle: String? = ""
    private var loadingView: View? = null
    private var pdfFragment: PdfFragment? = null
    private var attachment: Attachment? = null
    /**
     * Null until one of the two load paths completes. showPdf, saveDocument and saveFileLauncher
     * all read it.
     */
    private var fileBytes: ByteArray? = null
    /**
     * Read with a safe cast, so a missing or wrongly typed argument gives null. showLoadError then
     * falls back to a toast and a back press.
     */
    private var loaderHandler: IPDFLoaderHandler? = null

    /**
     * Registered as a property initializer, because activity result launchers must be registered
     * before the fragment is started. Only a RESULT_OK result with a URI writes the current
     * fileBytes.
     */
    private val saveFileLauncher = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            if (intent != null) {
                val fileDescriptorUri = intent.data
                if (fileDescriptorUri != null) {
                    val context = this@PEPdfLoaderFragment.activity
                    val bytes = fileBytes
                    if (context != null && bytes != null) {
                        try {
                            // openFileDescriptor throws FileNotFoundException when the chosen URI
                            // cannot be opened, which leads to the failure toast below.
                            val fileDescriptor = context.applicationContext.contentResolver.openFileDescriptor(fileDescriptorUri, "w")
                            FileUtil.writeBytesToDescriptor(fileDescriptor, bytes)
                            ToastUtil.makeText(context, R.string.wp_file_download_saved, Toast.LENGTH_SHORT).show()
                        } catch (e: FileNotFoundException) {
                            ToastUtil.makeText(context, R.string.wp_file_download_failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was built without arguments. newInstance always
        // supplies them.
        patientContext = requireArguments().getParcelable(KEY_PATIENT_CONTEXT)
        dcsId = requireArguments().getString(KEY_DCS_ID)
        orgId = requireArguments().getString(KEY_ORG_ID)
        // A whitespace-only org ID counts as absent.
        hasOrgId = !StringUtils.isNullOrWhiteSpace(orgId)
        documentTitle = requireArguments().getString(KEY_DOCUMENT_TITLE)
        activityTitle = requireArguments().getString(KEY_ACTIVITY_TITLE)
        loaderHandler = requireArguments().getSerializable(KEY_LOADER_HANDLER) as? IPDFLoaderHandler
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forwards the configuration change to the child PdfFragment, if one exists.
        pdfFragment?.onHostShown()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.pdf_loader_fragment, container, false)

        loadingView = view.findViewById(R.id.wp_avs_pdf_fragment_loadingview)
        loadingView?.visibility = View.VISIBLE
        // Needed for onCreateOptionsMenu to be called, which adds the save item.
        setHasOptionsMenu(true)

        // The request is made each time the view is created, so a recreated view fetches the
        // attachment again.
        GeneratedAttachmentWebServiceAPI.getAttachmentWebServiceAPI().createAttachmentWebService(patientContext, dcsId, orgId, hasOrgId, true, true)
            .setCompleteListener {
                // The attachment is kept before its data is checked, because showPdf requires it
                // on both paths and getFileName reads its label.
                attachment = it.attachment
                val attachmentData: ByteArray? = it.attachment.data
                // Inline data is used first, then a blob ticket. When neither is present the
                // load error is shown.
                if (attachmentData != null) {
                    fileBytes = attachmentData
                    showPdf()
                } else if (it.attachment.blobResourceTicket != null) {
                    GeneratedBlobResourceWebServiceAPI.getBlobResourceWebServiceAPI()
                        .createBlobResourceWebService(patientContext, it.attachment.blobResourceTicket, orgId)
                        .setCompleteListener { bytes ->
                            fileBytes = bytes
                            showPdf()
                        }
                        .setErrorListener {
                            showLoadError()
                        }.run()
                } else {
                    showLoadError()
                }
            }
            .setErrorListener {
               showLoadError()
            }.run()

        return view
    }

    /**
     * When the save menu item is clicked.
     */
    private fun saveDocument() {
        val context = activity
        val bytes = fileBytes
        // Saving works only after a load has finished: the activity, the attachment and the bytes
        // must all be present.
        if (context != null && attachment != null && bytes != null) {
            val myChartRefComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
            if (myChartRefComponentAPI != null) {
                // Passes this fragment, which implements IOnDownloadFileListener through
                // onSuccess, onFailure and onCancel. The file name may be null.
                myChartRefComponentAPI.downloadFile(context, saveFileLauncher, getFileName(), "pdf", bytes, false, this)
            }
        }
    }

    private fun getComponentHost(): IComponentHost? {
        // The parent fragment is checked before the activity.
        if (parentFragment is IComponentHost) {
            return parentFragment as IComponentHost?
        } else if (activity is IComponentHost) {
            return activity as IComponentHost?
        }
        return null
    }

    private fun getFileName(): String? {
        // Tries documentTitle first, then the attachment label, then null. Whitespace-only values
        // are skipped.
        return if (!StringUtils.isNullOrWhiteSpace(documentTitle)) {
            documentTitle
        } else if (attachment != null && !StringUtils.isNullOrWhiteSpace(attachment!!.label)) {
            attachment!!.label
        } else {
            null
        }
    }

    /**
     * When the attachment fails to load.
     */
    private fun showLoadError() {
        if (loaderHandler != null) {
            // With a handler, the handler decides how to react. Without one, a toast is shown and
            // a back press leaves the screen. If the fragment is detached, activity is null and
            // nothing happens.
            loaderHandler!!.onLoadFailed(activity, getComponentHost())
        } else {
            if (activity != null) {
                Toast.makeText(activity, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show()
                activity!!.onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    private fun showPdf() {
        // The loading view is hidden first, even when the check below fails and nothing is
        // displayed.
        loadingView?.visibility = View.GONE
        if (attachment != null && fileBytes != null) {
            if (loaderHandler != null) {
                // This is reported before the PdfFragment is built, so it fires even when display
                // then fails.
                loaderHandler!!.onAttachmentLoaded(patientContext, attachment!!.dcsID)
            }

            val pdfTitle = getPdfTitle()
            try {
                // requireContext throws IllegalStateException if the fragment is detached when the
                // response arrives. The catch below turns that into onLoadFailed.
                pdfFragment = PdfFragment.newInstanceFromBytes(requireContext(), fileBytes, pdfTitle, true)
                val fragmentManager = childFragmentManager
                val transaction = fragmentManager.beginTransaction()
                // replace, rather than add, means a repeated showPdf swaps the child instead of
                // stacking a second one.
                transaction.replace(R.id.wp_pdf_loader_fragment, pdfFragment!!)
                transaction.commit()

                if (loaderHandler != null) {
                    loaderHandler!!.onPdfDisplayed(patientContext, requireContext())
                }
            } catch (e: Exception) {
                // Unlike showLoadError, there is no toast fallback here when the handler is null.
                loaderHandler?.onLoadFailed(activity, getComponentHost())
            }
        }
    }

    private fun getPdfTitle(): String? {
        // A non-blank activityTitle wins. Otherwise the title comes from getFileName, which can be
        // null.
        return if (!StringUtils.isNullOrWhiteSpace(activityTitle)) {
            activityTitle
        } else {
            // Return the filename.
            getFileName()
        }
    }

    override fun onCancel() {
        // Nothing to do.
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val myChartRefComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
        // The findItem check keeps the item from being inflated twice when the menu already holds
        // it.
        if (myChartRefComponentAPI != null && menu.findItem(R.id.wp_save_menu_item) == null) {
            // Add the save option once, when the MyChartRef component is available.
            inflater.inflate(R.menu.pdf_loader_save_menu_option, menu)
            UiUtil.applyThemeToMenu(context, menu, ContextProvider.getCurrentTheme())
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onFailure() {
        ToastUtil.makeText(activity, R.string.wp_file_download_failed, Toast.LENGTH_SHORT).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val myChartRefComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(
            ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java
        )
        // The save item is handled only while the MyChartRef component is available. Other items
        // go to the default handling.
        if (myChartRefComponentAPI != null && item.itemId == R.id.wp_save_menu_item) {
            saveDocument()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onSuccess() {
        // An audit entry carrying the DCS ID is logged after a successful download. It is skipped
        // when the ID is null or empty.
        if (!StringUtils.isNullOrEmpty(dcsId)) {
            val entry = AuditUtil.createEntry(AuditUtil.E1MEntryType.DOCUMENT_DETAILS_DOWNLOADED)
            entry.addData("DCS", dcsId)
            AuditUtil.log(entry)
        }
    }

    override fun supportsH2GLaunchContext() = true

    companion object {
        private const val KEY_PATIENT_CONTEXT = "KEY_PATIENT_CONTEXT"
        private const val KEY_DCS_ID = "KEY_DCS_ID"
        private const val KEY_ORG_ID = "KEY_ORG_ID"
        private const val KEY_DOCUMENT_TITLE = "KEY_DOCUMENT_TITLE"
        private const val KEY_ACTIVITY_TITLE = "KEY_ACTIVITY_TITLE"
        private const val KEY_LOADER_HANDLER = "KEY_LOADER_HANDLER"

        /**
         * dcsID and documentTitle are non-null, while orgID and overrideTitle may be null. The
         * handler can go in the bundle because IPDFLoaderHandler extends Serializable.
         */
        fun newInstance(
            patientContext: PatientContext?,
            dcsID: String,
            orgID: String?,
            loaderHandler: IPDFLoaderHandler,
            documentTitle: String,
            overrideTitle: String?
        ): PEPdfLoaderFragment {
            val bundle = Bundle()
            bundle.putParcelable(KEY_PATIENT_CONTEXT, patientContext)
            bundle.putString(KEY_DCS_ID, dcsID)
            bundle.putString(KEY_ORG_ID, orgID)
            bundle.putString(KEY_DOCUMENT_TITLE, documentTitle)
            bundle.putString(KEY_ACTIVITY_TITLE, overrideTitle)
            bundle.putSerializable(KEY_LOADER_HANDLER, loaderHandler)

            val fragment = PEPdfLoaderFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
