/*
 * Declares three web service requests for attachments: fetching a document, uploading a file and
 * fetching a blob scan. Each takes a patient context and returns an IWebService typed to its own
 * response class.
 */
package epic.mychart.android.library.attachments;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

import epic.mychart.android.library.testresults.GetBlobScanResponse;

/**
 * Interface for AttachmentService object, handles web service requests regarding attachments
 */
public interface AttachmentService {
    /**
     * Requests a document by dcsId and orgId, with three boolean flags passed along.
     */
    IWebService<GetDocumentResponse> getDocumentRequest(final PatientContext context, final String dcsId, final String orgId, final boolean isExternal, final boolean useSourceEncryption, final boolean useBlobResourceTicket);
    /**
     * The file content is given as the data64 string, together with its blob and file details.
     */
    IWebService<UploadAttachmentResponse> uploadFileRequest(final PatientContext context, String data64, int blobType, String blobKey, String fileName, String fileExtension, String prefixOverride, String patientDocStatus, boolean addToCache, String dcsSourceOverride);
    IWebService<GetBlobScanResponse> getBlobScanRequest(final PatientContext context, String blobKey, String orderId, String externalOrganizationID, boolean useBlobResourceTicket);
}
