/*
 * View holder for the progress list header. The constructor fills the range control with the
 * segment titles from resources. bind shows the overall progress as a fraction and as a bar.
 * setRange selects the segment whose index is the range's value, and setLoaded shows or hides the
 * loading text. The listener set through setOnSegmentChangedListener runs only when the user taps
 * a segment.
 */
package com.brivitra.patientengagement.todo.progress;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.ProgressBar;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TaskTypeProgress;
import com.brivitra.patientengagement.todo.shared.SegmentedControl;

/**
 * The progress list's header: the ranges to choose from, and the overall progress over the chosen one.
 */
public class AppointmentResult extends ProgressViewHolder {
    private final SegmentedControl rangeControl;
    private final TextView fractionText;
    private final ProgressBar progressBar;
    private final View loadingText;

    public AppointmentResult(View itemView, Context context, ViewGroup parent) {
        super(itemView);
        rangeControl = itemView.findViewById(R.id.wp_todo_progress_range_control);
        // The order of the resource array must follow the ProgressRange values, because setRange
        // uses a range's value as the segment index.
        rangeControl.setSegments(context.getResources().getStringArray(R.array.wp_todo_progress_ranges));
        fractionText = itemView.findViewById(R.id.wp_todo_progress_header_fraction_text);
        progressBar = itemView.findViewById(R.id.wp_todo_progress_header_progress_bar);
        loadingText = itemView.findViewById(R.id.wp_todo_progress_header_loading_text);
    }

    @Override
    public void bind(Object object) {
        // The bound object must be a TaskTypeProgress, or this cast throws.
        TaskTypeProgress overall = (TaskTypeProgress) object;
        fractionText.setText(StringUtils.getFractionString(overall.getCompletedCount(), overall.getTotalCount()));
        // The bar gets a ratio from 0 to 1. For example, 3 done of 4 gives 0.75, and a total of 0
        // gives 0.
        progressBar.setCompletionPercentage(overall.getCompletionPercentage());
    }

    public void setRange(ProgressFragment.ProgressRange range) {
        // Selecting a segment this way does not call the segment listener.
        rangeControl.setSelectedIndex(range.getValue());
    }

    /**
     * @param loaded whether every range's progress has come in; until then the header says it is loading.
     */
    public void setLoaded(boolean loaded) {
        loadingText.setVisibility(loaded ? View.GONE : View.VISIBLE);
    }

    public void setOnSegmentChangedListener(SegmentedControl.OnSegmentChangedListener listener) {
        rangeControl.setOnSegmentChangedListener(listener);
    }
}
