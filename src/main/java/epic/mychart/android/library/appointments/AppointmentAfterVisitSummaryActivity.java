/*
 * Shows a past visit's after visit summary, choosing between a PDF viewer, an embedded PDF, a list
 * fragment and web launches. onCreate reads the "queryparameters" extras (csn, dat, h2g_org_id,
 * remoteOrgName, submode) into fields, then falls back to saved state for any still null. If no
 * organization is found it uses an empty OrganizationInfo, and it finishes when there is neither
 * an appointment ID nor a CSN. onContentFailed loads the past appointment through
 * AppointmentService, and its success callback stores the result and calls onContentReady.
 * onContentReady then routes on feature bits, the submode and the number of AVS PDFs.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2018;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2022;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.EncryptionUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfScrollChangeListener;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AvsPdf;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Activity used for displaying an after visit summary.
 */
public class AppointmentAfterVisitSummaryActivity extends TitledMyChartActivity implements AfterVisitSummaryFragment.AvsPdfSelectionListener, IOnPdfScrollChangeListener, IRemoteOrganizationSupport {
    /**
     * the key for the appointment id in the bundle
     */
    public static final String APPOINTMENT_ID_KEY = "epic.mychart.android.library.appointments$Appointment";
    /**
     * the key for the organization in the bundle
     */
    public static final String ORGANIZATION_KEY = "epic.mychart.android.library.appointments$AppointmentOrg";
    /**
     * Set by the AVS_PDF link: the visit's summary PDF is shown on its own screen.
     */
    public static final String AVS_PDF_KEY = "epic.mychart.android.library.appointments$AvsPdf";
    /**
     * the view holding the loading indicator.
     */
    View loadingView;
    /**
     * a view holding a warning about displaying an AVS PDF.
     */
    TextView warningView;
    /**
     * used to display the AVS on the screen
     */
    AfterVisitSummaryFragment avsFragment;
    /**
     * the view holding the entire root of the activity
     */
    View rootView;
    /**
     * Inline PDF viewer used for the single-PDF case without download support; the null check in
     * onContentReady keeps it from being added twice.
     */
    PdfFragment pdfFragment;
    /**
     * Set at the end of a full onContentReady pass and reported by hasCachedContent.
     */
    boolean loadComplete;
    /**
     * Set only by the load callback once a result is stored, and reported by isDataAvailable.
     */
    boolean appointmentLoaded;
    /**
     * Null until the load callback stores a result; onContentReady does nothing while it is null.
     */
    PastAppointment appointment;
    /**
     * onCreate and the load callback replace a null with an empty OrganizationInfo, which is not
     * external.
     */
    OrganizationInfo organization;
    /**
     * Comes from the "dat" parameter or saved state; it is passed to the service and, if not
     * empty, overwrites the loaded result's date text.
     */
    String appointmentId;
    String contactSerialNumber;
    /**
     * Comes from the "h2g_org_id" parameter; when present, onCreate builds an external
     * organization from it.
     */
    String linkedOrgId;
    /**
     * Comes from the "submode" parameter; the value "notes" sends the user to the notes launch
     * when the happy-together bit is on.
     */
    String displayMode;

    /**
     * Creates an Intent to launch AppointmentAfterVisitSummaryActivity.
     *
     * @param context       The context to launch the Activity from.
     * @param appointmentId The Id of the appointment to display.
     * @param proxyIndex    The index of the patient, or null to use the current proxy index.
     * @return Intent to launch Activity, or null if the context is null or the feature is not enabled for the patient.
     */
    public static Intent createIntent(Context context, String appointmentId, Integer proxyIndex) {
        // A null context yields a null intent instead of a crash.
        if (null == context) {
            return null;
        }

        // A null proxy index falls back to the currently selected proxy index, so the security
        // check uses that patient.
        if (null == proxyIndex) {
            proxyIndex = WPUser.getProxyIndex();
        }
        // Security check for past appointment
        if (BaseFeatureType.PAST_APPOINTMENT.isSecurityEnabled(WPUser.getCurrentUserOrNew().getPatientAt(proxyIndex)) == false) {
            // The caller gets null and must not start the activity.
            return null;
        }

        // The organization is marked not external, so no remote organization ID travels with this
        // intent.
        OrganizationInfo organization = new OrganizationInfo();
        organization.setIsExternal("false");
        Intent intent = new Intent(context, AppointmentAfterVisitSummaryActivity.class);
        // onSaveState copies these two extras into the saved state while no appointment has been
        // loaded.
        intent.putExtra(APPOINTMENT_ID_KEY, appointmentId);
        intent.putExtra(ORGANIZATION_KEY, (Parcelable) organization);
        return intent;
    }

