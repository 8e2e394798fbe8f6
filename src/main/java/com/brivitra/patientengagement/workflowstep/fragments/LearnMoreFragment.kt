/*
 * Displays a wait-time explanation screen for one encounter, filling its views from a WaitTimeData
 * and an EncounterContext carried in the fragment arguments. newInstance packs both as parcelables
 * under fixed keys, and onCreate unpacks them under the same keys. onViewCreated binds the views,
 * applies the organization background color and calls refreshContent. onResume calls
 * refreshContent again, so the content is rebuilt whenever the screen returns to the foreground.
 * refreshContent picks proxy or patient wording from isPatientProxy and hides the delay section
 * when there is no delay message.
 */
package com.brivitra.patientengagement.workflowstep.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.compat.getBundleValueCompat
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.workflowstep.R
import com.brivitra.patientengagement.workflowstep.models.WaitTimeData
import com.brivitra.patientengagement.workflowstep.views.LearnMoreCurveView

class LearnMoreFragment : Fragment() {
    private var encounterContext: EncounterContext? = null
    private var patientContext: PatientContext? = null
    /**
     * Assigned only in onCreate, so the fragment must be created with arguments that hold
     * waitTimeData, as newInstance does, before refreshContent reads it.
     */
    private lateinit var _waitTimeData: WaitTimeData

    private lateinit var _topBar: LinearLayout
    private lateinit var _warning: MyChartTextView
    private lateinit var _learnMoreView: ConstraintLayout
    private lateinit var _learnMoreGroup: ConstraintLayout
    private lateinit var _delayLayout: LinearLayout
    private lateinit var delayCard: CardView
    private lateinit var _delayIcon: ImageView
    private lateinit var _delayTitle: MyChartTextView
    private lateinit var _delayMessageText: MyChartTextView
    private lateinit var _delayCurve: LearnMoreCurveView
    private lateinit var howLayout: LinearLayout
    private lateinit var _howTitle: MyChartTextView
    private lateinit var _howDetails: MyChartTextView
    private lateinit var disclaimerLayout: LinearLayout
    private lateinit var _disclaimerTitle: MyChartTextView
    private lateinit var _disclaimer: MyChartTextView

    /**
     * Needs both the views bound in onViewCreated and _waitTimeData set in onCreate. It overwrites
     * every text and color on each call, so calling it repeatedly is harmless.
     */
    private fun refreshContent(){

        val organization: IPEOrganization? = encounterContext?.organization
        val orgName = organization?.myChartBrandName

        // The encounter context also carries the patient information
        val isProxy = encounterContext?.isPatientProxy ?: false
        val patientName = encounterContext?.patient?.nickname


        _learnMoreGroup.visibility = View.VISIBLE



        val data = _waitTimeData

            val nextEvent = data.delayMessage
            // A null or empty message hides the whole delay section; for example, "" takes the
            // else branch and sets GONE, so no empty card is left on screen.
            if (nextEvent != null && nextEvent.isNotEmpty()) {
                _delayLayout.visibility = View.VISIBLE


                // The header resource is chosen by the proxy flag and then formatted with
                // data.lastUpdated as its argument.
                val headerText = if (isProxy)
                    R.string.wp_workflow_step_waittime_delay_header_proxies
                else
                    R.string.wp_workflow_step_waittime_delay_header_patients
                    _delayTitle.text = getString(headerText, data.lastUpdated)
                    _delayIcon.setImageResource(R.drawable.clock_emblem)
                    _delayTitle.setTextColor(requireContext().getColor(R.color.wp_Blue))

                    _delayMessageText.text = data.delayMessage


                _delayCurve.setPaintColor(requireContext().getColor(R.color.wait_times_delay_curve))
                // The curve is drawn at 75% opacity over the card.
                _delayCurve.alpha = 0.75f

            }
            else {
                _delayLayout.visibility = View.GONE
            }


            //color the top bar
            val theme = encounterContext?.organization?.theme
            // With no theme, the bar keeps the background defined in the layout, and the alpha
            // below then applies to that background.
            theme?.also{
                _topBar.setBackgroundColor(it.getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR))

            }

