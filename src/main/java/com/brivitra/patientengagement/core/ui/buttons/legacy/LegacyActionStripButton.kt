/*
 * Extends LegacyLinkButton by inflating the action strip layout and choosing a default tone color
 * during construction. On press it paints the whole containing layout rather than only the text.
 * The icon placement and orientation overrides only store their values in local fields.
 */
package com.brivitra.patientengagement.core.ui.buttons.legacy

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.annotation.Keep
import androidx.annotation.Nullable
import androidx.core.content.ContextCompat
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.buttons.ButtonOrientation

/**
 * A link button that uses the action strip button layout.
 */
@Suppress("internal")
@Keep
internal class LegacyActionStripButton : LegacyLinkButton {

    /**
     * The setter only records the flag; nothing in this class lays out the content again when it
     * changes.
     */
    private var _putIconAfterText: Boolean = false
    override var putIconAfterText: Boolean
        get() {
            return _putIconAfterText
        }
        set(putIconAfterText) {
            _putIconAfterText = putIconAfterText
        }

    private var _buttonOrientation: ButtonOrientation = ButtonOrientation.HORIZONTAL
    override var buttonOrientation: ButtonOrientation
        get() {
            return _buttonOrientation
        }
        set(buttonOrientation) {
            _buttonOrientation = buttonOrientation
        }

    /**
     * Delegates with no attributes and a defStyleAttr of 0.
     */
    @Keep
    constructor(context: Context) : this(context, null, 0)

    @Keep
    constructor(context: Context, @Nullable attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr, R.layout.wp_core_action_strip_button) {
        // Fallback chain: use the link theme color, else the theme's TINT_COLOR, else black. For
        // example, with no link color and no theme, the tone is Color.BLACK.
        val defaultToneColor = this.linkThemeColor ?: theme?.getBrandedColor(
            context,
            IPETheme.BrandedColor.TINT_COLOR
        ) ?: Color.BLACK
        toneColor = defaultToneColor
    }

    /**
     * With no theme, the highlight falls back to the wp_Grey69 color resource.
     */
    override fun applyPressedState() {
        containingLinearLayout.setBackgroundColor(
            theme?.getBrandedColor(
                context,
                IPETheme.BrandedColor.BACKGROUND_COLOR
            ) ?: ContextCompat.getColor(context, R.color.wp_Grey69)
        )
    }

    /**
     * Clearing always sets the background to transparent and does not restore an earlier color.
     */
    override fun clearPressedState() {
        containingLinearLayout.setBackgroundColor(Color.TRANSPARENT)
    }
}
