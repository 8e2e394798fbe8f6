package com.brivitra.patientengagement.todo.component

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.todo.R
import com.brivitra.patientengagement.todo.tasks.ToDoHostFragment

/**
 * The native to-do's fragments, for an organization without the web to-do: the to-do (its summary, all active tasks
 * or the progress list), its overdue tasks, or one task. Each is the to-do's host (ToDoHostFragment) opened as its
 * arguments say, in a frame that keeps it under its tag beside the screens it opens (the questionnaire list).
 */
object ToDoFragments {
    @JvmStatic
    fun newInstance(patientContext: PatientContext, hideSummary: Boolean, openToAllActiveTasks: Boolean, isOpenToProgressList: Boolean): Fragment =
        frame(patientContext,
            ToDoHostFragment.ARG_HIDE_SUMMARY to hideSummary,
            ToDoHostFragment.ARG_OPEN_TO_ALL_ACTIVE_TASKS to openToAllActiveTasks,
            ToDoHostFragment.ARG_OPEN_TO_PROGRESS_LIST to isOpenToProgressList)

    @JvmStatic
    fun newOverdueInstance(patientContext: PatientContext): Fragment =
        frame(patientContext, ToDoHostFragment.ARG_OVERDUE to true)

    @JvmStatic
    fun newTaskInstance(patientContext: PatientContext, taskId: String?, taskInstant: String?): Fragment =
        frame(patientContext, ToDoHostFragment.ARG_TASK_ID to taskId, ToDoHostFragment.ARG_TASK_INSTANT to taskInstant,
            ToDoHostFragment.ARG_OPEN_TO_ALL_ACTIVE_TASKS to true)

    private fun frame(patientContext: PatientContext, vararg args: Pair<String, Any?>): Fragment =
        ToDoFrameFragment().apply { arguments = bundleOf(ToDoHostFragment.ARG_PATIENT_CONTEXT to patientContext, *args) }

    /** Holds the host, given the frame's arguments, under ToDoHostFragment.TAG. */
    class ToDoFrameFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context).apply { id = R.id.wp_todo_frame }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            if (childFragmentManager.findFragmentByTag(ToDoHostFragment.TAG) == null) {
                childFragmentManager.beginTransaction()
                    .add(R.id.wp_todo_frame, ToDoHostFragment().apply { arguments = this@ToDoFrameFragment.arguments }, ToDoHostFragment.TAG)
                    .commitNow()
            }
        }
    }
}
