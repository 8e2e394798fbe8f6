package epic.mychart.android.library.springboard;

import android.app.Activity;

import com.brivitra.patientengagement.core.extensibility.interfaces.GeneratedExtensibilityWebServiceAPI;
import com.brivitra.patientengagement.core.extensibility.interfaces.IExtensibilityWebServiceListener;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;

import java.util.List;

import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;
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
     * Loads the organization's custom features for this platform and language (_2014/customFeatures/Android/{language},
     * Feature elements); the listener gets them, or the error.
     */
    public static void load(Listener listener) {
        CustomAsyncTask task = new CustomAsyncTask(new ResponseCallback<ParsedResultList>() {
            @Override
            public void onError(MyChartError error) {
                listener.onError(error);
            }

            @Override
            public void onResponse(ParsedResultList response) {
                listener.onLoaded(response);
            }
        });
        String language = LocaleUtil.getCurrentLocale().toLanguageTag();
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        // The organization's list, for no one person (-1).
        task.getListWithTimeout("customFeatures", new String[]{"Android", StringUtils.isNullOrEmpty(language) ? "default" : language},
                CustomFeature.class, "Feature", -1);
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
