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
    var theme: IPETheme?

    /**
     * The primary text color to use for the core button.
     */
    var textColor: Int

    /**
     * The tone color to use for the core button.
     */
    var toneColor: Int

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
    var cornerRadius: Float

    /**
     * The array of radius values representing the core button's corner radii.
     */
    var cornerRadii: FloatArray

    /**
     * Whether this button is disabled.
     */
    var isDisabled: Boolean

    /**
     * Set the buttons's priority (controlling the button's style).
     */
    var buttonPriority: LegacyPriority

    /**
     * Set the button's tone.
     */
    var buttonTone: ButtonTone

    /**
     * Whether this button has the loading spinner visible.
     */
    var isLoading: Boolean

    /**
     * Set whether debug log statements associated with this button are locked out.
     */
    var logStatementLock: Boolean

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
    val textIsMultiline: Boolean

    /**
     * Does the text in this core button get "ellipsized".
     */
    val textIsEllipsized: Boolean

    /**
     * The icon view used by this button.
     */
    val iconView: ImageLoaderImageView

    /**
     * The TextView used by this button.
     */
    val buttonTextView: TextView
}
