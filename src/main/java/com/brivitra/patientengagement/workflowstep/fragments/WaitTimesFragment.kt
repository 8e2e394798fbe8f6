/*
 * Shows a patient's wait time as a card inside a workflow step and opens a detail screen from it.
 * newInstance stores a WaitTimeData and an optional EncounterContext in the arguments, and
 * onCreate reads them back. onViewCreated looks up the views, then bindWaitTimeData fills them and
 * applyThemeColors tints them. Tapping the learn-more button or the update line runs
 * navigateToWaitTimeDetail, which marks the delay as seen, flags the parent step for refresh and
 * pushes LearnMoreFragment. A parent can call isWaitTimeDataChanged and then setWaitTimeData to
 * rebind, but only after the view exists.
 */
package com.brivitra.patientengagement.workflowstep.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.brivitra.patientengagement.core.compat.getBundleValueCompat
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.component.NavigationType
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.workflowstep.R
import com.brivitra.patientengagement.workflowstep.WaitTimeServiceProvider
import com.brivitra.patientengagement.workflowstep.models.WaitTimeData
import com.brivitra.patientengagement.workflowstep.utilities.TimeOfDayColors

class WaitTimesFragment : Fragment() {

    /**
     * The view fields are lateinit and set only in onViewCreated, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _waitTimeLayout: ConstraintLayout
    private lateinit var _waitTimeLabelText: MyChartTextView
    private lateinit var _waitTimeRangeText: MyChartTextView
    private lateinit var _learnMoreButton: Button
    private lateinit var _waitTimeUpdateText: Button
    private lateinit var _waitTimeIcon: ImageView
    private lateinit var _waitTimeBar: View
    /**
     * Set in onCreate and replaced by setWaitTimeData; isWaitTimeDataChanged compares new data
     * against this value.
     */
    private lateinit var _waitTimeData: WaitTimeData
    /**
     * When this is null, branded tints are skipped and taps on the card do nothing.
     */
    private var encounterContext: EncounterContext? = null


