/*
 * Declares the one factory method that builds the community update status web service from a
 * patient, a list of IDs and a feature name.
 */
package epic.mychart.android.library.community;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

import java.util.List;

/**
 * Creates the community update status web service.
 */
public interface WebServiceFactory {

    IWebService<GetCommunityUpdateStatusResponse> createService(PatientContext context, List ids, String featureName);
}
