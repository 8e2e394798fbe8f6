/*
 * Shows one flowsheet reading in a detail cell: date, time, one or two values, optional metadata,
 * an abnormal marker and an accessibility description. bind stores the flowsheet, row, reading and
 * listener so that onClick, fired by taps on the root view, can hand them to the listener. bind
 * sets each view's text or visibility in both branches, because a recycled holder keeps whatever
 * the previous reading left.
 */
package epic.mychart.android.library.trackmyhealth.ui.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.trackmyhealth.listeners.FlowsheetReadingClickListener;
import epic.mychart.android.library.trackmyhealth.models.Flowsheet;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetRowWithReadings;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetTwoReadings;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetUtils;
import epic.mychart.android.library.utilities.DateUtil;

/**
 * Bridges with the flowsheet row detail cell XML
 */
public class FlowsheetRowDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    private final View rootView;
    private final TextView dateView;
    private final TextView timeView;
    private final TextView readingView;
    private final TextView slashView;
    private final TextView reading2View;
    private final TextView metadataView;
    private final View abnormalIcon;

    /**
     * bind sets this and onClick reads it. It is null until the first bind, or when bind is given
     * no listener.
     */
    private FlowsheetReadingClickListener listener;
    private Flowsheet flowsheet;
    private FlowsheetRowWithReadings rowWithReadings;
    private FlowsheetReading reading;

    public FlowsheetRowDetailViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView.findViewById(R.id.wp_flowsheet_row_detail_root);
        this.dateView = itemView.findViewById(R.id.wp_flowsheet_row_date);
        this.timeView = itemView.findViewById(R.id.wp_flowsheet_row_time);
        this.readingView = itemView.findViewById(R.id.wp_flowsheet_row_detail_reading);
        this.slashView = itemView.findViewById(R.id.wp_flowsheet_row_detail_slash);
        this.reading2View = itemView.findViewById(R.id.wp_flowsheet_row_detail_reading2);
        this.metadataView = itemView.findViewById(R.id.wp_flowsheet_row_detail_metadata);
        this.abnormalIcon = itemView.findViewById(R.id.wp_flowsheet_row_detail_reading_abnormal_icon);

        // Only the root view listens for taps, so the whole cell is the touch target.
        this.rootView.setOnClickListener(this);
    }

    private Context getContext() {
        return dateView.getContext();
    }

    /**
     * Fill in all the required information for this flowsheets details
     */
    public void bind(Flowsheet flowsheet, FlowsheetRowWithReadings rowWithReadings, FlowsheetReading reading, @Nullable FlowsheetReadingClickListener listener) {
        this.flowsheet = flowsheet;
        this.rowWithReadings = rowWithReadings;
        this.reading = reading;
        this.listener = listener;

        // Accessibility description of the reading
        if (!StringUtils.isNullOrEmpty(reading.getFirstMetadataString(getContext()))) {
            // The metadata form of the description is used only when the first metadata string is
            // neither null nor empty. Both forms name the row, the value formatted with the row's
            // decimal count, and the day and time taken.
            rootView.setContentDescription(getContext().getString(R.string.wp_trackmyhealth_flowsheet_cell_reading_metadata_new, rowWithReadings.getName(), reading.formatDisplayValue(getContext(), rowWithReadings.getDecimals()), reading.getFirstMetadataString(getContext()), DateUtil.formatDateWithType(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.FULL_WITHOUT_TIME_OR_YEAR), DateUtil.formatDateWithType(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.TIME)));
        } else {
            rootView.setContentDescription(getContext().getString(R.string.wp_trackmyhealth_flowsheet_cell_reading_new, rowWithReadings.getName(), reading.formatDisplayValue(getContext(), rowWithReadings.getDecimals()), DateUtil.formatDateWithType(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.FULL_WITHOUT_TIME_OR_YEAR), DateUtil.formatDateWithType(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.TIME)));
        }

        // One abnormal half of a two-value reading is enough to append the abnormal note to the
        // description and show the icon.
        if (reading.isAbnormal() || (reading instanceof FlowsheetTwoReadings && ((FlowsheetTwoReadings) reading).isSecondAbnormal())) {
            rootView.setContentDescription(rootView.getContentDescription() + getContext().getString(R.string.wp_trackmyhealth_flowsheet_cell_contains_abnormal_data));
            abnormalIcon.setVisibility(View.VISIBLE);
        } else {
            abnormalIcon.setVisibility(View.GONE);
        }

        dateView.setText(DateUtil.formatDateWithType(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.DAY_IN_WEEK_AND_MONTH));

        timeView.setText(DateUtil.formatDateWithType(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.TIME));

        // The first value's color follows only its own abnormal flag, and the second value is
        // colored separately below.
        readingView.setTextColor(FlowsheetUtils.getValueColor(getContext(), reading.isAbnormal()));
        readingView.setText(reading.formatValue(true, rowWithReadings.getDecimals()));

        if (reading instanceof FlowsheetTwoReadings) {
            slashView.setVisibility(View.VISIBLE);
            reading2View.setVisibility(View.VISIBLE);
            reading2View.setTextColor(FlowsheetUtils.getValueColor(
                    getContext(),
                    ((FlowsheetTwoReadings) reading).isSecondAbnormal())
            );
            reading2View.setText(
                    ((FlowsheetTwoReadings) reading)
                            .formatSecondValue(true, rowWithReadings.getDecimals()));
        }
        else {
            // A recycled holder may still show the slash and second value from a two-value
            // reading, so they must be hidden here.
            slashView.setVisibility(View.GONE);
            reading2View.setVisibility(View.GONE);
        }

        String metadata = reading.getFirstMetadataString(getContext());
        // Only null hides the metadata view. An empty string leaves it visible with no text, while
        // the description check above treats empty as absent.
        if (metadata != null) {
            metadataView.setText(metadata);
            metadataView.setVisibility(View.VISIBLE);
        }
        else {
            metadataView.setVisibility(View.GONE);
        }

        final boolean isEditReading = reading.isEditable();
        // This uses the same rule as FlowsheetRowDetailAdapter.openReadingEditor. The value is
        // true when the first value is editable, or when the reading has two values and the second
        // is editable. The result picks the editable or non-editable row color.
        final boolean isEditReadingSecondary = !isEditReading && (reading instanceof FlowsheetTwoReadings) ? ((FlowsheetTwoReadings) reading).isSecondEditable() : isEditReading;
        this.rootView.setBackgroundResource(isEditReadingSecondary ? R.color.wp_tmh_row_editable : R.color.wp_tmh_row_noneditable);
    }

    // IMPLEMENTATION OF View.OnClickListener
    @Override
    public void onClick(View button) {
        // Copying the listener into a local before the null check means a cell bound without a
        // listener ignores taps instead of throwing.
        FlowsheetReadingClickListener l = listener;
        if (l != null) {
            l.onReadingClicked(flowsheet, rowWithReadings, reading);
        }
    }
}
