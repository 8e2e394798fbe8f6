package epic.mychart.android.library.familyaccess;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.WebViewUtil;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.personalize.PersonalizationRefresher;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Web-hosted family access screen that loads the "familyaccess" web session and can open a share
 * sheet with an invite.
 */
public class WebFamilyAccessActivity extends JavaScriptWebViewActivity
{
    public static Intent createIntent(Context context)
    {
        return new Intent(context, WebFamilyAccessActivity.class);
    }

    /**
     * Handles the result of the full feature access request made when the activity is destroyed
     * @param hasAllFeatureAccess whether the user has full feature access
     */
    private void onFeatureAccessResult(Boolean hasAllFeatureAccess)
    {
        // The access result is ignored; personalization is refreshed whatever it is.
        PersonalizationRefresher.INSTANCE.refresh(WebFamilyAccessActivity.this);
    }

    /**
     * Opens a share sheet with the given share message, preceded by an invite text for the selected patient.
     *
     * @param appShareMessage the message to share, added as a separate paragraph
     */
    @Override
    public void onLaunchShareSheet(String appShareMessage)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        PatientContext patientContext = WPUser.getSelectedPatientContext();
        // Without a selected patient nickname, only the given message is added with no subject, and
        // the chooser still opens with a plain text intent.
        if (null != patientContext && null != patientContext.getPatient() && null != patientContext.getPatient().getNickname())
        {
            String followedPatientAppShareText = getString(R.string.wp_friendsandfamilyupdates_follower_invite_text, patientContext.getPatient().getNickname());
            String followedPatientAppShareSubject = getString(R.string.wp_friendsandfamilyupdates_follower_invite_subject, patientContext.getPatient().getNickname());
            // The invite text comes first, then a newline, then the given message.
            intent.putExtra(Intent.EXTRA_TEXT, followedPatientAppShareText + "\n" + appShareMessage);
            intent.putExtra(Intent.EXTRA_SUBJECT, followedPatientAppShareSubject);
        }
        else
        {
            intent.putExtra(Intent.EXTRA_TEXT, appShareMessage);
        }
        intent.setType("text/plain");
        // A null title lets the system chooser use its default title.
        startActivity(Intent.createChooser(intent, null));
    }

    // region JavaScriptWebViewActivity Methods

    @Override
    protected int getWebContextId()
    {
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        // Returns 0 when the organization is unknown, lacks PATIENT_ACCESS_UPDATES, or the current
        // user is a patient; otherwise returns -1.
        return (organizationContext == null
                || organizationContext.getOrganization() == null
                || !organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_ACCESS_UPDATES)
                || WPUser.getCurrentUserOrNew().isPatient()) ? 0 : -1;
    }

    @Override
    protected boolean isAgentModeHidden()
    {
        return true;
    }

    @Override
    protected void loadContent()
    {
        setTitle(title);
    }

    @Override
    protected void readIntentExtras(Intent intent)
    {
        super.readIntentExtras(intent);

        this.button = 1;

        title = getString(R.string.wp_family_access_title);
        loadingContainer = findViewById(R.id.Loading_Container);

        // Query parameters passed on to the web session.
        List<Parameter> queryParams = new ArrayList<>();

        // Check if the dynamic patient access list is enabled and set mobileHasDynamicAccessList accordingly
        IMyChartRefComponentAPI refAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef,IMyChartRefComponentAPI.class);
        boolean isDynamicAccessListEnabled = false;
        if(refAPI != null)
        {
            isDynamicAccessListEnabled = refAPI.isDynamicPatientAccessListEnabled(WebFamilyAccessActivity.this);
        }
        // The value is "0" both when the dynamic patient access list is off and when the
        // MyChartRef API is unavailable.
        String stringHasDynamicAccess = isDynamicAccessListEnabled ? "1" : "0";
        queryParams.add(new Parameter("mobileHasDynamicAccessList", stringHasDynamicAccess));


        loadWebSession("familyaccess", queryParams, true);
        // This runs on every readIntentExtras call, after the web session load has been requested.
        ThisDevice.setNewFeatureAlert(IWPNewFeatureAlert.WPAPINewFeatureKey.FamilyAccess.toString());
    }
    //endregion

    @Override
    protected void onDestroy()
    {
        IAuthenticationComponentAPI authenticationAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Authentication,IAuthenticationComponentAPI.class);
        if(authenticationAPI != null)
        {
            //This will get the information of the users state every time the activity is closed
            authenticationAPI.getFullFeatureAccessInformation(getApplicationContext(), this::onFeatureAccessResult);
        }

        // WebView cleanup is skipped when there is no application context, and it runs before
        // super.onDestroy.
        Optional.ofNullable(getApplicationContext()).ifPresent(WebViewUtil::clearCookies);
        super.onDestroy();
    }
}
