/*
 * Declares the four login web requests. Each takes the user context and returns an unsent
 * IWebService typed to its parsed response; GeneratedLoginWebServiceAPI supplies the
 * implementation through getApi. In that implementation, the Context argument drives the URL,
 * headers and response parsing, and each Parameter argument becomes a request parameter of the
 * same name.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import com.brivitra.patientengagement.authentication.login.models.GetOIDCFederatedLogoutResponse;
import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse;
import com.brivitra.patientengagement.authentication.login.models.LegacyGetPatientAccessesResponse;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

/**
 * Only getFullyFeaturedPatientAccesses returns GetPatientAccessesResponse; both legacy methods
 * share LegacyGetPatientAccessesResponse.
 */
public interface ILoginWebServiceAPI {
    /**
     * Get Federated OIDC Logout
     */
    @WebRequest IWebService<GetOIDCFederatedLogoutResponse> getFederatedOIDCLogout(@Context UserContext context);

    /**
     * Get Fully-Featured Patient Accesses
     */
    @WebRequest IWebService<GetPatientAccessesResponse> getFullyFeaturedPatientAccesses(@Context UserContext context);

    /**
     * Get Fully-Featured Patient Accesses
     */
    @WebRequest IWebService<LegacyGetPatientAccessesResponse> legacyGetFullyFeaturedPatientAccesses(@Context UserContext context);

    /**
     * Get Patient Accesses
     */
    @WebRequest IWebService<LegacyGetPatientAccessesResponse> legacyGetPatientAccesses(@Context UserContext context,
                                                                                 @Parameter boolean useBlobResourceTicket,
                                                                                 @Parameter boolean getRemoteSubjects);
}
