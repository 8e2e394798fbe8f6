package epic.mychart.android.library.appointments.Services;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * Builds the web services that load a patient's visit guide; {@link VisitGuideServiceProvider} supplies the instance.
 */
public interface VisitGuideService {

    IWebService<GetVisitGuideResponse> createVisitGuideService(PatientContext context, boolean useBlobResourceTicket);

    IWebService<GetVisitGuideResponse> createVisitGuideServiceWithCsn(PatientContext context, boolean useBlobResourceTicket, String csn);
}
