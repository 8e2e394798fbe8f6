package epic.mychart.android.library.springboard;

import android.app.Activity;

import com.brivitra.patientengagement.core.extensibility.interfaces.GeneratedExtensibilityWebServiceAPI;
import com.brivitra.patientengagement.core.extensibility.interfaces.IExtensibilityWebServiceListener;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

import java.util.List;

import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * Asks the server for the link a custom feature opens: for the selected patient, or for the user when no patient
 * is selected.
 */
public final class FeatureLauncher {

    private FeatureLauncher() {}

    /**
     * Called back with the organization's custom features (a list of CustomFeature) or the error.
     */
    public interface Listener {
        void onLoaded(ParsedResultList result);

        void onError(MyChartError error);
    }

    /**
     * Loads the organization's custom features. No server request for them exists in this app, so
     * the listener is always told they are unavailable.
     */
    public static void load(Listener listener) {
        listener.onError(new MyChartError(new UnsupportedOperationException("The organization's custom features cannot be requested")));
    }

    /**
     * Requests the feature's link with its context parameters; the listener gets the response or the error.
     */
    public static void fetchLink(Activity activity, CustomFeature feature, IExtensibilityWebServiceListener listener,
                                 List<FeatureContextParameter> features, OrganizationInfo organizationInfo) {
        PatientContext patientContext = WPUser.getSelectedPatientContext();
        IWebService service = patientContext != null
                ? GeneratedExtensibilityWebServiceAPI.getInstance().createForPatient(patientContext)
                : GeneratedExtensibilityWebServiceAPI.getInstance().createForUser(WPUser.getUserContext());
        service.addParameter("FdiId", feature.getFdiId());
        service.addParameter("FeatureKey", feature.getFeatureKey());
        service.addParameter("LinkData", feature.getLinkData());
        service.addParameter("ExtraData", feature.getExtraData());
        service.addParameter("ContextParameters", features);
        service.addParameter("OrganizationID", organizationInfo != null ? organizationInfo.getOrganizationID() : null);
        service.setCompleteListener(listener).setErrorListener(listener).run();
    }
}
