package epic.mychart.android.library.appointments;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * Service factory for appointment requests web service
 */
public interface AppointmentRequestsServiceFactory {

    /**
     * Creates instance of IWebService to handle appointment requests web service
     * @param context the patient context
     * @return an instance of IWebService
     */
    IWebService createService(PatientContext context);
}
