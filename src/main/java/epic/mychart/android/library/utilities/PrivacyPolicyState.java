package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;

import java.time.ZonedDateTime;
import java.util.Date;

/**
 * The branded privacy policy's last update (the instant the app's branding carries) against the
 * user's last consent to it, which the onboarding component keeps.
 */
final class PrivacyPolicyState {

    private PrivacyPolicyState() {}

    /**
     * @return true if the policy was updated after the user last consented to it (a first consent
     * not yet given is the onboarding's, not an update).
     */
    static boolean hasUpdate() {
        ZonedDateTime update = getUpdateInstant();
        if (update == null) {
            return false;
        }
        IOnboardingComponentAPI onboarding = (IOnboardingComponentAPI) ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI.class);
        ZonedDateTime consent = onboarding == null ? null : onboarding.getLastPrivacyPolicyConsentInstant();
        return consent != null && consent.isBefore(update);
    }

    static Date getUpdateDate() {
        ZonedDateTime update = getUpdateInstant();
        return update == null ? null : Date.from(update.toInstant());
    }

    private static ZonedDateTime getUpdateInstant() {
        IMyChartRefComponentAPI api = (IMyChartRefComponentAPI) ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        return api == null ? null : api.getLastSyncTime();
    }
}
