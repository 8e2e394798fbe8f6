/*
 * Loads the patient's tasks once per view and keeps them in one list that both the task page and
 * the progress counts read. It draws the instances picked by the fragment's arguments as rows with
 * a status line and, where one applies, an action button. A tap on an action changes the
 * instance's status locally, asks the to-do component to store it, and redraws the whole list. The
 * progress button hides the task page and adds two children: a data fragment with no view and a
 * progress fragment. The progress fragment's data requests are forwarded to the data fragment, and
 * its results come back through the listener methods. The questionnaires button hides this
 * fragment and adds the persistent-questionnaire list in its place on the back stack, sharing the
 * same task filter.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IQuestionnairesBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.CommunityNavigator;
import com.brivitra.patientengagement.todo.models.QuestionnaireSeries;
import com.brivitra.patientengagement.todo.models.QuestionnaireTaskFilter;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.progress.ProgressDataFragment;
import com.brivitra.patientengagement.todo.progress.ProgressFragment;
import com.brivitra.patientengagement.todo.questionnaires.QuestionnaireListFragment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The native to-do: the patient's tasks (all active ones, today's, the overdue ones or one task), each with its action,
 * a summary of today's, and the way to the progress over a range of days and to the persistent questionnaires. It hosts
 * the progress fragments as its children and stands, under its tag, beside the questionnaire list.
 */
