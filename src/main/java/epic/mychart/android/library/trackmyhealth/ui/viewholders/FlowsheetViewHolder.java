/*
 * Shows one flowsheet in a list cell: its name as the title, a subtitle listing its rows, and
 * optional start and end dates. bind stores the flowsheet and listener for onClick and builds the
 * subtitle with buildSubtitle. buildSubtitle walks the row groups and joins labels through
 * appendSegment, using a separator read once in the constructor. getContext is public so
 * FlowsheetAdapter can launch the detail screen from the cell's context.
 */
package epic.mychart.android.library.trackmyhealth.ui.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.trackmyhealth.listeners.FlowsheetClickListener;
import epic.mychart.android.library.trackmyhealth.models.Flowsheet;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetRow;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetRowGroup;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Map;

/**
 * Bridges with the FlowsheetCell XML
 */
public class FlowsheetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final View rootView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final View startDateRoot;
    private final TextView startDateView;
    private final View endDateRoot;
    private final TextView endDateView;
    private final String listSeparator;

    private FlowsheetClickListener listener;
    private Flowsheet flowsheet;

    public FlowsheetViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView.findViewById(R.id.wp_flowsheet_root);
        this.titleView = itemView.findViewById(R.id.wp_flowsheet_title);
        this.subtitleView = itemView.findViewById(R.id.wp_flowsheet_subtitle);
        this.startDateRoot = itemView.findViewById(R.id.wp_flowsheet_start_date_root);
        this.startDateView = itemView.findViewById(R.id.wp_flowsheet_start_date);
        this.endDateRoot = itemView.findViewById(R.id.wp_flowsheet_end_date_root);
        this.endDateView = itemView.findViewById(R.id.wp_flowsheet_end_date);

        this.rootView.setOnClickListener(this);
        // The separator is fetched once per holder and reused for each subtitle it builds.
        this.listSeparator = CustomStrings.getString(itemView.getContext(), CustomStrings.StringType.LIST_SEPARATOR_PRIMARY);
    }

    /**
     * Pair flags reset for each group, so a systolic row in one group never pairs with a diastolic
     * row in another, and row ids missing from the row map are skipped. For example, take a blood
     * pressure flowsheet with one group [Weight, Systolic, Diastolic, Pulse]. Weight is appended,
     * Systolic sets bp1, Diastolic sets bp2 and appends the blood pressure label once, then Pulse
     * is appended, giving three segments.
     */
    private String buildSubtitle(Flowsheet flowsheet) {
        StringBuilder sb = new StringBuilder();
        Map<String, FlowsheetRow> rows = flowsheet.getRowMap();
        boolean isBloodPressureFlowsheet = flowsheet.hasBloodPressure();
        boolean isInsulinPumpFlowsheet = flowsheet.hasInsulinDelivery();

        for (FlowsheetRowGroup group : flowsheet.getRowGroups()) {
            boolean bp1 = false, bp2 = false, insulin1 = false, insulin2 = false;

            for (String rowId : group.getRowIds()) {
                FlowsheetRow row = rows.get(rowId);
                if (row == null) {
                    continue;
                }

                // Pairing applies only when the flowsheet reports blood pressure; otherwise
                // systolic and diastolic rows fall to the last branch and are listed by name. A
                // lone systolic or diastolic row in a group adds nothing.
                if (isBloodPressureFlowsheet && (row.isSystolicRow() || row.isDiastolicRow())) {
                    if (row.isSystolicRow()) {
                        bp1 = true;
                    } else if (row.isDiastolicRow()) {
                        bp2 = true;
                    }

                    // Append once both BP rows are found
                    if (bp1 && bp2) {
                        appendSegment(sb, getContext().getString(R.string.wp_flowsheet_blood_pressure));
                        // Clearing both flags lets a second complete pair in the same group add
                        // the label again.
                        bp1 = bp2 = false;
                    }
                } else if (isInsulinPumpFlowsheet && (row.isBasalRow() || row.isBolusRow())) {
                    // Basal and bolus rows pair the same way into one insulin delivery label, and
                    // only on flowsheets that report insulin delivery.
                    if (row.isBasalRow()) {
                        insulin1 = true;
                    } else if (row.isBolusRow()) {
                        insulin2 = true;
                    }

                    // Append once both insulin rows are found
                    if (insulin1 && insulin2) {
                        appendSegment(sb, getContext().getString(R.string.wp_trackmyhealth_insulin_delivery));
                        insulin1 = insulin2 = false;
                    }
                } else {
                    appendSegment(sb, row.getName());
                }
            }
        }
        return sb.toString();
    }

    private void appendSegment(StringBuilder sb, String segment) {
        // The separator goes only between segments, never before the first.
        if (sb.length() != 0) {
            sb.append(listSeparator);
        }
        sb.append(segment);
    }

    public Context getContext() {
        return rootView.getContext();
    }

    /**
     * Fill in all the required information for this flowsheets cell
     */
    public void bind(Flowsheet flowsheet, @Nullable FlowsheetClickListener listener) {
        this.flowsheet = flowsheet;
        this.listener = listener;

        String title = flowsheet.getName();
        String subtitle = buildSubtitle(this.flowsheet);

        titleView.setText(title);
        // An empty subtitle, as when no row yields a segment, hides the view so a recycled cell
        // does not keep the previous flowsheet's text.
        if (!StringUtils.isNullOrEmpty(subtitle)) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        // Each date row is shown only for a non-null date and hidden otherwise, for the same
        // recycling reason.
        if (flowsheet.getStartDate() != null) {
            String startDateText = DateUtil.formatDateWithType(getContext(), flowsheet.getStartDate(), DateUtil.DateFormatType.LONG);
            startDateView.setText(startDateText);
            startDateRoot.setVisibility(View.VISIBLE);
        }
        else {
            startDateRoot.setVisibility(View.GONE);
        }

        if (flowsheet.getEndDate() != null) {
            String endDateText = DateUtil.formatDateWithType(getContext(), flowsheet.getEndDate(), DateUtil.DateFormatType.LONG);
            endDateView.setText(endDateText);
            endDateRoot.setVisibility(View.VISIBLE);
        }
        else {
            endDateRoot.setVisibility(View.GONE);
        }
    }

    // IMPLEMENTATION OF View.OnClickListener
    @Override
    public void onClick(View button) {
        // A holder bound with a null listener, or never bound, ignores taps.
        FlowsheetClickListener l = listener;
        if (l != null) {
            l.onFlowsheetClicked(flowsheet);
        }
    }
}
