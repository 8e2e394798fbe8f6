/*
 * Retained fragment that loads progress for three ranges, last week, last month and last three
 * months, as one batch, and caches each range's response and error message together with the
 * per-type task counts for its parent fragment. refreshData sends the three requests through
 * loadProgress; each callback stores its result keyed by range, counts it in completedRequests and
 * reports to the parent through ProgressListener, with isComplete true on the third result. loaded
 * becomes true only when all three succeed, and refreshData combines it with pendingRequests and
 * completedRequests to decide between starting a new batch and reusing the cache. The parent must
 * implement both ProgressListener and TaskCountsProvider.
 */
package com.brivitra.patientengagement.todo.progress;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.CommunityNavigator;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.service.GetProgressServiceResponse;
import com.brivitra.patientengagement.todo.utilities.TaskHelper;

import java.util.Date;
import java.util.Hashtable;

public class ProgressDataFragment extends Fragment {

    /**
     * Both maps are keyed by ProgressRange; responses hold GetProgressServiceResponse values and
     * errors hold message strings.
     */
    private Hashtable responsesByRange;
    private Hashtable taskCounts;
    private ProgressListener listener;
    private Hashtable errorsByRange;
    private boolean loaded;
    private TaskCountsProvider countsProvider;
    /**
     * completedRequests counts finished requests, successes and failures alike, in the current
     * batch; pendingRequests counts requests sent whose callbacks have not run yet.
     */
    private int completedRequests;
    /**
     * Set by any error in the batch, so a later success cannot mark the batch as loaded.
     */
    private boolean batchFailed;
    private int pendingRequests;

    /**
     * The patient context travels in the arguments Bundle so getPatientContext can read it back
     * under the same key.
     */
    public static ProgressDataFragment newInstance(PatientContext patientContext) {
        ProgressDataFragment fragment = new ProgressDataFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        Fragment parent = getParentFragment();
        // Fails fast during attach, so the listener and the counts provider are both set before
        // any request can complete.
        if (!(parent instanceof ProgressListener)) {
            throw new IllegalArgumentException(parent.toString() + " must implement " + ProgressListener.class.getName());
        }
        this.listener = (ProgressListener)parent;

        if (!(parent instanceof TaskCountsProvider)) {
            throw new IllegalArgumentException(parent.toString() + " must implement " + ProgressListener.class.getName());
        }
        this.countsProvider = (TaskCountsProvider)parent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, with its caches and counters, across activity recreation instead of
        // building a fresh one.
        setRetainInstance(true);

        errorsByRange = new Hashtable();
        responsesByRange = new Hashtable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The maps are cleared and dropped when the fragment is destroyed, so no getter or
        // callback may run on it afterwards.
        errorsByRange.clear();
        errorsByRange = null;

        responsesByRange.clear();
        responsesByRange = null;
    }

