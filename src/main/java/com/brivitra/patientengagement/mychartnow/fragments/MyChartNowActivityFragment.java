/*
 * Shows a list of tappable feature rows for one patient and encounter. The feature list, patient
 * context, encounter context and header label all come from the fragment arguments that
 * newInstance stores. onViewCreated calls populateActivities, which keeps features that pass the
 * encounter security check and are visible, and builds each row with createActivityButton. A tap
 * goes to launchFeature, which either opens a web deep link (after an auth request when the link
 * carries an auth id) or has a component host navigate to a native fragment. While the view
 * exists, a broadcast receiver refetches a feature's badge count for the same encounter, writes it
 * back into the arguments and rebuilds the rows.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.MyChartNowWebServices;
import com.brivitra.patientengagement.mychartnow.models.BadgeCountResponse;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.utilities.SwankAuthResponse;
import com.brivitra.patientengagement.mychartnow.utilities.WebSessionLauncher;
import com.brivitra.patientengagement.mychartnow.utilities.SwankAuthService;

import java.util.ArrayList;
import java.util.Optional;

public class MyChartNowActivityFragment extends Fragment {
    /**
     * Row container set in onCreateView. Before that it is null, and populateActivities then adds
     * no rows and hides the view.
     */
    private LinearLayout activityList;

    /**
     * Argument keys. Each getter below returns null when the arguments are missing or lack its
     * key.
     */
    private static final String KEY_ACTIVITIES = ".mychartnow.MyChartNowActivityFragment.KEY_ACTIVITIES";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.MyChartNowActivityFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.MyChartNowActivityFragment.KEY_PATIENT_CONTEXT";

    private static final String KEY_ACTIVITY_HEADER_LABEL = ".mychartnow.MyChartNowActivityFragment.KEY_ACTIVITY_HEADER_LABEL";

    /**
     * Inflates one row without attaching it, because populateActivities adds it, and fills the
     * title, icon, badge dot, typeface, content description and spacer from the feature and the
     * stored contexts.
     */
    private View createActivityButton(LayoutInflater inflater, final Feature feature, boolean isLastActivity) {
        View activityButton = inflater.inflate(R.layout.wp_mychart_now_activity_button, activityList, false);

        final TextView buttonTitle = activityButton.findViewById(R.id.wp_now_activity_button_title);
        final ImageView buttonImage = activityButton.findViewById(R.id.wp_now_activity_button_image);

        ImageView buttonBadge = activityButton.findViewById(R.id.wp_now_activity_button_badge);
        View spacer = activityButton.findViewById(R.id.wp_now_activity_button_spacer);

        Context context = getContext();
        final String activityName = feature.getDisplayName(context, getPatientContext());

        buttonTitle.setText(activityName);

        if (context != null) {
            // With no image URL the feature's bundled icon is set at once. Otherwise the remote
            // image is loaded, and the bundled icon is the fallback if loading fails. Both paths
            // tint the result with the patient colour.
            if (StringUtils.isNullOrWhiteSpace(feature.getImageURL())) {
                loadFeatureIcon(feature, buttonImage, context);
            } else {
                ImageLoader.loadImage(context, feature, new IImageLoaderListener() {
                    @Override
                    public void onImageLoaded(BitmapDrawable image, IImageDataSource dataSource) {
                        buttonImage.setImageDrawable(image);
                        tintWithPatientColor(buttonImage);
                    }

                    @Override
                    public void onImageLoadFailed(IImageDataSource dataSource) {
                        // The load finishes asynchronously, so the fragment may have lost its
                        // context by then; in that case the fallback icon is skipped.
                        if (getContext() != null) {
                            loadFeatureIcon(feature, buttonImage, getContext());
                        }
                    }
                });
            }
        }

        IPETheme theme = ContextProvider.getCurrentTheme();

        // Without a current theme the dot keeps its drawable's own colour.
        if (theme != null) {
            UiUtil.tintDrawable(buttonBadge.getDrawable(), theme.getBrandedColor(getContext(), IPETheme.BrandedColor.UNREAD_INDICATOR_DOT_COLOR));
        }

        // The count is read per encounter, so the same feature can show different badges for
        // different encounters.
        int activityBadgeCount = feature.getBadgeCount(getEncounterContext());

        if (activityBadgeCount > 0) {
            buttonBadge.setVisibility(View.VISIBLE);
        } else {
            buttonBadge.setVisibility(View.GONE);
        }

        // Example: a count of 3 shows the dot and a bold title, and the content description is the
        // unread label formatted with the name. A count of 0 hides the dot, uses normal weight and
        // uses the bare name as the description.
        if (getContext() != null && activityBadgeCount > 0) {
            buttonTitle.setTypeface(buttonTitle.getTypeface(), Typeface.BOLD);
            activityButton.setContentDescription(getContext().getString(R.string.wp_now_activity_button_unread_acc_label, activityName));
        } else {
            buttonTitle.setTypeface(buttonTitle.getTypeface(), Typeface.NORMAL);
            activityButton.setContentDescription(activityName);
        }

        // The flag comes from the loop index over the full feature list; a row for an index other
        // than the last keeps its bottom spacer.
        int spacerVisibility = isLastActivity ? View.GONE : View.VISIBLE;

        spacer.setVisibility(spacerVisibility);

        return activityButton;
    }

    /**
     * Packs every input into the arguments Bundle, so the getters can read them back after the
     * fragment is re-created.
     */
    public static Fragment newInstance(PatientContext patientContext, EncounterContext encounterContext, ArrayList<Feature> activities, CharSequence headerLabel) {
        Fragment fragment = new MyChartNowActivityFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        bundle.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        bundle.putParcelableArrayList(KEY_ACTIVITIES, activities);
        bundle.putCharSequence(KEY_ACTIVITY_HEADER_LABEL, headerLabel);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View activitiesView = inflater.inflate(R.layout.wp_mychart_now_activity_fragment, container, false);

        CharSequence activityHeaderText = getHeaderLabel();

        MyChartTextView activityHeaderTextView = activitiesView.findViewById(R.id.wp_mychart_now_activities_header);

        // The header shows only for non-blank text. When the right-to-left flag resource is false,
        // the label is turned into a plain String, which drops any styling spans it carried.
        if (activityHeaderText != null && !StringUtils.isNullOrWhiteSpace(activityHeaderText)) {
            if (getContext() != null &&
                    getContext().getResources() != null &&
                    !getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)){
                activityHeaderText = activityHeaderText.toString();
            }
            activityHeaderTextView.setText(activityHeaderText);
            activityHeaderTextView.setVisibility(View.VISIBLE);
        } else {
            activityHeaderTextView.setVisibility(View.GONE);
        }

        // Must be set here before onViewCreated runs populateActivities.
        activityList = activitiesView.findViewById(R.id.wp_mychart_now_activity_list);

        // Registered here and unregistered in onDestroyView, so badge broadcasts are handled only
        // while the view exists. Both steps are skipped when there is no context.
        Optional.ofNullable(getContext()).ifPresent(this::registerBadgeReceiver);

        return activitiesView;
    }

    @Override
    public void onDestroyView() {
        Optional.ofNullable(getContext()).ifPresent(this::unregisterBadgeReceiver);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        populateActivities(view);
    }

    /**
     * Returns the list held in the arguments; refreshActivityBadge changes items in it and puts it
     * back under the same key.
     */
    private ArrayList<Feature> getActivities() {
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITIES)) {
            return getArguments().getParcelableArrayList(KEY_ACTIVITIES);
        }

        return null;
    }

    private EncounterContext getEncounterContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }

        return null;
    }

    private CharSequence getHeaderLabel() {
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITY_HEADER_LABEL)) {
            return getArguments().getCharSequence(KEY_ACTIVITY_HEADER_LABEL);
        }

        return null;
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }

        return null;
    }

    /**
     * Clears the container and rebuilds every row from the arguments, so it can be rerun by
     * rebuildActivityList. If either context is missing it returns early and leaves the current
     * rows and visibility as they are.
     */
    private void populateActivities(View activitiesView) {
        ArrayList<Feature> activities = getActivities();
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();

        if (patientContext == null || encounterContext == null) {
            return;
        }

        boolean hasActivities = false;

        if (activities != null && activityList != null) {
            activityList.removeAllViews();
            final LayoutInflater inflater = LayoutInflater.from(getActivity());

            for (int i = 0; i < activities.size(); i++) {
                final Feature feature = activities.get(i);
                // Features are skipped when their type lacks security for this encounter or when
                // they are not visible.
                if (feature.getFeatureType().hasSecurityForEncounter(encounterContext)) {
                    if (feature.isVisible()) {
                        View activityButton = createActivityButton(inflater, feature, i == activities.size() - 1);

                        // Each listener captures its own feature, so a tap launches the feature
                        // that row was built for.
                        activityButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launchFeature(feature);
                            }
                        });

                        hasActivities = true;
                        activityList.addView(activityButton);
                    }
                }
            }
        }

        // The whole fragment view is hidden when no row was added, including when the list or
        // container is null.
        if (!hasActivities) {
            activitiesView.setVisibility(View.GONE);
        } else {
            activitiesView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tints only when the patient context, its patient and a context all exist; otherwise the
     * drawable keeps its own colours.
     */
    private void tintWithPatientColor(ImageView imageView) {
        if (getPatientContext() != null && getPatientContext().getPatient() != null && getContext() != null) {
            int color = getPatientContext().getPatient().getColor(getContext());
            UiUtil.tintDrawable(imageView.getDrawable(), color);
        }
    }

    /**
     * Does nothing without both contexts and a fragment context. Custom and Swank types open web
     * deep links and need a patient, or a toast error is shown. Other types get a native fragment
     * from the feature type.
     */
    private void launchFeature(Feature feature) {
        Fragment componentFragment;
        final PatientContext patientContext = getPatientContext();
        final EncounterContext encounterContext = getEncounterContext();
        Context context = getContext();

        if (patientContext == null || encounterContext == null || context == null) {
            return;
        }

        MyChartNowFeatureType featureType = feature.getFeatureType();
        if (featureType == MyChartNowFeatureType.Custom || featureType == MyChartNowFeatureType.Swank) {
            if (patientContext.getPatient() != null) {
                if (featureType == MyChartNowFeatureType.Swank) {
                    // Copied to a final local so the auth callbacks can capture it.
                    final Context finalContext = context;
                    // The deep link id and the auth id are both taken from stripSwankAuthId's
                    // result.
                    kotlin.Pair<String, String> swankLink = SwankAuthService.stripSwankAuthId(feature.getDeepLink());
                    final String deepLinkId = swankLink.getFirst();
                    String swankAuthId = swankLink.getSecond();
                    // A non-empty auth id means the link opens only after the auth request reports
                    // success. A failed result or a web service failure shows an alert with a
                    // message naming the feature. Without an auth id the stripped link opens at
                    // once.
                    if (!StringUtils.isNullOrEmpty(swankAuthId)) {
                        final String swankValidationErrorMessage = finalContext.getString(R.string.swankValidationErrorMessage, feature.getDisplayName(finalContext, patientContext));
                        // The request is built with its success and failure callbacks and then
                        // started by run().
                        SwankAuthService.createAuthRequest(swankAuthId,
                                        (SwankAuthResponse swankAuthResponse) -> onSwankAuthResponse(finalContext, patientContext, deepLinkId, swankValidationErrorMessage, swankAuthResponse),
                                        (WebServiceFailedException e) -> showWebServiceError(swankValidationErrorMessage, e))
                                .run();
                    } else {
                        WebSessionLauncher.openDeepLink(context, patientContext.getPatient(), deepLinkId);
                    }
                } else {
                    WebSessionLauncher.openDeepLink(context, patientContext.getPatient(), feature.getDeepLink());
                }
            } else {
                showServerError();
            }
        } else {
            //Create launch fragment for native features
            componentFragment = feature.getFeatureType().getLaunchFragment(patientContext, encounterContext, context, feature.getDisplayName(context, patientContext));
            // The fragment goes to the parent fragment when it is an IComponentHost, otherwise to
            // the hosting context. If neither is a host, or the feature type returns no fragment,
            // the tap does nothing.
            if (componentFragment != null) {

                if (getParentFragment() instanceof IComponentHost) {
                    ((IComponentHost) getParentFragment()).navigateTo(componentFragment, feature.getFeatureType().getNavigationType());
                } else if (getContext() instanceof IComponentHost) {
                    ((IComponentHost) getContext()).navigateTo(componentFragment, feature.getFeatureType().getNavigationType());
                }
            }
        }
    }

    /**
     * Used both directly and as the fallback after a failed remote image load.
     */
    private void loadFeatureIcon(Feature feature, ImageView imageView, Context context) {
        imageView.setImageDrawable(feature.getIcon(context));
        tintWithPatientColor(imageView);
    }

    /**
     * Runs when the auth request completes; only a success result opens the deep link.
     */
    private void onSwankAuthResponse(Context context, PatientContext patientContext, String deepLinkId, String swankValidationErrorMessage, SwankAuthResponse swankAuthResponse) {
        if (swankAuthResponse.isSuccessResult()) {
            WebSessionLauncher.openDeepLink(context, patientContext.getPatient(), deepLinkId);
        } else {
            showErrorAlert(swankValidationErrorMessage);
        }
    }

    /**
     * The exception is not inspected, so every failure shows the same message.
     */
    private void showWebServiceError(String errorDialogTitle, WebServiceFailedException exception) {
        showErrorAlert(errorDialogTitle);
    }

    /**
     * Shows a dialog with an empty title and the given message, whose OK button only dismisses it.
     * A context is also required for the dialog to show.
     */
    private void showErrorAlert(String message) {
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null && getContext() != null) {
            AlertUtil.AlertDialogFragment dialogFragmentForGenericAlert = AlertUtil.makeAlert(getContext(), theme, "", message, true);
            dialogFragmentForGenericAlert.setOkButton(getContext(), MyChartNowActivityFragment::ignoreDialogClick);
            dialogFragmentForGenericAlert.show(getParentFragmentManager(), null);
        }
        // If theme is null no alert is shown.
    }

    /**
     * Has the DialogInterface.OnClickListener shape so it can serve as the OK handler by method
     * reference.
     */
    private static void ignoreDialogClick(DialogInterface dialogInterface, int i) {
        //Intentionally a no-op.
    }

    /**
     * Shown when a web-link feature has no patient; skipped when the fragment has no context.
     */
    private void showServerError() {
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Acts only when both extras are present and the broadcast's encounter is the same encounter
     * as this fragment's. The activity extra is a descriptor string that refreshActivityBadge
     * matches against each feature type's descriptor.
     */
    private final BroadcastReceiver badgeInvalidatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("IMyChartNowComponentAPI#EXTRA_BADGE_INVALIDATED_ACTIVITY") &&
                    intent.hasExtra("IMyChartNowComponentAPI#EXTRA_BADGE_INVALIDATED_ENCOUNTER_CONTEXT")) {
                EncounterContext invalidatedEncounterContext = intent.getParcelableExtra("IMyChartNowComponentAPI#EXTRA_BADGE_INVALIDATED_ENCOUNTER_CONTEXT");
                String featureActivityDescriptor = intent.getStringExtra("IMyChartNowComponentAPI#EXTRA_BADGE_INVALIDATED_ACTIVITY");

                if (invalidatedEncounterContext.isSameEncounter(getEncounterContext())) {
                    refreshActivityBadge(featureActivityDescriptor);
                }
            }
        }
    };

    /**
     * Listens only for the badge-invalidated action string.
     */
    private void registerBadgeReceiver(Context context) {
        BroadcastManager.registerReceiverForAction(context, badgeInvalidatedReceiver, "com.brivitra.patientengagement.mychartnow.broadcast.IMyChartNowComponentAPI#ACTION_BADGE_INVALIDATED");
    }

    private void unregisterBadgeReceiver(Context context) {
        BroadcastManager.unregisterReceiver(context, badgeInvalidatedReceiver);
    }

    /**
     * Handles only the first feature whose type descriptor matches, ignoring case, then returns. A
     * non-dynamic feature gets its rows rebuilt at once. A badge count is then fetched for the
     * encounter. On completion the count is set on the feature, the same list is stored back into
     * the arguments so later reads see it, and the rows are rebuilt. A missing encounter context
     * or encounter stops before the request.
     */
    private void refreshActivityBadge(String featureDescriptor) {
        final ArrayList<Feature> activities = getActivities();
        if (activities != null) {
            for (Feature feature : activities) {
                String activityDescriptor = MyChartNowFeatureType.getFeatureActivityDescriptor(feature.getFeatureType());
                if (!featureDescriptor.equalsIgnoreCase(activityDescriptor)) {
                    continue;
                }

                if (!feature.isDynamic()) {
                    rebuildActivityList();
                }

                EncounterContext encounterContext = getEncounterContext();
                if (encounterContext == null) {
                    return;
                }

                IPEEncounter encounter = (getEncounterContext()).getEncounter();
                if (encounter == null) {
                    return;
                }

                IWebService<BadgeCountResponse> request = MyChartNowWebServices.getInstance().getBadgeCount(activityDescriptor, encounterContext, encounter.getIdentifier(), encounter.getUniqueIdentifier());
                request.setCompleteListener(new OnWebServiceCompleteListener<BadgeCountResponse>() {
                    @Override
                    public void onWebServiceComplete(BadgeCountResponse response) {
                        feature.setBadgeCount(response.getBadgeCount());

                        if (getArguments() != null) {
                            getArguments().putParcelableArrayList(KEY_ACTIVITIES, activities);
                        }

                        rebuildActivityList();
                    }
                });

                request.run();

                return;
            }
        }
    }

    /**
     * Does nothing once the view is gone, for example when a badge response arrives after
     * onDestroyView.
     */
    private void rebuildActivityList() {
        View v = getView();
        if (v != null) {
            populateActivities(v);
        }
    }
}
