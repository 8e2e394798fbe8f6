/*
 * Lists the tasks of one questionnaire type taken from the host's QuestionnaireTaskFilter and
 * hands the tapped task back to the host. onAttach finds the host by fragment tag, and onCreate
 * reads the patient context and type from arguments and builds the task list and adapter, so a
 * host must be found before onCreate runs. Titles are built in the same order as the tasks, so
 * adapter index i always refers to tasks.get(i). The view shows an empty message when there are no
 * tasks and applies the organization's theme colors when an organization is set.
 */
package com.brivitra.patientengagement.todo.questionnaires;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.QuestionnaireSeries;
import com.brivitra.patientengagement.todo.models.QuestionnaireTaskFilter;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.tasks.ToDoHostFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that can show a list of persistent tasks.
 */
public class QuestionnaireListFragment
        extends Fragment
        implements QuestionnaireAdapter.ItemClickListener {
    public interface Host {
        void onTaskChosen(Task task);

        QuestionnaireTaskFilter getTaskRepository();
    }

    private static final String ARG_PATIENT_CONTEXT = "ARG_PATIENT_CONTEXT";
    private static final String ARG_PERSISTENT_QUESTIONNAIRE_TYPE =
            "ARG_PERSISTENT_QUESTIONNAIRE_TYPE";

    private Host host;
    private PatientContext patientContext;
    private List<Task> tasks;
    private QuestionnaireAdapter adapter;
    private QuestionnaireSeries.QuestionnaireType questionnaireType;

    /**
     * Instantiate a new fragment to show the questionnaires of the given type.
     */
    public static QuestionnaireListFragment newInstance(
            PatientContext patientContext,
            QuestionnaireSeries.QuestionnaireType persistentQuestionnaireType) {
        QuestionnaireListFragment fragment = new QuestionnaireListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PATIENT_CONTEXT, patientContext);
        args.putSerializable(ARG_PERSISTENT_QUESTIONNAIRE_TYPE, persistentQuestionnaireType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host is told of the task before the back stack is popped, so it receives the choice
     * before this screen leaves.
     */
    @Override
    public void onItemSelected(int index) {
        Task task = tasks.get(index);
        host.onTaskChosen(task);
        FragmentManager manager = getFragmentManager();
        if (manager != null)
            manager.popBackStack();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        Context context = getContext();
        if (activity != null && context != null)
            activity.setTitle(context.getString(
                    R.string.wp_todo_questionnaires_list_activity_title));
    }

    /**
     * A null result from findFragmentByTag fails the instanceof check and throws just like a
     * fragment of the wrong type. If there is no fragment manager, host stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            Fragment parentFragment = fragmentManager.findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            if (parentFragment instanceof Host)
                host = (Host) parentFragment;
            else
                throw new IllegalArgumentException(ToDoHostFragment.class.getName()
                        + " must implement "
                        + Host.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            patientContext = getArguments().getParcelable(ARG_PATIENT_CONTEXT);
            questionnaireType =
                    (QuestionnaireSeries.QuestionnaireType) getArguments().getSerializable(
                            ARG_PERSISTENT_QUESTIONNAIRE_TYPE);
        }

        // Needs host from onAttach. If the arguments are missing, questionnaireType is null here.
        tasks = host.getTaskRepository().getTasksOfKind(questionnaireType);

        List<String> titles = new ArrayList<>();
        for (Task task : tasks)
            titles.add(task.getTitle());

        adapter = new QuestionnaireAdapter(titles, this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.wp_todo_questionnaires_list_fragment,
                container,
                false);

        Context context = getContext();

        RecyclerView recyclerView =
                v.findViewById(R.id.wp_todo_questionnaires_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        if (context != null)
            recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        TextView emptyText = v.findViewById(R.id.wp_todo_questionnaires_list_empty_text);
        // The empty message is made visible only when there are no tasks. Otherwise the layout's
        // own visibility applies.
        if (tasks.size() == 0)
            emptyText.setVisibility(View.VISIBLE);

        // patientContext must be non-null here, which newInstance arguments provide. Theme colors
        // apply only when an organization is set.
        if (patientContext.getOrganization() != null) {
            IPETheme theme = patientContext.getOrganization().getTheme();
            v.setBackgroundColor(
                    theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            emptyText.setTextColor(
                    theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        return v;
    }
}
