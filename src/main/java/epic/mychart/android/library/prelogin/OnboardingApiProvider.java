package epic.mychart.android.library.prelogin;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.homepage.content.webservice.FeedItemAuditor;

/**
 * The onboarding requests of the signed-in user: accepting the organization's terms and
 * conditions and deactivating the account. Each answers true when the server did it.
 */
final class OnboardingApiProvider {
    private static OnboardingApiProvider instance;

    static OnboardingApiProvider getInstance() {
        if (instance == null) {
            instance = new OnboardingApiProvider();
        }
        return instance;
    }

    /**
     * _2019/Onboarding/AcceptTermsConditions
     */
    IWebService<Boolean> acceptTermsConditions(UserContext userContext) {
        return FeedItemAuditor.create(userContext, "_2019", "Onboarding/AcceptTermsConditions", Boolean.class);
    }

    /**
     * _2019/Onboarding/DeactivateAccount
     */
    IWebService<Boolean> deactivateAccount(UserContext userContext) {
        return FeedItemAuditor.create(userContext, "_2019", "Onboarding/DeactivateAccount", Boolean.class);
    }
}
