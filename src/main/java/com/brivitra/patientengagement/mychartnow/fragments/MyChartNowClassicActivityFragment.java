/*
 * Shows the current encounter's activity features as a grid of buttons under an optional header,
 * and launches the feature a user taps. The patient, encounter, feature list and header label all
 * travel in the fragment arguments, and every getter reads them back from there, so the arguments
 * hold the shared state. While the view exists, two broadcast receivers are registered. A badge
 * invalidation for this encounter fetches that feature's count, writes the updated list back into
 * the arguments and rebuilds the grid, while a patient alert invalidation just rebuilds it. A tap
 * opens a deep link, opens a streaming link after an auth check, or hands a new fragment to the
 * component host.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.SmartGridLayout;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.MyChartNowWebServices;
import com.brivitra.patientengagement.mychartnow.models.BadgeCountResponse;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.utilities.SwankAuthService;
import com.brivitra.patientengagement.mychartnow.utilities.WebSessionLauncher;

import java.util.ArrayList;
import java.util.Optional;

/**
 * This class is meant to display patient activities in the current encounter
 */
public class MyChartNowClassicActivityFragment extends Fragment {
    /**
     * Argument keys; KEY_ACTIVITIES is also rewritten after a badge count arrives, so the list
     * stored under it is the one every later rebuild reads.
     */
    private static final String KEY_ACTIVITIES = ".mychartnow.MyChartNowClassicActivityFragment.KEY_ACTIVITIES";
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.MyChartNowClassicActivityFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.MyChartNowClassicActivityFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITY_HEADER_LABEL = ".mychartnow.MyChartNowClassicActivityFragment.KEY_ACTIVITY_HEADER_LABEL";

    /**
     * Set once in onCreateView; every populateActivities call empties it and fills it again.
     */
    private SmartGridLayout activityGrid;

