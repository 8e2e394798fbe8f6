package epic.mychart.android.library.accountsettings;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * Lets the CentralLinkStatus web service be built by something other than the default factory.
 * Each call should return a new service object.
 */
public interface CentralLinkStatusServiceFactory {
    /**
     * Returns a new mutable IWebService object using the provided context
     * @param overrideActiveContext the context to be used by the CentralLinkStatusService.
     * @return a new, mutable IWebService object that will service CentralLinkStatus requests.
     */
    IWebService createService(UserContext overrideActiveContext);
}
