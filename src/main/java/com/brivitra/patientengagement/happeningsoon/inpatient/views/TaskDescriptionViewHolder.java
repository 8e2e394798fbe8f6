/*
 * Shows a nursing task's description in a RecyclerView row, filled through the TaskDetailsBinder
 * interface so that a caller can bind it the same way as other task details rows.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.TaskDetailsBinder;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTaskEventDetails;

/**
 * A nursing task's description.
 */
public class TaskDescriptionViewHolder extends RecyclerView.ViewHolder implements TaskDetailsBinder {
    private final TextView description;

    public TaskDescriptionViewHolder(View itemView) {
        super(itemView);
        description = itemView.findViewById(R.id.event_details_task_description);
    }

    @Override
    public void bindTaskDetails(InpatientTaskEventDetails taskDetails, EncounterContext encounterContext) {
        // Null details clear the text, so a recycled row does not keep an earlier task's
        // description.
        description.setText(taskDetails == null ? "" : taskDetails.getDescription());
    }
}
