/*
 * Declares two requests for a blob's bytes, one scoped to a patient context and one to a user
 * context, each returning an IWebService of byte[].
 */
package com.brivitra.patientengagement.core.utilities.blob;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * Fetches the raw bytes of a blob resource by its ticket.
 */
public interface IBlobResourceWebServiceAPI {

    /**
     * Patient-scoped form: the ticket and an external organization ID.
     */
    IWebService<byte[]> getBlobResourceForPatient(PatientContext patientContext, String blobResourceTicket, String externalOrganizationId);

    /**
     * User-scoped form with the same two arguments.
     */
    IWebService<byte[]> getBlobResourceForUser(UserContext userContext, String blobResourceTicket, String externalOrganizationId);
}
