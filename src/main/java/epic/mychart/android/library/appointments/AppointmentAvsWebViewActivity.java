/*
 * Shows an after-visit summary, visit details, clinical notes or external visit records in a
 * JavaScript web view. The intent's type selects which web app loads. Static factories store the
 * CSN, reference ID, organization and flags as extras and set the type. onIntentReceive reads them
 * back, builds query parameters, and calls either loadWebAppForOrganization or loadWebApp.
 * setupActionBar shows whatever pageTitle holds.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R$id;
import epic.mychart.android.library.R$string;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields assigned here (webViewType, pageTitle, loadingContainer, organizationInfo) are
 * inherited from JavaScriptWebViewActivity.
 */
public class AppointmentAvsWebViewActivity extends JavaScriptWebViewActivity {
    @Override
    protected void onIntentReceive(Intent intent) {
        super.onIntentReceive(intent);
        this.webViewType = 1;
        this.pageTitle = getResources().getString(R$string.wp_after_visit_summary);
        this.loadingContainer = findViewById(R$id.Loading_Container);
        Bundle extras = getIntent().getExtras();
        // Every branch below depends on extras, and each factory here always stores at least the
        // organization extra, so a bare intent is treated as a programming error.
        if (extras == null) {
            throw new RuntimeException("AppointmentAvsWebViewActivity onIntentReceive did not receive any extras. This activity needs information to be passed in via intent extras - such as csn and org info.");
        }
        String csn = extras.getString("epic.mychart.android.library.appointmentAVS$AppointmentCSN");
        // Each branch below calls isExternal or getOrganizationID on this value, which is why all
        // three factories store it.
        this.organizationInfo = (OrganizationInfo) extras.getParcelable("epic.mychart.android.library.appointmentAVS$AppointmentORG");
        List<Parameter> parameters = new ArrayList<>();
        // Only the notes branches read this flag; it defaults to false when the extra is absent.
        boolean hideTabs = extras.getBoolean("epic.mychart.android.library.appointmentAVS$AppointmentHIDETABS", false);
        String type = intent.getType();
        // With no type, nothing is loaded and the title and container set above are all that
        // change.
        if (StringUtils.isNullOrEmpty(type)) {
            return;
        }
        // Added before any type-specific parameter, so when present it is first in the list for
        // every type.
        String submode = extras.getString("AppointmentAvsWebViewActivity.submode", null);
        if (!StringUtils.isNullOrEmpty(submode)) {
            parameters.add(new Parameter("submode", submode));
        }
        // The type string doubles as the web app name. For example, an admission intent from
        // newAvsIntent arrives as "admissionsavs" and loads that app with its csn, routed by the
        // organization.
        if (TextUtils.equals(type, "avsvisitsummary") || TextUtils.equals(type, "avsvisitdetails") || TextUtils.equals(type, "admissionsavs")) {
            parameters.add(new Parameter("csn", csn));
            loadWebAppForOrganization(type, parameters, true, this.organizationInfo.isExternal(), this.organizationInfo.getOrganizationID());
        } else if (TextUtils.equals(type, "dxrvisits")) {
            this.pageTitle = getResources().getString(R$string.wp_visit_details);
            String referenceId = extras.getString("epic.mychart.android.library.appointmentAVS$AppointmentREF");
            parameters.add(new Parameter("dxoID", this.organizationInfo.getOrganizationID()));
            parameters.add(new Parameter("refID", referenceId));
            loadWebApp("dxrvisits", parameters, true);
        } else if (TextUtils.equals(type, "notes") || TextUtils.equals(type, "admissionsnotes")) {
            parameters.add(new Parameter("csn", csn));
            // hidetabs is sent only as "1"; when the flag is false the parameter is left out
            // rather than sent as "0".
            if (hideTabs) {
                parameters.add(new Parameter("hidetabs", "1"));
            }
            loadWebAppForOrganization(type, parameters, true, this.organizationInfo.isExternal(), this.organizationInfo.getOrganizationID());
        }
    }

    @Override
    protected void setupActionBar() {
        configureActionBar(-1);
        // Uses the title chosen in onIntentReceive, which the dxrvisits branch replaces.
        setTitle(this.pageTitle);
    }

    /**
     * Type precedence: admission wins regardless of the display flags, then visit summary when
     * shouldShowVisitSummary accepts the two flags, else visit details. An empty submode is not
     * stored, so onIntentReceive adds no submode parameter.
     */
    public static Intent newAvsIntent(Context context, String csn, OrganizationInfo organizationInfo, boolean isAdmission, boolean displayFlag, boolean secondaryDisplayFlag, String submode) {
        Intent intent = new Intent(context, AppointmentAvsWebViewActivity.class);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentCSN", csn);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentORG", organizationInfo);
        if (isAdmission) {
            intent.setType("admissionsavs");
        } else if (AppointmentDisplayManager.shouldShowVisitSummary(displayFlag, secondaryDisplayFlag)) {
            intent.setType("avsvisitsummary");
        } else {
            intent.setType("avsvisitdetails");
        }
        if (!StringUtils.isNullOrEmpty(submode)) {
            intent.putExtra("AppointmentAvsWebViewActivity.submode", submode);
        }
        return intent;
    }

    /**
     * Stores no CSN, because the dxrvisits branch reads only the reference ID and organization.
     */
    public static Intent newDxrVisitsIntent(Context context, String referenceId, OrganizationInfo organizationInfo) {
        Intent intent = new Intent(context, AppointmentAvsWebViewActivity.class);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentREF", referenceId);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentORG", organizationInfo);
        intent.setType("dxrvisits");
        return intent;
    }

    public static Intent newNotesIntent(Context context, String csn, OrganizationInfo organizationInfo, boolean isAdmission) {
        Intent intent = new Intent(context, AppointmentAvsWebViewActivity.class);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentCSN", csn);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentORG", organizationInfo);
        if (isAdmission) {
            intent.setType("admissionsnotes");
        } else {
            intent.setType("notes");
        }
        return intent;
    }

    /**
     * Passing hideTabs false gives the same result as newNotesIntent, since the flag defaults to
     * false when read.
     */
    public static Intent newNotesIntentHideTabs(Context context, String csn, OrganizationInfo organizationInfo, boolean hideTabs, boolean isAdmission) {
        Intent newNotesIntent = newNotesIntent(context, csn, organizationInfo, isAdmission);
        newNotesIntent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentHIDETABS", hideTabs);
        return newNotesIntent;
    }
}
