/*
 * Opens the Update My Accounts page by reusing the manage-accounts activity with its own intent
 * handling. readIntentExtras replaces the parent's version entirely and always loads
 * "communityrefresh" with a single query parameter. logoutSession adds a connection-update
 * broadcast and, when async loading is enabled, an H2G data refresh. The parent's completion
 * handling also broadcasts the connection update before logging out, so it is sent twice. A second
 * receiver reloads the web view on the R2D2 page-refresh action, which the parent's completion
 * handling broadcasts when async loading is enabled.
 */
package epic.mychart.android.library.community;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastGlobalsKt;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

public class WebCommunityUpdateMyAccountsActivity extends WebCommunityManageMyAccountsActivity
{
    /**
     * Creates an intent that will let the user immediately go to the "Update Accounts" page.
     * @param context The context to use.
     * @param communityUpdateContextUrl Source of the Community update invocation
     * @return The intent.
     */
    public static Intent createUpdateIntent(Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext communityUpdateContextUrl)
    {
        Intent intent = new Intent(context, WebCommunityUpdateMyAccountsActivity.class);
        // Read back in readIntentExtras, which falls back to Manage My Account when the extra is
        // absent.
        intent.putExtra("communityUpdateContextURL", communityUpdateContextUrl.getValue());
        return intent;
    }

    @Override
    protected void logoutSession()
    {
        // The base logout runs first, so these broadcasts follow the logout.
        super.logoutSession();

        // Ensure we broadcast after logging out
        CommunityUtil.sendConnectionUpdateBroadcast(this);

        // The H2G data refresh is broadcast only when async loading is enabled.
        if (CommunityUtil.isAsyncLoadingEnabled()) {
            CommunityUtil.broadcastRefreshH2GData(this);
        }
    }

    private final BroadcastReceiver pageRefreshReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = BroadcastGlobalsKt.getBroadcastAction(intent);

            // Only the R2D2 page-refresh action reloads the page. Other actions are ignored.
            if ("epic.mychart.android.library.broadcast.CommunityUtil#ACTION_REFRESH_R2D2_PAGE".equals(action))
            {
                webView.reload();
            }
        }
    };

    @Override
    protected void readIntentExtras(Intent intent)
    {
        // The parent's readIntentExtras is not called. The toast, refresh, linkOrg and
        // query-parameter extras are never read here, so showToastWhenClose and refreshWebviews
        // keep their default of false.
        button = 1;
        loadingContainer = findViewById(R.id.Loading_Container);
        title = getString(R.string.wp_community_update_my_account_title);

        // Same fallback as the parent, so the deep link for organization updates always has an
        // identifier.
        communityFeatureIdentifier = (DeepLinkFeatureIdentifier) intent.getSerializableExtra("communityUpdateContextURL");
        if (communityFeatureIdentifier == null) {
            // Fall back to the Manage My Account context
            communityFeatureIdentifier = IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT.getValue();
        }
        List<Parameter> queryParameters = new ArrayList<>();
        queryParameters.add(new Parameter("canShowLinkMyAccountsJump", "1"));
        // Always uses "communityrefresh" with just "canShowLinkMyAccountsJump=1".
        loadWebSessionForOrg("communityrefresh", queryParameters, true, getWebContextId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Registers after super.onCreate, which has already registered the parent's banner
        // receiver.
        super.onCreate(savedInstanceState);
        // register page refresh receiver
        BroadcastManager.registerReceiverForAction(this, pageRefreshReceiver, "epic.mychart.android.library.broadcast.CommunityUtil#ACTION_REFRESH_R2D2_PAGE");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregisters after super.onDestroy, while the parent removes its banner receiver before
        // its own teardown.
        BroadcastManager.unregisterReceiver(this, pageRefreshReceiver);
    }
}
