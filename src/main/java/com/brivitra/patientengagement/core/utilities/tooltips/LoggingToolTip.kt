package com.brivitra.patientengagement.core.utilities.tooltips

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.brivitra.patientengagement.core.utilities.tooltips.logging.RealtimeEventLogContent

/**
 * A compose tool tip class.
 */
class LoggingToolTip : ToolTipManager.ToolTip {
    private var toolTipView: ToolTipManager.ToolTipView? = null

    override fun createView(context: Context): ToolTipManager.ToolTipView {
        if (toolTipView == null) {
            toolTipView = LoggingToolTipView(context)
        }

        return toolTipView!!
    }

    /**
     * A custom Compose ToolTip view.
     */
    @SuppressLint("ClickableViewAccessibility", "ViewConstructor")
    class LoggingToolTipView(context: Context?) : ToolTipManager.ToolTipView(context) {

        private var interceptLimitY: Int = 0
        private var touchIntercepting: Boolean = false

        init {
            val composeView = ComposeView(context!!).apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
                setContent {
                    RealtimeEventLogContent(
                        { allowed -> touchIntercepting = allowed },
                        { yOffset -> interceptLimitY = yOffset }
                    )
                }
            }
            addView(
                composeView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            )
        }

        override fun setUp() {
            // An already placed view keeps its position; at 2.0 density the 48dp fallback is 96
            // px.
            if (x == 0f && y == 0f) {
                // Start below the stable top inset, or 48dp down when insets are unavailable
                y = (rootWindowInsets?.stableInsetTop
                    ?: (48 * resources.displayMetrics.density).toInt()).toFloat()
            }
        }

        private var downTouchX = 0f
        private var downTouchY = 0f
        private var isTouchIntercepting = false
        /**
         * Lazy because the view configuration is only needed once a move is checked.
         */
        private val touchSlop: Int by lazy {
            ViewConfiguration.get(context!!).scaledTouchSlop
        }

        /**
         * Touches below the intercept limit are never intercepted while touch interception is on.
         * A move farther than the touch slop from the down position is intercepted so the
         * tool tip can be dragged.
         * @return
         *  true: Intercept touch then fall to onTouchEvent
         *  false: Forward event to the child views
         */
        override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
            // event.y is relative to this view, while the drag distance uses raw screen
            // coordinates.
            if (touchIntercepting && event.y > interceptLimitY) {
                return false
            }
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downTouchX = event.rawX
                    downTouchY = event.rawY
                    isTouchIntercepting = false
                    // Passes the down to onTouchEvent now, because after a later move is
                    // intercepted only the following events reach it.
                    onTouchEvent(event)
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downTouchX
                    val dy = event.rawY - downTouchY
                    // Squared distances avoid a square root; with a slop of 8, a move of (5,5)
                    // gives 50 and stays with the children, while (6,6) gives 72 and starts a
                    // drag.
                    if (dx * dx + dy * dy > touchSlop * touchSlop) {
                        isTouchIntercepting = true
                        return true
                    }
                }
            }
            // Downs, short moves and other actions go on to the child views.
            return false
        }
    }
}
