/*
 * Shows a self-registration offer's title and message and, on a button tap, opens its URL in a web
 * view fragment, navigated to by the nearest component host. The offer and encounter come from the
 * arguments in onCreate. updateSelfRegistration swaps the offer, writes it back into the arguments
 * and redraws, so a recreated fragment shows the latest offer.
 */
package com.brivitra.patientengagement.workflowstep.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.compat.getBundleValueCompat
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.component.NavigationType
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.workflowstep.R
import com.brivitra.patientengagement.workflowstep.models.SelfRegistration

/**
 * The offer to register oneself for the visit (title, message); its button opens the site's registration page (url)
 * for the encounter.
 */
class SelfRegistrationFragment : Fragment() {
    private var encounterContext: EncounterContext? = null
    private var selfRegistration: SelfRegistration? = null

    /**
     * Read through on each access, so they follow updateSelfRegistration.
     */
    val title: String? get() = selfRegistration?.title
    val message: String? get() = selfRegistration?.message
    val url: String? get() = selfRegistration?.url

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments both stay null; the texts are then empty and the button does nothing.
        arguments?.let { args ->
            selfRegistration = args.getBundleValueCompat(ARG_SELF_REGISTRATION, SelfRegistration::class.java)
            encounterContext = args.getBundleValueCompat(ARG_ENCOUNTER_CONTEXT, EncounterContext::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_self_registration, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.self_reg_button).setOnClickListener { openRegistration() }
        bind()
    }

    /** Shows the new offer (a refresh's). */
    fun updateSelfRegistration(data: SelfRegistration) {
        selfRegistration = data
        // Arguments are saved with the fragment's state, so the refreshed offer is the one
        // restored after recreation.
        arguments?.putParcelable(ARG_SELF_REGISTRATION, data)
        bind()
    }

    private fun bind() {
        // Returns quietly before the view exists; onViewCreated binds again once it does.
        val view = view ?: return
        val titleText = view.findViewById<MyChartTextView>(R.id.self_reg_title_text)
        titleText.text = title
        // Only the title hides when empty; the message is set even when null.
        titleText.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        view.findViewById<MyChartTextView>(R.id.self_reg_message_text).text = message
    }

    private fun openRegistration() {
        // Needs both an encounter context and a non-empty URL; without either the tap is ignored.
        val context = encounterContext ?: return
        val page = url
        if (page.isNullOrEmpty()) return
        val args = MyChartWebArgs(context, context, context, page, null)
        val fragment = MyChartWebViewFragment.newWebInstance(args, null, title, MyChartWebViewFragment.ButtonStyle.CLOSE)
        // As the wait time's learn more: the parent fragment is preferred as host, then the context.
        val host = parentFragment as? IComponentHost ?: this.context as? IComponentHost
        // With neither a parent fragment nor a context acting as host, nothing opens.
        host?.navigateTo(fragment, NavigationType.NEW_WORKFLOW)
    }

    companion object {
        private const val ARG_SELF_REGISTRATION = "selfRegistration"
        private const val ARG_ENCOUNTER_CONTEXT = "encounterContext"

        /**
         * encounterContext may be null; the fragment then shows the offer but cannot open it.
         */
        fun newInstance(selfRegistration: SelfRegistration, encounterContext: EncounterContext?): SelfRegistrationFragment =
            SelfRegistrationFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_SELF_REGISTRATION, selfRegistration)
                    putParcelable(ARG_ENCOUNTER_CONTEXT, encounterContext)
                }
            }
    }
}
