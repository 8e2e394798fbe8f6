/*
 * Shows a patient's current workflow step, wait times, a self-registration panel and a stack of
 * widget fragments, loading the data from WorkflowStepService when the view is created and again
 * on each auto-refresh. Each render goes through showWorkflowStepDetails, which compares the new
 * details with the child fragments already shown, updates, adds or removes them, and queues a
 * spoken message for each change. Results that arrive while the fragment is below RESUMED are
 * stored in pending fields and applied in onResume. A broadcast receiver, registered while the
 * view exists, triggers refreshes. The details text is clamped behind a read-more toggle whose
 * state is kept in shared preferences.
 */
package com.brivitra.patientengagement.workflowstep.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.StaticLayout
import android.text.TextPaint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle

import com.brivitra.patientengagement.core.compat.getBundleValueCompat
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI
import com.brivitra.patientengagement.core.locales.TextAlignment
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.utilities.LocaleUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.workflowstep.R
import com.brivitra.patientengagement.workflowstep.WorkflowStepService
import com.brivitra.patientengagement.workflowstep.models.CurrentStep
import com.brivitra.patientengagement.workflowstep.models.CurrentWorkflowStepDetails
import com.brivitra.patientengagement.workflowstep.models.SelfRegistration
import com.brivitra.patientengagement.workflowstep.models.WaitTimeData
import com.brivitra.patientengagement.workflowstep.models.WorkflowStepWidget
import com.brivitra.patientengagement.workflowstep.utilities.TimeOfDayColors

/**
 * Implements onAutoRefresh for the host. The same method is also reached from refreshReceiver and
 * from onResume when markRefreshPending was called.
 */
