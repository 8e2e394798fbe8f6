/*
 * Takes a shared file's path and name from deep-link query parameters and uploads the file as a
 * message attachment, but only if the path resolves inside the internal inbox directory. onCreate
 * captures the parameters and loadContent shows a loading indicator. onContentFailed then reads
 * the file into an Attachment, deletes the inbox copy and asks the message service for attachment
 * settings. When the settings arrive, the attachment is checked against the allowed count, the pdf
 * type and the size limit before it goes to AttachmentUploader. A successful upload opens the
 * medical advice feature through a deep link carrying the returned id, and every error shows a
 * dialog whose dismissal closes the activity.
 */
package epic.mychart.android.library.attachments

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView

import java.io.File

import androidx.annotation.StringRes

import com.brivitra.patientengagement.core.compat.getParcelableArrayListCompat
import com.brivitra.patientengagement.core.compat.readBytesCompat
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.utilities.file.FileUtil
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException

import epic.mychart.android.library.R
import epic.mychart.android.library.customactivities.TitledMyChartActivity
import epic.mychart.android.library.customactivities.applySystemBarInsets
import epic.mychart.android.library.customobjects.CropSource
import epic.mychart.android.library.customobjects.MyChartError
import epic.mychart.android.library.customobjects.StoredFile
import epic.mychart.android.library.dialogs.AlertDialogHelper
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.messages.Attachment
import epic.mychart.android.library.messages.MessageService
import epic.mychart.android.library.messages.MessageSettings
import epic.mychart.android.library.sharedmodel.OrganizationInfo
import epic.mychart.android.library.webapp.Parameter

class AttachmentUploadActivity : TitledMyChartActivity() {

    /**
     * Filled only from the fileName query parameter in onCreate, and stays null if that parameter
     * is absent.
     */
    private var fileName: String? = null
    /**
     * Filled only from the filePath query parameter; onContentFailed trusts it only after the
     * canonical inbox check.
     */
    private var filePath: String? = null

    /**
     * Assigned in onContentFailed before requestMessageSettings runs, so the later readers in
     * onRecipientsLoaded and uploadAttachment always see it set.
     */
    private lateinit var attachment: Attachment

    /**
     * Null until loadContent finds the container, so showing or hiding it before then does
     * nothing.
     */
    private var loadingView: View? = null

    override fun setUpContent(savedInstanceState: Bundle?) {
        //Do Nothing
    }

    override fun onContentReady() {
        //Do Nothing
    }

    override fun onContentFailed() {
        // The trailing separator stops a sibling directory that shares the prefix from matching,
        // for example "/x/inbox2/a.pdf" against "/x/inbox/".
        val inboxPath = File(FileUtil.getOrCreateDirectory(this, FileUtil.FileType.MYCHART_INTERNAL_INBOX).path).canonicalPath + File.separator
        // The prefix test compares canonical paths. A null or unresolvable filePath fails it.
        val canonicalFilePath = filePath?.let { runCatching { File(it).canonicalPath }.getOrNull() }
        if(canonicalFilePath?.startsWith(inboxPath) == true) {
            // A path that passes the prefix check can still fail to load as a StoredFile, which
            // leads to the same error dialog.
            val file = StoredFile.fromPath(canonicalFilePath)
            if(file == null) {
                showErrorDialog(R.string.wp_message_loading_file_error)
                return
            }

            val fileSource = CropSource(this, file)
            val newAttachment = Attachment(this, fileSource)
            val sourceFile = fileSource.storedFile.file
            // The whole file is read into memory here, and those bytes are what gets size-checked
            // and uploaded.
            newAttachment.setFileData(sourceFile.readBytesCompat())
            newAttachment.setFileName(fileName)
            attachment = newAttachment
            // The inbox copy is deleted as soon as its bytes are read, even when they turn out to
            // be empty, so nothing is left behind on any later failure.
            file.file.delete()
            // Null or zero-length data ends the flow with an error instead of requesting settings.
            if(newAttachment.fileData?.isNotEmpty() != true) {
                showErrorDialog(R.string.wp_message_loading_file_error)
                return
            }
            requestMessageSettings()
        }
        else {
            showErrorDialog(R.string.wp_message_loading_file_error)
        }
    }

    override fun hasCachedContent(): Boolean {
        return false
    }

    override fun isDataAvailable(): Boolean {
        return false
    }

