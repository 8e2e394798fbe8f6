package com.brivitra.patientengagement.todo.component

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.session.PatientContext

/**
 * The native to-do's fragments, for an organization without the web to-do: the to-do (its summary, all active tasks
 * or the progress list), its overdue tasks, or one task. The native to-do's host and task list are not in this app:
 * each is a plain fragment that holds what it was asked to show in its arguments.
 */
object ToDoFragments {
    @JvmStatic
    fun newInstance(patientContext: PatientContext, hideSummary: Boolean, openToAllActiveTasks: Boolean, isOpenToProgressList: Boolean): Fragment =
        create(patientContext).apply {
            requireArguments().putBoolean("ToDo_HideSummary", hideSummary)
            requireArguments().putBoolean("ToDo_OpenToAllActiveTasks", openToAllActiveTasks)
            requireArguments().putBoolean("ToDo_OpenToProgressList", isOpenToProgressList)
        }

    @JvmStatic
    fun newOverdueInstance(patientContext: PatientContext): Fragment =
        create(patientContext).apply { requireArguments().putBoolean("ToDo_Overdue", true) }

    @JvmStatic
    fun newTaskInstance(patientContext: PatientContext, taskId: String?, taskInstant: String?): Fragment =
        create(patientContext).apply {
            requireArguments().putString("ToDo_TaskID", taskId)
            requireArguments().putString("ToDo_TaskInstant", taskInstant)
        }

    private fun create(patientContext: PatientContext) = Fragment().apply {
        arguments = Bundle().apply { putParcelable("ToDo_PatientContext", patientContext) }
    }
}
