/*
 * Shows the progress screen: a themed animated header, a footer image and a RecyclerView of
 * per-category progress from TaskProgressAdapter, for one selected range. Data comes from the
 * parent fragment through ProgressDataSource. applyProgress and applyError take the result of one
 * range's request, and the header's segmented control calls onSegmentChanged to switch ranges
 * using cached data. The fragment is also the adapter's TaskCountSource and segment listener, so
 * onCreateView wires it in before onViewCreated attaches the adapter to the list, and onResume
 * asks the source to refresh and then marks the header loaded or not.
 */
package com.brivitra.patientengagement.todo.progress;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.service.GetProgressServiceResponse;
import com.brivitra.patientengagement.todo.shared.SegmentedControl;
import com.brivitra.patientengagement.todo.utilities.CompanionTheme;

public class ProgressFragment extends Fragment implements SegmentedControl.OnSegmentChangedListener, TaskProgressAdapter.TaskCountSource {
    private GifView animation;
    private ProgressDataSource callbacks;
    private ProgressRange range;
    private TaskProgressAdapter adapter;
    /**
     * Toasts stay off until the owner enables them, so background loads stay silent by default.
     */
    private boolean toastsEnabled;

    public ProgressFragment() {
        this.toastsEnabled = false;
    }

    /**
     * range is set on the field, not stored in the arguments, so a recreated instance starts with
     * null and onCreateView falls back to LAST_WEEK.
     */
    public static ProgressFragment newInstance(PatientContext patientContext) {
        ProgressFragment fragment = new ProgressFragment();
        fragment.range = ProgressRange.LAST_WEEK;
        Bundle arguments = new Bundle();
        arguments.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * LINK tasks are added into the GENERIC count because the adapter shows no LINK row; for
     * example 2 generic and 1 link gives a due count of 3.
     */
    @Override
    public int getTaskCount(Task.TaskType taskType) {
        if (taskType == Task.TaskType.GENERIC) {
            return callbacks.getTaskCount(Task.TaskType.GENERIC) + callbacks.getTaskCount(Task.TaskType.LINK);
        }

        return callbacks.getTaskCount(taskType);
    }

    /**
     * Only the range on screen updates the list; lastRequest, true for the batch's last result,
     * marks the header loaded whichever range it belongs to.
     */
    public void applyProgress(boolean lastRequest, ProgressRange currentRange) {
        if (this.range == currentRange) {
            GetProgressServiceResponse progress = callbacks.getResponse(currentRange);
            // An empty result resets the list to its base rows, optionally shows a toast and
            // returns early, so the header is marked loaded in this branch itself.
            if (progress.getTaskTypeProgresses().isEmpty()) {
                this.adapter.resetProgress();
                if (this.toastsEnabled) {
                    ToastUtil.makeText(this.getContext(), this.getString(R.string.wp_todo_progress_no_task_data_found), 3).show();
                }
                if (lastRequest) {
                    this.adapter.setHeaderLoaded(true);
                }
                return;
            } else {
                // A new task data response is coming in, so update the view to reflect it.
                this.adapter.updateFromResponse(progress);
            }
        }

        if (lastRequest) {
            this.adapter.setHeaderLoaded(true);
        }
    }

    /**
     * An error for the visible range resets the list to its base rows; errors for other ranges
     * stay with the source until the user selects that range.
     */
    public void applyError(boolean lastRequest, ProgressRange currentRange) {
        if (currentRange == this.range) {
            this.adapter.resetProgress();
            if (this.toastsEnabled) {
                ToastUtil.makeText(this.getContext(), this.getString(R.string.wp_todo_progress_error_loading_task_data), 3).show();
            }
        }

        if (lastRequest) {
            this.adapter.setHeaderLoaded(true);
        }
    }

    @Override
    public void onSegmentChanged(int index) {
        // The segment index maps to a range, 0 week, 1 month, 2 three months; any other index
        // falls back to LAST_WEEK.
        this.range = ProgressRange.fromInt(index);
        GetProgressServiceResponse progress = this.callbacks.getResponse(this.range);
        // A range not loaded yet, or a response without progress entries, shows the base rows
        // rather than stale data from the previous range.
        if (progress != null && progress.getTaskTypeProgresses() != null) {
            this.adapter.updateFromResponse(progress);
        } else {
            this.adapter.resetProgress();
        }

        // Taking the error removes it from the source, so the toast for a failed range appears on
        // the first switch to it only.
        String error = this.callbacks.takeError(this.range);
        if (error != null) {
            ToastUtil.makeText(this.getContext(), error, 3).show();
        }
    }

    public void setToastsEnabled(boolean shouldToast) {
        this.toastsEnabled = shouldToast;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Fragment parent = this.getParentFragment();
        // The parent must supply the data source; this fails as the fragment attaches rather than
        // later in a callback.
        if (!(parent instanceof ProgressDataSource)) {
            throw new IllegalArgumentException(parent.toString() + " must implement " + ProgressDataSource.class.getName());
        }

        this.callbacks = (ProgressDataSource)parent;
        System.runFinalization();
        System.gc();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.wp_todo_progress_fragment, container, false);

        fragmentView.setBackgroundColor(CompanionTheme.getBackgroundColor(this.getContext(), CompanionTheme.getCurrentTimeOfDay()));

        this.adapter = new TaskProgressAdapter();
        // Covers instances recreated without newInstance, where the range field was never set.
        if (this.range == null) {
            this.range = ProgressRange.LAST_WEEK;
        }

        // Fills the list from cached data when the source already holds this range, so a recreated
        // view shows results without waiting.
        if (this.callbacks != null && this.callbacks.getResponse(this.range) != null) {
            this.adapter.updateFromResponse(this.callbacks.getResponse(this.range));
        } else {
            this.adapter.resetProgress();
        }

        // Must be set before the RecyclerView gets the adapter in onViewCreated, because header
        // creation and cell binding both read it.
        this.adapter.setCountSource(this);

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.animation != null) {
            this.animation.release();
        }

