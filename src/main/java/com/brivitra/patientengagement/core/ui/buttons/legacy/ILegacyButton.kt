package com.brivitra.patientengagement.core.ui.buttons.legacy

import android.widget.TextView
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.ui.buttons.ButtonOrientation
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone

/**
 * Common interface to be implemented by core button components.
 */
@Suppress("internal")
interface ILegacyButton {

    /**
     * The theme to use for Branded colors.
     */
    fun setTheme(theme: IPETheme)

    /**
     * The primary text color to use for the core button.
     */
    fun setTextColor(textColor: Int)

    /**
     * The tone color to use for the core button.
     */
    fun setToneColor(toneColor: Int)

    /**
     * The icon color to use for the core button.
     */
    var iconColor: Int?

    /**
     * Set the core button's text.
     */
    var buttonText: String

    /**
     * Set the size of the core button's text.
     */
    var buttonTextSize: Float

    /**
     * The corner radius to set for the core button.
     * Setting this value will set all of the corner radii to the same value.
     */
    fun setCornerRadius(radius: Float)

    /**
     * The array of radius values representing the core button's corner radii.
     */
    fun setCornerRadii(radii: FloatArray)

    /**
     * Set whether this button should be disabled or not.
     */
    fun setDisabled(disabled: Boolean)

    /**
     * Return the state used to determine whether this button should be disabled or not.
     */
    fun isDisabled(): Boolean

    /**
     * Set the buttons's priority (controlling the button's style).
     */
    var buttonPriority: LegacyPriority

    /**
     * Set the button's tone.
     */
    var buttonTone: ButtonTone

    /**
     * Set whether this button should have the loading spinner visible or not.
     */
    fun setLoading(loading: Boolean)

    /**
     * Set whether debug log statements associated with this button are locked out.
     */
    fun setLogStatementLock(logStatementLock: Boolean)

    /**
     * The button's orientation.
     */
    var buttonOrientation: ButtonOrientation

    /**
     * Whether putting the icon after the text.
     */
    var putIconAfterText: Boolean

    /**
     * Set whether the button's icon should be tinted by the button's [iconColor] or not.
     */
    var shouldTintIcon: Boolean

    /**
     * Apply the icon tint according to the given flag.
     */
    fun applyIconTint(shouldTintIcon: Boolean)

    /**
     * For Buttons that display an icon, set the size of the icon.
     */
    var iconSize: Int

    /**
     * Does the text in this core button wrap to multiple lines.
     */
    fun getTextIsMultiline(): Boolean

    /**
     * Does the text in this core button get "ellipsized".
     */
    fun getTextIsEllipsized(): Boolean

    /**
     * The icon view used by this button.
     */
    val iconView: ImageLoaderImageView

    /**
     * The TextView used by this button.
     */
    val buttonTextView: TextView
}
