/*
 * Fills a RecyclerView row with how often a nursing task recurs and the event's own time, both
 * texts built by the model objects from the view's context, and tints the row's fixed label with
 * the theme's header colour.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTaskEventDetails;

/**
 * How often a nursing task is done, with the time of this one (the event's).
 */
public class TaskFrequencyViewHolder extends RecyclerView.ViewHolder {
    private final TextView label;
    private final TextView frequency;
    private final TextView time;

    public TaskFrequencyViewHolder(View itemView) {
        super(itemView);
        label = itemView.findViewById(R.id.event_details_task_frequency_label);
        frequency = itemView.findViewById(R.id.event_details_task_frequency);
        time = itemView.findViewById(R.id.event_details_task_frequency_time);
    }

    /**
     * Any argument may be null: null task details or a null event blank their text, and a null
     * theme leaves the label colour unchanged.
     */
    public void bindFrequency(InpatientEvent event, InpatientTaskEventDetails taskDetails, IPETheme theme) {
        frequency.setText(taskDetails == null ? "" : taskDetails.getFrequencyText(itemView.getContext()));
        time.setText(event == null ? "" : event.getDetailsTimeText(itemView.getContext()));
        if (theme != null) {
            label.setTextColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }
}
