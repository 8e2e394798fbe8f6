package epic.mychart.android.library.questionnaires;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.springboard.SpringboardItem;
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
     * Load the Questionnaires web page.
     */
    @Override
    protected void loadContent()
    {
        // Set up the title and loading view.
        title = SpringboardItem.QUESTIONNAIRES.getTitle(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        // Load the Questionnaires web page. The web session signs in and shows any error itself.
        loadWebSession(DeepLinkFeatureIdentifier.QUESTIONNAIRES.getFeatureString(), null, true);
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
        if (!allowedAlertTypes.isEmpty() && allowedAlertTypes.stream().noneMatch(
                key -> MyChartPerson.hasSecurityPoint(key, WPUser.getPatientContextAt(patientIndex).getPatient())))
        {
            return null;
        }

        return new Intent(context, WebQuestionnairesActivity.class);
    }
}
