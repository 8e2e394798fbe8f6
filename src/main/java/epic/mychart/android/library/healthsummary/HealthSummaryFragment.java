package epic.mychart.android.library.healthsummary;

import android.os.Bundle;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.general.WPUser;

/**
 * The health summary (allergies, immunizations, health issues) of the selected patient, shown as its MyChart web
 * page. Created by class name without arguments, so it builds its own web arguments for the signed-in user.
 */
public class HealthSummaryFragment extends MyChartWebViewFragment {

    public HealthSummaryFragment() {
        UserContext userContext = WPUser.getUserContext();
        if (userContext != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(KEY_WEBVIEW_ARGS, new MyChartWebArgs(userContext, WPUser.getSelectedPatientContext(),
                    DeepLinkFeatureIdentifier.HEALTH_SUMMARY.getFeatureString(), null));
            putArguments(bundle, new MyChartWebViewFragmentManager(), null, ButtonStyle.NONE, false, false);
            setArguments(bundle);
        }
    }
}
