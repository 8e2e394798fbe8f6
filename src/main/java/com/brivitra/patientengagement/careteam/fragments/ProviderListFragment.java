/*
 * Shows a patient's care team as a list of providers, loaded through an activity-scoped
 * CareTeamViewModel whose LiveData holds a ProviderFilterState: the providers plus the current
 * filter and sort choices. Filter and sort controls appear in one of two places. If the layout has
 * an inline filter bar, they are a sort spinner and inactive/hidden checkboxes; otherwise they are
 * an options-menu submenu. Both paths change the shared filter state and then call refreshList,
 * which pushes the state to the adapter and re-syncs the controls, empty view, loading view and
 * error banner. onCreate reads the arguments and requires a component host, and onCreateView
 * builds the views and the menu provider. onViewCreated attaches a context switcher before binding
 * the view model, because the switcher can flip between the encounter-specific list and the full
 * list. Tapping a provider opens a drill-down screen or a detail dialog, whose callbacks come back
 * here to refresh the list or report errors.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.MenuProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.CareTeamViewModel;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider2018;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.models.ListableProvider;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.careteam.models.ProviderFilterState;
import com.brivitra.patientengagement.careteam.models.ProviderFilterState.ProviderSortOption;
import com.brivitra.patientengagement.careteam.viewadapters.ProviderListAdapter;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.H2GErrorBannerView;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Acts as its own listener for spinner selection, checkbox and row clicks, LiveData changes,
 * view-model and detail-dialog callbacks, the error banner and the context switcher, so each of
 * those paths ends up in the methods below.
 */
