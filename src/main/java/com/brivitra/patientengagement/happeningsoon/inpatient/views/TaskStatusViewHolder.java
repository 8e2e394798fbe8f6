/*
 * Binds a nursing task's status icon, its status text and an optional "completed by" line to a
 * RecyclerView row. The completing provider's name decides whether that line is shown. Tapping the
 * line passes the provider to the InpatientEventListener, so the row both displays state and
 * reports a selection back to its host.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.InpatientEventListener;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEventDetailsProvider;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTaskEventDetails;

/**
 * A nursing task's status, and who completed it (selecting them tells the listener).
 */
public class TaskStatusViewHolder extends RecyclerView.ViewHolder {
    private final ImageView icon;
    private final TextView status;
    private final TextView completedBy;

    public TaskStatusViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.event_details_task_status_icon);
        status = itemView.findViewById(R.id.event_details_task_status);
        completedBy = itemView.findViewById(R.id.event_details_task_completed_by);
    }

    public void bindStatus(InpatientTaskEventDetails taskDetails, EncounterContext encounterContext, InpatientEventListener listener) {
        // With no task details, nothing in the row is changed, including the completed-by line's
        // visibility.
        if (taskDetails == null) {
            return;
        }
        icon.setImageResource(taskDetails.getStatusIconResource());
        status.setText(taskDetails.getStatusText(itemView.getContext()));
        InpatientEventDetailsProvider provider = taskDetails.getCompletedBy();
        // A provider with a null or empty name counts as absent: the line is removed from layout
        // and the method ends before any listener is set.
        if (provider == null || StringUtils.isNullOrEmpty(provider.getProviderName())) {
            completedBy.setVisibility(View.GONE);
            return;
        }
        completedBy.setText(itemView.getContext().getString(R.string.wp_happening_soon_task_completed_by, provider.getProviderName()));
        completedBy.setVisibility(View.VISIBLE);
        // A null listener clears any click handler from an earlier bind; otherwise the lambda
        // captures this bind's provider.
        completedBy.setOnClickListener(listener == null ? null : v -> listener.onProviderSelected(provider));
    }
}
