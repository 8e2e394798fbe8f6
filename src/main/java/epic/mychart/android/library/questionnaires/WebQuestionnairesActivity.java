package epic.mychart.android.library.questionnaires;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.ErrorInfo;
import epic.mychart.android.library.springboard.SpringboardItem;
import epic.mychart.android.library.utilities.AccessUtil;
import epic.mychart.android.library.webapp.WebAppChecks;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * The purpose of the class is to display the Questionnaires WebApp.
 **/

public class WebQuestionnairesActivity extends JavaScriptWebViewActivity
{
    /**
     * Read-only view of the questionnaire access keys, so this class cannot change that set
     * through it.
     */
    private static final Set<String> allowedAlertTypes = Collections.unmodifiableSet(SpringboardItem.QUESTIONNAIRES.getSecurityPointStrings());

    /**
     * Load the WebApp, first checking for access.
     */
    @Override
    protected void loadContent()
    {
        // Set up the title and loading view.
        title = SpringboardItem.QUESTIONNAIRES.getTitle(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        // Check if the WebApp available.
        try
        {
            // The callback decides what is shown. A thrown IOException skips the callback entirely
            // and is shown as an error below.
            WebAppChecks.checkAvailability("Questionnaires", null, true, new WebAppChecks.Callback()
            {
                /**
                 * Called on completion of a successful WebApp availability check, passing in the WebApp's JSON so that the url can be created.
                 *
                 * @param webAppJSON the WebApp's JSON response
                 */
                @Override
                public void onSuccess(String webAppJSON)
                {
                    // Create a url from the WebApp's JSON.
                    createUrl(webAppJSON);

                    // Check whether a url was created.
                    if (!StringUtils.isNullOrEmpty(url))
                    {
                        // Request a webview to use for displaying the WebApp.
                        showWebContent();
                    }
                    else
                    {
                        // Display the unknown page state.
                        showUnknownPageState();
                    }
                }

                /**
                 * Called if the WebApp is not available, passing along a standard error info.
                 *
                 * @param errorInfo the error info object with the access error's details
                 */
                @Override
                public void onFailure(ErrorInfo errorInfo)
                {
                    // Display the error.
                    showError(errorInfo, true);
                }
            });
        }
            // Catch and display the exception, if any occur.
        catch (IOException exception)
        {
            // The IOException is wrapped in an ErrorInfo so it goes through the same error display
            // as a failed availability check.
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.setException(exception);
            showError(errorInfo, true);
        }

        // Access is recorded whether the availability check succeeded, failed or threw, because
        // neither path returns early.
        AccessUtil.recordAccess(AccessUtil.getActivePatient());
    }

    /**
     * Set the activity's title.
     */
    @Override
    protected void updateTitle()
    {
        setTitle(title);
    }

    /**
     * Request a webview to use for displaying the WebApp.
     */
    protected void showWebContent()
    {
        requestWebView();
    }

    /**
     * Called once the page has loaded.
     */
    @Override
    protected void onPageLoaded(WebView view, String url)
    {
        // Marks the page ready for any loaded url; no check is made on which page finished.
        super.onPageLoaded(view, url);
    }

    /**
     * Builds an intent for starting the questionnaire activity.
     *
     * @param context The context to use.
     * @param alert   The alert record we're navigating from
     * @return the intent, or null if access is not allowed
     */
    public static Intent createIntent(Context context, Alert alert)
    {
        // If they aren't allowed to access this, just early out
        int patientIndex = alert.getPatientIndex();
        // Callers must handle a null intent when the alert's patient lacks any of the
        // questionnaire access keys.
        if (!AccessUtil.hasAccess(allowedAlertTypes, patientIndex))
        {
            return null;
        }

        return new Intent(context, WebQuestionnairesActivity.class);
    }
}
