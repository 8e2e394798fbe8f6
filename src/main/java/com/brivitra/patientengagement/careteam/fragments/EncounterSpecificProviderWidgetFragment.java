/*
 * Shows one row of care-team providers for an encounter, with only as many items as fit across the
 * container's width. onCreateView fixes the container height from a measured sample item. It also
 * installs a layout listener that recomputes visibleCount whenever the width changes.
 * onViewCreated then calls loadProviders, which gets LiveData from an activity-scoped view model
 * and observes it; each new ProviderFilterState goes through onChanged to showProviders, which
 * builds items in populateProviders and switches the empty, loading and view-all views, while
 * failures reach onLoadError. Tapping an item or view-all navigates through the component host,
 * picking a web-based or native screen by whether the organization supports the bedside care team
 * feature.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.brivitra.patientengagement.careteam.CareTeamComponentAPI;
import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.CareTeamViewModel;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider2018;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.models.ProviderFilterState;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;

/**
 * Displays a set of Encounter-Specific Care Team Providers
 */
public class EncounterSpecificProviderWidgetFragment extends Fragment implements Observer<ProviderFilterState>, CareTeamViewModel.CareTeamListener {
    /**
     * Argument keys written by newInstance and read back in onCreate, so both sides must use the
     * same constants.
     */
    private final static String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.EncounterSpecificProviderWidgetFragment.KEY_ENCOUNTER_CONTEXT";
    private final static String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.careteam.fragments.EncounterSpecificProviderWidgetFragment.KEY_ACTIVITY_TITLE";

    private EncounterContext encounterContext;
    private LinearLayout providerContainer;
    private MyChartTextView emptyText;
    private View viewAllView, errorView, loadingView;
    /**
     * Number of items that fit in one row. It stays 0 until the layout listener first sees a width
     * change, and populateProviders draws nothing while it is 0.
     */
    private int visibleCount;
    /**
     * Kept as a field so the layout listener can redraw from the latest value when visibleCount
     * changes after data has arrived.
     */
    private LiveData<ProviderFilterState> providerListLiveData;
    private String activityTitle;
    /**
     * Checked in both click handlers to choose between web view screens and the native fragments.
     */
    private static final SupportedFeature bedsideCareFeature = SupportedFeature.MO_BEDSIDE_CARE_TEAM;