            // Drawable alpha runs from 0 to 255, so 50 makes the bar background about 20% opaque.
            _topBar.background.alpha = 50


            //color How It Works section
            _howTitle.setTextColor(requireContext().getColor(R.color.wp_Blue))

            _disclaimerTitle.setTextColor(requireContext().getColor(R.color.wp_Blue))

            _howDetails.text = data.howItWorks



            // The proxy string takes three arguments (organization name, newline, patient
            // nickname) and the patient string takes two. The arguments must stay in step with
            // each resource's placeholders.
            _disclaimer.text = if (isProxy) {
                    getString(R.string.wp_workflow_step_waittime_generic_explanation_proxies,
                        orgName, "\n", patientName)
                }
                else {
                    getString(R.string.wp_workflow_step_waittime_generic_explanation_patients,
                        orgName, "\n")
                }


            // Only the proxy banner names the patient; the patient banner takes no format
            // arguments.
            _warning.text = if (isProxy) {
                    getString(R.string.wp_workflow_step_waittime_learn_more_banner_proxies, patientName)
                }
                else {
                    getString(R.string.wp_workflow_step_waittime_learn_more_banner_patients)
                }



    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            encounterContext = getBundleValueCompat("encounterContext", EncounterContext::class.java)
            patientContext = getBundleValueCompat("patientContext", PatientContext::class.java)
            // The !! throws if "waitTimeData" is missing, so a fragment without that argument
            // fails here rather than later in refreshContent.
            _waitTimeData = getBundleValueCompat("waitTimeData", WaitTimeData::class.java)!!

        }
    }

    /**
     * Attaching is left to the fragment manager, so the inflated root is not added to container
     * here.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_learn_more, container, false)
    }

    /**
     * On first display onResume runs after onViewCreated, so refreshContent runs twice. The screen
     * title is set on the host activity each time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        refreshContent()
        activity?.title = getString(R.string.wp_workflow_step_waittime_learn_more)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _topBar = view.findViewById(R.id.top_bar)
        _warning = view.findViewById(R.id.warning)
        _learnMoreView = view.findViewById(R.id.learn_more_view)
        _learnMoreGroup = view.findViewById(R.id.learn_more_group)


        //delay info
        _delayLayout = view.findViewById(R.id.delay_layout)
        delayCard = view.findViewById(R.id.delay_card)
        _delayIcon = view.findViewById(R.id.delay_icon)
        _delayTitle = view.findViewById(R.id.delay_title_text)
        _delayMessageText = view.findViewById(R.id.delay_message_text)
        _delayCurve = view.findViewById(R.id.delay_curve)


        //How It Works section

        howLayout = view.findViewById(R.id.how_layout)
        _howTitle = view.findViewById(R.id.how_title_text)
        _howDetails = view.findViewById(R.id.how_message_text)

        disclaimerLayout = view.findViewById(R.id.disclaimer_layout)
        _disclaimerTitle = view.findViewById(R.id.disclaimer_title_text)
        _disclaimer = view.findViewById(R.id.disclaimer_message_text)





        // The page background is branded once per view creation, unlike the top bar, which is
        // recolored on every refresh.
        val theme = encounterContext?.organization?.theme
        theme?.also{
            _learnMoreView.setBackgroundColor(it.getBrandedColor(context, IPETheme.BrandedColor.BACKGROUND_COLOR))
        }


        refreshContent()

    }



    companion object {


        /**
         * The keys used here must match those read in onCreate; any value left out here is read
         * back as absent there.
         */
        fun newInstance(context: EncounterContext?, wtData: WaitTimeData) = LearnMoreFragment().apply {
            var args = Bundle()
            args.putParcelable("encounterContext", context)
            args.putParcelable("waitTimeData", wtData)

            arguments = args

        }
    }
}