    companion object {
        /**
         * The keys written here must match the ones onCreate reads, because the arguments Bundle
         * is what carries both objects through fragment recreation.
         */
        fun newInstance(waitTimeData: WaitTimeData, encounterContext: EncounterContext?): WaitTimesFragment {
            return WaitTimesFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("waitTimeData", waitTimeData)
                    putParcelable("encounterContext", encounterContext)
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            _waitTimeData = args.getBundleValueCompat("waitTimeData", WaitTimeData::class.java)!!
            encounterContext = args.getBundleValueCompat("encounterContext", EncounterContext::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_wait_times, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        _waitTimeLayout = view.findViewById(R.id.wait_times_layout)
        _waitTimeLabelText = view.findViewById(R.id.wait_times_label_text)
        _waitTimeRangeText = view.findViewById(R.id.wait_times_range_text)
        _learnMoreButton = view.findViewById(R.id.learn_more_button)
        _waitTimeUpdateText = view.findViewById(R.id.wait_times_update_text)
        _waitTimeIcon = view.findViewById(R.id.wait_time_icon)
        _waitTimeBar = view.findViewById(R.id.wait_time_bar)

        // Binding must follow the lookups above, since it writes every view field.
        bindWaitTimeData(_waitTimeData)
    }
    private fun bindWaitTimeData(data: WaitTimeData) {
        // Hide the whole container when there is no label to show
        if (data.waitTimeLabel.isNullOrEmpty()) {
            _waitTimeLayout.visibility = View.GONE
            return
        }
        // Made visible explicitly because an earlier bind may have hidden the container.
        _waitTimeLayout.visibility = View.VISIBLE

        // Configure subviews based on available data
        if (!data.waitTimeRange.isNullOrEmpty()) {
            _waitTimeRangeText.text = data.waitTimeRange
            _waitTimeRangeText.setTextColor(
                resources.getColor(
                    R.color.wp_Black,
                    activity?.theme
                )
            )
            _waitTimeRangeText.typeface = Typeface.DEFAULT_BOLD
            _waitTimeRangeText.visibility = View.VISIBLE

            // With a range shown, the button keeps only its icon, while the content description
            // still gives it an accessible label.
            _learnMoreButton.text = ""
            _learnMoreButton.contentDescription =
                getString(R.string.wp_workflow_step_waittime_learn_more)
        } else {
            _waitTimeRangeText.visibility = View.GONE
            _learnMoreButton.text = getString(R.string.wp_workflow_step_waittime_learn_more)
            _learnMoreButton.textSize = 18f
            _learnMoreButton.typeface = Typeface.DEFAULT
        }

        val scheduledWaitTimeText = data.waitTimeLabel
        _waitTimeLabelText.text = scheduledWaitTimeText

        // Handle update text visibility
        if (data.waitTimeRange.isNullOrEmpty() ||
            data.lastUpdated.isNullOrEmpty() ||
            data.delayMessage.isNullOrEmpty() ||
            data.isDelaySeen == true) {
            _waitTimeUpdateText.visibility = View.GONE
        } else {
            _waitTimeUpdateText.text = getString(R.string.wp_workflow_step_waittime_updated, data.lastUpdated)
            _waitTimeUpdateText.visibility = View.VISIBLE
            // Set text size and the unread indicator
            _waitTimeUpdateText.textSize = 18f
            // getDrawable can return null, which is why the tint and the placement below use safe
            // calls.
            val unreadDrawable =
                ResourcesCompat.getDrawable(resources, R.drawable.unread_indicator_dot, activity?.theme)
            // The dot takes the branded colour only when the encounter context and its
            // organization are available.
            encounterContext?.organization?.theme?.let { unreadDrawable?.setTint(it.getBrandedColor(context, IPETheme.BrandedColor.LINK_COLOR)) }
            _waitTimeUpdateText.setCompoundDrawablesWithIntrinsicBounds(unreadDrawable, null, null, null)
            _waitTimeUpdateText.typeface = Typeface.DEFAULT_BOLD
        }

        _waitTimeIcon.setImageResource(R.drawable.clock)

        // Each bind replaces the listeners, so rebinding never stacks duplicate handlers.
        _learnMoreButton.setOnClickListener { navigateToWaitTimeDetail() }
        _waitTimeUpdateText.setOnClickListener { navigateToWaitTimeDetail() }

        // Run after the branches above so the branded text colours override whatever the layout
        // set.
        applyThemeColors()
        view?.invalidate()
    }

    private fun applyThemeColors() {
        // One colour resource, picked by TimeOfDayColors, tints both the clock icon and the bar.
        val timeOfDayThemeResId = TimeOfDayColors.getTimeOfDayColorResId()

        // Apply to UI components
        _waitTimeIcon.setColorFilter(resources.getColor(timeOfDayThemeResId, activity?.theme))
        _waitTimeBar.setBackgroundColor(resources.getColor(timeOfDayThemeResId, activity?.theme))

        // Without an organization theme, both texts keep their layout colours and the learn-more
        // button gets no info icon.
        val theme = encounterContext?.organization?.theme
        if (theme != null){
            _waitTimeUpdateText.setTextColor(theme.getBrandedColor(context, IPETheme.BrandedColor.LINK_COLOR))
            _learnMoreButton.setTextColor(theme.getBrandedColor(context, IPETheme.BrandedColor.LINK_COLOR))
            val drawable =
                ResourcesCompat.getDrawable(resources, R.drawable.wp_icon_info, activity?.theme)
            drawable?.setTint(theme.getBrandedColor(context, IPETheme.BrandedColor.LINK_COLOR))
            _learnMoreButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)}

        // Set the alpha for the background color
        _waitTimeBar.background.alpha = 64
    }

    private fun navigateToWaitTimeDetail() {
        // With no encounter context there is no one to report to, so the tap is ignored entirely.
        encounterContext?.let { context ->
            _waitTimeUpdateText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            _waitTimeUpdateText.typeface = Typeface.DEFAULT
            // Report that the wait time delay has been seen
            val encounterId = context.encounter?.identifier ?: ""
            val encounterIdType = context.encounter?.linkSystem ?: ""

            // The completion listener is empty, so the call's outcome is ignored; run() starts it.
            WaitTimeServiceProvider.getWaitTimeDelaySeenApi().markDelaySeen(context, encounterId, encounterIdType)
                .setCompleteListener { }.run()

            (this.parentFragment as? WorkflowStepFragment)?.markRefreshPending()

            // The detail screen gets the same context and data this card is showing.
            val detailFragment = LearnMoreFragment.newInstance(context, _waitTimeData)

            // The parent fragment is tried first as the host, then the fragment's context; if
            // neither implements IComponentHost nothing opens, though the delay is already
            // reported as seen.
            when (this.parentFragment) {
                is IComponentHost -> {
                    (this.parentFragment as IComponentHost).navigateTo(detailFragment, NavigationType.NEW_WORKFLOW)
                }
                else -> {
                    if (this.context is IComponentHost) {
                        (this.context as IComponentHost).navigateTo(detailFragment, NavigationType.NEW_WORKFLOW)
                    }
                }
            }

        }
    }

    /**
     * Compares the current wait time data with a new one to see if anything has changed
     */
    fun isWaitTimeDataChanged(newData: WaitTimeData): Boolean {
        // Checks all six displayed fields, so a caller can skip rebinding when nothing visible
        // would change.
        val oldData = _waitTimeData
        return oldData.delayMessage != newData.delayMessage ||
               oldData.isDelaySeen != newData.isDelaySeen ||
               oldData.lastUpdated != newData.lastUpdated ||
               oldData.waitTimeLabel != newData.waitTimeLabel ||
               oldData.waitTimeRange != newData.waitTimeRange ||
               oldData.waitTimeStatus != newData.waitTimeStatus
    }

    /**
     * Rebinds at once, so it needs onViewCreated to have run.
     */
    fun setWaitTimeData(data: WaitTimeData) {
        _waitTimeData = data
        bindWaitTimeData(data)
    }

    /**
     * Expects a View visibility constant such as View.GONE, and overrides what bindWaitTimeData
     * set until the next bind.
     */
    fun setWaitTimeVisibility(visibility: Int) {
        _waitTimeLayout.visibility = visibility
    }
}
