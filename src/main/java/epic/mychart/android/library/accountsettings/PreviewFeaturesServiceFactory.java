package epic.mychart.android.library.accountsettings;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * Builds the web service that sets the preview feature opt-in state. isOptedIn is the value sent
 * with the request.
 */
public interface PreviewFeaturesServiceFactory {
    /**
     * Returns a new mutable IWebService object using the provided context
     * @param overrideActiveContext the context to be used by the PreviewFeaturesService.
     * @return a new, mutable IWebService object that will service PreviewFeatures requests.
     */
    IWebService createService(UserContext overrideActiveContext, boolean isOptedIn);
}
