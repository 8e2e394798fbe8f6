package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.compose.material.SwitchColors
import androidx.compose.material.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.session.IPETheme

/**
 * Utility class used for UI purposes.
 *
 */
object UiUtils {

    /**
     * Applies the specified margins to the given view using its [ViewGroup.MarginLayoutParams].
     * Note that the margins are in dp and converted to pixel units to be applied on the view.
     * If any of the specified margins are null it is skipped. Nothing is applied if the view's
     * layout parameters are not [ViewGroup.MarginLayoutParams].
     *
     * @param context The context used for resource calculations.
     * @param v The view to apply the margins to.
     * @param dpTop The number of dp units for the top margin.
     * @param dpRight The number of dp units for the right margin.
     * @param dpBottom The number of dp units for the bottom margin.
     * @param dpLeft The number of dp units for the left margin.
     * @param dpStart The number of dp units for the start margin.
     * @param dpEnd The number of dp units for the end margin.
     */
    @JvmStatic
    fun applyMargins(context: Context?, v: View, dpTop: Float?, dpRight: Float?, dpBottom: Float?, dpLeft: Float?, dpStart: Float?, dpEnd: Float?) {
        // Returns null when the params are not MarginLayoutParams, and then no margin is changed.
        val marginParams = v.layoutParams as? ViewGroup.MarginLayoutParams

        marginParams?.let {
            dpTop?.let {
                // toInt truncates, so a converted value such as 10.7 px becomes a 10 px margin.
                marginParams.topMargin = UiUtil.dpToPx(context, dpTop).toInt()
            }

            dpRight?.let {
                marginParams.rightMargin = UiUtil.dpToPx(context, dpRight).toInt()
            }

            dpBottom?.let {
                marginParams.bottomMargin = UiUtil.dpToPx(context, dpBottom).toInt()
            }

            dpLeft?.let {
                marginParams.leftMargin = UiUtil.dpToPx(context, dpLeft).toInt()
            }

            // When Android resolves margins, start and end take precedence over left and right if
            // both are set.
            dpStart?.let {
                marginParams.marginStart = UiUtil.dpToPx(context, dpStart).toInt()
            }

            dpEnd?.let {
                marginParams.marginEnd = UiUtil.dpToPx(context, dpEnd).toInt()
            }
        }
    }

    /**
     * Shows an error toast saying there is a server error.
     *
     * @param context The Android context used to generate the Toast.
     */
    @JvmStatic
    fun showServerError(context: Context?) {
        Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns the aspect ratio (width/height) for a given drawable resource ID,
     * based on the drawable's intrinsic width and height.
     *
     * @param context The application or UI context from which resources can be accessed.
     * @param drawableResId The resource ID of the drawable to evaluate.
     * @return The width-to-height ratio as a [Float]. Defaults to **1F** if the drawable is null
     * or has no positive intrinsic size.
     */
    fun getAspectRatio(context: Context, @DrawableRes drawableResId: Int): Float {
        var aspectRatio = 1F

        val drawable = ContextCompat.getDrawable(context, drawableResId)
        drawable?.let {
            val width = drawable.intrinsicWidth
            val height = drawable.intrinsicHeight
            // Drawables without an intrinsic size report -1, and a zero height would divide by
            // zero. In both cases the ratio stays 1F.
            if (width > 0 && height > 0) {
                // Converting height to Float forces float division. Example: 200 x 100 gives 2.0,
                // and 3 x 2 gives 1.5 rather than the integer 1.
                aspectRatio = width / height.toFloat()
            }
        }
        return aspectRatio
    }

    /**
     * Gets the theme-appropriate `SwitchColors` for Material 2 switches.
     *
     * @param context:  The Android context.
     * @param theme:  The theme to use.
     */
    @Composable
    fun getSwitchColors(context: Context?, theme: IPETheme): SwitchColors {
        // The checked thumb and track share the tint. The track is drawn with checkedTrackAlpha
        // applied, so it shows as a faded version of the thumb color.
        val tintColor = Color(theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR))

        return SwitchDefaults.colors(
            checkedThumbColor = tintColor,
            checkedTrackColor = tintColor,
            checkedTrackAlpha = 0.2509804f,
            uncheckedThumbColor = Color.LightGray,
            uncheckedTrackColor = Color.LightGray,
            uncheckedTrackAlpha = 0.5019608f,
        )
    }
}
