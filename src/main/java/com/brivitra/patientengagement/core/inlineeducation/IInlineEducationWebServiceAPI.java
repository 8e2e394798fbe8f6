package com.brivitra.patientengagement.core.inlineeducation;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * Builds the web services that fetch the URL of inline education content.
 */
public interface IInlineEducationWebServiceAPI {
    IWebService createEncounterService(EncounterContext context);

    IWebService createPatientService(PatientContext context);
}
