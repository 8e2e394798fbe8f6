package com.brivitra.patientengagement.medications;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * Makes the medication requests of an encounter (MedicationsWebServiceProvider).
 */
public interface MedicationsServiceFactory {
    IWebService createMedicationsService(EncounterContext encounterContext);
}
