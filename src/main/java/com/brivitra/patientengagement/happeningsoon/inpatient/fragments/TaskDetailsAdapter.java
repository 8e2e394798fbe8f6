/*
 * Lists the details of one inpatient task event. Until setTaskDetails supplies data, the list is a
 * single event header row. Afterwards it holds up to three rows in fixed order (frequency,
 * description, status), each present only when its data exists. getItemCount and getItemViewType
 * test the same conditions in the same order, so positions and row kinds stay in step only while
 * both are changed together. onBindViewHolder then binds each holder by its class.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.InpatientEventListener;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.TaskDetailsBinder;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTaskEventDetails;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.TaskDescriptionViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.TaskFrequencyViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.TaskStatusViewHolder;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderViewHolder;

class TaskDetailsAdapter extends RecyclerView.Adapter {
    private EncounterContext encounterContext;
    private Context context;
    private InpatientTaskEventDetails taskDetails;
    private InpatientEvent event;
    private InpatientEventListener listener;

    TaskDetailsAdapter(final EncounterContext encounterContext,
                       Context context,
                       InpatientEvent event,
                       final InpatientEventListener listener) {
        this.encounterContext = encounterContext;
        this.context = context;
        this.event = event;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // With no details yet, the only row is the header, view type 0.
        if (taskDetails == null) {
            return 1; // Header only
        }

        int count = 0;

        if (!StringUtils.isNullOrEmpty(taskDetails.getFrequencyText(context))) {
            count++;
        }

        if (!StringUtils.isNullOrEmpty(taskDetails.getDescription())) {
            count++;
        }

        // The status row is counted when hasStatus() is true or, failing that, when getStatus() is
        // not null.
        if (taskDetails.hasStatus()) {
            count++;
        } else if (taskDetails.getStatus() != null) {
            count++;
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {

        if (taskDetails == null) {
            return 0;
        }

        // i tracks the position of the next present row. Example: empty frequency text with a
        // description and a status gives position 0 as description (1) and position 1 as status
        // (2).
        int i = 0;

        if (!StringUtils.isNullOrEmpty(taskDetails.getFrequencyText(context))) {
            if (position == i) {
                return 3;
            }
            i++;
        }

        if (!StringUtils.isNullOrEmpty(taskDetails.getDescription())) {
            if (i == position) {
                return 1;
            }
            i++;
        }

        if (taskDetails.hasStatus()) {
            if (i == position) {
                return 2;
            }
        } else if(taskDetails.getStatus() != null){
            if (i == position) {
                return 2;
            }
        }

        // A position past every present row returns -1, which onCreateViewHolder does not accept.
        return -1;
    }

    void setTaskDetails(InpatientTaskEventDetails taskDetails) {
        this.taskDetails = taskDetails;

        // notifyDataSetChanged is needed because the row count and kinds are derived from
        // taskDetails on each call.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setBackgroundColor(
                holder.itemView.getResources().getColor(R.color.wp_White));

        if (holder instanceof EventDetailsHeaderViewHolder) {
            ((EventDetailsHeaderViewHolder)holder).bind(event);
        }

        // Any holder implementing TaskDetailsBinder gets the generic task binding, plus a
        // class-specific branch below if it also matches one.
        if (holder instanceof TaskDetailsBinder) {
            ((TaskDetailsBinder)holder).bindTaskDetails(taskDetails, encounterContext);
        }

        if (holder instanceof TaskFrequencyViewHolder) {
            // theme stays null when there is no organization context or organization.
            IPETheme theme = null;
            if(ContextProvider.getInstance().getOrganizationContext() != null &&
                    ContextProvider.getInstance().getOrganizationContext().
                            getOrganization() != null) {
                theme = ContextProvider.getInstance().
                        getOrganizationContext().
                        getOrganization().
                        getTheme();
            }

            ((TaskFrequencyViewHolder)holder).bindFrequency(event, taskDetails, theme);
        }

        if (holder instanceof TaskStatusViewHolder) {
            ((TaskStatusViewHolder)holder).bindStatus(taskDetails, encounterContext, listener);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == 0) {
            View view = inflater.inflate(
                    R.layout.event_details_header_view_holder,
                    parent,
                    false);

            return new EventDetailsHeaderViewHolder(view);
        }

        if (viewType == 1) {
            View view = inflater.inflate(
                    R.layout.event_details_task_description,
                    parent,
                    false);

            return new TaskDescriptionViewHolder(view);
        }

        if (viewType == 2) {
            View view = inflater.inflate(
                    R.layout.event_details_task_status,
                    parent,
                    false);

            return new TaskStatusViewHolder(view);
        }

        if (viewType == 3) {
            View view = inflater.inflate(
                    R.layout.event_details_task_frequency,
                    parent,
                    false);

            return new TaskFrequencyViewHolder(view);
        }

        // Only view types 0 to 3 are valid here.
        throw new IllegalArgumentException("Invalid Viewtype");
    }
}
