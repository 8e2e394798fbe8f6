package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.interfaces.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.models.CovidPdfInfo;
import com.brivitra.patientengagement.infectioncontrol.models.CovidPreviousScreening;
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatusViewModel;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestResult;
import com.brivitra.patientengagement.infectioncontrol.models.GetCovidPDFResponse;
import com.brivitra.patientengagement.infectioncontrol.utilities.CovidStatusUtil;
import com.brivitra.patientengagement.infectioncontrol.views.CovidStatusView;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlWebServiceProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Fragment that presents a user's current status for COVID related tasks.  Clients should use
 * the {@link #newInstance(PatientContext, String)} method to create a new instance of the fragment.
 * The host Activity should implement the {@link IComponentHost} interface
 * in order to be able to navigate to new fragments.
 */
public class CovidStatusFragment extends Fragment implements Observer, InfectionControlListener, IRemoteOrganizationSupport {

    private static final String KEY_PATIENT_CONTEXT = ".infectioncontrol.CovidStatusFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_TITLE = ".infectioncontrol.CovidStatusFragment.KEY_TITLE";

    // main model - can be null
    private CovidStatus covidStatus;

    // patient context
    private PatientContext patientContext;

    // the title of this fragment
    private String title;

    /**
     * Set in onAttach only when the attaching context implements IComponentHost. While it is null,
     * showAlert shows nothing.
     */
    private IComponentHost componentHost;

    /**
     * Looked up in onViewCreated. A missing id leaves the field null, so most uses check for null
     * first.
     */
    private View loadingView;
    private FrameLayout loadingFrame;
    private View errorView;
    private ViewGroup detailsHolder;
    //stash our current theme when it's loaded
    private IPETheme theme;

    //tracks if this is the first time the status was loaded
    private boolean firstLoad = true;

    //tracks if we had a previous record
    private boolean previouslyHadRecord = false;
    //holds whether the record is newly available since the previous load
    private boolean isNewlyAvailable = false;

    private boolean shouldRefresh = true;

    private CovidStatusView covidStatusView;

    //the view model
    private CovidStatusViewModel statusViewModel;

    /**
     * Counts PDF polls issued after the first request. It is reset in onCreate and when
     * downloadRecord starts a new request, and
     * handlePdfInfo stops scheduling polls once it reaches 10.
     */
    private int retryCount;
    /**
     * Recomputed only when refreshDetails binds a non-null status with a details holder present.
     * The share dialog reads it.
     */
    private boolean canExportToWallet;

    /**
     * Any broadcast for the action registered in registerReceiver triggers a full reload through
     * the view model.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadStatus();
        }
    };


    /**
     * Factory method to use when creating a new instance of the CovidStatusFragment.
     *
     * @param patientContext the context for which the patient information will be displayed
     * @param title the title that this fragment should display
     * @return a new instance of the fragment
     */
    public static CovidStatusFragment newInstance(PatientContext patientContext, String title) {
        // State goes in the arguments bundle rather than constructor parameters, so the framework
        // can restore it when it recreates the fragment.
        CovidStatusFragment fragment = new CovidStatusFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putString(KEY_TITLE, title);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the status to be presented in this fragment
     *
     * @param status the status
     */
    public void setCovidStatus(CovidStatus status) {
        this.covidStatus = status;

        //set the newly available status correctly
        isNewlyAvailable = false;
        // isNewlyAvailable is true only when this is not the first load, the last non-null status
        // had no record and this one has. For example, load 1 with no record gives false, load 2
        // with a record gives true, and load 3 with a record gives false again. A null status
        // leaves previouslyHadRecord as it was.
        if(status != null) {
            if(!firstLoad && !previouslyHadRecord && covidStatus.hasRecord()) {
                isNewlyAvailable = true;
            } else {
                isNewlyAvailable = false;
            }

            //track whether our previous state had a record
            previouslyHadRecord = covidStatus.hasRecord();
        }

        //build the details views
        refreshDetails();

        //let the home page know that the status changed
        IHomePageComponentAPI homePageApi = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        // The home page is told about the change through invalidateHomePageFeed. This is skipped when
        // detached or when no home page API is registered.
        Context context = getContext();
        if(context != null && homePageApi != null) {
            homePageApi.invalidateHomePageFeed(context);
        }

        //update the first load flag so that later loads can detect a newly available record
        firstLoad = false;
    }

    /**
     * Pushes the updated covid status through the view model, or reloads it when none is given
     * @param status the updated status
     */
    @Override
    public void onStatusUpdated(CovidStatus status) {
        if(status != null) {
            //go through the view model to keep all clients in sync
            statusViewModel.setStatus(status);
        } else {
            //null status passed, this means something outside this fragment wants us to refresh
            reloadStatus();
        }
    }


    /**
     * Opens the {@link AppointmentResult} drill-down for the current status
     */
    @Override
    public void onRefresh() {
        // There is nothing to drill into until a status is loaded.
        CovidStatus status = covidStatus;
        if(status == null) {
            return;
        }

        AppointmentResult fragment = AppointmentResult.newInstance(patientContext, status);
        componentHost.navigateTo(fragment, NavigationType.DRILLDOWN);
    }

    /**
     * Shows the share dialog offering the PDF download and/or the wallet export
     */
    @Override
    public void onDismiss() {
        if(covidStatus != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.wp_infection_control_status_share_title))
                    .setNegativeButton(getString(R.string.wp_infection_control_status_share_cancel), null);

            boolean canDownload = CovidStatusUtil.canDownloadRecord(covidStatus, patientContext);
            // With both options, the download takes the positive button and the wallet the neutral
            // one. With one option, it takes the positive slot. With neither, only the cancel
            // button is offered.
            if(canDownload && canExportToWallet) {
                builder.setPositiveButton(getString(R.string.wp_infection_control_download_record_button_text), this::onDownloadRecordPressed);
                builder.setNeutralButton(getString(R.string.wp_infection_control_wallet_export_button), this::onWalletExportPressed);
            } else if(canDownload) {
                builder.setPositiveButton(getString(R.string.wp_infection_control_download_record_button_text), this::onDownloadRecordOnlyPressed);
            } else if(canExportToWallet) {
                builder.setPositiveButton(getString(R.string.wp_infection_control_wallet_export_button), this::onWalletExportOnlyPressed);
            }

            // Dialog buttons exist only after show(), so the all-caps changes have to come after
            // it.
            AlertDialog dialog = builder.create();
            dialog.show();

            //keep the button text as written
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(false);
            // The positive button is absent when neither option applies, hence the null check.
            TextView positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if(positiveButton != null) {
                positiveButton.setAllCaps(false);
            }
            TextView negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if(negativeButton != null) {
                negativeButton.setAllCaps(false);
            }
        }
    }

    /**
     * Passes the status action URL to the deep-link manager. Nothing happens without the manager,
     * a context or a non-empty URL.
     */
    @Override
    public void onNavigateBack() {
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        Context context = getContext();
        if(deepLinkComponentAPI != null && context != null && !StringUtils.isNullOrEmpty(covidStatus.getScreeningEpichttp())) {

            deepLinkComponentAPI.openDeepLinkUrl(context, covidStatus.getScreeningEpichttp());
        }
    }

    /**
     * Same as above with the details URL.
     */
    @Override
    public void onViewDetails() {
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        Context context = getContext();
        if(deepLinkComponentAPI != null && context != null && !StringUtils.isNullOrEmpty(covidStatus.getDetailsUrl())) {
            deepLinkComponentAPI.openDeepLinkUrl(context, covidStatus.getDetailsUrl());
        }
    }

    @Override
    public void onPreviousScreeningSelected(CovidPreviousScreening screening) {
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);

        // Nothing happens without the deep-link manager or with an empty screening URL.
        if(deepLinkComponentAPI != null && !StringUtils.isNullOrEmpty(screening.getUrl())) {
            //open the link from the screening
            Map<DeepLinkParam, String> params = new HashMap<>();

            //If the patient switched context ,you should navigate them to the correct context
            if(patientContext.getPatient() != null) {
                // Together with SwitchPersonContext, this makes the link resolve for the patient
                // shown here.
                params.put(DeepLinkParam.WprId, patientContext.getPatient().getIdentifier());
            }

            Set<DeepLinkOption> options = new HashSet<>();
            options.add(DeepLinkOption.SwitchPersonContext);

            //prepare the context for the deep linking process
            deepLinkComponentAPI.handleDeepLink(getContext(), screening.getUrl(), params, options);
        }
    }

    //tells whether this fragment supports launching in the H2G flow
    @Override
    public boolean supportsH2GLaunchContext() {
        return true;
    }

    @Override
    public void onTestResultSelected(CovidTestResult testResult) {
        //opens the test result specified through a deep-link

        //get important components apis
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);

        //fall back to the lab organization of the status when the result has none
        PEOrganizationInfo labOrg;
        if(testResult.getOrganizationInfo() != null) {
            labOrg = testResult.getOrganizationInfo();
        } else {
            labOrg = covidStatus.getOrganizationInfo();
        }


        ITestResultsComponentAPI testResultsComponentAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);

        //only external lab orgs are passed along
        String labOrgId = labOrg != null && labOrg.isExternal() ? labOrg.getOrganizationID() : null;


        // Both APIs are needed. One builds and handles the link, and the other supplies the
        // parameter names.
        if(deepLinkComponentAPI == null || testResultsComponentAPI == null) {
            return;
        }

        //route using the test results deep link destination
        //prepare the url parameters to pass along to the results link
        HashMap<String, String> pathParameters = new HashMap<>();
        // The order id is sent as it is, flagged as not encrypted.
        pathParameters.put("orderId", testResult.getId());
        //these order ids are not encrypted
        pathParameters.put("isOrderIdEncrypted", "false");


        //link to the component of the result when one is set
        if(testResult.hasComponentId()) {
            // The parameter names come from the test-results API. The values are "1" and the
            // component id.
            pathParameters.put(testResultsComponentAPI.getShowComponentParamName(), "1");
            pathParameters.put(testResultsComponentAPI.getComponentIdParamName(), testResult.getComponentId());
        }


        //prep data to switch context - it needs to get opened in the correct organization
        Map<DeepLinkParam, String> contextParameters = new HashMap<>();
        if(patientContext.getPatient() != null) {
            contextParameters.put(DeepLinkParam.WprId, patientContext.getPatient().getIdentifier());
        }

        // Only an external lab org gets a RemoteOrgId. Otherwise the link opens in the current
        // organization.
        if(!StringUtils.isNullOrEmpty(labOrgId)) {
            //pass the lab org id both in the link and as the remote org
            pathParameters.put(testResultsComponentAPI.getOrgIdParamName(), labOrgId);
            contextParameters.put(DeepLinkParam.RemoteOrgId, labOrgId);
        }

        //launch the remote results page
        String linkUrl = deepLinkComponentAPI.createDeepLink(DeepLinkFeatureIdentifier.TEST_RESULT_DETAIL2, pathParameters).getUrl();


        //prepare the context for the deep linking process
        Set<DeepLinkOption> options = new HashSet<>();
        // With the WprId set above, the results page opens for this fragment's patient.
        options.add(DeepLinkOption.SwitchPersonContext);

        deepLinkComponentAPI.handleDeepLink(getContext(), linkUrl, contextParameters, options);


    }


    /**
     * Finds the shared component host
     * @param context the activity context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost)context;
        }
    }

    @Override
    public void onChanged(Object data) {
        // Every published value, including null, goes through setCovidStatus. The cast assumes the
        // observed data is a CovidStatus.
        setCovidStatus((CovidStatus)data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the patient context key, neither the context nor the title is read, and both
        // stay null.
        if(getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            this.patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            this.title = getArguments().getString(KEY_TITLE);

            //reset the retry count
            this.retryCount = 0;
        }
        //register receiver (need context)
        Optional.ofNullable(getContext()).ifPresent(this::registerReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.covid_status_fragment, container, false);
    }

    /**
     * Unregistering here matches the registration in onCreate. The receiver therefore lives as
     * long as the fragment, across view recreations.
     */
    @Override
    public void onDestroy() {
        //unregister the receiver
        Optional.ofNullable(getContext()).ifPresent(this::unregisterReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        //Style the Action Bar
        if (getContext() instanceof AppCompatActivity && getContext() != null) {
            AppCompatActivity activity = (AppCompatActivity) getContext();
            if (activity.getSupportActionBar() != null) {
                // Runs on every resume, so it is applied again when returning from a drill-down or
                // alert.
                activity.getSupportActionBar().show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the details from the held status when the fragment starts again. On a first
        // start the status is still null and the observer fills it in.
        if(covidStatus != null) {
            refreshDetails();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An empty title leaves the activity title unchanged.
        if(getActivity() != null && !StringUtils.isNullOrEmpty(title)) {
            getActivity().setTitle(title);
        }

        loadingView = view.findViewById(R.id.wp_covid_status_loadingview);
        loadingFrame = view.findViewById(R.id.wp_covid_status_loading_frame);
        errorView = view.findViewById(R.id.wp_covid_status_errortext);
        detailsHolder = view.findViewById(R.id.wp_covid_status_details_holder);

        if(loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        if(detailsHolder != null) {
            detailsHolder.setVisibility(View.GONE);
        }

        //stash the theme if possible
        theme = ContextProvider.getCurrentTheme();
        // The theme is also kept for bindData and for the alerts.
        if(theme != null) {
            detailsHolder.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        //grab the view model
        statusViewModel = new ViewModelProvider(getActivity()).get(CovidStatusViewModel.class);
        // The view model is scoped to the activity, so other fragments of that activity share the
        // status. Observation is tied to the view lifecycle, so it ends with the view rather than
        // the fragment.
        statusViewModel.observeStatus(patientContext, TokenType.Default).observe(getViewLifecycleOwner(), this);
    }


    /**
     * Reloads the status via the view model
     */
    public void reloadStatus() {
        //show the loading icon
        if(loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        //clear out existing data
        if(detailsHolder != null) {
            detailsHolder.setVisibility(View.GONE);
        }
        // Cleared before the request, so the share dialog and the drill-down return early while
        // the new status loads.
        covidStatus = null;

        //the view model publishes the reloaded status
        statusViewModel.refreshStatus(patientContext, TokenType.Default);
    }

    /**
     * Counts the retry and requests the PDF again
     */
    private void retryDownload() {

        //go to the next retry
        retryCount++;

        // Each retry is a full new request. The loading state is shown again for it.
        requestPdfDownload();
    }

    private void handleDownloadFailure(WebServiceFailedException e) {

        // The exception detail is not shown; the user gets the generic download failure.
        showError(getString(R.string.wp_infection_control_download_failed));
    }

    /**
     * Show error case, also makes sure loading is not shown
     * @param error the error
     */
    private void showError(String error) {
        // Loading is hidden before the alert so the two are never visible together.
        hideLoadingState();
        showAlert(error);
    }

    private void handlePdfResponse(GetCovidPDFResponse response) {
        if(response != null) {
            handlePdfInfo(response.getPdfInfo());
        }
    }

    private void handlePdfInfo(CovidPdfInfo pdfInfo) {
        Context context = getContext();
        // When detached, nothing further happens, including no further retries and no alert.
        if(context == null) {
            return;
        }

        //if pdfInfo is null, we can show an error immediately
        if(pdfInfo == null) {
            showError(getString(R.string.wp_infection_control_download_failed));
            return;
        }

        switch(pdfInfo.getStatus()) {
            // The info is kept on the status, so a later downloadRecord opens the same document
            // directly without another request.
            case DocumentGenerated:
                //if we didn't fail to generate documents, we should have a file name
                if(covidStatus != null && !StringUtils.isNullOrEmpty(pdfInfo.getDocumentId())) {
                    //stash the pdf info into the covid status
                    covidStatus.setVaccinePdfInfo(pdfInfo);

                    //open the download link
                    openPdfAttachment(pdfInfo.getDocumentId());

                    //hide the loading state
                    hideLoadingState();
                } else {
                    //generic error
                    showError(getString(R.string.wp_infection_control_download_failed));
                }

                break;
            // Polls every 1000 ms while the server is still generating the PDF. retryCount goes
            // 0→10, so a fresh count allows 10 retries after the first request, about 10 s, before
            // the "taking long" message. A response with a null info or any other status ends the
            // polling with an error.
            case GeneratingDocument:
                //we can retry this until a max limit is hit
                if(retryCount < 10) {
                    //dispatch a next try
                    new Handler().postDelayed(() -> retryDownload(), 1000);
                } else {
                    //retried too many times
                    showError(getString(R.string.wp_infection_control_download_taking_long));
                }

                break;
            default:
                //unhandled condition
                showError(getString(R.string.wp_infection_control_download_failed));
                break;
        }
    }

    /**
     * Uses the org from the covid status to request the PDF
     */
    private void requestPdfDownload() {

        // The request goes to the status organization, passing whether it is external and its id.
        PEOrganizationInfo org = covidStatus != null ? covidStatus.getOrganizationInfo() : null;
        if(org == null) {
            showError(getString(R.string.wp_infection_control_download_failed));
            return;
        }

        //grab the web service
        WebService webService = (WebService)InfectionControlWebServiceProvider.getInstance()
                .createCovidPdfService(patientContext, org.isExternal(), org.getOrganizationID());

        //store the new pdf info
        webService.setCompleteListener(response -> handlePdfResponse((GetCovidPDFResponse) response));
        // Both listeners are set before run() so no outcome is missed.
        webService.setErrorListener(e -> handleDownloadFailure(e));

        //start loading state
        showLoadingState();
        //run the web service
        webService.run();
    }


    /**
     * Opens the PDF from the existing pdf info if it has a file name,
     * otherwise requests the PDF
     */
    private void downloadRecord() {

        //get the existing pdf info
        if(covidStatus.getVaccinePdfInfo() != null && !StringUtils.isNullOrEmpty(covidStatus.getVaccinePdfInfo().getDocumentId())) {
            //pdf has an actual file name, we can just open it
            openPdfAttachment(covidStatus.getVaccinePdfInfo().getDocumentId());
        } else {
            //start trying to find the pdf
            retryCount = 0;
            requestPdfDownload();
        }
    }

    /**
     * Opens the document as a PDF attachment deep link. Nothing happens when detached or without
     * the deep-link manager.
     */
    private void openPdfAttachment(String dcsId) {
        Context context = getContext();

        if(context != null) {
            //launch attachment through deep linking
            IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getSharedInstance()
                    .getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);

            if(deepLinkComponentAPI == null) {
                return;
            }

            //create a deep link using the file name
            HashMap<String, String> deepLinkParams = new HashMap<>();
            deepLinkParams.put("dcsId", dcsId);
            deepLinkParams.put("dcsExt", "PDF");

            //capture the organization ID if it is external
            if(covidStatus.getOrganizationInfo() != null && covidStatus.getOrganizationInfo().isExternal()) {
                // The org id is added only for an external status organization.
                deepLinkParams.put("org", covidStatus.getOrganizationInfo().getOrganizationID());
            }

            String fileLink = deepLinkComponentAPI.createDeepLink(DeepLinkFeatureIdentifier.OPEN_ATTACHMENT, deepLinkParams).getUrl();

            //prepare the context for the deep linking process
            Map<DeepLinkParam, String> contextParams = new HashMap<>();
            //if the patient switched context ,you should navigate them to the correct context
            if(patientContext.getPatient() != null) {
                contextParams.put(DeepLinkParam.WprId, patientContext.getPatient().getIdentifier());
            }

            Set<DeepLinkOption> options = new HashSet<>();
            options.add(DeepLinkOption.SwitchPersonContext);

            //prepare the context for the deep linking process
            deepLinkComponentAPI.handleDeepLink(getContext(), fileLink, contextParams, options);
        }
    }

    /**
     * Health cards and both organizations are derived from the status at the moment of the press.
     */
    private void openWalletSelection() {
        //opens the wallet selector
        CovidWalletSelectionFragment walletSelectionFragment =
                CovidWalletSelectionFragment.newInstance(patientContext,
                        CovidStatusUtil.getAvailableHealthCards(covidStatus, patientContext),
                        CovidStatusUtil.getVaccineOrganization(covidStatus),
                        CovidStatusUtil.getTestResultOrganization(covidStatus),
                        covidStatus);
        componentHost.navigateTo(walletSelectionFragment, NavigationType.DRILLDOWN);
    }

    /**
     * Both loading views must exist before either is toggled. The accessibility announcement is
     * made whenever a context exists.
     */
    private void showLoadingState() {
        if(loadingView != null && loadingFrame != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingFrame.setVisibility(View.VISIBLE);
        }

        if(getContext() != null) {
            AccessibilityUtil.announceForAccessibility(getContext(), R.string.wp_infection_control_download_record_in_progress);
        }
    }

    private void hideLoadingState() {
        if(loadingView != null && loadingFrame != null) {
            loadingView.setVisibility(View.GONE);
            loadingFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the content of the details using the retrieved covid status
     */
    private void refreshDetails() {

        // Loading is hidden in both branches, since a status or its absence has arrived.
        if(loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        if(covidStatus == null) {
            //show an error and hide the details layout
            if(errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }

            if(detailsHolder != null) {
                detailsHolder.setVisibility(View.GONE);
            }
        } else {
            if(errorView != null) {
                errorView.setVisibility(View.GONE);
            }

            //if the detailsHolder is non-null, recreate the view with latest details
            if(detailsHolder != null) {
                //create the details view
                detailsHolder.removeAllViews();
                // A new view is built each time. The old one is removed first, so the holder keeps
                // exactly one.
                covidStatusView = new CovidStatusView(getContext());


                covidStatusView.bindData(covidStatus, patientContext, theme, this, isNewlyAvailable, this);

                detailsHolder.addView(covidStatusView);
                detailsHolder.setVisibility(View.VISIBLE);

                //detect if we can offer the wallet option
                canExportToWallet = CovidStatusUtil.canExportToWallet(covidStatus, patientContext);
            }
        }
    }


    /**
     * An empty message, a missing host or a detached fragment shows no alert. The alert has an
     * empty title.
     */
    private void showAlert(String message) {
        if(StringUtils.isNullOrEmpty(message)) {
            return;
        }
        Context context = getContext();
        if(componentHost != null && context != null) {

            AlertUtil.AlertDialogFragment alertDialogFragment =
                    AlertUtil.makeAlert(context, theme, "", message, true);
            alertDialogFragment.setOkButton(context, null);
            componentHost.navigateTo(alertDialogFragment, NavigationType.ALERT);
        }
    }

    /**
     * A questionnaire completion broadcast can change the status, so it causes a reload.
     */
    private void registerReceiver(Context context) {
        BroadcastManager.registerReceiverForAction(context, statusReceiver,
                "com.brivitra.patientengagement.questionnaires.broadcast.IQuestionnairesComponentAPI.ACTION_QUESTIONNAIRES_COMPLETE");
    }

    private void unregisterReceiver(Context context) {
        BroadcastManager.unregisterReceiver(context, statusReceiver);
    }


    /**
     * There is one handler per dialog layout; paired handlers do the same thing.
     */
    private void onDownloadRecordOnlyPressed(DialogInterface dialog, int which) {
        downloadRecord();
    }

    private void onDownloadRecordPressed(DialogInterface dialog, int which) {
        downloadRecord();
    }

    private void onWalletExportOnlyPressed(DialogInterface dialog, int which) {
        openWalletSelection();
    }

    private void onWalletExportPressed(DialogInterface dialog, int which) {
        openWalletSelection();
    }
}
