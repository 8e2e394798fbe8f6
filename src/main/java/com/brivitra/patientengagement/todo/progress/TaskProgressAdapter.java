/*
 * Backs the progress RecyclerView with a fixed list of seven TaskTypeProgress rows: the OVERALL
 * row first, shown as the header, then six category cells. resetProgress fills the rows with new
 * TaskTypeProgress objects built from the type alone, and updateFromResponse replaces them from a
 * server response; both use the same order and redraw the whole list. The header holder is
 * captured when it is bound, so the owner can push the selected range and loading state into it,
 * and cells read their due-today count from a TaskCountSource that must be set before any binding.
 */
package com.brivitra.patientengagement.todo.progress;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskTypeProgress;
import com.brivitra.patientengagement.todo.models.service.GetProgressServiceResponse;
import com.brivitra.patientengagement.todo.shared.SegmentedControl;

import java.util.ArrayList;
import java.util.List;

public class TaskProgressAdapter extends RecyclerView.Adapter {
    private List progressItems;
    private TaskCountSource countSource;
    /**
     * Captured in bindItem when the OVERALL row is bound; stays null until then.
     */
    private AppointmentResult headerHolder;

    public TaskProgressAdapter() {
        this.progressItems = new ArrayList<TaskTypeProgress>();

        // Filling the base rows at construction means the list always holds seven rows, even
        // before any data arrives.
        resetProgress();
    }

    @Override
    public int getItemCount() {
        return progressItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type depends only on the row's task type, so OVERALL always gets the header
        // layout.
        TaskTypeProgress status = (TaskTypeProgress)(progressItems.get(position));
        switch (status.getTaskType()) {
            case OVERALL:
                return ProgressViewType.HEADER.getValue();
            case EDUCATION:
            case FLOWSHEET:
            case MAR:
            case QUESTIONNAIRE:
            case APPOINTMENT:
            case GENERIC:
                return ProgressViewType.TO_DO_PROGRESS_CELL.getValue();
            // LINK gets UNKNOWN, for which onCreateViewHolder builds no holder; the row lists
            // never include LINK, and its count is folded into GENERIC by the fragment.
            case LINK:
            default: // Hopefully this case never occurs
                break;
        }

        return ProgressViewType.UNKNOWN.getValue();
    }

    public void updateFromResponse(GetProgressServiceResponse response) {
        // A null response, or one without progress entries, keeps the current rows but still
        // redraws the list.
        if (response != null && response.getTaskTypeProgresses() != null) {
            this.progressItems.clear();
            // Position matters: OVERALL must come first because it is the header, and the category
            // order here matches resetProgress.
            this.progressItems.add(response.getTaskTypeProgress(Task.TaskType.OVERALL));
            this.progressItems.add(response.getTaskTypeProgress(Task.TaskType.GENERIC));
            this.progressItems.add(response.getTaskTypeProgress(Task.TaskType.EDUCATION));
            this.progressItems.add(response.getTaskTypeProgress(Task.TaskType.MAR));
            this.progressItems.add(response.getTaskTypeProgress(Task.TaskType.QUESTIONNAIRE));
            this.progressItems.add(response.getTaskTypeProgress(Task.TaskType.FLOWSHEET));
            this.progressItems.add(response.getTaskTypeProgress(Task.TaskType.APPOINTMENT));
        }

        notifyDataSetChanged();
    }

