/*
 * Feeds a RecyclerView one list of flowsheets and section headers, where each header is a
 * FlowsheetSectionHeader stored in the same Flowsheet list. getItemViewType tags each position,
 * onCreateViewHolder inflates the cell for that tag, and onBindViewHolder fills it by checking the
 * item's class again. Tapping a flowsheet cell goes through the holder's listener back to
 * launchDetail, which opens the detail screen with the holder's context.
 */
package epic.mychart.android.library.trackmyhealth.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.SectionHeaderViewHolder;
import epic.mychart.android.library.trackmyhealth.activities.FlowsheetDetailActivity;
import epic.mychart.android.library.trackmyhealth.models.Flowsheet;
import epic.mychart.android.library.trackmyhealth.ui.sectionheaders.FlowsheetSectionHeader;
import epic.mychart.android.library.trackmyhealth.ui.viewholders.FlowsheetViewHolder;

import java.util.List;

/**
 * A RecyclerView Adapter to control the status of the individual FlowsheetViewHolders in the RecyclerView.
 */
public class FlowsheetAdapter extends RecyclerView.Adapter
{
    // The list containing the RowItems (Section Headers + Flowsheets)
    private final List<Flowsheet> items;
    public FlowsheetAdapter(List<Flowsheet> items)
    {
        super();
        // The caller's list is held directly rather than copied, and getItemCount and binding read
        // it live.
        this.items = items;
    }

    private void launchDetail(Context context, Flowsheet flowsheet)
    {
        // Open up Detail screen for the selected flowsheet
        Intent intent = FlowsheetDetailActivity.makeIntent(context, flowsheet);
        context.startActivity(intent);
    }

    private void launchDetailFromHolder(@NonNull RecyclerView.ViewHolder holder, Flowsheet flowsheet)
    {
        // The cast holds because only the flowsheet branch of onBindViewHolder calls this, and
        // that holder was created for view type 1.
        launchDetail(((FlowsheetViewHolder) holder).getContext(), flowsheet);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Headers map to 2 and every other item to 1, and onCreateViewHolder must use the same
        // numbers.
        return items.get(position) instanceof FlowsheetSectionHeader ? 2 : 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        Flowsheet item = items.get(position);
        // Tests the item's class rather than the holder's view type, so it relies on
        // getItemViewType having picked the matching holder.
        if (item instanceof FlowsheetSectionHeader) {
            ((SectionHeaderViewHolder) holder).setHeaderText(((FlowsheetSectionHeader) item).getText());
        }
        else {
            ((FlowsheetViewHolder) holder).bind(item, (clickedFlowsheet) -> launchDetailFromHolder(holder, clickedFlowsheet));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder holder;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == 1) {
            View flowsheetCell = inflater.inflate(R.layout.wp_tmh_flowsheet_cell, parent, false);
            holder = new FlowsheetViewHolder(flowsheetCell);
        }
        else {
            // An unknown type is logged but still gets a section header cell, so a holder is
            // always returned.
            if (viewType != 2) {
                Log.e("MyChart", "Invalid view type sent to FlowsheetAdapter: " + viewType);
            }
            View sectionHeaderCell = inflater.inflate(R.layout.wp_section_header_view_holder, parent, false);
            holder = new SectionHeaderViewHolder(sectionHeaderCell);
        }

        return holder;
    }
}