public class ToDoHostFragment extends Fragment implements QuestionnaireListFragment.Host,
        ProgressFragment.ProgressDataSource, ProgressDataFragment.ProgressListener, ProgressDataFragment.TaskCountsProvider {
    public static final String TAG = "ToDo.tasks.ToDoHostFragment";
    /**
     * Argument keys; in showTasks ARG_TASK_ID wins over ARG_OVERDUE, which wins over
     * ARG_OPEN_TO_ALL_ACTIVE_TASKS, and with none of them set today's instances show.
     */
    public static final String ARG_PATIENT_CONTEXT = "ToDo_PatientContext";
    public static final String ARG_HIDE_SUMMARY = "ToDo_HideSummary";
    public static final String ARG_OPEN_TO_ALL_ACTIVE_TASKS = "ToDo_OpenToAllActiveTasks";
    public static final String ARG_OPEN_TO_PROGRESS_LIST = "ToDo_OpenToProgressList";
    public static final String ARG_OVERDUE = "ToDo_Overdue";
    public static final String ARG_TASK_ID = "ToDo_TaskID";
    public static final String ARG_TASK_INSTANT = "ToDo_TaskInstant";
    /**
     * progressData() and progressFragment() find the two children only by these tags, so they must
     * match what showProgress adds.
     */
    private static final String PROGRESS_DATA_TAG = "ToDo.progress.ProgressDataFragment";
    private static final String PROGRESS_TAG = "ToDo.progress.ProgressFragment";

    /**
     * Gets its own copy of the tasks on each load; the questionnaire list reads it through
     * getTaskRepository, and showTasks asks it whether any persistent questionnaires exist.
     */
    private final QuestionnaireTaskFilter taskRepository = new QuestionnaireTaskFilter();
    /**
     * The last loaded tasks, read by showTasks, takeAction and getTaskCounts; it is empty until
     * the first load completes.
     */
    private final List<Task> tasks = new ArrayList<>();
    private PatientContext patientContext;
    private View taskPage;
    private TextView summaryText;
    private TextView emptyText;
    private LinearLayout taskList;
    private View questionnairesButton;

    /**
     * Never null, so the boolean and string lookups below fall back to false and null when the
     * fragment was created without arguments.
     */
    private Bundle args() {
        return getArguments() != null ? getArguments() : new Bundle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when no context was passed; it is then handed on as is to the load, the instances
        // and the child fragments.
        patientContext = args().getParcelable(ARG_PATIENT_CONTEXT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_host_fragment, container, false);
        taskPage = view.findViewById(R.id.wp_todo_host_task_page);
        summaryText = view.findViewById(R.id.wp_todo_host_summary_text);
        emptyText = view.findViewById(R.id.wp_todo_host_empty_text);
        taskList = view.findViewById(R.id.wp_todo_host_task_list);
        questionnairesButton = view.findViewById(R.id.wp_todo_host_questionnaires_button);
        questionnairesButton.setOnClickListener(v -> showQuestionnaires());
        view.findViewById(R.id.wp_todo_host_progress_button).setOnClickListener(v -> showProgress());
        // Only the line is hidden; dueToday is still counted and written to it.
        summaryText.setVisibility(args().getBoolean(ARG_HIDE_SUMMARY) ? View.GONE : View.VISIBLE);
        // After recreation the fragment manager has already restored the progress child, so the
        // task page stays hidden instead of showing under it.
        if (progressFragment() != null) {
            taskPage.setVisibility(View.GONE);
        }
        requireActivity().setTitle(R.string.wp_feature_todo);
        // Each new view starts a fresh load; until it completes the list has no rows.
        loadTasks();
        return view;
    }

    private void loadTasks() {
        CommunityNavigator.getInstance().getTasks(patientContext)
                .setCompleteListener(response -> {
                    // The answer can arrive after the fragment is detached, when resources and
                    // views may be gone; such answers are dropped.
                    if (isAdded()) {
                        tasks.clear();
                        tasks.addAll(response.getTasks());
                        // A separate list, so the clear and addAll of a later load do not change
                        // the one the filter was given.
                        taskRepository.setTasks(new ArrayList<>(tasks));
                        showTasks();
                        // Opens the progress page only once the tasks are in, and not again when a
                        // restored progress child is already there.
                        if (args().getBoolean(ARG_OPEN_TO_PROGRESS_LIST) && getChildFragmentManager().findFragmentByTag(PROGRESS_TAG) == null) {
                            showProgress();
                        }
                    }
                })
                .setErrorListener(e -> {
                    if (isAdded()) {
                        // The failure reuses the empty-list text; rows from an earlier draw, if
                        // any, stay.
                        emptyText.setText(R.string.wp_todo_host_load_failed);
                        emptyText.setVisibility(View.VISIBLE);
                    }
                })
                .run();
    }

    /**
     * Lists the instances the arguments ask for: one task's instance, the overdue ones, all active ones, or today's.
     */
    private void showTasks() {
        Bundle args = args();
        String taskId = args.getString(ARG_TASK_ID);
        String taskInstant = args.getString(ARG_TASK_INSTANT);
        List<TaskInstance> shown = new ArrayList<>();
        List<Task> shownTasks = new ArrayList<>();
        // Counts active instances due today over all tasks, whatever the arguments filter, so the
        // summary is the same on every page.
        int dueToday = 0;
        for (Task task : tasks) {
            for (TaskInstance instance : task.getInstances()) {
                // Every instance, shown or not, gets the current patient context before its status
                // and action are read.
                instance.setPatientContext(patientContext);
                boolean active = !instance.isFinished();
                if (active && instance.isDueToday()) {
                    dueToday++;
                }
                boolean show;
                // With a task ID and no instant, every instance of that task shows, finished ones
                // included; with both, only the instance with that instant.
                if (!StringUtils.isNullOrEmpty(taskId)) {
                    show = taskId.equals(task.getId()) && (StringUtils.isNullOrEmpty(taskInstant) || taskInstant.equals(instance.getTaskInstant()));
                } else if (args.getBoolean(ARG_OVERDUE)) {
                    show = active && instance.isPast();
                } else if (args.getBoolean(ARG_OPEN_TO_ALL_ACTIVE_TASKS)) {
                    show = active;
                } else {
                    // Today's page also shows finished instances due today, unlike the overdue and
                    // all-active pages.
                    show = instance.isDueToday();
                }
                if (show) {
                    // shown and shownTasks grow together, so index i of one belongs to index i of
                    // the other.
                    shown.add(instance);
                    shownTasks.add(task);
                }
            }
        }
        // dueToday both picks the plural form and fills the number; for example, 1 gives the
        // singular text with 1 and 3 gives the plural text with 3.
        summaryText.setText(getResources().getQuantityString(R.plurals.wp_todo_host_summary, dueToday, dueToday));
        // Rows are rebuilt from scratch on every call, which is how takeAction's status change
        // becomes visible.
        taskList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < shown.size(); i++) {
            TaskInstance instance = shown.get(i);
            Task task = shownTasks.get(i);
            View row = inflater.inflate(R.layout.wp_todo_host_task_item, taskList, false);
            ((TextView) row.findViewById(R.id.wp_todo_host_task_title)).setText(instance.getTaskSource().getTitle());
            String due = DateFormat.getMediumDateFormat(getContext()).format(instance.getDueDate()) + " "
                    + DateFormat.getTimeFormat(getContext()).format(instance.getDueDate());
            // The order decides the status word: skipped first, then done, then overdue, then due,
            // so a skipped instance in the past reads skipped, not overdue.
            int status = instance.isSkipped() ? R.string.wp_todo_host_task_skipped
                    : instance.isFinished() ? R.string.wp_todo_host_task_done
                    : instance.isPast() ? R.string.wp_todo_host_task_overdue : R.string.wp_todo_host_task_due;
            ((TextView) row.findViewById(R.id.wp_todo_host_task_detail)).setText(getString(status, due));
            // Zero means the instance has no action; the row then keeps its action view as
            // inflated, with no listener.
            int action = TaskInstance.getActionIcon(instance.isActionable(), instance.getStatus(), instance.getTaskType());
            if (action != 0) {
                // The description follows takeAction's choice: undo for a finished instance, skip
                // for any other.
                ImageView actionView = row.findViewById(R.id.wp_todo_host_task_action);
                actionView.setImageResource(action);
                actionView.setContentDescription(getString(instance.isFinished() ? R.string.wp_todo_host_task_undo
                        : R.string.wp_todo_host_task_skip));
                actionView.setVisibility(View.VISIBLE);
                // The lambda captures this row's task and instance, so each button acts on its own
                // row.
                actionView.setOnClickListener(v -> takeAction(task, instance));
            }
            taskList.addView(row);
        }
        // Set on each draw, so an earlier load-failed message is replaced once tasks arrive.
        emptyText.setText(R.string.wp_todo_host_no_tasks);
        emptyText.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        // Shown only while the filter holds at least one persistent-questionnaire task.
        questionnairesButton.setVisibility(taskRepository.hasTasksOfKind(QuestionnaireSeries.QuestionnaireType.PERSISTENT)
                ? View.VISIBLE : View.GONE);
    }

    /**
     * The instance's action: undo sets a finished task back to do, cancel skips an unfinished one. The list shows the new
     * status at once; the organization keeps it (putTask, whose failure toast says when it couldn't).
     */
    private void takeAction(Task task, TaskInstance instance) {
        // A finished instance goes back to incomplete; any other becomes skipped.
        Task.TaskStatus status = instance.isFinished() ? Task.TaskStatus.INCOMPLETE : Task.TaskStatus.SKIPPED;
        IToDoComponentAPI toDo = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        // Without the to-do component nothing is stored, yet the status below still changes in the
        // list.
        if (toDo != null) {
            toDo.putTask(patientContext, requireContext(), task.getId(), instance.getTaskInstant(),
                    (int) status.getLongValue(), 0);
        }
        // Set locally without waiting for any result of putTask, so the redraw shows the new
        // status at once.
        instance.setStatus(status);
        showTasks();
    }

    private void showProgress() {
        // The task page hides even when progress is already open; an existing child is kept rather
        // than added twice.
        taskPage.setVisibility(View.GONE);
        if (progressFragment() != null) {
            return;
        }
        // The data fragment is added without a container; commitNow makes both children findable
        // by tag before this returns.
        getChildFragmentManager().beginTransaction()
                .add(ProgressDataFragment.newInstance(patientContext), PROGRESS_DATA_TAG)
                .add(R.id.wp_todo_host_progress_container, ProgressFragment.newInstance(patientContext), PROGRESS_TAG)
                .commitNow();
    }

    private void showQuestionnaires() {
        // Adds the list in this fragment's own container and hides this one; the back stack entry
        // undoes both on back, and onHiddenChanged then restores the title.
        getParentFragmentManager().beginTransaction()
                .hide(this)
                .add(getId(), QuestionnaireListFragment.newInstance(patientContext, QuestionnaireSeries.QuestionnaireType.PERSISTENT))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Restores the to-do title each time the fragment shows again after showQuestionnaires hid
        // it.
        if (!hidden) {
            requireActivity().setTitle(R.string.wp_feature_todo);
        }
    }

    // QuestionnaireListFragment.Host

    /**
     * Opens the questionnaire's page.
     */
    @Override
    public void onTaskChosen(Task task) {
        // The bridge is looked up under the MyChartRef key; with no bridge or no intent the tap
        // does nothing.
        IQuestionnairesBridgingComponentAPI bridge = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.MyChartRef, IQuestionnairesBridgingComponentAPI.class);
        Intent intent = bridge == null ? null : bridge.createQuestionnaireBridgeIntent(patientContext, requireContext(),
                task.getTaskDetails().getQuestionnaireSeries().getUrl(), task.getTitle(), null);
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public QuestionnaireTaskFilter getTaskRepository() {
        // The same filter that loadTasks fills, so the list sees the tasks of the last load.
        return taskRepository;
    }

    // ProgressDataFragment.TaskCountsProvider: the active instances due today, by type

    @Override
    public Hashtable getTaskCounts() {
        // Keyed by task type; a type with no active instance due today is absent rather than 0.
        // For example, two tasks of one type with one such instance each, and one task of another
        // type with three, give 2 and 3. The values add up to showTasks's dueToday.
        Hashtable<Task.TaskType, Integer> counts = new Hashtable<>();
        for (Task task : tasks) {
            for (TaskInstance instance : task.getInstances()) {
                if (!instance.isFinished() && instance.isDueToday()) {
                    Integer count = counts.get(task.getType());
                    counts.put(task.getType(), count == null ? 1 : count + 1);
                }
            }
        }
        return counts;
    }

    // ProgressFragment.ProgressDataSource, answered by the retained data fragment

    private ProgressDataFragment progressData() {
        // Null until showProgress has added the child, so the data source methods below assume
        // progress is open.
        return (ProgressDataFragment) getChildFragmentManager().findFragmentByTag(PROGRESS_DATA_TAG);
    }

    private ProgressFragment progressFragment() {
        return (ProgressFragment) getChildFragmentManager().findFragmentByTag(PROGRESS_TAG);
    }

    @Override
    public int getTaskCount(Task.TaskType taskType) {
        return progressData().getTaskCount(taskType);
    }

    @Override
    public com.brivitra.patientengagement.todo.models.service.GetProgressServiceResponse getResponse(ProgressFragment.ProgressRange range) {
        return progressData().getResponse(range);
    }

    @Override
    public void refreshData() {
        progressData().refreshData();
    }

    @Override
    public boolean isReady() {
        return progressData().isLoaded();
    }

    @Override
    public String takeError(ProgressFragment.ProgressRange range) {
        return progressData().takeError(range);
    }

    // ProgressDataFragment.ProgressListener

    @Override
    public void onProgressLoaded(boolean isComplete, ProgressFragment.ProgressRange range) {
        // The view child is looked up on each call; results that arrive while it is absent are
        // dropped.
        if (progressFragment() != null) {
            progressFragment().applyProgress(isComplete, range);
        }
    }

    @Override
    public void onProgressError(boolean isComplete, ProgressFragment.ProgressRange range) {
        // Same rule as onProgressLoaded: an error with no progress child present is dropped.
        if (progressFragment() != null) {
            progressFragment().applyError(isComplete, range);
        }
    }
}
