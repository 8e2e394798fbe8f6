/*
 * Wraps three attachment web-service calls for the current server, user and selected patient:
 * uploading an attachment's encoded bytes, fetching a document and fetching a blob scan. Each
 * public method builds a patient context, starts an asynchronous request and sends its complete
 * and error listeners to private handlers. Those handlers reduce each result to one onSuccess or
 * onFailure on the caller's callback, and a null callback means none is called. The document and
 * blob-scan fetches fall back to a second request for a generated blob's bytes when the first
 * response has no file data but names a generated blob id. Checks that fail locally report a null
 * exception, while request errors pass their exception on, except the scan's generated-blob fetch.
 */
package epic.mychart.android.library.attachments

import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.documents.GeneratedBlobResourceWebServiceAPI
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException

import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.messages.Attachment
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.testresults.GetBlobScanResponse

internal object AttachmentUploader {

    internal interface UploadCallback {
        fun onSuccess(dcsId: String)
        fun onFailure(exception: WebServiceFailedException?)
    }

    /**
     * A null encodedFileData fails at once with a null exception, and no request is sent.
     */
    fun uploadAttachment(attachment: Attachment, callback: UploadCallback?) {
        val externalContext = ContextProvider.getInstance().getPatientContext(WebServer.currentServer, WPUser.getCurrentUser(), WPUser.getSelectedPatient())
        val unwrappedBytes = attachment.encodedFileData
        if(unwrappedBytes == null) {
            callback?.onFailure(null)
            return
        }
        // The upload is filed under the Document blob category, and the remaining fixed arguments
        // are passed as they stand.
        AttachmentServiceProvider.getInstance().uploadFileRequest(externalContext, unwrappedBytes, BlobCategory.Document.value,
            "", attachment.displayName, attachment.fileExtension, "",
            "1", true, "820").setCompleteListener {
            handleUploadResponse(callback, it)
        }.setErrorListener { onUploadFailure(callback, it) }.run()
    }

    private fun onUploadFailure(callback: UploadCallback?, exception: WebServiceFailedException) {
        callback?.onFailure(exception)
    }

    /**
     * Success needs a response, a true Success flag and a non-empty DcsId. For example, Success
     * true with DcsId "" still reports onFailure(null).
     */
    private fun handleUploadResponse(callback: UploadCallback?, response: UploadAttachmentResponse?) {
        // Do work around response, prepare appropriate call to callback
        // Unwrap these values and call the appropriate callback function
        if(callback == null) return
        if(response == null) {
            callback.onFailure(null)
            return
        }
        if (!response.wasSuccessful) {
            callback.onFailure(null)
            return
        }
        val id = response.dcsId
        if(StringUtils.isNullOrEmpty(id)) {
            callback.onFailure(null)
            return
        }
        callback.onSuccess(id)
    }

    /**
     * Defines the interface for getting document attachments.
     */
    internal interface DocumentCallback {
        fun onSuccess(attachment: Attachment)
        fun onFailure(exception: WebServiceFailedException?)
    }

    /**
     * Makes a request for a document. If successful, the Attachment is passed to the callback, otherwise onFailure is called.
     */
    @JvmStatic
    fun fetchDocument(dcsId: String?, id: String?, useSourceEncryption: Boolean, documentCallback: DocumentCallback?) {
        // A non-empty organization id marks the document as external.
        val isExternal = !StringUtils.isNullOrEmpty(id)
        // The same context is captured by the completion listener, so a follow-up generated-blob
        // request runs for the same server, user and patient.
        val context = ContextProvider.getInstance().getPatientContext(WebServer.currentServer, WPUser.getCurrentUser(), WPUser.getSelectedPatient())
        AttachmentServiceProvider.getInstance().getDocumentRequest(context,
            dcsId, id, isExternal, useSourceEncryption, true)
            .setCompleteListener { response -> handleDocumentResponse(documentCallback, context, id, response) }
            .setErrorListener { exception -> onDocumentFailure(documentCallback, exception) }
            .run()
    }

    private fun onDocumentFailure(documentCallback: DocumentCallback?, exception: WebServiceFailedException) {
        documentCallback?.onFailure(exception)
    }

