package com.brivitra.patientengagement.core.extensibility.interfaces;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * Web services of the extensibility (extensible link) feature.
 */
public interface IExtensibilityWebServiceAPI {

    /**
     * Creates the request for an extensible link for the user.
     */
    IWebService createForUser(UserContext userContext);

    /**
     * Creates the request for an extensible link for the patient.
     */
    IWebService createForPatient(PatientContext patientContext);
}
