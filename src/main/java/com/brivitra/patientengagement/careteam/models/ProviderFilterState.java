package com.brivitra.patientengagement.careteam.models;

import android.content.Context;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A loaded care team and how the patient looks at it: whether inactive members and hidden providers show, and the
 * order. Featured providers come first in either order.
 */
public class ProviderFilterState {

    /**
     * An order of the list; its id is the id of its menu item.
     */
    public static class ProviderSortOption {
        private final int id;
        private final String label;

        ProviderSortOption(int id, String label) {
            this.id = id;
            this.label = label;
        }

        public int getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }
    }

    private final List<? extends ListableProvider> providers;
    private boolean showInactive;
    private boolean showHidden;
    private ProviderSortOption sortOption = new ProviderSortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_name_item, "");
    private boolean inactiveFilterAvailable;
    private boolean hiddenFilterAvailable;
    private boolean mostRecentlyVisitedAvailable;

    /**
     * @param providers The providers loaded; the filters are offered for an outpatient care team
     */
    public ProviderFilterState(List<? extends ListableProvider> providers) {
        this.providers = providers;
        updateFilterAvailability();
    }

    /**
     * Works out again which filters the providers offer, for instance after a provider's status
     * (hidden or not) changed since the list loaded.
     */
    public void updateFilterAvailability() {
        inactiveFilterAvailable = false;
        hiddenFilterAvailable = false;
        mostRecentlyVisitedAvailable = false;
        for (ListableProvider provider : providers) {
            if (provider instanceof OutpatientProvider) {
                OutpatientProvider outpatientProvider = (OutpatientProvider) provider;
                // A provider can be hidden from an outpatient care team.
                hiddenFilterAvailable = true;
                inactiveFilterAvailable |= !outpatientProvider.isActive();
                mostRecentlyVisitedAvailable |= outpatientProvider.getLastVisitDate() != null;
            }
        }
    }

    public boolean isShowingInactive() {
        return showInactive;
    }

    public void setShowInactive(boolean showInactive) {
        this.showInactive = showInactive;
    }

    public boolean isShowingHidden() {
        return showHidden;
    }

    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }

    public boolean isInactiveFilterAvailable() {
        return inactiveFilterAvailable;
    }

    public boolean isHiddenFilterAvailable() {
        return hiddenFilterAvailable;
    }

    public boolean isMostRecentlyVisitedAvailable() {
        return mostRecentlyVisitedAvailable;
    }

    public ProviderSortOption getSortOption() {
        return sortOption;
    }

    public void setSortOption(ProviderSortOption sortOption) {
        this.sortOption = sortOption;
    }

    /**
     * @return The orders an outpatient care team can be shown in (none for a treatment team)
     */
    public ArrayList<ProviderSortOption> getSortOptions(Context context) {
        ArrayList<ProviderSortOption> options = new ArrayList<>();
        if (hiddenFilterAvailable) {
            options.add(new ProviderSortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_name_item,
                    context.getString(R.string.wp_care_team_sorting_by_name)));
            options.add(new ProviderSortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item,
                    context.getString(R.string.wp_care_team_sorting_by_most_recently_visited)));
        }
        return options;
    }

    public List<String> getSortOptionLabels(Context context) {
        List<String> labels = new ArrayList<>();
        for (ProviderSortOption option : getSortOptions(context)) {
            labels.add(option.getLabel());
        }
        return labels;
    }

    /**
     * @return The providers to show, in the chosen order: inactive members and hidden providers only when asked for
     */
    @SuppressWarnings("unchecked")
    public <T extends ListableProvider> ArrayList<T> getProviders() {
        ArrayList<T> shown = new ArrayList<>();
        for (ListableProvider provider : providers) {
            if (provider instanceof OutpatientProvider) {
                OutpatientProvider outpatientProvider = (OutpatientProvider) provider;
                if (!showInactive && !outpatientProvider.isActive()) continue;
                if (!showHidden && outpatientProvider.getCareTeamStatus() == ProviderCareTeamStatus.Hidden) continue;
            }
            shown.add((T) provider);
        }
        Comparator<ListableProvider> order = (a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
        if (sortOption.getId() == R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item) {
            // Server dates sort as text; the most recent first, providers never visited last.
            order = (a, b) -> Objects.toString(((OutpatientProvider) b).getLastVisitDate(), "")
                    .compareTo(Objects.toString(((OutpatientProvider) a).getLastVisitDate(), ""));
        }
        Comparator<ListableProvider> featuredFirst = (a, b) -> Boolean.compare(b.isFeatured(), a.isFeatured());
        Collections.sort(shown, featuredFirst.thenComparing(order));
        return shown;
    }

    public boolean hasProviders() {
        return !getProviders().isEmpty();
    }
}