        System.runFinalization();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header holder exists only after the list has bound its first row, so the range is
        // pushed only when one has been captured.
        if (this.adapter != null && this.adapter.hasHeader()) {
            this.adapter.setHeaderRange(range);
        }

        // refreshData runs before isReady is checked, so the readiness check sees the state after
        // any new batch has started.
        this.callbacks.refreshData();
        if (!this.callbacks.isReady()) {
            if (this.adapter != null) {
                this.adapter.setHeaderLoaded(false);
            }
        } else {
            this.adapter.updateFromResponse(this.callbacks.getResponse(this.range));
            this.adapter.setHeaderLoaded(true);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.animation = view.findViewById(R.id.headerProgressBaseAnimation);
        // The same time-of-day animation is loaded and then played.
        this.animation.loadGifs(new int[] {CompanionTheme.getHeaderBaseAnimation(CompanionTheme.getCurrentTimeOfDay())});
        this.animation.playGif(CompanionTheme.getHeaderBaseAnimation(CompanionTheme.getCurrentTimeOfDay()), -1);

        ImageView footerImage = view.findViewById(R.id.footerProgressImage);
        // A footer drawable id of 0 means none, so the layout's default image is kept.
        if (CompanionTheme.getFooterDrawable(CompanionTheme.getCurrentTimeOfDay()) != 0) {
            footerImage.setImageDrawable(this.getContext().getDrawable(CompanionTheme.getFooterDrawable(CompanionTheme.getCurrentTimeOfDay())));
        }

        RecyclerView recyclerView = view.findViewById(R.id.wp_todo_progress_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        // Keeps up to 10 spare cell holders in the pool, well above the six category rows the
        // adapter shows.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(TaskProgressAdapter.ProgressViewType.TO_DO_PROGRESS_CELL.getValue(), 10);
        recyclerView.setAdapter(this.adapter);
    }

    public interface ProgressDataSource {
        int getTaskCount(Task.TaskType taskType);

        GetProgressServiceResponse getResponse(ProgressFragment.ProgressRange range);

        void refreshData();

        boolean isReady();

        String takeError(ProgressFragment.ProgressRange range);
    }

    /**
     * value is the segment index each range maps to; UNKNOWN uses -1 so it matches no segment.
     */
    public enum ProgressRange {
        UNKNOWN(-1),
        LAST_WEEK(0),
        LAST_MONTH(1),
        LAST_THREE_MONTHS(2);

        private final int value;

        private ProgressRange(int value) {
            this.value = value;
        }

        public static ProgressRange fromInt(int val) {
            for (ProgressRange range : values()) {
                if (range.getValue() == val) {
                    return range;
                }
            }

            return LAST_WEEK;
        }

        /**
         * Matches a day count back to its range, for example 29 gives LAST_MONTH; any count not
         * listed gives UNKNOWN.
         */
        public static ProgressRange fromNumDays(int numDays) {
            for (ProgressRange range : values()) {
                if (range.getDaysForProgressRange() == numDays) {
                    return range;
                }
            }

            return UNKNOWN;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * These are the day counts sent with each progress request: 6, 29 and 89, and 0 for
         * UNKNOWN.
         */
        public int getDaysForProgressRange() {
            switch (this) {
                case LAST_WEEK:
                    return 6;
                case LAST_MONTH:
                    return 29;
                case LAST_THREE_MONTHS:
                    return 89;
                default:
                    return 0;
            }
        }
    }
}
