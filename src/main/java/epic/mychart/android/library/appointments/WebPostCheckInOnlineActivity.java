/*
 * Opens the appointment-details web session in check-in confirmation mode for one CSN.
 * newPostCheckInIntent stores the CSN and organization as extras. readIntentExtras loads
 * "ApptDetails" with eCheckInConfirm=1, and a completed workflow only records a positive activity
 * result.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

public class WebPostCheckInOnlineActivity extends JavaScriptWebViewActivity {
    private String pageTitle;

    @Override
    protected void readIntentExtras(Intent intent) {
        super.readIntentExtras(intent);
        this.pageTitle = getString(R.string.wp_futureappointment_additionalstep_title);
        this.loadingContainer = findViewById(R.id.Loading_Container);
        String csn = intent.getStringExtra("epic.mychart.android.library.appointments.WebPostCheckInOnlineActivity#apptcsnkey");
        OrganizationInfo organizationInfo = intent.getParcelableExtra("epic.mychart.android.library.appointments.WebPostCheckInOnlineActivity#apptorgkey");
        this.organizationInfo = organizationInfo;
        // A missing organization extra falls back to OrganizationInfo(false), so the load below
        // always has an organization to read.
        if (organizationInfo == null) {
            this.organizationInfo = new OrganizationInfo(false);
        }
        if (StringUtils.isNullOrEmpty(csn)) {
            // Without a CSN the screen closes at once.
            Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        List<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("csn", csn));
        // This flag puts the details session in confirmation mode rather than plain appointment
        // details.
        parameters.add(new Parameter("eCheckInConfirm", "1"));
        loadWebSessionForContext("ApptDetails", parameters, true, this.organizationInfo.isExternal(), this.organizationInfo.getOrganizationID());
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        setTitle(this.pageTitle);
    }

    @Override
    protected void handleBackNavigation() {
        // Back always goes through web view navigation.
        super.handleBackNavigation();
    }

    /**
     * Returns null for a null context or an empty CSN, so a caller must check the result before
     * starting it.
     */
    public static Intent newPostCheckInIntent(Context context, String csn, OrganizationInfo organizationInfo) {
        if (context == null || StringUtils.isNullOrEmpty(csn)) {
            return null;
        }
        Intent intent = new Intent(context, WebPostCheckInOnlineActivity.class);
        intent.putExtra("epic.mychart.android.library.appointments.WebPostCheckInOnlineActivity#apptcsnkey", csn);
        intent.putExtra("epic.mychart.android.library.appointments.WebPostCheckInOnlineActivity#apptorgkey", (Parcelable) organizationInfo);
        return intent;
    }

    @Override
    protected void onWorkflowComplete(Uri uri) {
        // Neither calls super nor finishes, so the screen stays open after the result is set.
        setActivityResult(true, null);
    }
}
