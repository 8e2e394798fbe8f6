/*
 * Binds a care team's providers, already filtered and ordered by a ProviderFilterState, to
 * RecyclerView cards. setFilterState swaps in the state's current provider list and redraws every
 * card. onCreateViewHolder inflates each card and attaches the one shared click listener, and
 * onBindViewHolder fills the portrait, name, role and hidden marker from the item at that
 * position. The adapter holds only the list it was last given, so later changes to the filter
 * state show only after setFilterState is called again.
 */
package com.brivitra.patientengagement.careteam.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.careteam.models.ListableProvider;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.careteam.models.ProviderFilterState;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.ProviderImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards of a care team list: each provider's portrait, name and role (and whether the patient hid them). A tap
 * on a card goes to the click listener (the list, which opens the provider).
 */
public class ProviderListAdapter extends RecyclerView.Adapter<ProviderListAdapter.ProviderViewHolder> {
    /**
     * Passed to every portrait load in onBindViewHolder.
     */
    private final PatientContext patientContext;
    private final View.OnClickListener clickListener;
    /**
     * Starts empty, so getItemCount is 0 until the first setFilterState; the list is always
     * replaced whole, never edited item by item.
     */
    private List<ListableProvider> items = new ArrayList<>();

    public ProviderListAdapter(PatientContext patientContext, View.OnClickListener clickListener, RecyclerView.LayoutManager layoutManager, Context context) {
        this.patientContext = patientContext;
        this.clickListener = clickListener;
    }

    /**
     * Shows the providers of the state, filtered and ordered as it says.
     */
    public void setFilterState(ProviderFilterState filterState) {
        // A null state clears the list. getProviders builds a new ArrayList on each call, so the
        // adapter keeps its own snapshot, and later filter or sort changes don't reach it until
        // this runs again.
        items = filterState == null ? new ArrayList<>() : filterState.getProviders();
        // A full redraw, because the list is replaced whole and no item-level change is worked
        // out.
        notifyDataSetChanged();
    }

    /**
     * Returns the very list the cards are bound from, not a copy, so a card's adapter position
     * indexes straight into it.
     */
    public List getItems() {
        return items;
    }

    @NonNull
    @Override
    public ProviderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_careteam_providerlist_item, parent, false);
        // All cards share one listener, which receives only the tapped card view; it has to map
        // that view back to a provider itself.
        view.setOnClickListener(clickListener);
        return new ProviderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProviderViewHolder holder, int position) {
        ListableProvider provider = items.get(position);
        Context context = holder.itemView.getContext();
        // The tint colour is resolved against the card's own context.
        holder.portrait.loadPortraitWithColor(provider, provider.getName(), patientContext, provider.getTintColor(context), 2);
        holder.name.setText(provider.getName());
        holder.role.setText(provider.getRoleText(context));
        // Only an outpatient provider can carry the Hidden status; any other kind of provider
        // always gets the marker removed.
        boolean hidden = provider instanceof OutpatientProvider
                && ((OutpatientProvider) provider).getCareTeamStatus() == ProviderCareTeamStatus.Hidden;
        // The marker is set to GONE explicitly as well as VISIBLE, so a recycled card that showed
        // a hidden provider doesn't keep the marker for the next one.
        holder.hidden.setVisibility(hidden ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the four child views once per inflated card, so rebinding a recycled card needs no
     * further findViewById calls.
     */
    static class ProviderViewHolder extends RecyclerView.ViewHolder {
        final ProviderImageView portrait;
        final TextView name;
        final TextView role;
        final TextView hidden;

        ProviderViewHolder(View itemView) {
            super(itemView);
            portrait = itemView.findViewById(R.id.wp_careteam_providerlist_item_image);
            name = itemView.findViewById(R.id.wp_careteam_providerlist_item_name);
            role = itemView.findViewById(R.id.wp_careteam_providerlist_item_role);
            hidden = itemView.findViewById(R.id.wp_careteam_providerlist_item_hidden);
        }
    }
}
