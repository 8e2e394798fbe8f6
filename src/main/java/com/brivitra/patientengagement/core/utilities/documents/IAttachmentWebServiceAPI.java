/*
 * Declares one factory whose IWebService yields a DocumentResponse for a patient context.
 */
package com.brivitra.patientengagement.core.utilities.documents;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.documents.models.DocumentResponse;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * Builds the web service that loads an attachment's document.
 */
public interface IAttachmentWebServiceAPI {

    /**
     * Takes the patient context, the dcsiD and orgID identifiers and three boolean options in one
     * call.
     */
    IWebService<DocumentResponse> createAttachmentWebService(PatientContext patientContext, String dcsiD, String orgID, boolean isExternal, boolean useSourceEncryption, boolean useBlobResourceTicket);
}