    public void setCountSource(TaskCountSource source) {
        this.countSource = source;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ProgressViewHolder)holder, position);
    }

    /**
     * Requires a captured header; callers check hasHeader first, since this method does not check
     * for null.
     */
    public void setHeaderRange(ProgressFragment.ProgressRange range) {
        this.headerHolder.setRange(range);
    }

    /**
     * Does nothing before the header row has been bound.
     */
    public void setHeaderLoaded(boolean loaded) {
        if (this.headerHolder != null) {
            this.headerHolder.setLoaded(loaded);
        }
    }

    public boolean hasHeader() {
        return this.headerHolder != null;
    }

    /**
     * Puts the adapter into a base state, where all progress data is set to 0.
     */
    public void resetProgress() {
        this.progressItems.clear();

        this.progressItems.add(new TaskTypeProgress(Task.TaskType.OVERALL));
        this.progressItems.add(new TaskTypeProgress(Task.TaskType.GENERIC));
        this.progressItems.add(new TaskTypeProgress(Task.TaskType.EDUCATION));
        this.progressItems.add(new TaskTypeProgress(Task.TaskType.MAR));
        this.progressItems.add(new TaskTypeProgress(Task.TaskType.QUESTIONNAIRE));
        this.progressItems.add(new TaskTypeProgress(Task.TaskType.FLOWSHEET));
        this.progressItems.add(new TaskTypeProgress(Task.TaskType.APPOINTMENT));

        notifyDataSetChanged();
    }

    /**
     * Binds an item view holder at the given index in the adapter.
     * @param holder The ProgressViewHolder to bind.
     * @param position The index in the adapter where the object to bind is located.
     */
    public void bindItem(ProgressViewHolder holder, int position) {
        // Each cell gets its progress through bind, then its title, watermark and due-today count
        // from the row's task type.
        TaskTypeProgress status = (TaskTypeProgress)this.progressItems.get(position);
        holder.bind(status);

        if (holder instanceof ProgressCellViewHolder) {
            ProgressCellViewHolder cellHolder = (ProgressCellViewHolder)holder;
            cellHolder.bindTitle(status);
            cellHolder.setWatermarkImage(TaskInstance.getWatermark(status.getTaskType()));
            // countSource must already be set, or binding a cell fails here.
            cellHolder.setDueTodayCount(countSource.getTaskCount(status.getTaskType()));
        } else if (holder instanceof AppointmentResult) {
            // Keeping the bound header lets setHeaderRange and setHeaderLoaded reach it between
            // binds.
            this.headerHolder = (AppointmentResult)holder;
        }
    }

    @Override
    public ProgressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ProgressViewHolder holder = null;
        ProgressViewType progressViewType = ProgressViewType.fromInt(viewType);
        View newView = null;
        switch (progressViewType) {
            case HEADER:
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                newView = inflater.inflate(R.layout.wp_todo_progress_header_view, parent, false);
                holder = new AppointmentResult(newView, parent.getContext(), parent);
                // The count source doubles as the segment listener when it implements that
                // interface, as ProgressFragment does, so header segment taps reach it.
                if (this.countSource instanceof SegmentedControl.OnSegmentChangedListener) {
                    ((AppointmentResult)holder).setOnSegmentChangedListener((SegmentedControl.OnSegmentChangedListener)this.countSource);
                }
                break;
            case TO_DO_PROGRESS_CELL:
                inflater = LayoutInflater.from(parent.getContext());
                newView = inflater.inflate(R.layout.wp_todo_progress_cell_view, parent, false);
                holder = new ProgressCellViewHolder(newView);
                break;
            // Unknown view types return a null holder.
            default:
                // We hopefully shouldn't get here.
                break;
        }

        return holder;
    }

    public interface TaskCountSource {
        int getTaskCount(Task.TaskType taskType);
    }

    /**
     * These values are RecyclerView view types and are independent of ProgressRange's segment
     * indices.
     */
    public enum ProgressViewType {
        UNKNOWN(0), HEADER(1), TO_DO_PROGRESS_CELL(2);

        private final int value;

        ProgressViewType(int value) {
            this.value = value;
        }
        /**
         * Any value not listed maps to UNKNOWN, which onCreateViewHolder treats as having no
         * layout.
         */
        public static ProgressViewType fromInt(int val) {
            for (ProgressViewType viewType : ProgressViewType.values()) {
                if (viewType.getValue() == val) {
                    return viewType;
                }
            }

            return UNKNOWN;
        }

        public int getValue() {
            return this.value;
        }
    }
}
