/*
 * Declares a single factory that builds a web service request for a provider's photo, stored as a
 * blob, for a patient. The request is typed to give a ProviderBlobPhotoResponse.
 */
package com.brivitra.patientengagement.core.images;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * Fetches provider photos that are stored as blobs on the server.
 */
public interface IBlobImageWebServiceAPI {

    IWebService<ProviderBlobPhotoResponse> fetchImageService(PatientContext context, String providerId,
                                                            String serviceName, boolean noPrimary, boolean isProviderIdEncrypted,
                                                            boolean isOauthTokenAvailable);
}