    /**
     * decodeFileData runs on the response's attachment first, and its result decides the outcome.
     * Data present means success, no data with a generated blob id means a second fetch, and no
     * data without an id means failure.
     */
    private fun handleDocumentResponse(documentCallback: DocumentCallback?, context: PatientContext, id: String?, response: GetDocumentResponse?) {
        // Do work around response, prepare appropriate call to callback
        // Unwrap these values and call the appropriate callback function
        if(documentCallback == null) return
        if(response == null) {
            documentCallback.onFailure(null)
            return
        }
        val attach = response.attachment
        attach.decodeFileData()
        if(attach.fileData == null && !StringUtils.isNullOrEmpty(attach.generatedBlobId)) {
            // The organization id is passed on to the blob request, and its bytes complete the
            // same attachment object from the first response.
            GeneratedBlobResourceWebServiceAPI.getBlobResourceWebServiceAPI().createBlobResourceWebService(context, attach.generatedBlobId, id).setCompleteListener {
                applyDocumentBytes(response, documentCallback, it)
            }.setErrorListener {
                notifyDocumentError(documentCallback, it)
            }.run()
        }
        else if(attach.fileData == null) {
            documentCallback.onFailure(null)
        }
        else {
            documentCallback.onSuccess(attach)
        }
    }

    private fun notifyDocumentError(documentCallback: DocumentCallback?, exception: WebServiceFailedException) {
        documentCallback?.onFailure(exception)
    }

    /**
     * The fetched bytes are set on the response's attachment, and success is reported only if the
     * attachment then holds non-null data.
     */
    private fun applyDocumentBytes(
        response: GetDocumentResponse,
        documentCallback: DocumentCallback?,
        it: ByteArray?
    ) {
        response.attachment.setFileData(it)
        if(response.attachment.fileData == null) {
            documentCallback?.onFailure(null)
        }
        else {
            documentCallback?.onSuccess(response.attachment)
        }
    }

    /**
     * Defines the interface for getting blob scans.
     */
    interface BlobCallback {
        /**
         * Called when the Blob call is successful
         */
        fun onSuccess(byteArray: ByteArray)

        /**
         * Called when the Blob call fails.
         */
        fun onFailure(exception: WebServiceFailedException?)
    }

    /**
     * Gets information about a blob scan from the web service.
     */
    @JvmStatic
    fun fetchBlobScan(blobId: String?, e2Id: String?, id: String?, blobCallback: BlobCallback?) {
        val context = ContextProvider.getInstance().getPatientContext(WebServer.currentServer, WPUser.getCurrentUser(), WPUser.getSelectedPatient())
        AttachmentServiceProvider.getInstance().getBlobScanRequest(context,
            blobId, e2Id, id, true)
            .setCompleteListener{ handleBlobScan(blobCallback, context, id, it) }
            .setErrorListener{ onBlobScanFailure(blobCallback, it)}.run()
    }

    private fun onBlobScanFailure(blobCallback: BlobCallback?, it: WebServiceFailedException) {
        blobCallback?.onFailure(it)
    }

    /**
     * Only a pdf file type is accepted, compared without regard to case, so "PDF" passes while
     * "jpg" or a null type fails.
     */
    private fun handleBlobScan(blobCallback: BlobCallback?, context: PatientContext, id: String?, response: GetBlobScanResponse?) {
        if(blobCallback == null) return
        if(response == null) {
            blobCallback.onFailure(null)
            return
        }
        if(!"pdf".equals(response.fileType, true)) {
            blobCallback.onFailure(null)
            return
        }
        // Bytes sent directly in the scan response are used first, and the generated blob is
        // fetched only when they are absent.
        val bytes = response.fileData
        if(bytes != null) {
            blobCallback.onSuccess(bytes)
            return
        }
        if(StringUtils.isNullOrEmpty(response.generatedBlobId)) {
            blobCallback.onFailure(null)
            return
        }
        GeneratedBlobResourceWebServiceAPI.getBlobResourceWebServiceAPI().createBlobResourceWebService(context, response.generatedBlobId, id).setCompleteListener {
            onBlobBytes(blobCallback, it)
        }.setErrorListener {
            onBlobFetchFailure(blobCallback, it)
        }.run()
    }

    private fun onBlobBytes(blobCallback: BlobCallback, it: ByteArray) {
        blobCallback.onSuccess(it)
    }

    /**
     * This failure is reported without the request's exception, unlike the other error handlers.
     */
    private fun onBlobFetchFailure(blobCallback: BlobCallback, it: WebServiceFailedException) {
        blobCallback.onFailure(null)
    }
}
