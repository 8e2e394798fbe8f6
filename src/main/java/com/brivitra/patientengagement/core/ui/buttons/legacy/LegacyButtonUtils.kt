/*
 * Provides stateless helpers that buttons call with their own views and flags: debug logging gated
 * by a lock, sizing and hiding a loading ProgressBar, and arranging the icon and text inside a
 * LinearLayout. layoutButtonContent sets the child order, and configureOrientation sets the layout
 * direction and the text line limit. Both pass the gap to applyTextPadding so that innerPadding
 * lands between the icon and the text.
 */
package com.brivitra.patientengagement.core.ui.buttons.legacy

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.ui.buttons.ButtonOrientation

/**
 * Common static method implementations to be shared among button components
 */
@Suppress("internal")
class LegacyButtonUtils {
    companion object {
        fun logDebugMessage(logStatementLock: Boolean, message: String) {
            // A true lock suppresses logging; messages are written under the tag CoreButton.
            if (!logStatementLock) {
                Log.d("CoreButton", message)
            }
        }

        fun matchLoadingIndicatorSize(loadingIndicator: ProgressBar, replacingView: View) {
            // Uses the view's laid-out size, which is 0 before layout, so calling this too early
            // gives a zero-sized indicator.
            loadingIndicator.layoutParams.width = replacingView.getWidth()
            loadingIndicator.layoutParams.height = replacingView.getHeight()
        }

        fun hideLoadingIndicator(loadingIndicator: ProgressBar) {
            // Resets the indicator to indeterminate before hiding it, so it is indeterminate the
            // next time it is shown.
            loadingIndicator.setIndeterminate(true)
            loadingIndicator.visibility = View.GONE
        }

        fun configureOrientation(
            containingLinearLayout: LinearLayout,
            buttonOrientation: ButtonOrientation,
            buttonTextView: TextView,
            hasButtonIcon: Boolean,
            putIconAfterText: Boolean,
            innerPadding: Int,
        ) {
            if (buttonOrientation == ButtonOrientation.HORIZONTAL) {
                containingLinearLayout.orientation = LinearLayout.HORIZONTAL
            } else {
                containingLinearLayout.orientation = LinearLayout.VERTICAL
            }
            // Padding is applied only when an icon exists; otherwise the text keeps its current
            // padding.
            if (hasButtonIcon) {
                applyTextPadding(buttonOrientation, buttonTextView, putIconAfterText, innerPadding)
            }
            // Allows 2 lines of text when horizontal and 3 when vertical.
            buttonTextView.maxLines = if (buttonOrientation == ButtonOrientation.HORIZONTAL) 2 else 3
        }

        fun layoutButtonContent(
            iconView: ImageLoaderImageView,
            containingLinearLayout: LinearLayout,
            buttonOrientation: ButtonOrientation,
            buttonTextView: TextView,
            putIconAfterText: Boolean,
            innerPadding: Int
        ) {
            // Clearing first lets repeated calls reorder the children instead of adding the same
            // views twice.
            containingLinearLayout.removeAllViews()
            if (putIconAfterText) {
                containingLinearLayout.addView(buttonTextView)
                containingLinearLayout.addView(iconView)
            } else {
                containingLinearLayout.addView(iconView)
                containingLinearLayout.addView(buttonTextView)
            }
            // A missing drawable counts as having no icon, so no gap is added.
            if (iconView.drawable != null) {
                applyTextPadding(buttonOrientation, buttonTextView, putIconAfterText, innerPadding)
            }
        }

        fun applyTextPadding(
            buttonOrientation: ButtonOrientation,
            buttonTextView: TextView,
            putIconAfterText: Boolean,
            innerPadding: Int
        ) {
            // The gap goes on the text side that faces the icon. For example, horizontal with the
            // icon first pads the left; vertical with the icon after the text pads the bottom.
            // setPadding also sets the other three sides to 0.
            if (buttonOrientation == ButtonOrientation.HORIZONTAL) {
                if (putIconAfterText) {
                    buttonTextView.setPadding(0, 0, innerPadding, 0)
                } else {
                    buttonTextView.setPadding(innerPadding, 0, 0, 0)
                }
            } else {
                if (putIconAfterText) {
                    buttonTextView.setPadding(0, 0, 0, innerPadding)
                } else {
                    buttonTextView.setPadding(0, innerPadding, 0, 0)
                }
            }
        }
    }
}
