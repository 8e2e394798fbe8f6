/*
 * Opens the questionnaires page of the web app for an appointment. createIntent stores the URL and
 * the organization in the intent. readIntentExtras then lets that organization replace the one the
 * base activity read, and loadContent loads the URL in a web session. The title comes from the
 * questionnaires springboard item.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardItem;

/**
 * Shows an appointment's questionnaires in the web app, in the session of the appointment's
 * organization.
 */
public class WebAppointmentQuestionnairesActivity extends JavaScriptWebViewActivity {
    /**
     * Keys shared by createIntent and the reads below; changing only one side loses the value.
     */
    private static final String questionnaireUrlExtra = "extras_questionnaire_url";
    private static final String organizationInfoExtra = "extras_organization_info";

    /**
     * Returns null when there is no questionnaire url to open.
     */
    public static Intent createIntent(Context context, String questionnaireUrl, OrganizationInfo orgInfo) {
        // A null, empty or whitespace-only URL gives a null intent, which callers must check
        // before starting the activity.
        if (StringUtils.isNullOrWhiteSpace(questionnaireUrl)) {
            return null;
        }
        Intent intent = new Intent(context, WebAppointmentQuestionnairesActivity.class);
        intent.putExtra(questionnaireUrlExtra, questionnaireUrl);
        // The cast selects the Parcelable overload of putExtra; a null orgInfo is stored as null
        // and ignored when read.
        intent.putExtra(organizationInfoExtra, (Parcelable) orgInfo);
        return intent;
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        // The base extras are read first, so a non-null organization here replaces the base value;
        // a missing one keeps it.
        super.readIntentExtras(intent);
        OrganizationInfo orgInfo = intent.getParcelableExtra(organizationInfoExtra);
        if (orgInfo != null) {
            organizationInfo = orgInfo;
        }
    }

    @Override
    protected void loadContent() {
        title = SpringboardItem.QUESTIONNAIRES.getTitle(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        // Loads the URL that createIntent stored.
        loadWebSession(getIntent().getStringExtra(questionnaireUrlExtra), null, true);
    }

    @Override
    protected void updateTitle() {
        // Shows the title that loadContent set.
        setTitle(title);
    }
}
