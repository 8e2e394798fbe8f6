package epic.mychart.android.library.location.services;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

import epic.mychart.android.library.location.models.ArrivalEvent;

/**
 * Builds the web request that posts arrival audit events.
 */
public interface ArrivalAuditService {

    IWebService createAuditRequest(UserContext userContext, ArrivalEvent[] arrivalEvents);

    /**
     * Response of the visits/AuditArrivalEvent request.
     */
    class ArrivalAuditResponse {
    }
}