    /**
     * Constructs a new instance of the EncounterSpecificProviderWidgetFragment
     * @param encounterContext The selected encounter
     * @param activityTitle The title to display for the Encounter Provider List
     * @return The constructed EncounterSpecificProviderWidgetFragment
     */
    public static EncounterSpecificProviderWidgetFragment newInstance(EncounterContext encounterContext, String activityTitle) {
        EncounterSpecificProviderWidgetFragment fragment = new EncounterSpecificProviderWidgetFragment();

        // Values go into the arguments bundle rather than fields so they are kept when the system
        // recreates the fragment; onCreate reads them.
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        arguments.putString(KEY_ACTIVITY_TITLE, activityTitle);

        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Gets the parent fragment's component host. Attempts to pull from parent fragment if available, else
     * pull from the Activity that this fragment is in.
     * @return the parent fragment's component host
     */
    private IComponentHost getComponentHost() {
        // The parent fragment is preferred over the hosting context. The method returns null when
        // neither implements IComponentHost, and its callers in this class check for that before
        // navigating or handling errors.
        if (getParentFragment() instanceof IComponentHost){
            return (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        } else {
            return null;
        }
    }
    /**
     * Builds one item view for each of the first visibleCount providers; for example, visibleCount
     * 3 with 5 providers gives 3 items, and 2 providers give 2. Views are created now but attached
     * later in a posted runnable, which swaps the container's contents in one pass. Nothing
     * happens while the container is missing or visibleCount is still 0; the layout listener
     * redraws once a width is known.
     */
    private void populateProviders(ArrayList<EncounterSpecificListableProvider> providers) {

        if (providerContainer != null && visibleCount != 0) {
            //Generate list of providers and animation data (stagger providers and fade into view)
            final ArrayList<View> itemViews = new ArrayList<>();
            for (int i = 0; i < visibleCount && i < providers.size(); i++) {
                final EncounterSpecificListableProvider provider = providers.get(i);
                View encounterProviderItem = LayoutInflater.from(providerContainer.getContext())
                                                                .inflate(R.layout.wp_careteam_widget_encounter_provider_item, providerContainer, false);

                ProviderImageView imageView = encounterProviderItem.findViewById(R.id.wp_careteam_widget_encounter_provider_item_image);
                // The portrait uses the provider's own tint. For featured providers, color is then
                // replaced by the theme tint when a theme exists, and that value colors only the
                // pin badge.
                int color = provider.getTintColor(imageView.getContext());
                imageView.loadPortraitWithColor(provider, provider.getName(), encounterContext, color, 2);
                ImageView encounterProviderStarImageView = encounterProviderItem.findViewById(R.id.wp_careteam_widget_encounter_provider_item_icon);
                // INVISIBLE rather than GONE keeps the badge's layout space, so featured and
                // non-featured items get the same size.
                encounterProviderStarImageView.setVisibility(View.INVISIBLE);
                if (provider.isFeatured()) {
                    IPETheme currentTheme = ContextProvider.getCurrentTheme();
                    if (currentTheme != null) {
                        color = currentTheme.getBrandedColor(imageView.getContext(), IPETheme.BrandedColor.TINT_COLOR);
                    }
                    Bitmap backgroundBitmap = BitmapFactory.decodeResource(encounterProviderStarImageView.getResources(), R.drawable.wp_careteam_featured_provider_pin);
                    // Wraps the pin image in a circular drawable filled with the chosen color,
                    // with the white color resource as its second color.
                    CircularBitmapDrawable circularBitmapDrawable = new CircularBitmapDrawable(encounterProviderStarImageView.getContext(), backgroundBitmap, ' ', color, encounterProviderStarImageView.getResources().getColor(R.color.wp_White), 2f);
                    encounterProviderStarImageView.setImageDrawable(circularBitmapDrawable);
                    encounterProviderStarImageView.setVisibility(View.VISIBLE);
                }
                MyChartTextView providerName = encounterProviderItem.findViewById(R.id.wp_careteam_widget_encounter_provider_item_name);
                providerName.setText(provider.getName());
                MyChartTextView providerRole = encounterProviderItem.findViewById(R.id.wp_careteam_widget_encounter_provider_item_role);
                providerRole.setText(provider.getRoleText(providerRole.getContext()));
                // For accessibility, also use the role text as the content description
                providerRole.setContentDescription(provider.getRoleText(providerRole.getContext()));

                encounterProviderItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap does nothing unless the encounter, host and organization are all
                        // present. With the bedside feature it opens a web bio screen by provider
                        // ID and name. Otherwise it opens the native detail fragment, built from
                        // full bio details for the 2018 provider subtype and from ID and name for
                        // others. Both open as information popovers, and a null fragment is
                        // skipped.
                        if (encounterContext != null && getComponentHost() != null && encounterContext.getOrganization() != null) {
                            IComponentHost componentHost = getComponentHost();
                            if (encounterContext.getOrganization().isFeatureAvailable(bedsideCareFeature)) {
                                CareTeamComponentAPI careTeamComponentAPI = new CareTeamComponentAPI();
                                MyChartWebViewFragment fragment = careTeamComponentAPI.createProviderBioFragment(encounterContext, provider.getProviderID(), provider.getName());
                                if (fragment != null) {
                                    componentHost.navigateTo(fragment, NavigationType.INFORMATION_POPOVER);
                                }
                            } else {
                                EncounterProviderDetailFragment fragment;
                                if (provider instanceof EncounterSpecificListableProvider2018) {
                                    fragment = EncounterProviderDetailFragment.newBioDetailInstance(encounterContext, new EncounterSpecificProviderBioDetails((EncounterSpecificListableProvider2018) provider), provider.isFeatured());
                                } else {
                                    fragment = EncounterProviderDetailFragment.newInstance(encounterContext, provider.getProviderID(), provider.getName(), provider.isFeatured());
                                }
                                if (fragment != null) {
                                    componentHost.navigateTo(fragment, NavigationType.INFORMATION_POPOVER);
                                }
                            }
                        }
                    }
                });

                //Each provider item should appear with a small delay (stagger) and fade into view
                Animation animation = AnimationUtils.loadAnimation(getContext(),R.anim.wp_appear);
                // Each item fades in over 400 ms, starting 50 ms later per index: item 0 at 0 ms,
                // item 2 at 100 ms.
                animation.setDuration(400L);
                animation.setStartOffset(i * 50);
                encounterProviderItem.setAnimation(animation);

                itemViews.add(encounterProviderItem);
            }

            // Clear the container and add all new views
            providerContainer.post(new Runnable() {
                @Override
                public void run() {
                    // Runs from the container's message queue. Old children are removed before the
                    // new ones are added, so a redraw after a width change replaces the row
                    // instead of appending to it.
                    if (providerContainer.getChildCount() > 0) {
                        providerContainer.removeAllViews();
                    }
                    for (View view : itemViews) {
                        providerContainer.addView(view);
                    }
                }
            });

            //Animate View All appearance
            if(viewAllView != null){
                // The view-all link starts after the last item; with 3 items its offset is 150 ms.
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear);
                animation.setDuration(400L);
                animation.setStartOffset(itemViews.size() * 50);
                viewAllView.setAnimation(animation);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both keys must be present. If the title is missing, the encounter is not read either, so
        // encounterContext stays null, loadProviders does nothing and taps are ignored.
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            if (getArguments().containsKey(KEY_ACTIVITY_TITLE)) {
                encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
                activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_careteam_widget_encounter_fragment, container, false);

        providerContainer = root.findViewById(R.id.wp_careteam_widget_encounter_linearlayout);
        viewAllView = root.findViewById(R.id.wp_careteam_widget_encounter_viewall_view);
        loadingView = root.findViewById(R.id.wp_careteam_widget_encounter_loadingview);
        errorView = root.findViewById(R.id.wp_careteam_widget_encounter_errortext);
        emptyText = root.findViewById(R.id.wp_careteam_widget_encounter_list_empty_text);

        if (providerContainer != null) {
            //Styling the linear layout to be large enough to
            //display the maximum number of Encounter Provider Items possible.
            final double margin;

            // The sample item is inflated only to be measured with unspecified specs, which gives
            // its natural height; it is never added to the container.
            View tmpItemView = LayoutInflater.from(providerContainer.getContext()).inflate(R.layout.wp_careteam_widget_encounter_provider_item, providerContainer, false);
            tmpItemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            final int itemHeight = tmpItemView.getMeasuredHeight();
            margin = getResources().getDimension(R.dimen.wp_general_margin_half) * 2;
            // The height is one item plus twice the doubled half-margin. For example, a 100 px
            // item with an 8 px half-margin gives margin 16 and height 100 + 32 = 132.
            int containerHeight = itemHeight + (int) Math.ceil(2 * margin);
            ViewGroup.LayoutParams params = providerContainer.getLayoutParams();
            params.height = containerHeight;
            providerContainer.setLayoutParams(params);


            //Calculate the number of Encounter Provider Items to display based on the width
            providerContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int oldWidth = oldRight - oldLeft;
                    int newWidth = right - left;
                    // Only width changes recompute the count; moves or height-only changes are
                    // ignored.
                    if (newWidth != oldWidth) {
                        int oldVisibleCount = visibleCount;
                        // One margin is reserved, then each slot is treated as item height plus
                        // one margin. Width 600, item 100 and margin 16 give (600 - 16) / 116 =
                        // 5.03, so 5 items. Math.max keeps at least 1 on narrow widths. A redraw
                        // happens only when the count changed and data is already loaded.
                        visibleCount = Math.max(1, (int) ((newWidth - margin) / (itemHeight + margin)));
                        if (oldVisibleCount != visibleCount && providerListLiveData != null) {
                            ProviderFilterState filterState = providerListLiveData.getValue();
                            if (filterState != null) {
                                populateProviders(filterState.getProviders());
                            }
                        }
                    }
                }
            });
        }

        if(viewAllView != null){
            if (this.encounterContext != null) {
                if (encounterContext.getOrganization() != null) {
                    // Tints the view-all icon with the organization's branded color; this is
                    // skipped when there is no encounter or organization.
                    int tintColor = encounterContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
                    ImageView viewAllImageView = root.findViewById(R.id.wp_careteam_widget_encounter_viewall_icon);
                    viewAllImageView.setColorFilter(tintColor);
                }
            }

            viewAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same guards as item taps. The bedside feature opens the web bedside
                    // list; otherwise the native ProviderListFragment opens. Both start a new
                    // workflow and receive the activity title.
                    if (encounterContext != null && getComponentHost() != null && encounterContext.getOrganization() != null) {
                        IComponentHost componentHost = getComponentHost();
                        if (encounterContext.getOrganization().isFeatureAvailable(bedsideCareFeature)) {
                            CareTeamComponentAPI careTeamComponentAPI = new CareTeamComponentAPI();
                            MyChartWebViewFragment fragment = careTeamComponentAPI.createBedsideListFragment(encounterContext, activityTitle, true);
                            if (fragment != null) {
                                componentHost.navigateTo(fragment, NavigationType.NEW_WORKFLOW);
                            }
                        } else {
                            ProviderListFragment fragment = ProviderListFragment.newInstance(encounterContext, true, activityTitle);
                            componentHost.navigateTo(fragment, NavigationType.NEW_WORKFLOW);
                        }
                    }
                }
            });
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only after the views exist, so the visibility calls have targets and
        // getViewLifecycleOwner is available for observing.
        loadProviders();
    }

    /***
     * Uses a view model to load the providers for the encounter
     */
    private void loadProviders(){
        // Needs an attached activity and context. It resets to a loading state by hiding view-all,
        // error and empty text before the request.
        if (getActivity() != null && getContext() != null) {
            if (encounterContext != null) {
                if (viewAllView != null) {
                    viewAllView.setVisibility(View.GONE);
                }
                if (errorView != null) {
                    errorView.setVisibility(View.GONE);
                }
                if (emptyText != null) {
                    emptyText.setVisibility(View.GONE);
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }

                // The view model is scoped to the activity, so it is shared with other fragments
                // there and outlives this fragment's view. Passing this as the listener routes
                // load failures to onLoadError.
                final CareTeamViewModel careTeamViewModel = new ViewModelProvider(getActivity()).get(CareTeamViewModel.class);
                providerListLiveData = careTeamViewModel.loadEncounterProviders(getContext(), encounterContext, this);
                // A value the LiveData already holds is shown at once; later updates arrive
                // through onChanged, tied to the view's lifecycle.
                if (providerListLiveData.getValue() != null) {
                    showProviders(providerListLiveData.getValue());
                }
                providerListLiveData.observe(getViewLifecycleOwner(), this);
            }
        }
    }

    /**
     * A null state is treated as an unknown web-service error. Otherwise it draws the items and
     * shows the empty text when there are no providers. It then reveals view-all and hides loading
     * on every non-null result.
     */
    public void showProviders(ProviderFilterState providerFilterState) {
        if (providerFilterState == null) {
            onLoadError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError, getClass().getName()));
            return;
        }

        populateProviders(providerFilterState.getProviders());
        if (emptyText != null && providerFilterState.hasProviders()) {
            emptyText.setVisibility(View.GONE);
        } else if (emptyText != null) {
            emptyText.setVisibility(View.VISIBLE);
            // Encounter type "2" uses the emergency-specific empty text
            if (encounterContext.getEncounter().getEncounterType().equals("2")) {
                emptyText.setText(getResources().getString(R.string.wp_care_team_encounter_list_empty_emergency));
            } else {
                emptyText.setText(getResources().getString(R.string.wp_care_team_encounter_list_empty));
            }
        }

        if (viewAllView != null) {
            viewAllView.setVisibility(View.VISIBLE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadError(WebServiceFailedException exception) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // The host gets the first chance to handle the error as a session error. The error text
        // appears only when there is no host or the host does not handle it.
        if (getComponentHost() == null || !getComponentHost().handleSessionError(exception)) {
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onChanged(@Nullable ProviderFilterState providerFilterState) {
        // Every LiveData update, including null, goes through showProviders.
        showProviders(providerFilterState);
    }
}