    /**
     * Sends one progress request for the given range, dated today in server date format, with the
     * range's day count, for example 6 for LAST_WEEK.
     */
    private void loadProgress(final ProgressFragment.ProgressRange range) {
        PatientContext patientContext = this.getPatientContext();

        // Without either access nothing is sent, the response map stays empty, and the next
        // refreshData tries the batch again.
        if (TaskHelper.hasProgressAccess(patientContext) || TaskHelper.hasToDoAccess(patientContext)) {
            Date currentDate = new Date();
            String dateString = DateUtil.formatDate(
                    currentDate, DateUtil.DateFormatStyle.SERVER_DATE);
            // Counted before the request runs, so refreshData sees the request as in flight until
            // one of its callbacks runs.
            pendingRequests++;
            CommunityNavigator.getInstance().getProgress(patientContext, range.getDaysForProgressRange(), dateString)
                    .setCompleteListener(new OnWebServiceCompleteListener<GetProgressServiceResponse>() {
                        @Override
                        public void onWebServiceComplete(final GetProgressServiceResponse response) {
                            // Decremented before the detach check, so a response that arrives
                            // after detaching still frees refreshData to start a new batch.
                            pendingRequests--;
                            // Results that arrive while the fragment is detached or being removed
                            // are dropped.
                            if (!isDetachedOrRemoved()) {
                                responsesByRange.put(range, response);
                                completedRequests++;

                                // Three is the number of ranges each batch requests. For example,
                                // if the week succeeds, the month fails and the three months
                                // succeed, the third result sees batchFailed set and loaded stays
                                // false.
                                boolean isComplete = completedRequests == 3;
                                boolean allSucceeded = isComplete && !batchFailed;

                                // loaded becomes true only when all three requests succeed. Any
                                // error in the batch leaves it false.
                                if (allSucceeded) {
                                    // All requests finished without errors
                                    loaded = true;
                                }

                                // The listener is read into a local and null-checked before the
                                // parent is told which range finished.
                                ProgressListener listener = ProgressDataFragment.this.listener;
                                if (listener != null) {
                                    listener.onProgressLoaded(isComplete, range);
                                }
                            }
                        }
                    })
                    .setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException ex) {
                            pendingRequests--;
                            if (!isDetachedOrRemoved()) {
                                // A failed range stores an empty response so getResponse returns
                                // non-null. The message stays in errorsByRange until takeError
                                // or the next batch.
                                responsesByRange.put(range, new GetProgressServiceResponse());
                                errorsByRange.put(range, getString(R.string.wp_todo_progress_error_loading_task_data));
                                loaded = false;
                                batchFailed = true;
                                completedRequests++;

                                // The listener hears about the error even for the last request, so
                                // it can end its loading state for a failed batch too.
                                boolean isComplete = completedRequests == 3;
                                ProgressListener listener = ProgressDataFragment.this.listener;
                                if (listener != null) {
                                    listener.onProgressError(isComplete, range);
                                }
                            }
                        }
                    })
                    .run();
        }

    }

    /**
     * Reads the parent's counts and puts 0 for every task type it lacks, so getTaskCount can unbox
     * any type without a null.
     */
    private void fillTaskCounts() {
        taskCounts = countsProvider.getTaskCounts();
        for (Task.TaskType taskType : Task.TaskType.values()) {
            if (!taskCounts.containsKey(taskType)) {
                taskCounts.put(taskType, 0);
            }
        }
    }

    /**
     * Covers all three cases in which a late callback must not touch this fragment's state or
     * resources.
     */
    private boolean isDetachedOrRemoved() {
        return this.isRemoving() || this.isDetached() || !this.isAdded();
    }

    /**
     * Returns null when the fragment was not built through newInstance or its arguments have no
     * patient context.
     */
    protected PatientContext getPatientContext() {
        if (this.getArguments() != null && this.getArguments().containsKey("ToDo_PatientContext")) {
            return this.getArguments().getParcelable("ToDo_PatientContext");
        }

        return null;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Relies on fillTaskCounts, which refreshData runs, having filled the table first; before that
     * the table is null.
     */
    public int getTaskCount(Task.TaskType taskType) {
        return (int) taskCounts.get(taskType);
    }

    /**
     * Returns null for a range not yet answered; a range that failed holds an empty response
     * instead.
     */
    public GetProgressServiceResponse getResponse(ProgressFragment.ProgressRange range) {
        return this.responsesByRange.containsKey(range) ? (GetProgressServiceResponse)this.responsesByRange.get(range) : null;
    }

    public void refreshData() {
        // Starts a new batch only before the first load, or when a finished batch left loaded
        // false. A batch still in flight, or one that fully succeeded, is reused.
        if (pendingRequests == 0 && (this.responsesByRange.isEmpty() || (!loaded && completedRequests >= 3))) {
            // Each new batch starts from empty caches and zeroed counters, so responses and errors
            // from an earlier batch cannot mix with the new ones.
            this.responsesByRange.clear();
            this.errorsByRange.clear();
            this.completedRequests = 0;
            this.batchFailed = false;
            // All three ranges are requested together, whichever one is selected, so switching
            // segments can read from the cache.
            loadProgress(ProgressFragment.ProgressRange.LAST_WEEK);
            loadProgress(ProgressFragment.ProgressRange.LAST_MONTH);
            loadProgress(ProgressFragment.ProgressRange.LAST_THREE_MONTHS);
        }
        // Task counts are reread on every call, even when the cached batch is reused.
        fillTaskCounts();
    }

    /**
     * Removes the error as it is returned, so each failure is reported once per batch.
     */
    public String takeError(ProgressFragment.ProgressRange range) {
        if (this.errorsByRange.containsKey(range)) {
            String error = (String)this.errorsByRange.get(range);
            this.errorsByRange.remove(range);
            return error;
        }

        return null;
    }

    /**
     * Lets the owner override the loaded flag; refreshData's decision depends on it.
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Implemented by the parent fragment; the returned table maps task types to counts.
     */
    public interface TaskCountsProvider {
        Hashtable getTaskCounts();
    }

    /**
     * isComplete is true only for the third result in a batch, whether it succeeded or failed.
     */
    public interface ProgressListener {
        void onProgressLoaded(boolean isComplete, ProgressFragment.ProgressRange range);

        void onProgressError(boolean isComplete, ProgressFragment.ProgressRange range);
    }

}