class WorkflowStepFragment : Fragment(), IMyChartNowComponentAPI.AutoRefreshWidgette {
    private var _encounterContext: EncounterContext? = null
    private var waitTimesFragment: WaitTimesFragment? = null
    private var selfRegFragment: SelfRegistrationFragment? = null
    /**
     * Child widget fragments in insertion order. showWidgets inserts new ones by position and
     * removes dropped ones.
     */
    private var widgetFragments: ArrayList<WorkflowStepWidgetFragment> = ArrayList()
    /**
     * Maps each widget type to the fragment currently showing it. It is the baseline for the next
     * showWidgets pass, which builds a new map and swaps it in.
     */
    private var widgetFragmentsByType: HashMap<WorkflowStepWidget.WidgetType, WorkflowStepWidgetFragment> = HashMap()
    /**
     * Read-more state. setupHeader loads it from preferences before any data is shown, so the
     * first truncation pass already uses the stored choice.
     */
    private var expanded = false
    /**
     * Deferred state for callbacks that land while the fragment is not resumed. onResume consumes
     * all three fields and then resets them.
     */
    private var _pendingDetails: CurrentWorkflowStepDetails? = null
    private var _pendingError: Boolean = false
    private var _pendingRefresh: Boolean = false
    /**
     * Queue of spoken change messages. They are joined into one accessibility announcement by
     * flushAnnouncements.
     */
    private var _announcements: ArrayList<String> = ArrayList()
    private val refreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Both extras must be present, even though only the activity extra is read. Broadcasts
            // missing either extra are ignored.
            if (!intent.hasExtra("IMyChartNowComponentAPI#EXTRA_BADGE_INVALIDATED_ACTIVITY") ||
                !intent.hasExtra("IMyChartNowComponentAPI#EXTRA_BADGE_INVALIDATED_ENCOUNTER_CONTEXT"))
                return
            val actionIndicator = intent.getStringExtra("IMyChartNowComponentAPI#EXTRA_BADGE_INVALIDATED_ACTIVITY")
            // The prefix match ignores case. Any other activity value, or a null one, causes no
            // refresh.
            if (actionIndicator != null && actionIndicator.startsWith("WB_RESULTS", true)) {
                onAutoRefresh();
            }
        }
    }

    private lateinit var errorView: FrameLayout
    private lateinit var errorText: MyChartTextView
    private lateinit var contentStackView: LinearLayout
    private lateinit var widgetStack: LinearLayout
    private lateinit var currentStepGroup: FrameLayout
    private lateinit var currentStepLayout: LinearLayout
    private lateinit var titleRow: CardView
    private lateinit var headerGradient: FrameLayout
    private lateinit var currentStepIconContainer: CardView
    private lateinit var currentStepIcon: ImageView
    private lateinit var currentStepTitleText: MyChartTextView
    private lateinit var currentStepDetailsText: MyChartTextView
    private lateinit var currentStepDetailsIcon: ImageView
    private lateinit var detailsContainer: ConstraintLayout
    private lateinit var readMoreButton: MyChartTextView
    private lateinit var selfRegContainer: FragmentContainerView
    private lateinit var loadingIndicator: View
    /**
     * Result of measuring the details text. updateDetailsTruncation uses it to pick maxLines and
     * to decide whether the read-more button shows.
     */
    enum class TruncationState {
        NO_TRUNCATE,    // Text has at most eight lines and is shown in full
        TRUNCATE,       // Text is cut to four lines; the fourth line has content
        TRUNCATE_AND_TRIM // Text is cut to three lines; the fourth line is blank
    }
    /**
     * Lays the text out again with a fresh StaticLayout at the view's current width and text size,
     * so the result depends on the view having been measured.
     */
    private fun computeTruncation(textView: TextView): TruncationState {
        val paint = TextPaint().apply {
            isAntiAlias = true
            textSize = textView.textSize
        }

        val layout = StaticLayout.Builder.obtain(
            textView.text,
            0,
            textView.text.length,
            paint,
            textView.width
        ).build()

        // For example, 6 lines gives NO_TRUNCATE. At 9 or more lines the decision moves to the
        // line at index 3, the fourth line.
        if (layout.lineCount <= 8) {
            return TruncationState.NO_TRUNCATE
        }
        val line3Start = layout.getLineStart(3)
        val line3End = layout.getLineEnd(3)
        val line3Text = layout.text.subSequence(line3Start, line3End).toString()
        // Example: a 10-line text whose fourth line holds only spaces gives TRUNCATE_AND_TRIM.
        // That later sets maxLines to 3, so the collapsed view does not end on an empty line.
        if (line3Text.isBlank()) {
            return TruncationState.TRUNCATE_AND_TRIM
        } else {
            return TruncationState.TRUNCATE
        }
    }

    /**
     * Fills the current-step card. When there is no step or its title is null or empty, the whole
     * group is hidden and nothing is announced.
     */
    private fun showCurrentStep(
        currentStep: CurrentStep?,
        waitTimeDataExists: Boolean
    ) {
        if (currentStep == null || currentStep.title.isNullOrEmpty()) {
            currentStepGroup.visibility = View.GONE
            return;
        }
        // Compares with the title already displayed, so a step change is announced once. The very
        // first title shown is also announced, because the view starts with different text.
        if (currentStep.title != currentStepTitleText.text) {
            announce(getString(R.string.wp_workflow_step_care_progressed, currentStep.title) + " ")
        }

        currentStepGroup.visibility = View.VISIBLE
        currentStepTitleText.text = currentStep.title
        val white = requireContext().getColor(R.color.wp_White)
        currentStepTitleText.setTextColor(white)
        currentStepTitleText.typeface = Typeface.DEFAULT_BOLD

        currentStepDetailsText.text = currentStep.description
        // The clipboard icon appears only when wait-time text exists. It is tinted with the same
        // time-of-day color that setupHeader uses for the header.
        if (waitTimeDataExists) {
            currentStepDetailsIcon.visibility = View.VISIBLE
            currentStepDetailsIcon.setImageResource(R.drawable.clipboard_with_heart)
            val useColor = TimeOfDayColors.getHeaderColor()
            currentStepDetailsIcon.setColorFilter(resources.getColor(useColor, activity?.theme))
        } else {
            currentStepDetailsIcon.visibility = View.GONE
        }
        // stepType must be non-null whenever the title is present; otherwise this line throws.
        currentStepIcon.setImageResource(currentStep.stepType!!.workflowStepIcon)
        val useColor = currentStep.stepType!!.iconBackgroundColor
        currentStepIconContainer.setCardBackgroundColor(resources.getColor(useColor, activity?.theme))
        // Recomputes truncation because the description may have changed length.
        updateDetailsTruncation()
    }
    /**
     * Applies one set of details section by section. Announcements are queued in this order (step,
     * wait times, self-registration, widgets), and flushAnnouncements speaks them in that order.
     */
    private fun showWorkflowStepDetails(workflowStepData: CurrentWorkflowStepDetails) {
        // True only when waitTimeData and its text are both non-null and the text is non-empty.
        // For example, a null waitTimeData gives null == false, which is false.
        val waitTimeDataExists: Boolean = (workflowStepData.waitTimeData?.waitTimeText?.isNullOrEmpty()) == false

        showCurrentStep(workflowStepData.currentStep, waitTimeDataExists)
        showWaitTimes(workflowStepData.waitTimeData)
        showSelfRegistration(workflowStepData.selfRegistration)
        showWidgets(workflowStepData.widgets)
    }

    /**
     * Missing data or an empty URL only hides the container. Any existing child fragment is kept
     * and updated if data returns later.
     */
    private fun showSelfRegistration(selfRegData: SelfRegistration?) {
        var selfReg: SelfRegistrationFragment? = this.selfRegFragment;

        if (selfRegData == null || selfRegData.url.isNullOrEmpty()) {
            selfRegContainer.visibility = View.GONE
            return;
        }

        if (selfReg != null) {
            // The existing fragment is updated and announced only when title, message or URL
            // differs from what it holds.
            if (selfReg.title != selfRegData.title
                || selfReg.message != selfRegData.message
                || selfReg.url != selfRegData.url
            ) {
                selfReg.updateSelfRegistration(selfRegData)

                announce(getString(R.string.wp_workflow_step_sef_reg_updated_announcement))
            }
        } else {
            val childFragmentManager: FragmentManager = getChildFragmentManager()
            val transaction: FragmentTransaction = childFragmentManager.beginTransaction()

            // First time only: the fragment is created and placed into the container that
            // selfRegContainer refers to. It is cached so later calls take the update path instead
            // of adding again.
            selfReg =
                SelfRegistrationFragment.newInstance(selfRegData, _encounterContext)
            transaction.replace(R.id.ed_self_reg_fragment, selfReg, null)
            this.selfRegFragment = selfReg
            transaction.commit()
            announce(getString(R.string.wp_workflow_step_sef_reg_added_announcement))
        }

        selfRegContainer.visibility = View.VISIBLE
    }

    /**
     * The wait-time fragment is created at most once. Afterwards it is shown or hidden through
     * setWaitTimeVisibility instead of being removed.
     */
    private fun showWaitTimes(waitTimeData: WaitTimeData?) {
        var fragment = this.waitTimesFragment;
        val waitTimeExists: Boolean = waitTimeData != null && !waitTimeData.waitTimeText.isNullOrEmpty()

        if (fragment != null) {
            if (!waitTimeExists) {
                fragment.setWaitTimeVisibility(View.GONE);
            } else {
                fragment.setWaitTimeVisibility(View.VISIBLE);

                // waitTimeExists guarantees waitTimeData is non-null here. The data is pushed, and
                // the change announced, only when the fragment reports a difference.
                if (fragment.isWaitTimeDataChanged(waitTimeData!!)) {
                    fragment.setWaitTimeData(waitTimeData!!);
                    announce(getString(R.string.wp_workflow_step_waittime_updated_announcement))
                }
            }
        } else if (waitTimeExists) {
            val childFragmentManager: FragmentManager = getChildFragmentManager()
            val transaction: FragmentTransaction = childFragmentManager.beginTransaction()

            fragment = WaitTimesFragment.newInstance(waitTimeData!!, _encounterContext)
            transaction.replace(R.id.wait_times_fragment, fragment, null)
            this.waitTimesFragment = fragment;
            transaction.commit()
            announce(getString(R.string.wp_workflow_step_waittime_added_announcement))
        }
    }

    /**
     * Compares the incoming widgets with the previous pass by widget type. All adds and removes go
     * into one child transaction that is committed at the end. A null list is treated as empty,
     * which removes every widget.
     */
    private fun showWidgets(workflowStepWidgets: ArrayList<WorkflowStepWidget>?) {
        val newWidgetFragmentsByType = HashMap<WorkflowStepWidget.WidgetType, WorkflowStepWidgetFragment>()
        val childFragmentManager: FragmentManager = getChildFragmentManager()
        val transaction: FragmentTransaction = childFragmentManager.beginTransaction()

        for (widget in workflowStepWidgets?.toList() ?: emptyList()) {
            // Widgets without a type cannot be keyed, so they are skipped and never displayed.
            if (widget.type == null) {
                continue;
            }
            val existingFragment = widgetFragmentsByType[widget.type!!]

            if (existingFragment != null) {
                var announcedUpdate = ""

                // Only changed, non-blank titles and subtitles are spoken. For example, a new
                // subtitle with an unchanged title adds just "subtitle. ".
                if (!widget.title.isNullOrBlank() &&
                    existingFragment.title != widget.title) {
                    announcedUpdate += widget.title + ". "
                }

                if (!widget.subtitle.isNullOrBlank() &&
                    existingFragment.subtitle != widget.subtitle) {
                    announcedUpdate += widget.subtitle + ". "
                }

                // A widget whose visible text did not change is still updated but stays silent.
                if (!announcedUpdate.isBlank()) {
                    announce(
                        getString(
                            R.string.wp_workflow_step_button_updated_announcement,
                            getString(widget.type!!.widgetTitle)
                        )
                            + " " + announcedUpdate
                    )
                }

                existingFragment.updateWidget(widget)
                newWidgetFragmentsByType[widget.type!!] = existingFragment
            } else {
                // A new widget is always announced with its type's title, followed by any
                // non-blank title and subtitle, each ending in ". ".
                var announcedContent = getString(
                    R.string.wp_workflow_step_button_added_announcement,
                    getString(widget.type!!.widgetTitle)
                ) + " "
                if (!widget.title.isNullOrBlank()) {
                    announcedContent += widget.title + ". ";
                }

                if (!widget.subtitle.isNullOrBlank()) {
                    announcedContent += widget.subtitle + ". ";
                }

                announce(announcedContent)

                val widgetFragment = WorkflowStepWidgetFragment.newInstance(
                    widget,
                    _encounterContext)
                transaction.add(R.id.widget_stack, widgetFragment, null)
                // Inserts at the count of widgets kept or added so far in this pass, so new
                // fragments follow the incoming order relative to earlier entries.
                widgetFragments.add(newWidgetFragmentsByType.size, widgetFragment)
                newWidgetFragmentsByType[widget.type!!] = widgetFragment
            }
        }

        // Types present last pass but absent now are removed. The view is detached from
        // widgetStack and the fragment is removed in the same transaction.
        for (key in widgetFragmentsByType.keys) {
            if (newWidgetFragmentsByType[key] == null) {
                widgetStack.removeView(widgetFragmentsByType[key]?.view)
                widgetFragmentsByType[key]?.let {
                    transaction.remove(it)
                    widgetFragments.remove(it)
                }
            }
        }

        // The new map becomes the baseline before the commit. The transaction is committed
        // asynchronously.
        this.widgetFragmentsByType = newWidgetFragmentsByType
        transaction.commit()
    }

    /**
     * Only queues the text. Nothing is spoken until flushAnnouncements runs.
     */
    private fun announce(announcement: String) {
        _announcements.add(announcement)
    }

    /**
     * Shows the generic server error and hides the current-step group. The widget and wait-time
     * sections are left as they are.
     */
    private fun showError() {
        errorView.visibility = View.VISIBLE
        errorText.text = context?.resources?.getString(R.string.wp_generic_servererror)
        currentStepGroup.visibility = View.GONE
   }

    /**
     * Does nothing when no changes were queued. Otherwise it prefixes the section-updated string
     * and speaks everything as one announcement.
     */
    private fun flushAnnouncements() {
        if (_announcements.isEmpty()) {
            return
        }

        // Joined with no separator. Pieces from the current step and from widgets carry their own
        // trailing space.
        val joinedAnnouncements = _announcements.joinToString("")

        val updatedSections = getString(R.string.wp_workflow_step_section_updated_announcement)
        view?.announceForAccessibility(updatedSections + " " + joinedAnnouncements)

        // Cleared even when view is null, so messages never carry into a later flush.
        _announcements.clear()
    }

    /**
     * Flips, persists, then re-renders the details so the saved value and the display stay in
     * step.
     */
    private fun toggleExpanded() {
        expanded = !expanded
        saveExpandedPreference(expanded)
        updateDetailsTruncation()
    }

    /**
     * Measures again on every call. When the text fits, it is shown in full and the button is
     * hidden whatever expanded holds.
     */
    private fun updateDetailsTruncation() {
        val state = computeTruncation(currentStepDetailsText)
        if (state == TruncationState.NO_TRUNCATE) {
            currentStepDetailsText.maxLines = Int.MAX_VALUE
            readMoreButton.visibility = View.GONE
        } else {
            readMoreButton.visibility = View.VISIBLE
                if (expanded) {
                    currentStepDetailsText.maxLines = Int.MAX_VALUE

                    // chevron pointing up, drawn by rotating the down chevron around its center
                    val chevronBitmap = ContextCompat.getDrawable(requireContext(), R.drawable.chevrondown)!!.toBitmap()
                    // Builds an up chevron by drawing the down chevron into a new bitmap rotated
                    // 180 degrees about its center.
                    val rotatedBitmap = Bitmap.createBitmap(chevronBitmap.width, chevronBitmap.height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(rotatedBitmap)
                    canvas.rotate(180f, chevronBitmap.width / 2f, chevronBitmap.height / 2f)
                    canvas.drawBitmap(chevronBitmap, 0f, 0f, null)
                    val drawable = BitmapDrawable(resources, rotatedBitmap).apply {
                        // 24 dp converted to pixels. For example, density 2.0 gives 48 px bounds.
                        val size = (24 * resources.displayMetrics.density).toInt()
                        setBounds(0, 0, size, size)
                        setTint(readMoreButton.currentTextColor)
                    }

                    readMoreButton.setCompoundDrawables(null, null, drawable, null)


                    // accessibility label
                    val stateDescription = context?.resources?.getString(R.string.wp_core_ax_section_expanded)
                    // The spoken label is the button text plus ", " and the expanded state string.
                    readMoreButton.contentDescription = readMoreButton.text.toString() + ", " + stateDescription
                } else {
                    // Collapsed: 4 lines when the fourth line has content, 3 when it is blank.
                    if (state == TruncationState.TRUNCATE) {
                        currentStepDetailsText.maxLines = 4
                    } else if (state == TruncationState.TRUNCATE_AND_TRIM) {
                        currentStepDetailsText.maxLines = 3
                    }

                    // Without an attached context the chevron and label are not updated, but
                    // maxLines was already set above.
                    context?.let { ctx ->
                        val drawable = ContextCompat.getDrawable(ctx, R.drawable.chevrondown)
                            ?.apply {
                                val size = (24 * resources.displayMetrics.density).toInt()
                                setBounds(0, 0, size, size)
                                setTint(readMoreButton.currentTextColor)
                            }
                        readMoreButton.setCompoundDrawables(null, null, drawable, null)

                        // accessibility label
                        val stateDescription = context?.resources?.getString(R.string.wp_core_ax_section_collapsed)
                        readMoreButton.contentDescription = readMoreButton.text.toString() + ", " + stateDescription
                    }
                }
           }
            // Forces the group to redraw and measure again after the change to maxLines.
            currentStepGroup.invalidate()
             currentStepGroup.requestLayout()
        }

    /**
     * Returns false when there is no context or no stored value. The == true check turns a null
     * result into false.
     */
    private fun loadExpandedPreference(): Boolean {
        val context = getContext()
        // Every instance uses the same file and key, so the expanded choice carries over between
        // fragments and launches.
        val prefs: SharedPreferences? = context?.getSharedPreferences("workflow_step_prefs", Context.MODE_PRIVATE)
        return prefs?.getBoolean("workflow_step_expanded", false) == true
    }

    /**
     * Does nothing without a context. apply writes the value asynchronously.
     */
    private fun saveExpandedPreference(isExpanded: Boolean) {
        val context = getContext()
        context?.let { ctx ->
            val prefs: SharedPreferences? = ctx.getSharedPreferences("workflow_step_prefs", Context.MODE_PRIVATE)
            if (prefs != null) {
                val editor = prefs.edit()
                editor.putBoolean("workflow_step_expanded", isExpanded)
                editor.apply()
            }
        }
    }

    private fun hideLoading() {
        loadingIndicator.visibility = View.GONE;
    }

    /**
     * Must run after the view lookups in onViewCreated. It configures the read-more button and the
     * time-of-day header, then restores expanded.
     */
    private fun setupHeader() {
        titleRow.cardElevation = 6f
        readMoreButton.text = getString(R.string.wp_workflow_step_additional_information)
        readMoreButton.setOnClickListener { toggleExpanded() }
        // Mirrors the header gradient for right-to-left locales.
        if (LocaleUtil.getCurrentLocale().getTextAlignment() == TextAlignment.RIGHTTOLEFT)
        {
            headerGradient.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        val useColor = TimeOfDayColors.getHeaderColor()
        titleRow.setCardBackgroundColor(resources.getColor(useColor, activity?.theme))
        // Picks the gradient that matches the header color. Any other color keeps the gradient
        // from the layout.
        when (useColor) {
            R.color.header_background_morning -> headerGradient.setBackgroundResource(R.drawable.header_gradient_morning)
            R.color.header_background_afternoon -> headerGradient.setBackgroundResource(R.drawable.header_gradient_day)
            R.color.header_background_evening -> headerGradient.setBackgroundResource(R.drawable.header_gradient_evening)
        }
        expanded = loadExpandedPreference()
    }

    private fun showLoading() {
        loadingIndicator.visibility = View.VISIBLE
    }

    /**
     * Fetches fresh details without showing the loading indicator. Missing patient or encounter
     * identifiers are sent as empty strings.
     */
    override fun onAutoRefresh() {
        val personId = _encounterContext?.patient?.identifier ?: "";
        val encounterCsn = _encounterContext?.encounter?.getIdentifier() ?: "";

        WorkflowStepService.getInstance()
            .getCurrentWorkflowStep(_encounterContext, personId, encounterCsn)
            .setCompleteListener {
                val workflowStepData: CurrentWorkflowStepDetails? = it.workflowStepDetails
                // A response without details changes nothing.
                if (workflowStepData == null) return@setCompleteListener;
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    // Clears the queue first so only changes from this refresh are spoken, then
                    // renders and speaks them.
                    _announcements.clear();
                    showWorkflowStepDetails(workflowStepData)
                    flushAnnouncements()
                } else {
                    // Not resumed: only the latest details are kept. onResume renders them later.
                    _pendingDetails = workflowStepData;
                }
            }
            .setErrorListener {
                // a failed refresh keeps the content that is already shown
            }
            .run()
    }

    /**
     * Requests a refresh that onResume performs on the next resume.
     */
    fun markRefreshPending() {
        _pendingRefresh = true;
    }

    /**
     * A configuration change can change the text width, so truncation is recomputed after the next
     * layout, once the new width is known.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        currentStepDetailsText.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Runs once: the listener removes itself so later layouts do not re-measure.
                updateDetailsTruncation()
                // Remove listener after first call
                currentStepDetailsText.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
   }


    /**
     * Reads the encounter context that newInstance stored. Without arguments it stays null, and
     * the service calls receive null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = getArguments()

        if (args != null) {
            _encounterContext = args.getBundleValueCompat(
                ARG_ENCOUNTER_CONTEXT,
                EncounterContext::class.java
            )
        }
    }

    /**
     * The receiver is registered here and unregistered in onDestroyView, so refresh broadcasts act
     * only while the view exists.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        val context = requireContext()
        BroadcastManager.registerReceiverForAction(
            context,
            refreshReceiver,
            "com.brivitra.patientengagement.mychartnow.broadcast.IMyChartNowComponentAPI#ACTION_BADGE_INVALIDATED"
        )
        return inflater.inflate(R.layout.fragment_workflow_step, container, false)
    }

    /**
     * Unregisters before the view is torn down. This is paired with the registration in
     * onCreateView.
     */
    override fun onDestroyView() {
        val context = requireContext()

        BroadcastManager.unregisterReceiver(context, refreshReceiver)
        super.onDestroyView()
    }

    /**
     * Applies deferred results. A pending error takes priority over pending details, and a pending
     * refresh is started afterwards.
     */
    override fun onResume() {
        super.onResume()

        if (_pendingError) {
            showError()
        } else
            if (_pendingDetails != null) {
                showWorkflowStepDetails(_pendingDetails!!)
            }
        if (_pendingRefresh) {
            onAutoRefresh()
        }

        // All deferred flags are reset, including details that an error caused to be skipped.
        _pendingError = false
        _pendingDetails = null
        _pendingRefresh = false
    }

    /**
     * Binds the views, applies the theme and header, then starts the first load. The lookups must
     * come first because every later step uses these fields.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        errorView = view.findViewById<FrameLayout>(R.id.error_view)
        errorText = view.findViewById<MyChartTextView>(R.id.error_text)
        contentStackView = view.findViewById<LinearLayout>(R.id.content_stack_view)
        widgetStack = view.findViewById<LinearLayout>(R.id.widget_stack)
        currentStepGroup =  view.findViewById<FrameLayout>(R.id.current_step_group)
        currentStepLayout =  view.findViewById<LinearLayout>(R.id.current_step_layout)
        titleRow =   view.findViewById<CardView>(R.id.title_row)
        headerGradient =  view.findViewById<FrameLayout>(R.id.header_gradient)
        currentStepIconContainer = view.findViewById<CardView>(R.id.current_step_icon_container)
        currentStepIcon =  view.findViewById<ImageView>(R.id.current_step_icon)
        currentStepTitleText =  view.findViewById<MyChartTextView>(R.id.current_step_title_text)
        currentStepDetailsText =  view.findViewById<MyChartTextView>(R.id.current_step_details_text)
        currentStepDetailsIcon =  view.findViewById<ImageView>(R.id.current_step_details_icon)
        detailsContainer = view.findViewById<ConstraintLayout>(R.id.details_container)
        readMoreButton =  view.findViewById<MyChartTextView>(R.id.read_more_button)
        selfRegContainer =  view.findViewById<FragmentContainerView>(R.id.ed_self_reg_fragment)
        loadingIndicator =  view.findViewById<View>(R.id.workflow_step_loading)

        // set the theme background
        _encounterContext?.organization?.theme?.let { theme ->
            contentStackView.setBackgroundColor(
                theme.getBrandedColor(
                    context,
                    IPETheme.BrandedColor.BACKGROUND_COLOR
                )
            )
        }

        // The indicator stays up until either service callback hides it.
        showLoading()
        setupHeader()

        val personId: String = _encounterContext?.patient?.identifier ?: ""
        val encounterCsn: String = _encounterContext?.encounter?.getIdentifier() ?: ""
        WorkflowStepService.getInstance()
            .getCurrentWorkflowStep(_encounterContext, personId, encounterCsn)
            .setCompleteListener {
                // A null result counts as an error. A non-null result without details shows
                // nothing but still ends loading.
                if (it != null) {
                    val workflowStepData: CurrentWorkflowStepDetails? = it.workflowStepDetails
                    if (workflowStepData != null) {
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            showWorkflowStepDetails(workflowStepData)
                        } else {
                            _pendingDetails = workflowStepData;
                        }
                    }
                } else {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        showError()
                    } else {
                        _pendingError = true;
                    }
                }

                hideLoading();
                // The step layout is revealed only on completion. The error path below hides
                // loading but leaves it as it is.
                currentStepLayout.visibility = View.VISIBLE
            }
            .setErrorListener {
                // Failures are shown immediately when resumed, or marked for onResume otherwise.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    showError()
                } else {
                    _pendingError = true;
                }
                hideLoading();
            }
            .run()
    }

    companion object {
        /**
         * Shared argument key between newInstance and onCreate.
         */
        private const val ARG_ENCOUNTER_CONTEXT = "encounterContext"

        /**
         * Use this factory method to create a new instance of this fragment.
         *
         * @param context EncounterContext
         * @return A new instance of fragment WorkflowStepFragment.
         */
        fun newInstance(context: EncounterContext?): WorkflowStepFragment {
            // The context may be null. It is stored as a parcelable and read back in onCreate.
            val fragment = WorkflowStepFragment()
            val args = Bundle()
            args.putParcelable(ARG_ENCOUNTER_CONTEXT, context)
            fragment.setArguments(args)
            return fragment
        }
    }
}
