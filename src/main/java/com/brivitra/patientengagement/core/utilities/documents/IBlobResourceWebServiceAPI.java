/*
 * Declares two factories that return byte[] services for a blob ticket, one scoped to a patient
 * context and one to a user context.
 */
package com.brivitra.patientengagement.core.utilities.documents;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * Builds the web services that download a document's blob resource.
 */
public interface IBlobResourceWebServiceAPI {

    /**
     * Patient-scoped form: the ticket and an external organization ID.
     */
    IWebService<byte[]> createBlobResourceWebService(PatientContext patientContext, String blobResourceTicket, String externalOrganizationID);

    /**
     * User-scoped form with the same ticket and organization arguments.
     */
    IWebService<byte[]> createBlobResourceWebServiceForUser(UserContext userContext, String blobResourceTicket, String externalOrganizationID);
}