public class ProviderListFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, Observer,
        CareTeamViewModel.CareTeamListener, H2GErrorBannerView.IH2GErrorBannerListener, OutpatientProviderDetailFragment.OutpatientProviderDetailListener,
        IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener, IRemoteOrganizationSupport {
    /**
     * Argument keys; onCreate reads the arguments only when all three keys are present, otherwise
     * the fields keep their defaults and patientContext stays null.
     */
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_IS_ENCOUNTER_SPECIFIC = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment.KEY_IS_ENCOUNTER_SPECIFIC";
    private static final String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment.KEY_ACTIVITY_TITLE";

    /**
     * Resolved in onCreate from the parent fragment or the hosting context; it is used for
     * navigation, titles and session-error handling.
     */
    private IComponentHost componentHost;
    /**
     * Chooses between the encounter-specific provider list and the full care-team list;
     * onContextSwitched can change it after creation.
     */
    private boolean isEncounterSpecific;
    private String activityTitle;
    /**
     * Inline filter bar from the layout. When the layout lacks it, this is null, and filtering
     * moves to the options menu built by the menu provider.
     */
    private View menuContainer;
    private CheckBox inactiveCheckBox, hiddenCheckBox;
    private AppCompatSpinner filterSpinner;
    private MyChartTextView filterSpinnerLabel;
    private RecyclerView recyclerView;
    private View emptyListView;
    private View loadingView;
    private ProviderListAdapter adapter;
    /**
     * Raw LiveData from the view model whose value is cast to ProviderFilterState everywhere it is
     * read; it stays null until bindViewModel runs.
     */
    private LiveData providerLiveData;
    private H2GErrorBannerView errorBanner;
    private CareTeamViewModel viewModel;
    private PatientContext patientContext;
    private View switcherContainer;
    /**
     * Loaded at the end of onCreateView and then paused in onPause and shown in onResume.
     */
    private PETutorialUIModel tutorialModel;

    /**
     * Packs the patient context, the encounter flag and the title into arguments so that onCreate
     * can restore them, including after the fragment is recreated.
     */
    @NonNull
    public static ProviderListFragment newInstance(@NonNull PatientContext patientContext, boolean isEncounterSpecific, @NonNull String activityTitle) {
        ProviderListFragment fragment = new ProviderListFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putBoolean(KEY_IS_ENCOUNTER_SPECIFIC, isEncounterSpecific);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the layout and caches its views, then wires the adapter, the grid span resizing,
     * the menu provider and the organization theming. Data is not loaded here; that happens in
     * onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_careteam_providerlist_fragment, container, false);
        loadingView = root.findViewById(R.id.wp_careteam_providerlist_loadingview);
        emptyListView = root.findViewById(R.id.wp_careteam_providerlist_emptylist_textview);
        errorBanner = root.findViewById(R.id.wp_careteam_h2g_banner);
        switcherContainer = root.findViewById(R.id.wp_careteam_providerlist_switchercontainerview);
        menuContainer = root.findViewById(R.id.wp_careteam_providerlist_menucontainerview);
        // Runs before providerLiveData is set on a first creation. In that case it only caches the
        // bar's controls and returns, and refreshList later calls it again with real state.
        bindFilterControls();
        errorBanner.setBannerText(getResources().getString(R.string.wp_careteam_retrieval_error_banner_text));
        errorBanner.setVisibility(View.GONE);
        errorBanner.setListener(this);
        // Without a patient context (for example when the arguments were missing) or an attached
        // context, the recycler, menu and theming are skipped and only the tutorial is loaded.
        // bindViewModel also returns early in this case.
        if (patientContext == null || getContext() == null) {
            tutorialModel = PETutorialController.loadTutorial(getContext(), R.raw.care_team_tutorial, patientContext);
            return root;
        }

        recyclerView = root.findViewById(R.id.wp_careteam_providerlist_recyclerview);
        recyclerView.setHasFixedSize(true);
        // The layout manager comes from the inflated RecyclerView itself. The adapter receives it,
        // and column resizing below applies only when it is a GridLayoutManager.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        adapter = new ProviderListAdapter(patientContext, this, layoutManager, getContext());
        recyclerView.setAdapter(adapter);

        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            // Recomputes the column count on every layout pass of the root, so rotation or window
            // resizing re-fits the grid.
            root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int newWidth = right - left;
                    // Only a width change can alter the column count, so passes where only the
                    // height changed skip the inflate-and-measure work below.
                    if (newWidth == oldRight - oldLeft) return;

                    // Inflates a throwaway item view and measures it without constraints to learn
                    // the natural width of one card.
                    View tempListChild = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.wp_careteam_providerlist_item, recyclerView, false);
                    tempListChild.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int itemWidth = tempListChild.getMeasuredWidth();

                    float margin = getResources().getDimension(R.dimen.wp_general_margin);
                    float marginHalf = getResources().getDimension(R.dimen.wp_general_margin_half);
                    // Subtracts the outer margins from the width and divides by one card plus its
                    // margins on both sides, with a minimum of one column. For example, width
                    // 1080, margin 16, half margin 8 and card 300 give (1080 - 32) / (300 + 48) =
                    // 3.01, so 3 columns.
                    int numCols = Math.max(1, (int) (((double) newWidth - margin * 2.0f) / ((double) itemWidth + (margin + marginHalf) * 2.0f)));

                    // Changes the span count only when it actually differs, which avoids a full
                    // rebind on every width change.
                    if (numCols != gridLayoutManager.getSpanCount()) {
                        gridLayoutManager.setSpanCount(numCols);
                        // Rebinds every item so that cards can lay out for the new span count.
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        // Tied to the view lifecycle owner, so the provider is removed when the view is destroyed.
        // invalidateOptionsMenu calls in refreshList make it rebuild the menu from the current
        // filter state.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // With an inline filter bar present, the menu contributes nothing, so filter
                // controls never appear in both places.
                if (menuContainer != null) return;

                MenuItem filterMenuItem = menu.findItem(R.id.wp_careteam_providerlist_filter_menu);
                // Inflates the filter menu only if it is not already in the menu, so repeated menu
                // creation does not add a second copy.
                if (filterMenuItem == null) {
                    menuInflater.inflate(R.menu.wp_careteam_providerlist_filter_menu, menu);
                    filterMenuItem = menu.findItem(R.id.wp_careteam_providerlist_filter_menu);
                }
                configureFilterMenu(filterMenuItem);
                IPETheme currentTheme = ContextProvider.getCurrentTheme();
                UiUtil.applyThemeToMenu(getContext(), menu, currentTheme);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returns true while no state is loaded, so item selections are consumed rather
                // than passed on.
                LiveData filterState = providerLiveData;
                if (filterState == null) {
                    return true;
                }
                ProviderFilterState state = (ProviderFilterState) filterState.getValue();
                if (state == null || getContext() == null)
                    return true;

                // Checkable menu items do not toggle themselves, so the check mark is flipped by
                // hand and then compared with the state. The state changes only if they differ.
                if (menuItem.getItemId() == R.id.wp_careteam_providerlist_filter_menu_showinactive_item) {
                    menuItem.setChecked(!menuItem.isChecked());
                    if (state.isShowingInactive() != menuItem.isChecked()) {
                        state.setShowInactive(menuItem.isChecked());
                        // Announces the new checked state because the menu closes without reading
                        // it aloud.
                        AccessibilityUtil.announceForAccessibility(getContext(), getString(
                                R.string.wp_care_team_sorting_filter_inactive_changed_accessibility, menuItem.isChecked()
                                        ? getString(R.string.wp_care_team_checkbox_checked_accessibility)
                                        : getString(R.string.wp_care_team_checkbox_not_checked_accessibility)));
                        // Showing inactive members gets a fresh adapter before the list is
                        // refreshed; the hidden toggle below does not.
                        recreateAdapter();
                        refreshList(state);
                    }
                    return true;
                }
                if (menuItem.getItemId() == R.id.wp_careteam_providerlist_filter_menu_showhidden_item) {
                    menuItem.setChecked(!menuItem.isChecked());
                    if (state.isShowingHidden() != menuItem.isChecked()) {
                        state.setShowHidden(menuItem.isChecked());
                        AccessibilityUtil.announceForAccessibility(getContext(), getString(
                                R.string.wp_care_team_sorting_filter_hidden_changed_accessibility, menuItem.isChecked()
                                        ? getString(R.string.wp_care_team_checkbox_checked_accessibility)
                                        : getString(R.string.wp_care_team_checkbox_not_checked_accessibility)));
                        refreshList(state);
                    }
                    return true;
                }
                // Any other item is matched by id against the sort options. A match is checked,
                // and the sort changes and the list refreshes only when the id differs from the
                // current sort.
                for (ProviderSortOption filterOption : state.getSortOptions(getContext())) {
                    if (menuItem.getItemId() == filterOption.getId()) {
                        menuItem.setChecked(true);
                        if (state.getSortOption().getId() != filterOption.getId()) {
                            state.setSortOption(filterOption);
                            AccessibilityUtil.announceForAccessibility(getContext(), getString(R.string.wp_care_team_sorting_sort_by_change_confirmation_accessibility, filterOption.getLabel()));
                            refreshList(state);
                        }
                        return true;
                    }
                }
                // Returning false lets other menu providers or the activity handle items that are
                // not filter items.
                return false;
            }
        }, getViewLifecycleOwner());

        // Apply the organization's theme colors to the list and the filter bar.
        if (patientContext.getOrganization() != null) {
            // Both the root and the recycler get the organization's background color.
            int backgroundColor = patientContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
            root.setBackgroundColor(backgroundColor);
            recyclerView.setBackgroundColor(backgroundColor);

            if (menuContainer != null) {
                int tintColor = patientContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BAR_TINT_COLOR);
                float[] colorHSVValues = new float[3];
                // Converts the bar tint to HSV to derive a pale bar background from it.
                Color.colorToHSV(tintColor, colorHSVValues);

                // Hue 0 with saturation 0 is a gray, white or black tint, which gets a light gray
                // background of value 0.92. Any other tint keeps its hue at saturation 0.1 and
                // full value; for example, pure red (0, 1, 1) becomes the pale pink (0, 0.1, 1).
                if (colorHSVValues[0] == 0 && colorHSVValues[1] == 0) {
                    colorHSVValues[2] = 0.92f;
                } else {
                    colorHSVValues[1] = 0.1f;
                    colorHSVValues[2] = 1;
                }
                int menuColor = Color.HSVToColor(colorHSVValues);
                GradientDrawable gradientDrawable = new GradientDrawable();

                gradientDrawable.setColor(menuColor);
                // setMinimumHeight takes pixels, so this minimum is 72 px regardless of screen
                // density.
                menuContainer.setMinimumHeight(72);
                menuContainer.setBackground(gradientDrawable);
                ((MyChartTextView) menuContainer.findViewById(R.id.wp_careteam_filter_spinner_label)).setTextColor(tintColor);

                // The label, both checkboxes and the spinner are all drawn in the organization
                // tint, on the pale background derived from it.
                ColorStateList checkboxTintList = ColorStateList.valueOf(tintColor);
                // Looks up the same checkbox view that bindFilterControls stored in the field.
                CheckBox inactiveCheckBox = menuContainer.findViewById(R.id.wp_careteam_inactive_members_checkbox);
                inactiveCheckBox.setButtonTintList(checkboxTintList);
                inactiveCheckBox.setTextColor(tintColor);

                CheckBox hiddenCheckBox = menuContainer.findViewById(R.id.wp_careteam_hidden_providers_checkbox);
                hiddenCheckBox.setButtonTintList(checkboxTintList);
                hiddenCheckBox.setTextColor(tintColor);

                AppCompatSpinner spinner = menuContainer.findViewById(R.id.wp_careteam_filter_spinner);
                spinner.setBackgroundTintList(ColorStateList.valueOf(tintColor));
            }
        }

        // Loaded at the end so that onPause and onResume have a tutorial model.
        tutorialModel = PETutorialController.loadTutorial(getContext(), R.raw.care_team_tutorial, patientContext);
        return root;
    }

    /**
     * Rebuilds the options filter submenu from the current state. It shows each section only when
     * the state offers it, and the whole menu stays disabled if there is nothing to offer.
     */
    private void configureFilterMenu(@Nullable MenuItem filterMenuItem) {
        if (filterMenuItem == null) return;

        // The item is disabled first, so if the state has not loaded yet, the menu stays disabled
        // after the early returns.
        filterMenuItem.setEnabled(false); // disable the menu while we configure it
        if (providerLiveData == null) return;

        ProviderFilterState filterState = (ProviderFilterState) providerLiveData.getValue();
        if (filterState == null || providerLiveData == null) return;

        // The filter menu item is expected to carry a submenu that holds the show-inactive,
        // show-hidden and sort-by items.
        Menu menu = filterMenuItem.getSubMenu();
        boolean menuItemVisible = false;
        MenuItem showInactiveMenuItem = menu.findItem(R.id.wp_careteam_providerlist_filter_menu_showinactive_item);
        if (filterState.isInactiveFilterAvailable()) {
            showInactiveMenuItem.setVisible(true);
            showInactiveMenuItem.setChecked(filterState.isShowingInactive());
            menuItemVisible = true;
        } else {
            showInactiveMenuItem.setVisible(false);
        }

        MenuItem showHiddenMenuItem = menu.findItem(R.id.wp_careteam_providerlist_filter_menu_showhidden_item);
        if (filterState.isHiddenFilterAvailable()) {
            showHiddenMenuItem.setVisible(true);
            showHiddenMenuItem.setChecked(filterState.isShowingHidden());
            menuItemVisible = true;
        } else {
            showHiddenMenuItem.setVisible(false);
        }

        ArrayList<ProviderSortOption> sortOptions = null;
        if (getContext() != null) {
            sortOptions = filterState.getSortOptions(getContext());
        }

        MenuItem sortByMenuItem = menu.findItem(R.id.wp_careteam_providerlist_filter_menu_sortby_item);
        // The sort-by item acts as a subtle-colored heading above the radio items added below it.
        SpannableString sortByLabel = new SpannableString(sortByMenuItem.getTitle().toString());
        sortByLabel.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.wp_SubtleTextColor)), 0, sortByLabel.length(), 0);
        sortByMenuItem.setTitle(sortByLabel);
        // Clears the sort items added on an earlier build, so rebuilding the menu after
        // invalidateOptionsMenu does not duplicate them.
        menu.removeGroup(R.id.wp_careteam_providerlist_filter_menu_sortby_group);
        if (sortOptions != null && !sortOptions.isEmpty()) {
            menuItemVisible = true;
            sortByMenuItem.setVisible(true);
            ProviderSortOption currentSetting = filterState.getSortOption();
            // Every remaining option is added to the sort group, and the one whose id matches the
            // current sort is checked.
            for (ProviderSortOption sortOption : new ArrayList<>(sortOptions)) {
                // drop the most recently visited option when it is not available
                if (sortOption.getId() == R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item && !filterState.isMostRecentlyVisitedAvailable()) {
                    // The loop runs over a copy, so removing from the list does not cause a
                    // ConcurrentModificationException.
                    sortOptions.remove(sortOption);
                    continue;
                }
                MenuItem item = menu.add(R.id.wp_careteam_providerlist_filter_menu_sortby_group, sortOption.getId(), 0, sortOption.getLabel());
                if (sortOption.getId() == currentSetting.getId()) {
                    item.setChecked(true);
                }
            }
            // Makes the sort group exclusive, so checking one sort item unchecks the others, like
            // radio buttons.
            menu.setGroupCheckable(R.id.wp_careteam_providerlist_filter_menu_sortby_group, true, true);
        } else {
            sortByMenuItem.setVisible(false);
        }
        // The filter menu is enabled only if at least one of the inactive, hidden or sort sections
        // is visible.
        filterMenuItem.setEnabled(menuItemVisible);
    }

    /**
     * Handles a click on the inline hidden checkbox. It writes the new value into the shared state
     * and refreshes, and does nothing while the state is missing or already matches.
     */
    private void onHiddenFilterToggled(CheckBox checkBox) {
        if (providerLiveData == null) return;
        ProviderFilterState filterState = (ProviderFilterState) providerLiveData.getValue();
        if (filterState == null || getContext() == null) return;

        // Resets the content description to the checkbox text. This runs before the equality
        // check, so it happens even when nothing else changes.
        checkBox.setContentDescription(checkBox.getText());
        if (filterState.isShowingHidden() == checkBox.isChecked()) return;

        filterState.setShowHidden(checkBox.isChecked());
        // refreshList runs between showing and hiding the loading view, and refreshList also hides
        // it itself.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            refreshList(filterState);
            loadingView.setVisibility(View.GONE);
        } else {
            refreshList(filterState);
        }
    }

    /**
     * Handles a click on the inline inactive checkbox. Like the menu path, it installs a fresh
     * adapter before pushing the new inactive setting and refreshing.
     */
    private void onInactiveFilterToggled(CheckBox checkBox) {
        if (providerLiveData == null) return;
        ProviderFilterState filterState = (ProviderFilterState) providerLiveData.getValue();
        // Returns early when the state is missing or already equals the checkbox, so a click that
        // changes nothing does not rebuild the adapter.
        if (filterState == null || getContext() == null || filterState.isShowingInactive() == checkBox.isChecked()) return;

        recreateAdapter();
        filterState.setShowInactive(checkBox.isChecked());
        refreshList(filterState);
    }

    /**
     * Looks for the host first on the parent fragment and then on the context, so a hosting
     * fragment takes priority over the activity.
     */
    @Nullable
    private IComponentHost findComponentHost() {
        if (getParentFragment() instanceof IComponentHost) return (IComponentHost) getParentFragment();
        if (getContext() instanceof IComponentHost) return (IComponentHost) getContext();
        return null;
    }

    /**
     * Shows the context switcher only for encounter contexts when a switcher component exists;
     * every other case hides the container.
     */
    private void attachMyChartNowSwitcher() {
        if (!(patientContext instanceof EncounterContext)) {
            switcherContainer.setVisibility(View.GONE);
            return;
        }
        EncounterContext encounterContext = (EncounterContext) patientContext;

        IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (myChartNowComponentAPI == null) {
            switcherContainer.setVisibility(View.GONE);
            return;
        }

        // Requests a switcher for the encounter with the fixed screen identifier shown in the
        // call.
        IMyChartNowComponentAPI.IMyChartNowSwitcher switcher = myChartNowComponentAPI.createSwitcher(encounterContext, "WB_CARETEAM");
        if (switcher == null) {
            switcherContainer.setVisibility(View.GONE);
            return;
        }
        // If the switcher starts in a different context than the one the arguments asked for, the
        // fragment adopts the switcher's context, so that the flag and the switcher agree before
        // the first load.
        if ((switcher.getSwitcherContext() == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter) != isEncounterSpecific) {
            onContextSwitched(switcher.getSwitcherContext());
        }
        // The switcher's fragment becomes a child fragment placed in the switcher container.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.wp_careteam_providerlist_switchercontainerview, switcher.getFragment());
        ft.commit();
    }

    /**
     * Restores the arguments and resolves the component host. It throws IllegalStateException when
     * neither the parent fragment nor the context is a host, so the fragment cannot run without
     * one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)
                && getArguments().containsKey(KEY_IS_ENCOUNTER_SPECIFIC)
                && getArguments().containsKey(KEY_ACTIVITY_TITLE)) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            isEncounterSpecific = getArguments().getBoolean(KEY_IS_ENCOUNTER_SPECIFIC);
            activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }
        // The lookup runs twice: once to test for null and once to assign the field.
        if (findComponentHost() == null) {
            throw new IllegalStateException("ProviderListFragment requires a component host");
        } else {
            this.componentHost = findComponentHost();
        }
        setHasOptionsMenu(true);
    }

    /**
     * Attaches the switcher before binding the view model, because the switcher may flip
     * isEncounterSpecific and the load must use the final value.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attachMyChartNowSwitcher();
        bindViewModel();
    }

    /**
     * Starts or reattaches the load for the current mode. It puts the UI in a loading state, picks
     * the encounter or full-list loader, applies any value already present and then observes
     * further changes.
     */
    private void bindViewModel() {
        // Returns before touching any view when there is no activity, context or patient, so the
        // loading view is not shown for a load that never starts.
        if (getActivity() == null || getContext() == null || patientContext == null) {
            return;
        }

        if (emptyListView != null) {
            emptyListView.setVisibility(View.GONE);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        // Until data arrives, the spinner and its label are dimmed to half alpha and the spinner
        // is disabled. The checkboxes become INVISIBLE rather than GONE, so the bar keeps its
        // layout.
        if (menuContainer != null) {
            if (filterSpinner != null && filterSpinnerLabel != null) {
                filterSpinner.setEnabled(false);
                filterSpinner.setAlpha(0.5f);
                filterSpinnerLabel.setAlpha(0.5f);
            }
            if (inactiveCheckBox != null) {
                inactiveCheckBox.setVisibility(View.INVISIBLE);
            }
            if (hiddenCheckBox != null) {
                hiddenCheckBox.setVisibility(View.INVISIBLE);
            }
        }

        // The view model is scoped to the activity, so it outlives this fragment's view and is
        // shared with anything else that uses the same activity.
        viewModel = new ViewModelProvider(getActivity()).get(CareTeamViewModel.class);
        // The encounter loader needs both the flag and an EncounterContext; an encounter-specific
        // flag with a plain patient context falls back to the full list.
        if (isEncounterSpecific && patientContext instanceof EncounterContext) {
            providerLiveData = viewModel.loadEncounterProviders(getContext(), (EncounterContext) patientContext, this);
        } else {
            providerLiveData = viewModel.loadProviders(getContext(), patientContext, this);
        }
        // A value already cached by the view model is shown at once. The observer registered next
        // also receives the current value when it becomes active, so refreshList can run twice.
        ProviderFilterState filterState = (ProviderFilterState) providerLiveData.getValue();
        if (filterState != null) {
            refreshList(filterState);
        }
        providerLiveData.observe(getViewLifecycleOwner(), this);
    }

    /**
     * Replaces the adapter with a new one that reuses the current layout manager. This is used
     * when the mode or the inactive setting changes, and nothing happens without a patient,
     * recycler or context.
     */
    private void recreateAdapter() {
        if (patientContext != null && recyclerView != null && getContext() != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            adapter = new ProviderListAdapter(patientContext, this, layoutManager, getContext());
            recyclerView.setAdapter(adapter);
        }

    }

    /**
     * Syncs the inline filter bar with the state. It shows each available control, attaches
     * listeners once, sets the spinner to the current sort and hides the whole bar when nothing is
     * available.
     */
    private void bindFilterControls() {
        if (menuContainer == null || getContext() == null) return;

        filterSpinner = menuContainer.findViewById(R.id.wp_careteam_filter_spinner);
        filterSpinnerLabel = menuContainer.findViewById(R.id.wp_careteam_filter_spinner_label);
        inactiveCheckBox = menuContainer.findViewById(R.id.wp_careteam_inactive_members_checkbox);
        hiddenCheckBox = menuContainer.findViewById(R.id.wp_careteam_hidden_providers_checkbox);
        // Any missing control or missing LiveData ends the method after the fields are cached,
        // leaving the bar as it was.
        if (filterSpinner == null || filterSpinnerLabel == null || inactiveCheckBox == null || hiddenCheckBox == null || providerLiveData == null)
            return;

        ProviderFilterState filterState = (ProviderFilterState) providerLiveData.getValue();
        if (filterState == null) return;

        boolean isVisible = false;
        if (filterState.isInactiveFilterAvailable()) {
            isVisible = true;
            // hasOnClickListeners prevents registering the listener again on each refresh;
            // refreshList calls this method every time.
            if (!inactiveCheckBox.hasOnClickListeners()) {
                inactiveCheckBox.setOnClickListener(this);
            }
            inactiveCheckBox.setChecked(filterState.isShowingInactive());
            inactiveCheckBox.setVisibility(View.VISIBLE);
            inactiveCheckBox.setEnabled(true);
            inactiveCheckBox.setAlpha(1.0f);
            // The right-to-left layout flag comes from a boolean resource; in that case the
            // checkbox text direction is forced to RTL.
            if (getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)) {
                inactiveCheckBox.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        } else {
            inactiveCheckBox.setVisibility(View.INVISIBLE);
        }
        if (filterState.isHiddenFilterAvailable()) {
            isVisible = true;
            if (!hiddenCheckBox.hasOnClickListeners()) {
                hiddenCheckBox.setOnClickListener(this);
            }
            hiddenCheckBox.setChecked(filterState.isShowingHidden());
            hiddenCheckBox.setVisibility(View.VISIBLE);
            hiddenCheckBox.setEnabled(true);
            hiddenCheckBox.setAlpha(1.0f);
            if (getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)) {
                hiddenCheckBox.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        } else {
            hiddenCheckBox.setVisibility(View.INVISIBLE);
        }

        // The spinner's labels come from getSortOptionLabels, and positions are matched to this
        // list, so the two must stay in the same order.
        ArrayList<ProviderSortOption> sortOptions = filterState.getSortOptions(getContext());
        if (!sortOptions.isEmpty()) {
            isVisible = true;
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                    R.layout.wp_careteam_spinner_item,
                    filterState.getSortOptionLabels(getContext())) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return super.getView(position, convertView, parent);
                }
            };

            adapter.setDropDownViewResource(R.layout.wp_careteam_spinner_dropdown_item);

            ProviderSortOption currentSetting = filterState.getSortOption();
            for (ProviderSortOption sortOption : sortOptions) {
                // When most-recently-visited is unavailable, its label is removed from the adapter
                // and its entry from the list, keeping spinner positions and list indices aligned.
                // The loop stops right after that single removal.
                if (sortOption.getId() == R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item) {
                    if (!filterState.isMostRecentlyVisitedAvailable()) {
                        adapter.remove(sortOption.getLabel());
                        sortOptions.remove(sortOption);
                        break;
                    }
                }
            }
            // The adapter and listener are installed only once. Later calls build a fresh adapter,
            // but the spinner keeps its first one.
            if (filterSpinner.getOnItemSelectedListener() == null) {
                filterSpinner.setAdapter(adapter);
                filterSpinner.setOnItemSelectedListener(this);
            }
            // Selects the position whose id matches the current sort. Selecting it also triggers
            // onItemSelected, where the id comparison prevents a redundant refresh.
            for (int i = 0; i < sortOptions.size(); i++) {
                if (sortOptions.get(i).getId() == currentSetting.getId()) {
                    filterSpinner.setSelection(i);
                }
            }

            filterSpinner.setVisibility(View.VISIBLE);
            filterSpinner.setEnabled(true);
            filterSpinner.setAlpha(1.0f);
            filterSpinnerLabel.setAlpha(1.0f);
            menuContainer.findViewById(R.id.wp_careteam_filter_spinner_label).setVisibility(View.VISIBLE);
        } else {
            filterSpinner.setVisibility(View.GONE);
            menuContainer.findViewById(R.id.wp_careteam_filter_spinner_label).setVisibility(View.GONE);
        }
        // The bar is hidden entirely when none of the inactive, hidden or sort controls is
        // available.
        if (!isVisible) {
            menuContainer.setVisibility(View.GONE);
        } else {
            menuContainer.setVisibility(View.VISIBLE);
        }
        // Called last so that the descriptions reflect the checked state and spinner selection set
        // above.
        updateAccessibility();
    }

    /**
     * Gives the inactive checkbox and the spinner spoken descriptions that include their current
     * state, and does nothing until all controls have been found.
     */
    private void updateAccessibility() {
        if (menuContainer == null || getContext() == null || filterSpinner == null || filterSpinnerLabel == null || inactiveCheckBox == null || hiddenCheckBox == null)
            return;

        // The delegate marks the node as not checkable and supplies a phrase built with the
        // checked or not-checked string. Screen readers then speak that phrase instead of the
        // default checkbox state.
        ViewCompat.setAccessibilityDelegate(inactiveCheckBox, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                info.setCheckable(false);
                info.setContentDescription(getContext().getResources().getString(
                        R.string.wp_care_team_sorting_filter_inactive_changed_accessibility,
                        getContext().getResources().getString(
                                inactiveCheckBox.isChecked()
                                        ? R.string.wp_care_team_checkbox_checked_accessibility
                                        : R.string.wp_care_team_checkbox_not_checked_accessibility
                        )
                ));
            }
        });
        // The same phrase is set as the view's content description, captured from the checked
        // state at this moment.
        inactiveCheckBox.setContentDescription(getContext().getResources()
                .getString(R.string.wp_care_team_sorting_filter_inactive_changed_accessibility, getContext().getResources()
                        .getString(
                                inactiveCheckBox.isChecked()
                                        ? R.string.wp_care_team_checkbox_checked_accessibility
                                        : R.string.wp_care_team_checkbox_not_checked_accessibility
                        )
                )
        );

        // The spinner reads as the sort-by label followed by the selected item's text.
        filterSpinner.setContentDescription(getContext().getResources()
                .getString(R.string.wp_care_team_sorting_sort_by_label) + " " + filterSpinner.getSelectedItem());
    }

    /**
     * The central redraw, which every filter change, load and status update goes through. It hands
     * the state to the adapter and sets the empty view, then rebuilds the menu and the inline bar,
     * hides the loading view and updates the error banner.
     */
    public void refreshList(ProviderFilterState filterState) {
        if (adapter != null) {
            adapter.setFilterState(filterState);
        }
        if (emptyListView != null) {
            // A null state counts as empty, as does a state with no providers.
            emptyListView.setVisibility((filterState == null || !filterState.hasProviders()) ? View.VISIBLE : View.GONE);
        }
        if (getActivity() != null) {
            // Invalidating the options menu makes the menu provider rebuild it, so the submenu
            // reflects the new state.
            getActivity().invalidateOptionsMenu();
        }
        bindFilterControls();
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // Retrieval errors show the banner only in the full-list mode; the encounter-specific list
        // always hides it. This reads viewModel, which bindViewModel assigns.
        if (viewModel.getRetrievalErrors() != null && viewModel.getRetrievalErrors().size() > 0 && !isEncounterSpecific) {
            errorBanner.setVisibility(View.VISIBLE);
        } else {
            errorBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the spinner position to the sort option at the same index and applies it only when its
     * id differs from the current sort.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (providerLiveData == null || getContext() == null) return;
        ProviderFilterState filterState = (ProviderFilterState) providerLiveData.getValue();
        if (filterState == null) return;

        ArrayList<ProviderSortOption> sortOptions = filterState.getSortOptions(getContext());
        // The bounds check ignores positions past the end of the list.
        if (i < sortOptions.size()) {
            ProviderSortOption sortOption = sortOptions.get(i);
            if (filterState.getSortOption().getId() != sortOption.getId()) {
                filterState.setSortOption(sortOption);
                refreshList(filterState);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Routes clicks from the two checkboxes and from provider rows, since the adapter was
     * constructed with this fragment as a listener.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.wp_careteam_inactive_members_checkbox) {
            onInactiveFilterToggled((CheckBox) view);
            return;
        }
        if (view.getId() == R.id.wp_careteam_hidden_providers_checkbox) {
            onHiddenFilterToggled((CheckBox) view);
            return;
        }
        // Everything after the checkbox cases treats the view as a row inside the recycler.
        if (recyclerView == null || adapter == null || componentHost == null) return;

        // getChildAdapterPosition returns a negative value for views with no adapter position, and
        // the range check then drops the click.
        int position = recyclerView.getChildAdapterPosition(view);
        List providerList = adapter.getItems();
        if (position >= 0 && position < providerList.size()) {
            Object providerObj = providerList.get(position);
            if (providerObj instanceof ListableProvider) {
                ListableProvider provider = (ListableProvider) providerObj;
                // Encounter providers open a drill-down screen through the host, but only while
                // the context is an EncounterContext.
                if (provider instanceof EncounterSpecificListableProvider && patientContext instanceof EncounterContext) {
                    EncounterSpecificListableProvider encProvider = (EncounterSpecificListableProvider) provider;
                    EncounterProviderDetailFragment fragment;
                    // The 2018 provider type passes full bio details; other encounter providers
                    // pass only their id, name and selectable flag.
                    if (provider instanceof EncounterSpecificListableProvider2018) {
                        EncounterSpecificProviderBioDetails details = new EncounterSpecificProviderBioDetails((EncounterSpecificListableProvider2018) encProvider);
                        fragment = EncounterProviderDetailFragment.newInstanceWithBioDetails((EncounterContext) patientContext, details, encProvider.isSelectable());
                    } else {
                        fragment = EncounterProviderDetailFragment.newInstance((EncounterContext) patientContext, encProvider.getProviderID(), encProvider.getName(), encProvider.isSelectable());
                    }
                    componentHost.navigateTo(fragment, NavigationType.DRILLDOWN);
                    return;
                }
                // Outpatient providers open a dialog instead of navigating.
                if (provider instanceof OutpatientProvider && patientContext != null && getFragmentManager() != null) {
                    boolean showHiddenProv = false;
                    if (providerLiveData != null && providerLiveData.getValue() != null) {
                        // The dialog is told whether the hidden filter is available, not whether
                        // hidden providers are currently shown.
                        showHiddenProv = ((ProviderFilterState) providerLiveData.getValue()).isHiddenFilterAvailable();
                    }
                    OutpatientProviderDetailFragment fragment = OutpatientProviderDetailFragment.newInstanceWithHost(patientContext, (OutpatientProvider) provider, showHiddenProv, componentHost);
                    // Setting this fragment as the target lets the dialog call back through
                    // OutpatientProviderDetailListener, which reaches onStatusChanged or onError
                    // here.
                    fragment.setTargetFragment(this, 0);
                    fragment.show(getFragmentManager(), "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment#providerDetailFragment");
                }
            }
        }
    }

    /**
     * Each new LiveData value is a ProviderFilterState and goes straight to refreshList.
     */
    @Override
    public void onChanged(Object o) {
        refreshList((ProviderFilterState) o);
    }

    @Override
    public void onBannerDismissed() {
        errorBanner.setVisibility(View.GONE);
    }

    /**
     * Switches between the encounter list and the full list. A new adapter, title and load happen
     * only when the mode actually changes, but the banner is re-evaluated on every call.
     */
    @Override
    public void onContextSwitched(IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext) {
        boolean isNowContext = switcherContext == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter;
        if (isNowContext != isEncounterSpecific) {
            isEncounterSpecific = isNowContext;
            recreateAdapter();
            updateTitle();
            bindViewModel();
        }
        // The encounter mode always hides the banner. The full-list mode shows it when errors
        // exist but never hides it here.
        if (isEncounterSpecific) {
            errorBanner.setVisibility(View.GONE);
        } else {
            if (viewModel.getRetrievalErrors() != null && viewModel.getRetrievalErrors().size() > 0) {
                errorBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens a popup listing the view model's retrieval errors, shown only while a fragment manager
     * is available.
     */
    @Override
    public void onBannerTapped() {
        IH2GOrgPopupComponentAPI h2GOrgPopupComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, IH2GOrgPopupComponentAPI.class);

        String title = getString(R.string.wp_careteam_retrieval_error_popup_title);
        // The popup is built before the fragment manager is checked.
        DialogFragment dialog = h2GOrgPopupComponentAPI.createDataSourceFragment(viewModel.getRetrievalErrors(), title);
        FragmentManager fm = getFragmentManager();
        if (fm == null) return;
        dialog.show(fm, "h2g_popup");
    }

    /**
     * The encounter mode uses the title passed in the arguments, and the full list uses a fixed
     * string. The host shows the title when there is one, otherwise the activity's title is set.
     */
    private void updateTitle() {
        String providerListTitle = isEncounterSpecific ? activityTitle : getString(R.string.wp_care_team_activity_title);
        if (componentHost != null) {
            componentHost.showTitle(providerListTitle);
        } else if (getActivity() != null) {
            getActivity().setTitle(providerListTitle);
        }
    }

    /**
     * Pausing also broadcasts the reload action with the application context, so listeners of that
     * action can refresh care-team data after changes made here.
     */
    @Override
    public void onPause() {
        super.onPause();
        PETutorialController.pauseTutorial(tutorialModel);
        // The broadcast is skipped when the fragment is no longer attached to a context.
        Optional.ofNullable(getContext())
                .ifPresent(ProviderListFragment::sendReloadBroadcast);
    }

    /**
     * Each resume sets the title again, because a context switch or navigation may have changed
     * it, and shows the tutorial.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
        setHasOptionsMenu(true);
        PETutorialController.showTutorial(tutorialModel, this);
    }

    /**
     * Called after a provider's status is updated from the detail dialog. The filters on offer can
     * change with it, so availability is recomputed before the redraw, and then a success toast is
     * shown.
     */
    @Override
    public void onStatusChanged() {
        if (providerLiveData == null) return;

        ProviderFilterState filterState = (ProviderFilterState) providerLiveData.getValue();
        if (filterState == null) return;

        // The filters on offer are worked out again before the list is redrawn.
        filterState.updateFilterAvailability();
        refreshList(filterState);
        Toast.makeText(getContext(), R.string.wp_care_team_success_update_provider_status, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reports a failed status update with a toast, and only while the fragment is attached.
     */
    @Override
    public void onError() {
        if (getContext() == null) return;

        Toast toast = ToastUtil.makeText(getContext(), R.string.wp_care_team_error_update_provider_status, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * On load failure the empty view replaces the loading view. The host may claim the error as a
     * session problem; otherwise a generic server-error toast is shown.
     */
    @Override
    public void onLoadError(WebServiceFailedException webServiceFailedException) {
        if (emptyListView != null) {
            emptyListView.setVisibility(View.VISIBLE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (componentHost != null && componentHost.handleSessionError(webServiceFailedException)) {
            return;
        }
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Always reports support, so this screen accepts the remote-organization launch context in
     * every case.
     */
    @Override
    public boolean supportsH2GLaunchContext() {
        return true;
    }

    /**
     * Static, so the method reference in onPause needs no fragment instance; it takes only the
     * context.
     */
    private static void sendReloadBroadcast(@NonNull final Context context) {
        BroadcastManager.sendBroadcastAction(context, "epic.mychart.android.library.broadcast.IMyChartRefComponentAPI#ACTION_RELOAD_CARE_TEAM_WIDGET");
    }

}
