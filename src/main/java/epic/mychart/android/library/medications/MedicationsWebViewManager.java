/*
 * Customizes the medications web view. When the page asks to close, it sends the
 * medications-refill broadcast that MedicationsActivity listens for in order to reload. It also
 * intercepts page loads and opens other screens in a new ComponentActivity instead of navigating
 * in place. A URL with mode=provider opens a provider details page, one with orgID opens a refill
 * list for that organization, and one containing /Community/UpdateData opens the community update
 * screen. Any other URL falls through to the parent class.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.net.Uri;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.CommunityUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class MedicationsWebViewManager extends MyChartWebViewFragmentManager
{

    @Override
    public boolean launchesH2GContextLocally()
    {
        return true;
    }

    @Override
    public void onMyChartRequestsClose(final MyChartWebViewFragment webViewFragment)
    {
        // The fragment's context is null once it is detached, so the broadcast is sent only while
        // a context exists; the close goes ahead either way.
        Optional.ofNullable(webViewFragment.getContext()).ifPresent(MedicationsWebViewManager::sendRefillBroadcast);
        super.onMyChartRequestsClose(webViewFragment);
    }

    @Override
    public boolean shouldOverrideAllowedPageLoad(MyChartWebViewFragment webViewFragment, Uri uri, boolean hasInterceptedSameLink)
    {
        // A null set is replaced by an empty one so the contains checks below need no null guard.
        Set<String> queryParameterNames = uri.getQueryParameterNames();
        if (queryParameterNames == null)
        {
            queryParameterNames = new HashSet<>();
        }

        // The name check runs first so that a mode value exists before toLowerCase is called; the
        // match ignores case.
        if (queryParameterNames.contains("mode") && "provider".equals(uri.getQueryParameter("mode").toLowerCase()))
        {
            ArrayList<Parameter> queryParams = new ArrayList<>();
            try
            {
                if (uri.getQueryParameter("widgetmode") != null)
                {
                    // Values are URL-encoded as UTF-8 before being passed on; the catch cannot
                    // fire, because every Java platform supports UTF-8.
                    queryParams.add(new Parameter("widgetmode", URLEncoder.encode(uri.getQueryParameter("widgetmode"), "UTF-8")));
                }
                if (uri.getQueryParameter("id") != null)
                {
                    queryParams.add(new Parameter("id", URLEncoder.encode(uri.getQueryParameter("id"), "UTF-8")));
                }
            }
            catch (UnsupportedEncodingException e)
            {
                // UTF-8 is valid charset.
            }

            MyChartWebArgs args = webViewFragment.getWebArgs();
            if (args != null)
            {
                PEOrganizationInfo orgInfo = webViewFragment.getOrganizationInfo();
                String mode = uri.getQueryParameter("mode");
                // Without organization info no page opens, but the load still counts as handled,
                // because the method returns true below.
                if (orgInfo != null && mode != null)
                {
                    // Passes the mode value as it appears in the URL, not the lowercased one, and
                    // passes no manager, so the provider page gets the default handling.
                    MyChartWebViewFragment medActivityFragment = MyChartWebViewFragment.newWebInstance(
                            new MyChartWebArgs(args.getUserContext(), args.getPatientContext(), mode, queryParams,
                                                    orgInfo),
                            null,
                            webViewFragment.getString(R.string.wp_medications_provider_details),
                            MyChartWebViewFragment.ButtonStyle.CLOSE
                    );

                    webViewFragment.startActivity(ComponentActivity.createIntent(webViewFragment.getContext(), medActivityFragment));
                }
            }

            return true;
        }
        if (queryParameterNames.contains("orgID"))
        {
            String orgID = uri.getQueryParameter("orgID");
            if (orgID != null && orgID.contains(" "))
            {
                // Query decoding turns '+' into a space, so spaces are turned back into '+' to
                // rebuild the ID as sent; for example, "a b" becomes "a+b".
                orgID = orgID.replace(' ', '+');
            }
            String orgName;
            String orgLogo;

            // A missing orgName or orgLogo becomes an empty string.
            if (queryParameterNames.contains("orgName"))
            {
                orgName = uri.getQueryParameter("orgName");
            }
            else
            {
                orgName = "";
            }

            if (queryParameterNames.contains("orgLogo"))
            {
                orgLogo = uri.getQueryParameter("orgLogo");
            }
            else
            {
                orgLogo = "";
            }

            // Builds the fixed rx, mode and context parameters, plus the selected prescription IDs
            // taken from the clicked URL.
            ArrayList<Parameter> queryParams = new ArrayList<>();
            try
            {
                queryParams.add(new Parameter("rx", "1"));
                queryParams.add(new Parameter("mode", "medslist"));
                queryParams.add(new Parameter("context", "5"));
                queryParams.add(new Parameter("selectedPrescriptionIDs", uri.getQueryParameter("selectedPrescriptionIDs")));
            }
            catch (Exception e) { }

            MyChartWebArgs args = webViewFragment.getWebArgs();
            if (args != null)
            {
                PEOrganizationInfo orgInfo = new PEOrganizationInfo(orgID,
                                                                    orgName,
                                                                    orgLogo,
                                                                    0,
                                                                    true);
                // Gives the new page its own MedicationsWebViewManager, so its close also sends
                // the refill broadcast and its links are intercepted the same way; orgName becomes
                // the title.
                MyChartWebViewFragment medActivityFragment = MyChartWebViewFragment.newWebInstance(
                        new MyChartWebArgs(args.getUserContext(), args.getPatientContext(), "custommode", queryParams,
                                                orgInfo),
                        new MedicationsWebViewManager(),
                        orgName,
                        MyChartWebViewFragment.ButtonStyle.CLOSE
                );

                webViewFragment.startActivity(ComponentActivity.createIntent(webViewFragment.getContext(), medActivityFragment));
            }

            return true;
        }
        else if (uri.toString().contains("/Community/UpdateData"))
        {
            // Opens the community update screen in its MEDICATION context instead of loading the
            // URL.
            webViewFragment.startActivity(CommunityUtil.createCommunityUpdateIntent(webViewFragment.getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MEDICATION));
            return true;
        }
        return super.shouldOverrideAllowedPageLoad(webViewFragment, uri, hasInterceptedSameLink);
    }

    private static void sendRefillBroadcast(Context context)
    {
        // MedicationsActivity's refreshReceiver reloads its web fragment when this action arrives.
        BroadcastManager.sendBroadcastAction(context, "epic.mychart.android.library.broadcast.CommunityUtil#ACTION_COMMUNITY_MEDICATIONS_REFILL");
    }
}
