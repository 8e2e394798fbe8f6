/*
 * Runs the "communityinitial" web workflow in a JavaScript web view. readIntentExtras blanks the
 * title and starts the web session, and handleUrlOverride passes each navigation to the workflow
 * handler until a logout page has been seen, after which the next navigation closes the activity.
 * When the workflow completes, onWorkflowCompleteAndClose opens the onboarding screen or shows a
 * toast, broadcasts the connection update and logs out. Only after that does nextStepReached let
 * logout URLs count.
 */
package epic.mychart.android.library.community;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.TextUtil;

public class WebCommunityInitialConnectionActivity extends JavaScriptWebViewActivity
{
    /**
     * Stays false until onWorkflowCompleteAndClose runs. Until then isLogoutUrl answers false for
     * every URL.
     */
    private boolean nextStepReached = false;

    @Override
    protected boolean shouldOpenExternally(String url)
    {
        // The URL is never read, so every URL, null included, gets false.
        return false;
    }

    @Override
    protected boolean isNotErrorPage(String url)
    {
        // A URL counts as an error page exactly when CommunityUtil.isValidCommunityUrl rejects it.
        return CommunityUtil.isValidCommunityUrl(url);
    }

    @Override
    protected boolean isLogoutUrl(String url)
    {
        // Don't look for the logout URL until we get to the confirmation screen
        return nextStepReached && super.isLogoutUrl(url);
    }

    @Override
    protected int getWebContextId()
    {
        // A patient user gets the proxy index from WPUser as the web context. Any other user gets
        // -1.
        return WPUser.getCurrentUserOrNew().isPatient() ? WPUser.getProxyIndex() : -1;
    }

    @Override
    protected void loadContent()
    {
        // Shows the title field, which readIntentExtras sets to a single space.
        setTitle(title);
    }

    @Override
    protected void readIntentExtras(Intent intent)
    {
        super.readIntentExtras(intent);
        button = 0;
        title = " ";
        loadingContainer = findViewById(R.id.Loading_Container);

        // Starts the web session with no extra query parameters, using the web context from
        // getWebContextId.
        loadWebSessionForOrg("communityinitial", null, true, getWebContextId());
    }

    @Override
    protected void onSslError(WebView view, final SslErrorHandler handler, SslError error)
    {
        // The handler is not cancelled yet. The load stays pending until the user presses the
        // close button.
        new AlertDialog.Builder(this)
                .setTitle(R.string.wp_community_untrusted_ssl_certificate_title)
                .setMessage(R.string.wp_community_untrusted_ssl_certificate_body_text)
                .setPositiveButton(R.string.wp_generic_close, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Cancelling refuses the page whose certificate failed.
                        handler.cancel();
                    }
                })
                .create().show();
    }

    @Override
    protected boolean handleUrlOverride(WebView view, String url)
    {
        // Once a logout page has been recorded, the next navigation closes the activity instead of
        // being handled. Otherwise the URL is checked for logout and then given to the workflow
        // handler.
        didLoadOnce = true;
        if (isLogoutPage)
        {
            finish();
        } else {
            isLogoutPage = isLogoutUrl(url);
            handleWorkflowUrl(url);
        }

        return false;
    }

    @Override
    protected boolean isAgentModeHidden()
    {
        return true;
    }

    @Override
    protected void onWorkflowCompleteAndClose(Uri uri)
    {
        // The base completion handling runs before the nextstep check and the logout below.
        super.onWorkflowCompleteAndClose(uri);

        // Check for a "nextstep" parameter, which indicates that we need to show a subsequent screen
        String nextStepParam = uri.getQueryParameter("nextstep");
        // Only the exact value "true" opens onboarding. For example, "nextstep=TRUE" or a missing
        // parameter falls to the toast branch.
        if (!TextUtil.isNullOrEmpty(nextStepParam) && nextStepParam.equals("true"))
        {
            //Display the Community Intro Page
            Intent communityOnboardingIntent = CommunityOnboardingActivity.createOnboardingIntent(this, R.string.wp_community_onboarding_title_connection_update, R.string.wp_community_onboarding_go_to_link_my_accounts);
            // The community info call runs before the onboarding activity starts.
            CommunityUtil.showCommunityInfo(this);

            startActivity(communityOnboardingIntent);
        }
        else
        {
            // Without a next step, the user only gets a long toast pointing to Link My Accounts.
            Toast.makeText(this, getString(R.string.wp_community_onboarding_go_to_link_my_accounts), Toast.LENGTH_LONG).show();
        }

        // No matter what, let everyone know that the connection has been updated.
        CommunityUtil.sendConnectionUpdateBroadcast(this);

        // Logout now that our redirection was successful and we've sent the broadcast messages
        logoutSession();

        // From now on, logout URLs are recognized
        nextStepReached = true;
    }
}
