package com.brivitra.patientengagement.todo.component

import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.session.PatientContext

/**
 * The native to-do's fragments, for an organization without the web to-do: the to-do (its summary, all active tasks
 * or the progress list), its overdue tasks, or one task. The native to-do's host and task list are not in this app:
 * each is a placeholder, an empty fragment.
 */
object ToDoFragments {
    @JvmStatic
    fun newInstance(patientContext: PatientContext, hideSummary: Boolean, openToAllActiveTasks: Boolean, isOpenToProgressList: Boolean): Fragment =
        Fragment()

    @JvmStatic
    fun newOverdueInstance(patientContext: PatientContext): Fragment = Fragment()

    @JvmStatic
    fun newTaskInstance(patientContext: PatientContext, taskId: String?, taskInstant: String?): Fragment = Fragment()
}
