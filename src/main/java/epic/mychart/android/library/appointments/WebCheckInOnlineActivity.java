/*
 * Loads the check-in web session and broadcasts refreshes when the screen closes. readIntentExtras
 * merges named extras from newCheckInIntent with a "queryparameters" list; values in that list
 * override the extras. It then chooses a title and organization and loads "Echeckin", either for
 * the current context or for a given patient index. Back presses go to the page's own handler when
 * it has one; otherwise, once a page has loaded, they start the cancel-workflow path. Finishing
 * and destroying the screen send local broadcasts and reload alerts so other screens see the new
 * state.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.webkit.ValueCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLinkBuilder;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Hosts the eCheckIn web app for one appointment. It is driven by query parameters or extras from the intent
 * and can be scoped to a specific patient.
 */
public class WebCheckInOnlineActivity extends JavaScriptWebViewActivity {
    /**
     * Null unless a patientIndex query parameter was given. When set, it selects both the patient
     * context and getWebContextId.
     */
    private Integer patientIndex;
    /**
     * Set in readIntentExtras and applied by setupToolbar.
     */
    private String pageTitle;

    @Override
    protected boolean shouldShowMenu() {
        return false;
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        setTitle(this.pageTitle);
    }

    /**
     * Always returns true, so default back handling never runs here. Before any page loads the
     * screen just finishes. After that, getAndSet lets only the press that flips the guard from
     * false start the cancel workflow; later presses are consumed.
     */
    @Override
    public boolean shouldInterceptBack() {
        if (!this.hasLoadedPage) {
            finish();
        } else if (!this.backPressGuard.getAndSet(true)) {
            this.isNavigatingBack = true;
            handleCancelWorkflow();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reloads alerts for the patient at getWebContextId, which is patientIndex when one was
        // given, so check-in results show up once the screen is gone.
        AlertManager.getInstance().loadAlerts(this, WPUser.getCurrentUserOrNew().getPatientAt(getWebContextId()));
        Intent intent = new Intent("epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Restricted to finishing so that backgrounding the app does not clear the active check-in
        // state. The arrival-status broadcast is sent only for a patient-scoped check-in.
        if (isFinishing()) {
            AppointmentLocationManager.setCheckInActive(false);
            if (this.patientIndex != null) {
                Intent intent = new Intent("APPOINTMENT_ARRIVAL_STATUS_CHANGED");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            Intent refreshIntent = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
            LocalBroadcastManager.getInstance(this).sendBroadcast(refreshIntent);
        }
    }

    @Override
    protected void handleBackNavigation() {
        // WebView scripts must run on the UI thread. The probe returns whether the page defines
        // its own back handler; a result of "true" calls that handler. Any falsy string goes to
        // the base behavior through the qualified super call, which skips this override and avoids
        // recursion.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Let the web page handle back navigation if it registered a handler
                WebCheckInOnlineActivity.this.webView.evaluateJavascript("(function(){if(window.EpicPx && window.EpicPx.MobileIntegration && window.EpicPx.MobileIntegration.onMobileBack) { return true } return false})();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        if (WebCheckInOnlineActivity.this.isTruthyString(result)) {
                            WebCheckInOnlineActivity.this.runJavascript("javascript:(function(){window.EpicPx.MobileIntegration.onMobileBack()})()");
                        } else {
                            WebCheckInOnlineActivity.super.handleBackNavigation();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected int getWebContextId() {
        // Copied to a local before unboxing so the null check and intValue read the same value.
        Integer index = this.patientIndex;
        return index != null ? index.intValue() : super.getWebContextId();
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        super.readIntentExtras(intent);
        boolean isInpatient = false;
        boolean isEVisit = false;
        boolean isEncrypted = false;
        String csn = null;
        String organizationId = null;
        String remoteOrgName = null;
        OrganizationInfo extraOrganizationInfo = null;
        // Named extras are read only when the CSN extra exists; without it the organization,
        // inpatient, e-visit and encryption extras are ignored.
        if (intent != null && intent.hasExtra("epic.mychart.android.library.appointments.WebCheckInOnlineActivity#apptcsnkey")) {
            csn = intent.getStringExtra("epic.mychart.android.library.appointments.WebCheckInOnlineActivity#apptcsnkey");
            extraOrganizationInfo = intent.getParcelableExtra("epic.mychart.android.library.appointments.WebCheckInOnlineActivity#apptorgkey");
            isInpatient = intent.getBooleanExtra("isInpatient", false);
            isEVisit = intent.getBooleanExtra("isEVisit", false);
            // The extra is a string, matching the "1" that newCheckInIntent writes.
            isEncrypted = "1".equals(intent.getStringExtra("IsEncrypted"));
        }
        // Names match case-insensitively, and a later duplicate overwrites an earlier one. A csn
        // parameter marks the CSN as encrypted by default. Boolean.parseBoolean accepts only
        // "true" (any case), so "1" reads as false. A non-numeric patientIndex makes parseInt
        // throw NumberFormatException.
        if (intent != null && intent.hasExtra("queryparameters")) {
            String isCsnEncrypted = null;
            Iterator iterator = intent.getParcelableArrayListExtra("queryparameters").iterator();
            while (iterator.hasNext()) {
                Parameter parameter = (Parameter) iterator.next();
                String name = parameter.getName();
                if ("csn".equalsIgnoreCase(name)) {
                    csn = parameter.getValue();
                    isEncrypted = true;
                }
                if ("isCsnEncrypted".equalsIgnoreCase(name)) {
                    isCsnEncrypted = parameter.getValue();
                }
                if ("h2g_org_id".equalsIgnoreCase(name)) {
                    organizationId = parameter.getValue();
                }
                if ("remoteOrgName".equalsIgnoreCase(name)) {
                    remoteOrgName = parameter.getValue();
                }
                if ("isEVisit".equalsIgnoreCase(name)) {
                    isEVisit = Boolean.parseBoolean(parameter.getValue());
                }
                if ("isInpatient".equalsIgnoreCase(name)) {
                    isInpatient = Boolean.parseBoolean(parameter.getValue());
                }
                if ("patientIndex".equalsIgnoreCase(name)) {
                    this.patientIndex = Integer.parseInt(parameter.getValue());
                }
            }
            // Applied after the loop so it wins regardless of parameter order; for example,
            // csn=abc with isCsnEncrypted=false leaves the CSN unencrypted.
            if (isCsnEncrypted != null) {
                isEncrypted = Boolean.parseBoolean(isCsnEncrypted);
            }
        }
        this.button = 2;
        // Title precedence: e-visit, then inpatient, then the default check-in title.
        if (isEVisit) {
            this.pageTitle = CustomStrings.getString(this, CustomStrings.StringType.EVISIT_TITLE);
        } else if (isInpatient) {
            this.pageTitle = CustomStrings.getString(this, CustomStrings.StringType.ECHECKIN_FOR_INPATIENT);
        } else {
            this.pageTitle = CustomStrings.getString(this, CustomStrings.StringType.ECHECKIN);
        }
        this.loadingContainer = findViewById(R.id.Loading_Container);
        // A query organization ID takes priority and is built together with remoteOrgName,
        // ignoring any organization extra. Without it the extra is used, and failing both a
        // default OrganizationInfo(false).
        if (organizationId == null && extraOrganizationInfo != null) {
            this.organizationInfo = extraOrganizationInfo;
        } else if (organizationId == null) {
            this.organizationInfo = new OrganizationInfo(false);
        } else {
            this.organizationInfo = new OrganizationInfo(organizationId, remoteOrgName, true);
        }
        // Title and organization are already set, so the error screen still shows the chosen
        // title; no session is loaded.
        if (StringUtils.isNullOrEmpty(csn)) {
            showServerError();
            return;
        }
        List<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("csn", csn));
        parameters.add(new Parameter("isStandaloneSupported", "1"));
        // IsEncrypted is sent only as "1"; an unencrypted CSN omits the parameter.
        if (isEncrypted) {
            parameters.add(new Parameter("IsEncrypted", "1"));
        }
        Integer index = this.patientIndex;
        // Without an index the session is routed by organization. With one, the patient context is
        // set first and the session loads for that index without passing organization details.
        if (index == null) {
            loadWebSessionForContext("Echeckin", parameters, true, this.organizationInfo.isExternal(), this.organizationInfo.getOrganizationID());
        } else {
            setPatientContext(WPUser.getPatientContextAt(index));
            loadWebSessionForOrg("Echeckin", parameters, true, this.patientIndex);
        }
    }

    @Override
    protected void onWorkflowComplete(Uri uri) {
        // Only the exact value "1" counts here, unlike the "true" form parsed in readIntentExtras.
        // In that case the appointment screen opens for the URI's csn and this screen finishes
        // without calling super.
        String queryParameter = uri.getQueryParameter("isEVisit");
        if (queryParameter != null && queryParameter.equals("1")) {
            startActivity(FutureAppointmentFragment.createIntent(this, uri.getQueryParameter("csn"), true, null, null, null));
            setActivityResult(true, null);
            finish();
            return;
        }
        setActivityResult(true, null);
        super.onWorkflowComplete(uri);
    }

    @Override
    protected String getCancelWorkflowCountScript() {
        // Returns 1 when any visible jQuery-selected cancel-workflow button is not display:none,
        // else 0. It also returns 0 when the script throws, for example if jQuery is not present
        // on the page.
        return "(function(){try{var n=0;$('.button.cancelworkflow').filter(':visible').each(function(){if($(this).css('display')!=='none'){n=1;return;}});return n;}catch(err){return 0;}})()";
    }

    @Override
    protected String getWorkflowCompleteScript() {
        // Chains with the base script using ||, so any element with class echeckincomplete makes
        // the result truthy even when the base check is not.
        return super.getWorkflowCompleteScript() + "||document.getElementsByClassName('echeckincomplete').length";
    }

    public static DeepLinkBuilder buildCheckInLinkForAppointment(Appointment appointment) {
        // Always builds an unencrypted link, and an admission-category appointment maps to the
        // inpatient flag.
        return buildCheckInLink(appointment.getCsn(), appointment.getOrganizationInfo(), appointment.isAdmissionCategory(), false, appointment.isEVisit());
    }

    public static DeepLinkBuilder buildCheckInLink(String csn, OrganizationInfo organizationInfo, boolean isInpatient, boolean isEncrypted, boolean isEVisit) {
        // Booleans are written as "true" or "false", the form Boolean.parseBoolean accepts.
        DeepLinkBuilder deepLinkBuilder = new DeepLinkBuilder(new WPAPIActivityIdentifier.EcheckIn(csn, isEncrypted).deepLinkUrl()).addParameter("isInpatient", String.valueOf(isInpatient)).addParameter("isEVisit", String.valueOf(isEVisit));
        deepLinkBuilder.setOrganization(organizationInfo);
        return deepLinkBuilder;
    }

    /**
     * The flags are boxed Booleans stored as Serializable extras; a null isInpatient or isEVisit
     * reads back as false through getBooleanExtra. IsEncrypted is stored only when it is true.
     */
    public static Intent newCheckInIntent(Context context, String csn, OrganizationInfo organizationInfo, Boolean isInpatient, Boolean isEncrypted, Boolean isEVisit) {
        Intent intent = new Intent(context, WebCheckInOnlineActivity.class);
        intent.putExtra("epic.mychart.android.library.appointments.WebCheckInOnlineActivity#apptcsnkey", csn);
        intent.putExtra("epic.mychart.android.library.appointments.WebCheckInOnlineActivity#apptorgkey", (Parcelable) organizationInfo);
        intent.putExtra("isInpatient", isInpatient);
        intent.putExtra("isEVisit", isEVisit);
        if (isEncrypted != null && isEncrypted.booleanValue()) {
            intent.putExtra("IsEncrypted", "1");
        }
        return intent;
    }

    /**
     * JavaScript results arrive as strings: null, "false", "0", "null" and "" are false, and
     * anything else, such as "true" or "1", is true.
     */
    private boolean isTruthyString(String value) {
        return (value == null || value.equals("false") || value.equals("0") || value.equals("null") || value.equals("")) ? false : true;
    }
}
