/*
 * Shows the proxy confirmation page in a JavaScript web view by opening the "proxyconfirmation"
 * web session and passing whether the dynamic patient access list is enabled as a query parameter.
 * readIntentExtras sets the title, button value and loading container, then starts the session,
 * and loadContent applies the stored title. When the activity is destroyed, it asks the
 * authentication component for full feature access information, and the callback refreshes
 * personalization whatever the result.
 */
package epic.mychart.android.library.familyaccess;

import android.content.Intent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.personalize.PersonalizationRefresher;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

public class WebProxyConfirmationActivity extends JavaScriptWebViewActivity{



    /**
     * Callback for the request made in onDestroy. The Boolean result is ignored, so the refresh
     * runs whether or not full access was granted.
     */
    private void onFeatureAccessResult(Boolean hasAllFeatureAccess)
    {
        PersonalizationRefresher.INSTANCE.refresh(WebProxyConfirmationActivity.this);
    }

    @Override
    protected int getWebContextId(){
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        // Returns 0 when there is no organization context or organization, when the organization
        // lacks PATIENT_ACCESS_UPDATES, or when the current user is a patient, and returns -1 only
        // otherwise. For example, a non-patient user at an organization with the feature gets -1.
        return (organizationContext == null
                || organizationContext.getOrganization() == null
                || !organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_ACCESS_UPDATES)
                || WPUser.getCurrentUserOrNew().isPatient()) ? 0 : -1;
    }

    @Override
    protected void loadContent(){
        setTitle(title);
    }

    @Override
    protected boolean isAgentModeHidden(){
        return true;
    }

    @Override
    protected void readIntentExtras(Intent intent){
        super.readIntentExtras(intent);

        this.button = 1;
        title = getString(epic.mychart.android.library.R.string.wp_proxy_confirmation_title);
        loadingContainer = findViewById(R.id.Loading_Container);

        List<Parameter> queryParams = new ArrayList<>();

        IMyChartRefComponentAPI refAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef,IMyChartRefComponentAPI.class);
        boolean isDynamicAccessListEnabled = false;
        if(refAPI != null)
        {
            isDynamicAccessListEnabled = refAPI.isDynamicPatientAccessListEnabled(WebProxyConfirmationActivity.this);
        }
        // The value is "0" both when the dynamic patient access list is off and when the
        // MyChartRef API is unavailable.
        String stringHasDynamicAccess = isDynamicAccessListEnabled ? "1" : "0";
        queryParams.add(new Parameter("mobileHasDynamicAccessList", stringHasDynamicAccess));

        loadWebSession("proxyconfirmation", queryParams, true);
    }

    @Override
    protected void onDestroy(){
        // If no authentication component is registered, no request is made and personalization is
        // not refreshed.
        IAuthenticationComponentAPI authenticationAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Authentication,IAuthenticationComponentAPI.class);
        if(authenticationAPI != null)
        {
            authenticationAPI.getFullFeatureAccessInformation(getApplicationContext(), this::onFeatureAccessResult);
        }

        super.onDestroy();
    }


}
