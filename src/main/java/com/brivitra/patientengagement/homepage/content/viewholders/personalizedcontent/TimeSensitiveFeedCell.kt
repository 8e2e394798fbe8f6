package com.brivitra.patientengagement.homepage.content.viewholders.personalizedcontent

import android.content.Context
import android.util.AttributeSet
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.VisitTimeUtils
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FeedItem
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.VisitDisplayDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Abstract feed cell class that displays a time-sensitive graphics around the feed item
 *
 */
abstract class TimeSensitiveFeedCell : PromotedFeedCell {

    private var refreshJob: Job? = null

    private var countdownItem: FeedItem? = null

    constructor(context: Context, set: AttributeSet?) : super(context, set)
    constructor(context: Context, set: AttributeSet?, defStyle: Int) : super(
        context,
        set,
        defStyle
    )

    /**
     * Whether or not this item is time sensitive. This is passed along when building the
     * visit start text.
     */
    protected abstract fun isTimeSensitive(item: FeedCardType): Boolean

    /**
     * Inflates the content view ViewStub, along with the view that it holds to the contentRoot
     */
    private fun inflateOutline(layoutId: Int) {
        // After the first inflate the stub is replaced in the hierarchy, so this lookup returns
        // null and a second call does nothing.
        val stub = findViewById<ViewStub>(R.id.wp_outline_content_stub)
        if (stub == null) return

        stub.layoutResource = layoutId
        this.contentRoot = stub.inflate()
    }

    /**
     * Without this cancel, the loop would keep updating a detached view, especially when it runs
     * in MainScope instead of a lifecycle scope.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (refreshJob?.isActive != true) countdownItem = null
        refreshJob?.cancel()
        refreshJob = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val item = countdownItem
        if (refreshJob == null && item != null) startCountdown(item)
    }

    override fun onFinishInflate() {
        // The content is inflated before super.onFinishInflate, so its views already exist when
        // the superclass runs.
        inflateOutline(getLayoutResId())
        timeSensitiveOutlineDisplayText = findViewById<TextView>(R.id.wp_labeled_border_label)
        timeSensitiveOutline = findViewById<FrameLayout>(R.id.wp_time_sensitive_outline)

        super.onFinishInflate()
    }

    /**
     * Needs to get the layout to place inside of the Content View Stub
     */
    @LayoutRes
    protected abstract fun getLayoutResId(): Int

    /**
     * Get [VisitDisplayDetails] for the given item. Could be null if it is not a visit feed item.
     */
    protected abstract fun getVisitDetails(item: FeedCardType): VisitDisplayDetails?

    protected fun startCountdown(item: FeedItem) {
        // Rebinding a recycled cell must not leave two loops writing different items' text into
        // the same outline.
        refreshJob?.cancel()
        countdownItem = item

        val details = getVisitDetails(item)
        if (details == null) {
            showTimeSensitiveText("")
            return
        }

        // A non-blank status text wins over the countdown and is shown as is.
        val statusText = getStatusText(details)
        if (!statusText.isNullOrBlank()) {
            showTimeSensitiveText(statusText)
            refreshJob = null // We don't need to start countdown.
            return
        }

        // This is reached only when there is no status text. An in-progress visit then shows an
        // empty outline and gets no countdown.
        val inProgress = details.isInProgress
        if (inProgress) {
            showTimeSensitiveText("")
            refreshJob = null
            return
        }

        var startText = VisitTimeUtils.getVisitStartText(
            context,
            isTimeSensitive(item),
            details
        )

        showTimeSensitiveText(startText)

        // With no lifecycle owner the job runs in an unowned MainScope, so only detach or a new
        // bind cancels it.
        val owner = findViewTreeLifecycleOwner()

        // Refresh the start text at the top of every minute
        refreshJob = (owner?.lifecycleScope ?: MainScope()).launch(Dispatchers.Main.immediate) {
            // The loop keeps running while the text has never been non-blank. It stops only once
            // the text goes from non-blank to blank.
            var hadText = !startText.isBlank()
            if (!isActive) return@launch

            // This waits until the next minute boundary. For example, at 45,300 ms into a minute
            // it waits 14,700 ms.
            delay(60000L - System.currentTimeMillis() % 60000L)

            while (true) {
                val text = VisitTimeUtils.getVisitStartText(
                    context,
                    isTimeSensitive(item),
                    details
                )
                showTimeSensitiveText(text)

                // A blank text after a visible one means the start window has passed, so
                // refreshing ends.
                if (hadText && text.isBlank()) break
                hadText = hadText || text.isNotBlank()

                if (!isActive) break

                delay(60000L - System.currentTimeMillis() % 60000L)
            }
        }
    }

    /**
     * Returns status text to display in some cases where countdown is not desired,
     * otherwise, returns null or blank String
     */
    protected open fun getStatusText(details: VisitDisplayDetails): String? {
        return null
    }
}