    /**
     * Acts only when both the activity descriptor and encounter extras are present, and only when
     * the broadcast names the same encounter as this fragment's arguments, so invalidations for
     * other encounters are ignored.
     */
    private final BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // badge count invalidation, get the appropriate feature and request the badge count
            if (intent.hasExtra("IMyChartNowComponentAPI#EXTRA_BADGE_INVALIDATED_ACTIVITY") &&
                    intent.hasExtra("IMyChartNowComponentAPI#EXTRA_BADGE_INVALIDATED_ENCOUNTER_CONTEXT")) {

                EncounterContext encounterContext = intent.getParcelableExtra("IMyChartNowComponentAPI#EXTRA_BADGE_INVALIDATED_ENCOUNTER_CONTEXT");
                String activityDescriptor = intent.getStringExtra("IMyChartNowComponentAPI#EXTRA_BADGE_INVALIDATED_ACTIVITY");

                if (encounterContext.isSameEncounter(getEncounterContext())) {
                    requestBadgeCount(activityDescriptor);
                }
            }
        }
    };

    /**
     * The intent's extras are not read: any patient alert invalidation rebuilds the whole grid
     * from the current arguments, which does nothing once the view is gone.
     */
    private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Selected patient alert invalidation
            refreshActivities();
        }
    };

    // region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it; the header, grid width and receivers are
        // set up here, and the buttons are added later in onViewCreated.
        View view = inflater.inflate(R.layout.wp_mychart_now_classic_activity_fragment, container, false);

        CharSequence activityHeaderLabel = getHeaderLabel();
        MyChartTextView header = view.findViewById(R.id.wp_mychart_now_activities_header);

        if(activityHeaderLabel != null && !StringUtils.isNullOrEmpty(activityHeaderLabel)) {
            // Uppercases only when the boolean resource says the layout is left-to-right; in a
            // right-to-left layout, or with no context, the label stays as given, e.g. "Care Team"
            // becomes "CARE TEAM" only in the left-to-right case.
            if(getContext() != null && getContext().getResources() != null && !getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)) {
                activityHeaderLabel = activityHeaderLabel.toString().toUpperCase();
            }

            header.setText(activityHeaderLabel);
            header.setVisibility(View.VISIBLE);
        } else {
            // A null or empty label removes the header from the layout instead of leaving a blank
            // row.
            header.setVisibility(View.GONE);
        }

        activityGrid = view.findViewById(R.id.wp_mychart_now_activity_grid);
        // The dimension resource is in pixels and is rounded to a whole number, e.g. 96.6 becomes
        // 97.
        activityGrid.setItemWidth(Math.round(getResources().getDimension(R.dimen.wp_main_pt_activity_item_width)));
        // Registration happens once per view and pairs with the unregister in onDestroyView; both
        // are skipped when there is no context.
        Optional.ofNullable(getContext()).ifPresent(c -> registerReceivers(c));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Buttons are built only after onCreateView has returned the root, because
        // populateActivities may hide that root when no feature qualifies.
        populateActivities(view);
    }

    @Override
    public void onDestroyView() {
        // Unregistering before the view is torn down stops broadcasts from reaching
        // requestBadgeCount and refreshActivities for a view that no longer exists.
        Optional.ofNullable(getContext()).ifPresent(c -> unregisterReceivers(c));
        super.onDestroyView();
    }

    // endregion

    /**
     * Instantiate the bundle for initial state
     * @param tabData the activities to display
     * @param header the header text shown above the activities
     * @return the newly instantiated fragment
     */
    public static Fragment newInstance(PatientContext patientContext, EncounterContext encounterContext, ArrayList<Feature> tabData, CharSequence header) {
        // All state goes into the arguments so it is there again when the fragment is recreated; a
        // null header is allowed and hides the header row.
        Fragment fragment = new MyChartNowClassicActivityFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        bundle.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        bundle.putParcelableArrayList(KEY_ACTIVITIES, tabData);
        bundle.putCharSequence(KEY_ACTIVITY_HEADER_LABEL, header);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Null when there are no arguments or no header key, which onCreateView treats the same as an
     * empty label.
     */
    private CharSequence getHeaderLabel() {
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITY_HEADER_LABEL)) {
            return getArguments().getCharSequence(KEY_ACTIVITY_HEADER_LABEL);
        } else {
            return null;
        }
    }

    /**
     * Register for events
     * @param context the host context to register for broadcasts
     */
    private void registerReceivers(Context context) {
        // The badge receiver filters further on extras and encounter; the alert receiver reacts to
        // every broadcast of its action.
        BroadcastManager.registerReceiverForAction(context, badgeReceiver,
                "com.brivitra.patientengagement.mychartnow.broadcast.IMyChartNowComponentAPI#ACTION_BADGE_INVALIDATED");
        BroadcastManager.registerReceiverForAction(context, alertReceiver,
                "com.brivitra.patientengagement.mychartnow.broadcast.IMyChartNowComponentAPI#ACTION_PATIENT_ALERT_INVALIDATED");
    }

    /**
     * Unregister from events
     * @param context the host context to unregister from receiving broadcasts
     */
    private void unregisterReceivers(Context context) {
        BroadcastManager.unregisterReceiver(context, badgeReceiver);
        BroadcastManager.unregisterReceiver(context, alertReceiver);
    }

    /**
     * Gets the activities packaged as parcelable for the fragment
     * @return the activities to display
     */
    private ArrayList<Feature> getActivities() {
        // Null when no list was supplied, in which case requestBadgeCount does nothing and
        // populateActivities adds no buttons and hides the view.
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITIES)) {
            return getArguments().getParcelableArrayList(KEY_ACTIVITIES);
        }

        return null;
    }

    /**
     * Get the patient context
     * @return the patient context
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        } else {
            return null;
        }
    }

    /**
     * Get the current encounter for the patient
     * @return the encounter context
     */
    private EncounterContext getEncounterContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        } else {
            return null;
        }
    }

    /**
     * This will request the badge count for the given feature and populate the badge with the given web service call
     * @param activityDescriptor the activity to request the badge for
     */
    private void requestBadgeCount(final String activityDescriptor) {
        // Finds the first feature whose type maps to the broadcast descriptor, ignoring case (so
        // "abc" matches "ABC"), and stops there. If that feature has no badge support, or the
        // encounter context or encounter is missing, it returns without a request; otherwise it
        // makes one web service call.
        final ArrayList<Feature> activities = getActivities();

        if (activities != null) {
            for(final Feature feature : activities) {

                String featureActivityDescriptor = MyChartNowFeatureType.getFeatureActivityDescriptor(feature.getFeatureType());

                if (activityDescriptor.equalsIgnoreCase(featureActivityDescriptor)) {
                    if (!feature.supportsBadgeCount()) {
                        // do not request badge counts for features that should not have them
                        return;
                    }

                    EncounterContext encounterContext = getEncounterContext();

                    if (encounterContext == null) {
                        return;
                    }

                    IPEEncounter encounter = encounterContext.getEncounter();

                    if (encounter == null) {
                        return;
                    }

                    MyChartNowWebServices webServices = MyChartNowWebServices.getInstance();

                    // The request is keyed by the matched feature's own descriptor and both
                    // identifiers of the encounter.
                    IWebService webService = webServices.getActivityBadgeCount(featureActivityDescriptor,
                            encounterContext, encounter.getIdentifier(), encounter.getUniqueIdentifier());

                    webService.setCompleteListener(new OnWebServiceCompleteListener<BadgeCountResponse>() {
                        @Override
                        public void onWebServiceComplete(BadgeCountResponse result) {
                            // The count is set on the feature object in the local list, then that
                            // list is put back into the arguments so the rebuild and any later
                            // getActivities call see the new count.
                            feature.setBadgeCount(result.getCount());

                            if (getArguments() != null) {
                                getArguments().putParcelableArrayList(KEY_ACTIVITIES, activities);
                            }

                            refreshActivities();
                        }
                    });

                    // The break ends the scan after the first match, so each broadcast requests at
                    // most one badge count.
                    webService.run();
                    break;
                }
            }
        }
    }

    /**
     * Create a feature button for the specified feature.
     * @param layoutInflater a layout inflater that can inflate the view for the activity button
     * @param feature the feature to populate the button for
     * @return a populated view for the button
     */
    private View createFeatureButton(LayoutInflater layoutInflater, Feature feature) {
        // Inflated against the grid for its layout parameters but not attached; the caller adds
        // it. With no image URL the icon is the feature's resource; otherwise ImageLoader fetches
        // it and falls back to the resource on failure. All icon work is skipped when there is no
        // context.
        View view = layoutInflater.inflate(R.layout.wp_mychart_now_classic_activity_button, activityGrid, false);
        final ImageView iconView = view.findViewById(R.id.MainMenuButton_Image);
        TextView badgeTextView = view.findViewById(R.id.MainMenuButton_Badge);
        TextView labelTextView = (MyChartTextView)view.findViewById(R.id.MainMenuButton_Text);

        Context context = getContext();

        String label = feature.getLabel(context, null);

        if (context != null) {
            if((StringUtils.isNullOrEmpty(feature.getImageURL()))) {
                // if no image URL is provided, use the resource provided.
                iconView.setImageDrawable(feature.getIcon(getContext()));
            } else {
                // if an image URL is provided, try to access this as a URL.
                ImageLoader.loadImage(context, feature, new IImageLoaderListener() {
                    @Override
                    public void onImageLoadFailed(IImageDataSource source) {
                        // if there is a failure, fall back to the resource provided
                        if (getContext() != null) {
                            // The callback may run after the fragment has lost its context, so the
                            // context is checked again before reading the resource icon.
                            iconView.setImageDrawable(feature.getIcon(getContext()));
                        }
                    }

                    @Override
                    public void onImageLoaded(BitmapDrawable image, IImageDataSource source) {
                        iconView.setImageDrawable(image);
                    }
                });
            }
        }

        labelTextView.setText(label);

        // The count is read for this fragment's encounter, e.g. 3 shows "3" and sets the
        // accessibility text from the formatted string with the label and "3", while 0 or less
        // hides the badge and uses the bare label.
        int badgeCount = feature.getBadgeCount(getEncounterContext());
        if (badgeCount > 0) {
            badgeTextView.setText(String.valueOf(badgeCount));
            badgeTextView.setVisibility(View.VISIBLE);
        } else {
            badgeTextView.setText("");
            badgeTextView.setVisibility(View.GONE);
        }

        // Make the button label more accessible by including any badge count
        if (getContext() != null && badgeCount > 0) {
            view.setContentDescription(getContext().getString(R.string.wp_now_activity_button_acc_label_classic, label, String.valueOf(badgeCount)));
        } else {
            view.setContentDescription(label);
        }

        return view;
    }

    /**
     * Rebuilds the grid from scratch: all buttons are removed, then one is added for each feature
     * whose type has security for this encounter and that should display. The root view is hidden
     * when no button was added, which includes a null list or grid.
     */
    private void populateActivities(View view) {
        ArrayList<Feature> activities = getActivities();
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();
        boolean anyActivitiesAdded = false;

        if (patientContext == null || encounterContext == null) {
            return; // can't build the menu without essential information
        }

        if (activities != null && activityGrid != null) {
            activityGrid.removeAllViews();

            // Inflated views here are themed from the hosting activity.
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            for (final Feature feature : activities) {
                if (feature.getFeatureType().hasSecurityForEncounter(encounterContext) && feature.shouldDisplay()) {
                    View button = createFeatureButton(layoutInflater, feature);
                    // Each listener captures its own feature; a later rebuild replaces both the
                    // buttons and their listeners.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchFeature(feature);
                        }
                    });

                    activityGrid.addView(button);
                    anyActivitiesAdded = true;
                }
            }
        }

        if (!anyActivitiesAdded) {
            // leave no empty header if no activities
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refresh the activities display so that badge counts are reflected
     */
    private void refreshActivities() {
        // getView is null before the view exists and after it is destroyed, so late badge results
        // and broadcasts are dropped then.
        View view = getView();

        if (view != null) {
            populateActivities(view);
        }
    }

    /**
     * Navigate to the specified content based on the fragment type that needs to be launched
     * @param feature the feature to launch
     */
    private void launchFeature(Feature feature) {
        // Does nothing unless patient, encounter and host context are all present. Custom and
        // Swank types need a patient and show a generic error toast without one. Every other type
        // builds a fragment and opens it as a new workflow.
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();
        Context hostContext = getContext();

        if (patientContext == null || encounterContext== null || hostContext == null) {
            return;
        }

        if (feature.getFeatureType() == MyChartNowFeatureType.Custom) {
            if (patientContext.getPatient() != null) {
                WebSessionLauncher.openDeepLink(getContext(), patientContext.getPatient(), feature.getCustomLink());
            } else {
                showServerError();
            }
        } else if (feature.getFeatureType() == MyChartNowFeatureType.Swank) {
            // A streaming (Swank) feature opens its link as the bedside page's other form does
            // (MyChartNowActivityFragment.launchFeature): once the streaming service accepts the
            // link's auth id, when it carries one.
            if (patientContext.getPatient() != null) {
                launchSwankFeature(hostContext, patientContext, feature);
            } else {
                showServerError();
            }
        } else {
            Fragment fragment = feature.getFeatureType().getLaunchFragment(patientContext, encounterContext,
                    hostContext, feature.getLabel(hostContext, patientContext));

            if (fragment != null) {
                // The parent fragment takes priority over the hosting activity; if neither is a
                // host, or no fragment was built, the tap has no effect.
                if (getParentFragment() instanceof IComponentHost) {
                    ((IComponentHost) getParentFragment()).navigateTo(fragment, NavigationType.NEW_WORKFLOW);
                } else if (getContext() instanceof IComponentHost) {
                    ((IComponentHost) getContext()).navigateTo(fragment, NavigationType.NEW_WORKFLOW);
                }
            }
        }
    }

    private void launchSwankFeature(Context context, PatientContext patientContext, Feature feature) {
        // The first element of the pair is the link to open and the second is the auth id; a null
        // or empty auth id opens the link at once with no auth request.
        kotlin.Pair<String, String> swankLink = SwankAuthService.stripSwankAuthId(feature.getDeepLink());
        if (StringUtils.isNullOrEmpty(swankLink.getSecond())) {
            WebSessionLauncher.openDeepLink(context, patientContext.getPatient(), swankLink.getFirst());
            return;
        }
        // The message is formatted up front so the failure response and the error callback show
        // the same text.
        String message = context.getString(R.string.swankValidationErrorMessage, feature.getLabel(context, patientContext));
        // A success result opens the stripped link; a non-success response and the error callback
        // both show the alert instead.
        SwankAuthService.createAuthRequest(swankLink.getSecond(), response -> {
            if (response.isSuccessResult()) {
                WebSessionLauncher.openDeepLink(context, patientContext.getPatient(), swankLink.getFirst());
            } else {
                showErrorAlert(message);
            }
        }, e -> showErrorAlert(message)).run();
    }

    /**
     * Shows nothing when there is no current theme or no context; otherwise the alert has an empty
     * title, the given message and an OK button, and is shown through the parent fragment manager.
     */
    private void showErrorAlert(String message) {
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null && getContext() != null) {
            AlertUtil.AlertDialogFragment alert = AlertUtil.makeAlert(getContext(), theme, "", message, true);
            alert.setOkButton(getContext(), null);
            alert.show(getParentFragmentManager(), null);
        }
    }

    /**
     * Show a generic server error to the user
     */
    private void showServerError() {
        // Without a context no toast can be made, so the error is silently dropped.
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }
}
