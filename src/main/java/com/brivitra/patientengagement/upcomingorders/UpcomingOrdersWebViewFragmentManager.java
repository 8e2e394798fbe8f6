package com.brivitra.patientengagement.upcomingorders;

import android.content.Context;
import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.HashMap;

/**
 * A manager for the upcoming orders web view
 */
public class UpcomingOrdersWebViewFragmentManager extends MyChartWebViewFragmentManager {
    /**
     * Creates an instance of a {@link UpcomingOrdersWebViewFragmentManager}.
     */
    public UpcomingOrdersWebViewFragmentManager() {
    }

    /**
     * Creates an instance of a {@link UpcomingOrdersWebViewFragmentManager}. A {@link PatientContext} must be used.
     * @param patientContext The patient context for the web view
     */
    public UpcomingOrdersWebViewFragmentManager(PatientContext patientContext) {
        // The context is stored in the manager's arguments under this key, so it travels with
        // them.
        getArgs().putParcelable("UpcomingOrdersWebViewFragmentManager.ARGS_KEY_PATIENT_CONTEXT", patientContext);
    }

    @Override
    public void onPageFinished(MyChartWebViewFragment fragment) {
        // The base handling runs before the home page is notified.
        super.onPageFinished(fragment);

        // Notify the home page component
        IHomePageComponentAPI homePageAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        Context context = fragment.getContext();

        // If the fragment has no context or no home page API is registered, the notification is
        // skipped without error.
        if (context != null && homePageAPI != null) {
            homePageAPI.invalidateHomePageFeed(context);
        }
    }

    @Override
    public boolean shouldOverrideAllowedPageLoad(MyChartWebViewFragment myChartWebViewFragment, Uri uri, boolean isMyChartUrl) {
        // Anything the base class already intercepts stays intercepted. Returning true stops the
        // web view from loading the URL.
        if (super.shouldOverrideAllowedPageLoad(myChartWebViewFragment, uri, isMyChartUrl)) {
            return true;
        }

        String modeKey = "mode";
        String tickets = "tickets";

        // A "mode" query value of "tickets", matched case-insensitively, is routed to the
        // scheduling component instead of loading in the web view.
        if (!StringUtils.isNullOrEmpty(uri.getQueryParameter(modeKey)) && uri.getQueryParameter(modeKey).equalsIgnoreCase(tickets)) {
            // Get access to the deep link manager
            IDeepLinkComponentAPI deepLinkManager =
                    ComponentAPIProvider.getSharedInstance().
                            getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);

            if (deepLinkManager != null) {
                // Create the map for deep link parameters and populate.
                HashMap<String, String> deepLinkParams = new HashMap<>();
                deepLinkParams.put("workflow", "ticket");
                // The value may be null when the URL has no tktId parameter; it is still put in
                // the map.
                deepLinkParams.put("tktId", uri.getQueryParameter("tktId"));
                // The organization ID is added only when present and non-empty.
                if (myChartWebViewFragment.getOrganizationInfo() != null && !StringUtils.isNullOrEmpty(myChartWebViewFragment.getOrganizationInfo().getOrganizationID())) {
                    deepLinkParams.put("h2g_org_id", myChartWebViewFragment.getOrganizationInfo().getOrganizationID());
                }

                // Create a deep link to open the tickets feature in the scheduling component using the map of parameters,
                // then use the deep link manager to attempt to open it
                deepLinkManager.openDeepLink(myChartWebViewFragment.getContext(),
                        deepLinkManager.createDeepLink(DeepLinkFeatureIdentifier.SCHEDULING, deepLinkParams));

                // The load is claimed only when a deep link manager exists. Otherwise execution
                // falls through to false and the page loads normally.
                return true;
            }
        }

        return false;
    }
}
