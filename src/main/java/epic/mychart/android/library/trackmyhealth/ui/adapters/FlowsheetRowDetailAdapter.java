/*
 * Feeds a RecyclerView the readings of one flowsheet row, with FlowsheetReadingSectionHeader items
 * placed in the same reading list as headers. View type 2 marks a header and 1 marks a reading,
 * onCreateViewHolder builds the cell for the type, and onBindViewHolder fills it. Each reading
 * cell gets a callback into openReadingEditor. That method starts AddFlowsheetReadingsActivity
 * through the fragment, so the result comes back to the fragment.
 */
package epic.mychart.android.library.trackmyhealth.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.SectionHeaderViewHolder;
import epic.mychart.android.library.trackmyhealth.activities.AddFlowsheetReadingsActivity;
import epic.mychart.android.library.trackmyhealth.models.Flowsheet;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetRowWithReadings;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetTwoReadings;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetUtils;
import epic.mychart.android.library.trackmyhealth.ui.sectionheaders.FlowsheetReadingSectionHeader;
import epic.mychart.android.library.trackmyhealth.ui.viewholders.FlowsheetRowDetailViewHolder;

import java.util.HashMap;
import java.util.List;

/**
 * A RecyclerView Adapter to control the status of the individual FlowsheetRowDetailViewHolders in the RecyclerView.
 */
public class FlowsheetRowDetailAdapter extends RecyclerView.Adapter
{
    /**
     * The fragment supplies the context for binding and starts the editor, so it receives the
     * editor's result.
     */
    @NonNull private final Fragment fragment;
    @NonNull private final Flowsheet flowsheet;
    @NonNull private final FlowsheetRowWithReadings rowWithReadings;
    @NonNull private final List<FlowsheetReading> readings;

    public FlowsheetRowDetailAdapter(@NonNull Fragment fragment, @NonNull Flowsheet flowsheet, @NonNull FlowsheetRowWithReadings rowWithReadings, @NonNull List<FlowsheetReading> readings) {
        super();
        this.fragment = fragment;
        this.flowsheet = flowsheet;
        this.rowWithReadings = rowWithReadings;
        this.readings = readings;
    }

    private void openReadingEditor(Context context, Flowsheet flowsheet, FlowsheetRowWithReadings rowWithReadings, FlowsheetReading reading) {

        final boolean isEditReading = reading.isEditable();
        // The ternary's condition is the whole (!isEditReading && two-value) test. An editable
        // first value gives true, a read-only first value of a two-value reading gives
        // isSecondEditable(), and a read-only single value gives false. For example, a two-value
        // reading with a read-only first value and an editable second value yields true.
        final boolean isEditReadingSecondary = !isEditReading && (reading instanceof FlowsheetTwoReadings) ? ((FlowsheetTwoReadings) reading).isSecondEditable() : isEditReading;

        // Open the reading editor, read-only when the reading cannot be edited
        HashMap rows = FlowsheetUtils.getReadingMapForDate(flowsheet, reading.getInstantTaken());
        // The last argument is the read-only flag, so it is the negation of whether any part of
        // the reading is editable. The rows come from getReadingMapForDate for the reading's
        // timestamp.
        Intent intent = AddFlowsheetReadingsActivity.makeIntent(context, this.flowsheet, reading.getInstantTaken(), rows, !isEditReadingSecondary);
        // The request code lets the fragment's onActivityResult recognise this editor when it
        // returns.
        fragment.startActivityForResult(intent, 12345);
    }

    @Override
    public int getItemCount() {
        return readings.size();
    }

    @Override
    public int getItemViewType(int position) {
        return readings.get(position) instanceof FlowsheetReadingSectionHeader ? 2 : 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // requireContext throws if the fragment is not attached, and the click callback below
        // keeps this context.
        Context context = this.fragment.requireContext();
        FlowsheetReading reading = this.readings.get(position);
        if (reading instanceof FlowsheetReadingSectionHeader) {
            ((SectionHeaderViewHolder) holder).setHeaderText(((FlowsheetReadingSectionHeader) reading).getTitle(context), context);
        }
        else {
            ((FlowsheetRowDetailViewHolder) holder).bind(flowsheet, rowWithReadings, reading, (innerFlowsheet, innerRow, innerReading) -> openReadingEditor(context, innerFlowsheet, innerRow, innerReading));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == 1) {
            View sectionHeaderCell = inflater.inflate(R.layout.wp_tmh_flowsheet_row_detail_cell, parent, false);
            holder = new FlowsheetRowDetailViewHolder(sectionHeaderCell);
        }
        else {
            // An unknown type is logged and falls back to a section header cell, so a holder is
            // always returned.
            if (viewType != 2) {
                Log.e("MyChart", "Invalid view type sent to FlowsheetRowDetailAdapter: " + viewType);
            }
            View sectionHeaderCell = inflater.inflate(R.layout.wp_section_header_view_holder, parent, false);
            holder = new SectionHeaderViewHolder(sectionHeaderCell);
        }

        return holder;
    }
}
