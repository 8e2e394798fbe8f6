/*
 * Shows the MyChart Now screen for one patient. When the view is created, the fragment asks the
 * MyChart Now component API for NowInfo and, if the organization offers how-to videos and no
 * default title is set yet, waits for the onboarding video response before rendering.
 * renderContent registers the encounter, opens a bedside web session and sorts the encounter's
 * features into header buttons, widget fragments and an activity list, then swaps the child
 * fragments in one transaction. IComponentHost calls are forwarded to a parent fragment or the
 * hosting context. Welcome-message dismissal is stored per context and encounter, and registered
 * widgets are refreshed every five minutes, with the refresh deferred while the fragment is not
 * resumed.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.models.NowContextID;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;
import com.brivitra.patientengagement.mychartnow.utilities.WebSessionLauncher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyChartNowFragment extends Fragment implements IComponentHost, IMyChartNowComponentAPI.AutoRefreshOwner {

    /**
     * Argument key holding the Parcelable PatientContext that getPatientContext reads back.
     */
    private static final String KEY_PATIENT_CONTEXT = "MyChartNowFragment.KEY_PATIENT_CONTEXT";
    /**
     * Argument flag read by isAnimated; a missing key reads as false.
     */
    private static final String KEY_IS_ANIMATED = "MyChartNowFragment.KEY_IS_ANIMATED";
    /**
     * Prefix of the SharedPreferences key; the full key adds the context's uniqueIdentifier, an
     * underscore and the encounter identifier, so dismissal is remembered per context and
     * encounter pair.
     */
    private static final String WELCOME_MESSAGE_DISMISSED_KEY = "com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_";
    /**
     * Saved-state key for showingWelcomeMessage, so a welcome dialog that is still open is not
     * opened a second time after the fragment is recreated.
     */
    private static final String SHOWING_WELCOME_MESSAGE = ".mychartnow.fragments.MyChartNowFragment._isShowingWelcomeMessage";
    /**
     * 300000 ms, i.e. five minutes between auto-refresh passes.
     */
    private static final long AUTO_REFRESH_DELAY = 300000L;
    /**
     * Request code given to WelcomeMessageDialog and matched in onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_WELCOME_MESSAGE = 1;

    private HeaderFragment headerFragment;
    private NowInfo nowInfo;
    /**
     * Child transaction that renderContent built while animated and not yet finalized;
     * finishPendingTransaction commits it.
     */
    private FragmentTransaction pendingTransaction;
    private View loadingView;
    /**
     * Set by finishPendingTransaction; once true, renderContent commits directly instead of
     * storing the transaction.
     */
    private boolean isFinalized = false;

    /**
     * A Handler built with no Looper argument binds to the looper of the thread that constructs
     * the fragment.
     */
    private final Handler handler = new Handler();
    /**
     * Kept as one instance so removeCallbacks cancels exactly the posts made with it.
     */
    private final Runnable refreshRunnable = this::refreshAutoRefreshWidgets;
    /**
     * Widgets added through registerAutoRefresh; the refresh loop keeps rescheduling only while
     * this list is non-empty.
     */
    private final ArrayList<IMyChartNowComponentAPI.AutoRefreshWidgette> autoRefreshWidgets = new ArrayList<>();
    /**
     * Set when a refresh fires while the fragment is not resumed; onResume then posts one refresh
     * right away.
     */
    private boolean refreshPending = false;

    /**
     * Factory method to create a MyChartNowFragment.
     * @param patientContext The patient context for which this fragment will show MyChart Now data.
     * @return A fully configured MyChartNowFragment instance.
     */
    public static Fragment newInstance(PatientContext patientContext) {
        Fragment fragment = new MyChartNowFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Uses replace rather than add, so calling it again leaves a single header in the holder; the
     * reference lets renderContent push button features to it.
     */
    private void addHeaderFragment(FragmentTransaction ft) {
        HeaderFragment hf = (HeaderFragment) HeaderFragment.createFragment(getPatientContext());
        ft.replace(R.id.header_fragment_holder, hf);
        headerFragment = hf;
    }

    /**
     * Widgets are added, not replaced, so several stack in the same container; renderContent
     * removes the old ones first.
     */
    private void addWidgetFragment(FragmentTransaction ft, PatientContext patientContext, EncounterContext encounterContext, Feature feature) {
        Fragment widget = WidgetFragment.createWidget(patientContext, encounterContext, feature);
        ft.add(R.id.widget_fragments, widget);
    }

    /**
     * The title stays null unless the stored nowInfo has an encounter with a context id.
     */
    private void addActivityFragment(FragmentTransaction ft, PatientContext patientContext, EncounterContext encounterContext, ArrayList<Feature> features) {
        CharSequence title = null;
        if (nowInfo != null && nowInfo.getEncounter() != null && nowInfo.getEncounter().getContextId() != null) {
            title = nowInfo.getEncounter().getContextId().getActivityHeader(getContext(), patientContext);
        }

        Fragment activityFragment = MyChartNowActivityFragment.newInstance(patientContext, encounterContext, features, title);
        ft.replace(R.id.activity_fragment_holder, activityFragment);
    }

    /**
     * Content renders at once when HOW_TO_VIDEOS is unavailable or the API already has a default
     * title; otherwise rendering waits until the video LiveData delivers and onVideoLoaded runs.
     */
    private void loadOnboardingVideo(IPEOrganization organization, MyChartNowComponentAPI api, NowInfo nowInfo) {
        if (getActivity() == null) {
            return;
        }

        if (organization != null && organization.isFeatureAvailable(SupportedFeature.HOW_TO_VIDEOS)) {
            // Scoped to the activity, so the video response is shared with other fragments of that
            // activity and outlives this fragment's view.
            VideoResponseViewModel videoViewModel = new ViewModelProvider(getActivity()).get(VideoResponseViewModel.class);
            LiveData<VideoResponse> liveData = videoViewModel.getVideoResponse(getPatientContext(),
                    nowInfo.getContextId().getOnboardingVideoKey());

            Observer<VideoResponse> observer = videoResponse -> onVideoLoaded(api, nowInfo, videoResponse);
            // Value already set on the API, no need to wait for the video response
            if (!StringUtils.isNullOrEmpty(api.getDefaultTitle())) {
                renderContent(nowInfo);
            } else {
                // The view lifecycle owner stops delivery once the view is destroyed, so
                // onVideoLoaded does not run against a dead view.
                liveData.observe(this.getViewLifecycleOwner(), observer);
            }

        } else {
            // HOW_TO_VIDEOS not available, render content without onboarding video
            renderContent(nowInfo);
        }
    }

    /**
     * Copies the video URL into the API's default title only while that title is still empty, so
     * the first non-empty value wins; content renders in every case, including a null response.
     */
    private void onVideoLoaded(MyChartNowComponentAPI api, NowInfo newNowInfo, VideoResponse videoResponse) {
        if (videoResponse != null && !StringUtils.isNullOrEmpty(videoResponse.getVideoUrl()) &&
        StringUtils.isNullOrEmpty(api.getDefaultTitle())) {
            api.setDefaultTitle(videoResponse.getVideoUrl());
        }
        renderContent(newNowInfo);
    }

    /**
     * Returns true (show) when the context, the context id or the stored encounter is missing;
     * otherwise shows unless a dismissal flag was saved for this pair. The encounter comes from
     * the nowInfo field, not from the argument.
     */
    private boolean shouldShowWelcomeMessage(NowContextID nowContext){
        if (getContext() == null || nowContext == null ||
                nowInfo == null || nowInfo.getEncounter() == null) {
            return true;
        }

        // The "MyChartNow" file and the key format must match dismissWelcomeMessage exactly, or a
        // dismissal would never be seen.
        SharedPreferences sharedPref = getContext().getSharedPreferences("MyChartNow", Context.MODE_PRIVATE);
        boolean wasDismissed = sharedPref.getBoolean(WELCOME_MESSAGE_DISMISSED_KEY + nowContext.uniqueIdentifier() + "_" + nowInfo.getEncounter().getIdentifier(),
                false);
        return !wasDismissed;
    }

    private void setPendingTransaction(FragmentTransaction transaction) {
        pendingTransaction = transaction;
    }

    /**
     * Hides the loading view, then gives the host the error through handleSessionError; the toast
     * appears only when there is no host or the host returns false.
     */
    private void handleServiceError2(WebServiceFailedException wsException) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        if (getComponentHost() == null || !getComponentHost().handleSessionError(wsException)) {
            Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Missing arguments or a missing key both mean not animated.
     */
    private boolean isAnimated() {
        if (getArguments() != null && getArguments().containsKey(KEY_IS_ANIMATED)) {
            return getArguments().getBoolean(KEY_IS_ANIMATED);
        }
        return false;
    }

    /**
     * Runs from the handler. When resumed, it notifies each widget and schedules itself again five
     * minutes later, so an empty list ends the loop. When not resumed, it only sets refreshPending
     * and does not reschedule, leaving onResume to restart the loop.
     */
    private void refreshAutoRefreshWidgets() {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            if (!autoRefreshWidgets.isEmpty()) {
                for(IMyChartNowComponentAPI.AutoRefreshWidgette widget : autoRefreshWidgets) {
                    widget.onAutoRefresh();
                }
                handler.postDelayed(refreshRunnable, AUTO_REFRESH_DELAY);
            }
        } else {
            refreshPending = true;
        }
    }

    /**
     * Writes the key that shouldShowWelcomeMessage reads; apply() stores asynchronously. Does
     * nothing when the context or the encounter's context id is missing.
     */
    private void dismissWelcomeMessage() {
        if (getContext() == null || nowInfo == null || nowInfo.getEncounter() == null ||
                nowInfo.getEncounter().getContextId() == null) {
            return;
        }

        NowContextID nowContext = nowInfo.getEncounter().getContextId();

        SharedPreferences sharedPref = getContext().getSharedPreferences(
                "MyChartNow", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(WELCOME_MESSAGE_DISMISSED_KEY + nowContext.uniqueIdentifier() + "_" + nowInfo.getEncounter().getIdentifier(), true);
        editor.apply();
    }

    /**
     * Blocks a second dialog; cleared in onActivityResult for the welcome request and restored
     * from saved state in onViewCreated.
     */
    private boolean showingWelcomeMessage;
    private void showWelcomeMessage() {
        if (showingWelcomeMessage) {
            return;
        }

        if (nowInfo == null || !shouldShowWelcomeMessage(nowInfo.getContextId())) {
            return;
        }

        // Set before the dialog opens, so a renderContent that runs while the dialog is up returns
        // early.
        showingWelcomeMessage = true;
        WelcomeMessageDialog.show(this, getPatientContext(), nowInfo, ACTIVITY_REQUEST_WELCOME_MESSAGE);
    }

    /**
     * Clearing the list and removing the callbacks together stop the loop; a widget could register
     * again and restart it.
     */
    private void stopAutoRefresh() {
        autoRefreshWidgets.clear();
        handler.removeCallbacks(refreshRunnable);
    }

    //region IComponentHost

    @Override
    public void navigateTo(Fragment toFragment, NavigationType navType) {
        // Navigation is dropped silently when no host is found.
        if (getComponentHost() != null) {
            getComponentHost().navigateTo(toFragment, navType);
        }
    }

    @Override
    public void navigateWithSharedElements(Fragment toFragment, NavigationType navType, Pair<View, String>[] sharedElements) {
        if (getComponentHost() != null) {
            getComponentHost().navigateWithSharedElements(toFragment, navType, sharedElements);
        }
    }

    @Override
    public void closeComponent(int fragmentId) {
        // fragmentId is used as a child fragment id. Nothing happens if no added fragment has that
        // id.
        Fragment fetchedFragment = getChildFragmentManager().findFragmentById(fragmentId);
        // Only an attached fragment is removed; an unknown id or a detached fragment is ignored.
        if (fetchedFragment != null && fetchedFragment.isAdded()) {
            getChildFragmentManager().beginTransaction().remove(fetchedFragment).commit();
        }
    }

    @Override
    public void setNavigationEnabled(boolean enabled) {

    }

    @Override
    public boolean handleServiceError(WebServiceFailedException wsException) {
        // False means unhandled, which is also the result when no host exists.
        return getComponentHost() != null && getComponentHost().handleServiceError(wsException);
    }

    @Override
    public boolean handleSessionError(WebServiceFailedException wsException) {
        return getComponentHost() != null && getComponentHost().handleSessionError(wsException);
    }

    @Override
    public void showTitle(String title) {

    }

    //endregion

    IComponentHost getComponentHost() {
        // A parent fragment is preferred over the context; null when neither implements
        // IComponentHost.
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        }
        return null;
    }

    /**
     * Stops early and keeps the current content when the patient, view, bedside context,
     * Application API or user context is missing; the loading view is hidden even in those cases.
     */
    void renderContent(NowInfo nowInfo) {
        // Clear views
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        PatientContext patientContext = getPatientContext();

        if (patientContext == null || getView() == null) {
            return;
        }

        NowEncounter encounter = nowInfo.getEncounter();

        // The encounter is registered for the patient before the bedside context is created from
        // that same encounter.
        ContextProvider.getInstance().setEncountersForPatient(patientContext.getOrganization(),
                patientContext.getUser(), patientContext.getPatient(), Collections.singletonList(encounter));

        // Launch Bedside Session, if needed
        BedsideContext bedsideContext = ContextProvider.getInstance().createBedsideContext(patientContext.getOrganization(),
                patientContext.getUser(), patientContext.getPatient(), encounter);

        if (bedsideContext == null) {
            return;
        }

        IApplicationComponentAPI appAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        if (appAPI != null) {
            UserContext userContext = appAPI.getUserContext();
            if (userContext != null) {
                // Without a usable context the web session is skipped, but rendering continues.
                if (getContext() != null && getContext().getApplicationContext() != null) {
                    WebSessionLauncher.openWebSession(getContext(), userContext, patientContext,
                            bedsideContext);
                }
            } else {
                return;
            }
        } else {
            return;
        }

        // Stored only after the guards pass, so the welcome-message methods see the encounter that
        // was actually rendered.
        this.nowInfo = nowInfo;

        ArrayList<Feature> activityFeatures = new ArrayList<>();
        ArrayList<Feature> widgetFeatures = new ArrayList<>();
        ArrayList<Feature> allButtonPlusFeatures = new ArrayList<>();

        // Each feature lands in exactly one list, checked in order, so a type that is both widget
        // and button-plus becomes a widget. AfterVisitSummary is inserted at index 0: features [A,
        // AVS, B] give activityFeatures [AVS, A, B].
        for(Feature feature : encounter.getFeatures()) {
            if (feature.getFeatureType().isWidget()) {
                widgetFeatures.add(feature);
            } else if (feature.getFeatureType().isButtonPlus()) {
                allButtonPlusFeatures.add(feature);
            } else if(feature.getFeatureType() == MyChartNowFeatureType.AfterVisitSummary){
                activityFeatures.add(0, feature);
            } else {
                activityFeatures.add(feature);
            }
        }

        if (headerFragment != null) {
            headerFragment.setButtonFeatures(nowInfo, allButtonPlusFeatures);
        }

        // Add new fragments
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // Removes every current WidgetFragment and its auto-refresh entries, so a second render
        // neither duplicates widgets nor keeps refreshing removed ones.
        List<androidx.fragment.app.Fragment> existingFragments = getChildFragmentManager().getFragments();
        for(androidx.fragment.app.Fragment f : existingFragments){
            if(f instanceof WidgetFragment){
                ft.remove(f);
                autoRefreshWidgets.removeAll(Collections.singleton(f));
            }
        }
        // With no widgets left, the pending refresh is cancelled; registerAutoRefresh restarts it
        // when the list size returns to 1.
        if (autoRefreshWidgets.isEmpty()) {
            handler.removeCallbacks(refreshRunnable);
        }

        for(Feature feature : widgetFeatures) {
            // Widgets whose type lacks security for the bedside encounter are left out with no
            // placeholder.
            if(feature.getFeatureType().hasSecurityForEncounter(bedsideContext)) {
                addWidgetFragment(ft, patientContext, bedsideContext, feature);
            }
        }

        addActivityFragment(ft, patientContext, bedsideContext, activityFeatures);

        // A render before finalization replaces any stored transaction, so only the newest one is
        // committed.
        if (isAnimated() && !isFinalized) {
            // We are animated and not finalized -> store transaction to be completed
            // on call to finishPendingTransaction()
            setPendingTransaction(ft);
        } else {
            // We are either not animated or already finalized, so commit directly
            ft.commit();
        }

        // The welcome check runs whether the transaction was committed or held.
        showWelcomeMessage();
    }

    protected HeaderFragment getHeaderFragment() {
        return headerFragment;
    }

    protected void finishPendingTransaction() {
        // Set first, so renders after this point commit directly.
        isFinalized = true;

        if (pendingTransaction != null) {
            // commitAllowingStateLoss does not throw when the host state was already saved.
            pendingTransaction.commitAllowingStateLoss();
        }
        pendingTransaction = null;
    }

    //region MyChartNowComponentAPI

    PatientContext getPatientContext() {
        // Null when the arguments or the key are missing; renderContent then skips rendering.
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    private MyChartNowComponentAPI getMyChartNowApi() {
        MyChartNowComponentAPI api = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.MyChartNow, MyChartNowComponentAPI.class);

        // With nothing registered, a new MyChartNowComponentAPI instance is used for this call.
        if (api == null) {
            return new MyChartNowComponentAPI();
        }

        return api;
    }

    //endregion MyChartNowComponentAPI

    //region Lifecycle Overrides
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == ACTIVITY_REQUEST_WELCOME_MESSAGE) {

            // Result codes 1 and 2 both store the dismissal; any other code only clears the flag,
            // so the message can show again on the next render.
            if (resultCode == 1 || resultCode == 2) {
                dismissWelcomeMessage();
            }

            showingWelcomeMessage = false;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header is created in onCreate, before the view exists; headerFragment is set at
        // once, although the commit attaches it later.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        addHeaderFragment(ft);
        ft.commit();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_mychart_now_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        // The loop is stopped before super.onDestroy so no post reaches a destroyed fragment.
        stopAutoRefresh();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Replays a refresh that was missed while paused; it is posted, so it runs after onResume
        // returns.
        if (refreshPending) {
            refreshPending = false;
            handler.post(refreshRunnable);
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SHOWING_WELCOME_MESSAGE, showingWelcomeMessage);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // Restored before loading, so a dialog that was already open is not opened again.
            showingWelcomeMessage = savedInstanceState.getBoolean(SHOWING_WELCOME_MESSAGE);
        }

        PatientContext patientContext = getPatientContext();
        IPEOrganization org = null;
        if (patientContext != null) {
            org = patientContext.getOrganization();
        }

        // The background color comes from the organization's theme and is left unchanged without
        // an organization.
        if (org != null) {
            view.setBackgroundColor(patientContext.getOrganization().getTheme().getBrandedColor(
                    getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        loadingView = view.findViewById(R.id.mychart_now_loading_view);
        // Stays visible until renderContent or handleServiceError2 hides it.
        loadingView.setVisibility(View.VISIBLE);

        MyChartNowComponentAPI api = getMyChartNowApi();
        final IPEOrganization finalOrg = org;
        // org is copied into the final finalOrg so the success lambda can capture it; success goes
        // on to loadOnboardingVideo, failure goes to handleServiceError2.
        api.loadNowInfo(true, patientContext,
                nowInfo -> MyChartNowFragment.this.loadOnboardingVideo(finalOrg, api, nowInfo),
                wsException -> MyChartNowFragment.this.handleServiceError2(wsException));
        api.setRefreshEnabled(true);
    }

    //endregion

    //region  AutoRefreshOwner

    @Override
    public void registerAutoRefresh(@NonNull IMyChartNowComponentAPI.AutoRefreshWidgette autoRefreshWidgette) {
        // Only the change from 0 to 1 schedules the loop, so later widgets join the running loop
        // instead of adding parallel posts. Registering the same widget twice puts it in the list
        // twice.
        autoRefreshWidgets.add(autoRefreshWidgette);
        if (autoRefreshWidgets.size() == 1) {
            handler.postDelayed(refreshRunnable, AUTO_REFRESH_DELAY);
        }
    }

    //endregion
}