    /**
     * Shows the loading container with a document loading message, and it stays visible until
     * recipient settings arrive.
     */
    override fun loadContent() {
        loadingView = findViewById(R.id.Loading_Container)

        val loadingMessage: TextView? = findViewById(R.id.wp_loading_message)
        loadingMessage?.setText(R.string.wp_document_loading_title)

        showLoadingView()
    }

    override fun getRetainedState(): Any? {
        return null
    }

    override fun onSaveState(savedInstanceState: Bundle?) {
        //Do Nothing
    }

    override fun getLayoutResId(): Int {
        return R.layout.wp_general_fragment_container
    }

    /**
     * Reads the parcelable "queryparameters" list from the launching intent. Names other than
     * fileName and filePath are ignored, and a repeated name keeps its last value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val parameters = intent?.getParcelableArrayListCompat("queryparameters", Parameter::class.java)
        if(parameters != null) {
            for(parameter in parameters) {
                val name = parameter?.name
                if(name == "fileName") {
                    fileName = parameter?.value
                }
                else if(name == "filePath") {
                    filePath = parameter?.value
                }
            }
        }
    }

    override fun onContentViewReady() {
        super.onContentViewReady()
        applySystemBarInsets(findViewById(R.id.wp_sudo_status_bar), findViewById(R.id.wp_sudo_action_bar), findViewById(R.id.wp_root_component_view), findViewById(R.id.wp_main_layout_view), findViewById(R.id.wp_general_fragment_container))
    }

    private fun showLoadingView() {
        loadingView?.visibility = View.VISIBLE
    }

    private fun hideLoadingView() {
        loadingView?.visibility = View.GONE
    }

    override fun handleSession(data: Any?): Boolean {
        return false
    }

    private fun uploadAttachment() {
        AttachmentUploader.uploadAttachment(attachment, object : AttachmentUploader.UploadCallback {
            // The dcsId returned by the upload is passed as the only deep-link parameter, and the
            // activity finishes once the link has been executed.
            override fun onSuccess(dcsId: String) {
                val parameterMap = hashMapOf<String, String>()
                parameterMap["dcsId"] = dcsId
                val link = DeepLinkManager.createDeepLink("epichttp://", DeepLinkFeatureIdentifier.MEDICAL_ADVICE, parameterMap)
                DeepLinkManager.executeDeepLinkObject(this@AttachmentUploadActivity, link)
                finish()
            }

            override fun onFailure(exception: WebServiceFailedException?) {
                showErrorDialog(R.string.wp_message_loading_file_error)
            }
        })
    }

    /**
     * Dismissing the dialog finishes the activity, so every error path shown through here ends the
     * screen.
     */
    private fun showErrorDialog(@StringRes messageRes: Int) {
        AlertDialogHelper.showAlertDialog(this, R.string.wp_message_alert_title_attachment_failed, messageRes,
            R.string.wp_generic_ok, object : AlertDialogHelper.AlertDialogListener {
                override fun onClick(di: DialogInterface, which: Int) {}

                override fun onDismiss(di: DialogInterface) {
                    finish()
                }
            })
    }

    private fun requestMessageSettings() {
        // A fresh OrganizationInfo is sent with the request, and an error goes to the base class's
        // showErrorResponse rather than to this activity's dialog.
        MessageService.getMedicalAdviceRecipients(this, OrganizationInfo(), object : MessageService.MedicalAdviceCallback {
            override fun onError(error: MyChartError) {
                showErrorResponse(error, true)
            }

            override fun onRecipientsLoaded(settings: MessageSettings, questionTemplate: String?) {
                hideLoadingView()
                // Rejects the file when the settings allow no attachments at all, or when the pdf
                // type is not allowed.
                if(settings.attachmentSettings.maxAttachments == 0 || !settings.attachmentSettings.isFileTypeAllowed("pdf")) {
                    //PDFs not supported
                    showErrorDialog(R.string.wp_message_attaching_file_error)
                    return
                }

                val att = attachment
                // The limit is in kilobytes, so with maxFileSizeKb 5 any file over 5120 bytes is
                // refused, and missing data counts as zero bytes.
                if((att.fileData ?: ByteArray(0)).size > settings.attachmentSettings.maxFileSizeKb * 1024) {
                    //Attachment is too big
                    showErrorDialog(R.string.wp_message_attachment_size_error)
                    return
                }
                uploadAttachment()
            }
        })
    }
}
