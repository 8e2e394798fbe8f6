package com.brivitra.patientengagement.todo.component

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.session.PatientContext

/**
 * The manager of the to-do web pages (to-do, changes, linked task, care companion): it carries the patient whose
 * to-do the page shows and, for a linked task, the task's index in its list, in the manager's arguments.
 */
class ToDoWebViewFragmentManager() : MyChartWebViewFragmentManager() {
    constructor(patientContext: PatientContext) : this() {
        args.putParcelable("ToDoWebViewFragmentManager.ARGS_KEY_PATIENT_CONTEXT", patientContext)
    }

    constructor(patientContext: PatientContext, index: Int) : this(patientContext) {
        args.putInt("ToDoWebViewFragmentManager.ARGS_KEY_INDEX", index)
    }
}
