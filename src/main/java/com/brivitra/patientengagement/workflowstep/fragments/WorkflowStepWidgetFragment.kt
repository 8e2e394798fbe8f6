/*
 * Shows one widget under the current step as a clickable view: its type's title, and its own title
 * and subtitle where present. The widget and encounter come from the arguments. updateWidget
 * replaces the widget, writes it back to the arguments so recreation restores it, and rebinds. A
 * tap anywhere on the view opens the widget's deep link for the encounter's patient.
 */
package com.brivitra.patientengagement.workflowstep.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.compat.getBundleValueCompat
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.mychartnow.utilities.WebSessionLauncher
import com.brivitra.patientengagement.workflowstep.R
import com.brivitra.patientengagement.workflowstep.models.WorkflowStepWidget

/**
 * A button under the current step: its type's name, title and subtitle; a tap opens its link as the encounter's
 * patient.
 */
class WorkflowStepWidgetFragment : Fragment() {
    private var encounterContext: EncounterContext? = null
    private var widget: WorkflowStepWidget? = null

    val title: String? get() = widget?.title
    val subtitle: String? get() = widget?.subtitle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            widget = args.getBundleValueCompat(ARG_WIDGET, WorkflowStepWidget::class.java)
            encounterContext = args.getBundleValueCompat(ARG_ENCOUNTER_CONTEXT, EncounterContext::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_workflow_step_widget, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is set even when there is no link; openLink checks at tap time.
        view.setOnClickListener { openLink() }
        bind()
    }

    /** Shows the widget's new content (a refresh's). */
    fun updateWidget(newWidget: WorkflowStepWidget) {
        widget = newWidget
        arguments?.putParcelable(ARG_WIDGET, newWidget)
        bind()
    }

    private fun bind() {
        val view = view ?: return
        // Nothing is drawn until both a view and a widget exist; an updateWidget call after the
        // view is created draws it.
        val data = widget ?: return
        // A null type leaves the type text empty; a set type shows the string resource it names.
        view.findViewById<MyChartTextView>(R.id.workflow_step_widget_type_text).text = data.type?.let { getString(it.widgetTitle) }
        view.findViewById<MyChartTextView>(R.id.workflow_step_widget_title_text).apply {
            text = data.title
            // Blank counts as missing here, so a whitespace-only title or subtitle is hidden too.
            visibility = if (data.title.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        view.findViewById<MyChartTextView>(R.id.workflow_step_widget_subtitle_text).apply {
            text = data.subtitle
            visibility = if (data.subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
        }
    }

    private fun openLink() {
        val link = widget?.deepLink
        val patient = encounterContext?.patient
        // A missing link or a missing patient makes the tap do nothing.
        if (link.isNullOrEmpty() || patient == null) return
        // As the bedside page's own activities open their links.
        WebSessionLauncher.openDeepLink(requireContext(), patient, link)
    }

    companion object {
        private const val ARG_WIDGET = "widget"
        private const val ARG_ENCOUNTER_CONTEXT = "encounterContext"

        /**
         * A null encounterContext is accepted; the widget then shows, but its tap does nothing.
         */
        fun newInstance(widget: WorkflowStepWidget, encounterContext: EncounterContext?): WorkflowStepWidgetFragment =
            WorkflowStepWidgetFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_WIDGET, widget)
                    putParcelable(ARG_ENCOUNTER_CONTEXT, encounterContext)
                }
            }
    }
}
