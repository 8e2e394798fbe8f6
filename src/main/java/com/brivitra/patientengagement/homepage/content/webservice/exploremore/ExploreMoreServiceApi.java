/*
 * Contract for building the web service call that audits an explore-more view. One builder takes a
 * patient context and one takes a user-only context; ExploreMoreServiceProvider.getInstance
 * supplies the implementation.
 */
package com.brivitra.patientengagement.homepage.content.webservice.exploremore;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.homepage.content.webservice.AuditExploreMoreViewRequest;

public interface ExploreMoreServiceApi {
    IWebService createPatientService(
            PatientContext context,
            AuditExploreMoreViewRequest request);
    IWebService createUserService(
            UserContext context,
            AuditExploreMoreViewRequest request);
}