    /**
     * Creates an Intent to launch AppointmentAfterVisitSummaryActivity for a past appointment of the list: the same
     * parameters a visit summary link gives (its DAT and CSN, and for another organization's visit that
     * organization), which onCreate reads.
     *
     * @param context     The context to launch the Activity from.
     * @param appointment The past appointment whose summary to display.
     * @return Intent to launch Activity.
     */
    public static Intent getStartIntent(Context context, Appointment appointment) {
        // The parameter names match what onCreate parses, so this intent takes the same path as a
        // visit summary link.
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("dat", appointment.getDateText()));
        parameters.add(new Parameter("csn", appointment.getCsn()));
        OrganizationInfo organization = appointment.getOrganizationInfo();
        // Only external organizations add the ID and name, which onCreate turns into an external
        // OrganizationInfo.
        if (organization.isExternal()) {
            parameters.add(new Parameter("h2g_org_id", organization.getOrganizationID()));
            parameters.add(new Parameter("remoteOrgName", organization.getOrganizationName()));
        }
        Intent intent = new Intent(context, AppointmentAfterVisitSummaryActivity.class);
        // The "queryparameters" key must match the one onCreate checks, or the activity finishes
        // for lack of an ID and CSN.
        intent.putParcelableArrayListExtra("queryparameters", parameters);
        return intent;
    }

    /**
     * Remove the PDF Fragment if it's already in the FragmentManager, so the new PDF can display
     */
    private void removePdfFragment() {
        // Looks up whatever fragment sits in the PDF container, for example one restored along
        // with the activity.
        Fragment pdfFragment = getSupportFragmentManager().findFragmentById(R.id.avs_pdf_content);
        // A destroyed activity cannot run fragment transactions, so removal is skipped then.
        if (pdfFragment != null && !isDestroyed()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(pdfFragment);
            transaction.commit();
            // Runs the removal at once, so a later add to the same container does not overlap the
            // old fragment.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Picks one of four messages: self or proxy, each with or without an organization name. For
     * example, a proxy viewing an organization named "Org A" gets the proxy-org message, filled
     * with "Org A" and the selected patient's nickname.
     */
    private void showDetailsNotAvailable(OrganizationInfo organizationInfo, boolean isError) {
        // The "self" wording applies only to a patient user at proxy index 0; any other selection
        // uses the proxy wording.
        if (WPUser.getCurrentUser().isPatient() && WPUser.getProxyIndex() == 0) {
            if (organizationInfo != null && !StringUtils.isNullOrEmpty(organizationInfo.getOrganizationName())) {
                String alertMessage = getBaseContext().getString(R.string.wp_alert_message_appt_details_not_available_org, organizationInfo.getOrganizationName());
                showAlertWithCancel(alertMessage, getBaseContext().getString(R.string.wp_alert_title_details_not_available), isError, false);
            } else {
                showMessage(R.string.wp_alert_message_appt_details_not_available, R.string.wp_alert_title_details_not_available, isError, false);
            }
        } else {
            if (organizationInfo != null && !StringUtils.isNullOrEmpty(organizationInfo.getOrganizationName())) {
                String alertMessage = getBaseContext().getString(R.string.wp_alert_message_appt_details_not_available_org_proxy, organizationInfo.getOrganizationName(), WPUser.getSelectedPatient().getNickname());
                showAlertWithCancel(alertMessage, getBaseContext().getString(R.string.wp_alert_title_details_not_available), isError, false);
            } else {
                String alertMessage = getBaseContext().getString(R.string.wp_alert_message_appt_details_not_available_proxy);
                showAlertWithCancel(alertMessage, getBaseContext().getString(R.string.wp_alert_title_details_not_available), isError, false);
            }
        }
    }

    /**
     * When the server lacks the recent-encounter-alert bit, this records locally that this visit's
     * AVS was viewed, then shows the selected patient's alerts in every case.
     */
    private void showEncounterAlert() {
        if (!WPUser.hasFeatureBit(EpicServicesAvailable2018.RECENT_ENCOUNTER_ALERT)) {
            // The preference key is a hash of the server ID, account ID and patient account ID.
            // Each server, account and patient combination therefore keeps its own viewed set.
            String alertsViewedPreferencesKey = EncryptionUtil.hash(WebServer.currentServer.getIdentifier() + "-" + WPUser.getCurrentUserOrNew().accountId + "-" + WPUser.getSelectedPatientOrNew().getAccountId() + "-AVS_Alert_Viewed");
            // The stored set is copied into a new HashSet, so the copy is what gets changed and
            // written back.
            Set<String> alertsViewed = new HashSet<>(PreferenceStore.getStringSet(alertsViewedPreferencesKey));
            String appId = this.appointmentId;
            // Qualify the appointment ID with the organization for external appointments
            if (organization != null && organization.isExternal()) {
                // For example, appointment ID "123" with organization ID "ORG" is stored as
                // "123-ORG", so IDs from different organizations don't clash.
                appId = appointmentId + "-" + organization.getOrganizationID();
            }
            // Adding an ID already in the set leaves the set unchanged.
            alertsViewed.add(appId);
            PreferenceStore.putStringSet(alertsViewedPreferencesKey, alertsViewed);
        }

        // Show alerts for the selected patient
        AlertManager.getInstance().showAlert(this, WPUser.getSelectedPatient());
    }

    /**
     * Static entry point so the anonymous load callback can reach the private method on a given
     * activity.
     */
    static void showDetailsNotAvailableForActivity(AppointmentAfterVisitSummaryActivity activity, OrganizationInfo orgInfo, boolean isError) {
        activity.showDetailsNotAvailable(orgInfo, isError);
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        // Reads from the bundle it is given; keys missing from the bundle leave both fields null.
        this.appointmentId = savedInstanceState.getString(APPOINTMENT_ID_KEY);
        this.organization = savedInstanceState.getParcelable(ORGANIZATION_KEY);

    }

    @Override
    protected void onContentReady() {
        // The whole method is skipped until an appointment has been loaded, so it is safe to call
        // early.
        if (appointment != null) {
            showEncounterAlert();

            loadingView.setVisibility(View.GONE);
            boolean useHappyTogether = WPUser.hasFeatureBit(EpicServicesAvailable2018.MO_HAPPYTOGETHER);
            // Native AVS needs at least one PDF and clinical info available; with a null or empty
            // PDF list it is false.
            boolean useNativeAvs = (appointment.getAvsPdfs() != null && appointment.getAvsPdfs().size() > 0) && appointment.isClinicalInfoAvailable();
            // The web visit summary is chosen only with the happy-together bit, a MyChart AVS and
            // no native AVS. For example: bit on, hasMoAvs true, no PDFs gives true.
            boolean useNativeVisitSummary = (useHappyTogether && appointment.hasMoAvs() && !useNativeAvs);

            // The AVS_PDF_KEY flag beats every other mode: it hands the first PDF, or null, to the
            // PDF screen and closes this one.
            if (getIntent().getBooleanExtra(AVS_PDF_KEY, false)) {
                // The visit's first summary PDF; with none, that screen says it can't be shown.
                startActivity(AppointmentAvsPdfActivity.createIntent(this, appointment.getAvsPdfs().isEmpty() ? null : appointment.getAvsPdfs().get(0)));
                finish();
                return;
            }
            // H2G Notes mode, handle that now
            if (displayMode != null && displayMode.equals("notes") && useHappyTogether) {
                // The last flag asks the web launcher for the non-native variant whenever the
                // native visit summary path is not in use.
                Intent intent = AppointmentWebLauncher.notesIntent(this, this.organization, appointment.getCsn(),
                        !useNativeVisitSummary, appointment.isAdmissionCategory());
                // A null intent leaves this screen open with loadComplete still false.
                if (intent == null) {
                    return;
                } else {
                    startActivity(intent);
                    finish();
                }
            } else if (useNativeAvs) {

                // Exactly one PDF opens it directly; two or more go to the list fragment.
                if (appointment.getAvsPdfs().size() == 1) {
                    AvsPdf pdf = appointment.getAvsPdfs().get(0);
                    // External organizations send an empty encounter ID; only local ones pass the
                    // PDF's document ID.
                    String encounterID = "";
                    if (!organization.isExternal()) {
                        encounterID = pdf.getDocumentId();
                    }
                    // With the download feature bit, the PDF opens in the full viewer and this
                    // screen closes. Without it, the PDF is embedded here under a warning header.
                    if (WPUser.hasFeatureBit(EpicServicesAvailable2022.ENCOUNTER_SUMMARY_PDF_DOWNLOAD)) {
                        Intent intent = PdfViewerActivity.createIntent(this, pdf.getFileBlob(),
                                pdf.getFileName(), true, true, encounterID,
                                CustomStrings.getString(this,
                                                CustomStrings.StringType.AVS_PDF_WARNING_HEADER));
                        startActivity(intent);
                        finish();
                    } else {
                        // The null check means a second onContentReady call does not add another
                        // fragment.
                        if(pdfFragment == null && !isDestroyed()) {
                            pdfFragment = PdfFragment.newInstanceFromBytes(this, appointment.getAvsPdfs().get(0).getFileBlob(), null, true);
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.avs_pdf_content, pdfFragment);
                            // commitAllowingStateLoss lets the add go through even after state has
                            // been saved; the transaction may then be lost if the activity is
                            // restored.
                            transaction.commitAllowingStateLoss();
                            getSupportFragmentManager().executePendingTransactions();
                        }
                        warningView.setText(CustomStrings.getString(this, CustomStrings.StringType.AVS_PDF_WARNING_HEADER));
                        warningView.setVisibility(View.VISIBLE);
                        // The title becomes the PDF's file name in place of the default set in
                        // loadContent.
                        setTitle((appointment.getAvsPdfs().get(0).getFileName()));
                        // The branded background set in loadContent is replaced so the embedded
                        // PDF shows through.
                        rootView.setBackgroundColor(Color.TRANSPARENT);
                    }
                } else {
                    // The list fragment lets the user pick a PDF, which comes back through
                    // openPdf.
                    if (avsFragment == null && !isDestroyed()) {
                        avsFragment = AfterVisitSummaryFragment.newInstance(appointment);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.avs_pdf_content, avsFragment);
                        transaction.commitAllowingStateLoss();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                }
            } else {
                // Visit summary
                if (useNativeVisitSummary) {
                    // Hands the visit summary off to the web launcher with the organization and
                    // submode, then closes this screen.
                    Intent intent = AppointmentWebLauncher.visitSummaryIntent(this,
                            appointment, appointment.isAdmissionCategory(), organization,
                            displayMode);
                    startActivity(intent);
                    finish();
                } else {
                    // AVS fragment
                    if (avsFragment == null && !isDestroyed()) {
                        // Fallback when no native AVS exists and the web summary doesn't apply:
                        // the appointment is shown in the list fragment.
                        avsFragment = AfterVisitSummaryFragment.newInstance(appointment);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.avs_pdf_content, avsFragment);
                        transaction.commitAllowingStateLoss();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                }
            }

            // Also reached after the branches that start another activity and finish; only the
            // null-notes-intent return skips it.
            loadComplete = true;
        }
    }

    @Override
    protected void onContentFailed() {
        // If we have a CSN or appointment ID, use that to load the appointment
        if (appointmentId != null || contactSerialNumber != null) {
            // The appointment ID is captured in a final local so the callback uses the value in
            // force when the request was made.
            final String id = appointmentId;
            AppointmentService.loadPastAppointmentDetails(appointmentId, contactSerialNumber, organization, linkedOrgId, new AppointmentService.PastAppointmentCallback() {
                @Override
                public void onError(MyChartError error) {
                    showDetailsNotAvailableForActivity(AppointmentAfterVisitSummaryActivity.this, organization, true);
                }

                @Override
                public void onPastAppointmentLoaded(PastAppointment result) {
                    // An external appointment needs either a CSN or a date text
                    if (organization != null && organization.isExternal() && StringUtils.isNullOrEmpty(result.getCsn()) && StringUtils.isNullOrEmpty(result.getDateText())) {
                        showDetailsNotAvailableForActivity(AppointmentAfterVisitSummaryActivity.this, organization, true);
                        return;
                    }
                    // The requested ID overwrites the result's date text; onSaveState later saves
                    // that text as the appointment ID.
                    if (!StringUtils.isNullOrEmpty(id)) {
                        result.setDateText(id);
                    }
                    result.setDischargeDateSet(true);
                    appointment = result;
                    // The organization already known takes priority and is pushed into the result.
                    // Otherwise the result's own organization is used, and an empty one if that is
                    // null too.
                    if (organization != null) {
                        result.setOrganizationInfo(organization);
                    } else {
                        organization = result.getOrganizationInfo();
                    }
                    if (organization == null) {
                        organization = new OrganizationInfo();
                    }
                    appointmentLoaded = true;

                    // Called directly, so routing runs as soon as the data arrives.
                    onContentReady();
                }
            });
        }
    }

    @Override
    protected boolean handleSession(final Object existingSession) {
        // Always false; this screen takes no session from the caller.
        return false;
    }

    @Override
    protected boolean hasCachedContent() {
        // True only after onContentReady has run through to the end.
        return loadComplete;
    }

    @Override
    protected boolean isDataAvailable() {
        // True only after the load callback has stored an appointment.
        return appointmentLoaded;
    }

    @Override
    protected void loadContent() {
        // Make sure we have at least some kind of title
        setTitle(getResources().getString(R.string.wp_after_visit_summary));

        // These views are looked up here, so onContentReady depends on this having run first.
        rootView = findViewById(R.id.wp_root);
        loadingView = findViewById(R.id.wp_appointment_loading);
        warningView = findViewById(R.id.wp_avs_warning_message);

        IPETheme theme = ContextProvider.getCurrentTheme();
        // Without a current theme the layout's own colors stay in place.
        if (theme != null) {
            rootView.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            warningView.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }
    }

    @Override
    protected Object getRetainedState() {
        // Nothing is kept across configuration changes; the appointment is reloaded instead.
        return null;
    }

    @Override
    public void openPdf(int position) {
        // The position indexes the appointment's AVS PDF list, the same list the fragment was
        // built from.
        AvsPdf pdf = appointment.getAvsPdfs().get(position);
        String encounterID = "";
        if (!organization.isExternal()) {
            encounterID =  pdf.getDocumentId();
        }
        Intent intent;
        // This path checks the feature on the current server, while onContentReady checks the
        // user's feature bit.
        if (WebServer.currentServer.isFeatureAvailable(SupportedFeature.ENCOUNTER_SUMMARY_PDF_DOWNLOAD)) {
            intent = PdfViewerActivity.createIntent(this,
                    pdf.getFileBlob(), pdf.getFileName(), true, true, encounterID,
                    CustomStrings.getString(this,
                            CustomStrings.StringType.AVS_PDF_WARNING_HEADER));
        } else {
            PdfFragment pdfFrag = PdfFragment.newInstanceFromBytes(this,
                    pdf.getFileBlob(), null, true);
            // Without download support the PDF fragment is wrapped in a generic component
            // activity, and this screen stays open underneath.
            intent = ComponentActivity.createIntent(this, pdfFrag);
        }
        startActivity(intent);
    }

    @Override
    protected void onSaveState(Bundle savedState) {
        // Once loaded, the appointment's date text and organization are saved. Before that, the
        // launch intent's extras are passed through as they are.
        if (appointment != null) {
            savedState.putString(APPOINTMENT_ID_KEY, appointment.getDateText());
            savedState.putParcelable(ORGANIZATION_KEY, appointment.getOrganizationInfo());
        } else if (getIntent() != null) {
            savedState.putString(APPOINTMENT_ID_KEY, getIntent().getStringExtra(APPOINTMENT_ID_KEY));
            savedState.putParcelable(ORGANIZATION_KEY, getIntent().getParcelableExtra(ORGANIZATION_KEY));
        }
    }


    @Override
    protected int getLayoutResId() {
        // The layout must provide the root, loading, warning and PDF container IDs that the other
        // methods look up.
        return R.layout.wp_apt_avs_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Link-style parameters are read first, so they take priority over saved state.
        if(intent != null && intent.hasExtra("queryparameters")) {
            ArrayList<Parameter> parameters = getIntent().getParcelableArrayListExtra("queryparameters");
            String remoteOrganizationName = null;

            // Names are matched ignoring case; unknown names are skipped, and a repeated name
            // keeps its last value.
            for (Parameter param : parameters) {
                String queryParamName = param.getName();
                if ("csn".equalsIgnoreCase(queryParamName)) {
                    contactSerialNumber = param.getValue();
                } else if ("dat".equalsIgnoreCase(queryParamName)) {
                    appointmentId = param.getValue();
                } else if ("h2g_org_id".equalsIgnoreCase(queryParamName)) {
                    linkedOrgId = param.getValue();
                } else if ("remoteOrgName".equalsIgnoreCase(queryParamName)) {
                    remoteOrganizationName = param.getValue();
                } else if ("submode".equalsIgnoreCase(queryParamName)) {
                    displayMode = param.getValue();
                }
            }
            // An external organization is built only when an organization ID is present, even if
            // its name is null.
            if (linkedOrgId != null) {
                organization = new OrganizationInfo(linkedOrgId, remoteOrganizationName, true);
            }
        }

        // Saved state fills only the fields the parameters left null.
        if (savedInstanceState != null) {
            if (appointmentId == null) {
                appointmentId = savedInstanceState.getString(APPOINTMENT_ID_KEY);
            }
            if (organization == null) {
                organization = savedInstanceState.getParcelable(ORGANIZATION_KEY);
            }
        }
        // A non-null organization lets later code call isExternal without a null check.
        if (organization == null) {
            organization = new OrganizationInfo();
        }
        // Do we have everything we need to proceed
        if (appointmentId == null && contactSerialNumber == null) {
            finish();
        }
        // Clears any PDF fragment still in the container, such as one restored with the activity,
        // before new content is added.
        removePdfFragment();
    }

    @Override
    public void onScrollChanged(int speed) {
        // Does nothing until both the app bar and the toolbar exist.
        if (appBarLayout != null && toolbar != null) {
            // The first positive scroll collapses the app bar once; titleHidden is never reset
            // here, so later scrolls have no effect.
            if (speed > 0 && !titleHidden) {
                titleHidden = true;
                appBarLayout.setExpanded(false, true);
            }
        }
    }

    @Override
    public boolean supportsH2GLaunchContext() {
        // Always true, so remote organization launch contexts are accepted.
        return true;
    }
}
