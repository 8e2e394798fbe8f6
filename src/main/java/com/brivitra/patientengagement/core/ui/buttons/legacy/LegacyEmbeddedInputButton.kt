/*
 * Draws an icon-only legacy button whose rounded background and icon tint come from the current
 * theme's branded colours for its tone and priority. Setting tone, priority or theme runs
 * updateToneAndIconColors, which picks a tone colour and an icon colour and then calls updateTint
 * to paint the background, icon and spinner. The disabled flag overrides this with fixed disabled
 * colours and makes recolouring a no-op until it is cleared. The loading flag swaps the icon for a
 * spinner. Text-related members are fixed values whose setters only log a debug message.
 */
package com.brivitra.patientengagement.core.ui.buttons.legacy

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.ui.buttons.ButtonOrientation
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.utilities.UiUtil

/**
 * The init block runs before the property initializers declared below it, so it relies only on
 * fields declared above it.
 */
class LegacyEmbeddedInputButton @JvmOverloads constructor(context: Context, attrs: AttributeSet?=null, defStyleAttr: Int=0): FrameLayout(context, attrs, defStyleAttr),
    ILegacyButton {
    private val buttonContainer : FrameLayout
    private val backgroundView: ShapeDrawable
    override lateinit var iconView : ImageLoaderImageView
    /**
     * Created in code and added to the button container during init, so it shares the container
     * with the icon.
     */
    private val loadingIndicator: ProgressBar = ProgressBar(context)
    override var logStatementLock = false
    private var _iconColor: Int? = null
    /**
     * Backing value for iconSize; writing it directly skips resizing the icon.
     */
    private var _iconSize = resources.getDimensionPixelSize(R.dimen.wp_shortcut_button_icon_size)
    private var _buttonTone: ButtonTone = ButtonTone.POSITIVE
    private var _buttonPriority = LegacyPriority.PRIMARY
    private var _toneColor: Int = Color.WHITE
    private var _shouldTintIcon = true
    /**
     * Starts empty; only the cornerRadii setter stores into it, so applyCornerRadii alone leaves
     * it unchanged.
     */
    private var _cornerRadii = floatArrayOf()
    private var _theme: IPETheme? = ContextProvider.getCurrentTheme()
    /**
     * Resting background colour; setPressed blends from it and restores it on release.
     */
    private var backgroundColor: Int = Color.WHITE
    private var _disabled = false
    private var _isLoading = false

    init {
        // Inflate the layout from XML
        inflate(context, R.layout.wp_core_embedded_input_button, this)
        buttonContainer = findViewById(R.id.wp_button_background)
        iconView = findViewById(R.id.wp_button_icon)

        backgroundView = ShapeDrawable()
        UiUtil.setDrawableColor(backgroundView, backgroundColor)
        buttonContainer.background = backgroundView

        if (_theme == null) {
            // Falls back to the application component's theme. Assigning through the theme setter
            // recolours at once, since iconView and backgroundView already exist.
            ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IApplicationComponentAPI::class.java)?.let {
                theme = it.theme
            }
        }
        // Hidden first so that adding it to the container does not show a spinner until isLoading
        // is set.
        LegacyButtonUtils.hideLoadingIndicator(loadingIndicator)
        buttonContainer.addView(loadingIndicator)
        // Goes through the iconSize setter so the dimension is also written into the icon's layout
        // params.
        with(this) { iconSize = resources.getDimensionPixelSize(R.dimen.wp_shortcut_button_icon_size) }
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Reads the cornerRadius property each time the outline is queried. That property
                // is 0f at construction, so the outline stays rectangular until cornerRadius is
                // assigned.
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
            }
        }
        val cornerRadius = UiUtil.dpToPx(context, 4f)
        // RoundRectShape takes eight values, an x and y radius for each of the four corners, so
        // this gives every corner a 4dp radius.
        applyCornerRadii(floatArrayOf(cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius))
        updateToneAndIconColors()
    }
    override val textIsMultiline = false
    override val textIsEllipsized = false

    override var buttonOrientation: ButtonOrientation
        get() { return ButtonOrientation.VERTICAL }
        set(_) { LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType EMBEDDED_INPUT does not support ButtonOrientation") }

    override var buttonPriority: LegacyPriority
        get() = _buttonPriority
        set(value) {
            _buttonPriority = value
            // The value is kept, but colours are not recomputed for TERTIARY, so the previous
            // colours stay on screen.
            if(value== LegacyPriority.TERTIARY) {
                LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType EMBEDDED_INPUT does not support TERTIARY priority.")
                return
            }
            updateToneAndIconColors()
        }


    override var buttonText: String
        get() { return "" }
        set(_) { LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType EMBEDDED_INPUT does not support buttonText.") }

    override var buttonTextSize: Float
        get() { return 0f }
        set(_) { LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType EMBEDDED_INPUT does not support buttonTextSize.") }

    /**
     * Each read builds a new TextView that is never attached to this layout.
     */
    override var buttonTextView: TextView
        get() { return TextView(context) }
        set(_) { LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType EMBEDDED_INPUT does not support buttonTextView.") }

    override var buttonTone: ButtonTone
        get() = _buttonTone
        set(value) {
            _buttonTone = value
            updateToneAndIconColors()
        }

    override var cornerRadii: FloatArray
        get() = _cornerRadii
        set(value) {
            _cornerRadii = value
            applyCornerRadii(_cornerRadii)
            invalidate()
        }


    override var cornerRadius = 0f
        set(value) {
            field = value
            // Expands one radius into the eight values cornerRadii expects, which updates the
            // background shape through that setter.
            cornerRadii = floatArrayOf(value, value, value, value, value, value, value, value)
            invalidate()
        }

    override var iconColor: Int?
        get() = _iconColor
        set(value) {
            _iconColor = value
            // The new colour is applied at once to the icon and the spinner.
            updateTint()
        }

    override var iconSize
        get() = _iconSize
        set(value) {
            _iconSize = value
            applyIconSize(_iconSize)
        }

    override var putIconAfterText
        get() = false
        set(_) { LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType EMBEDDED_INPUT does not support putIconAfterText.") }

    override var textColor
        get() = Color.WHITE
        set(_) { LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType EMBEDDED_INPUT does not support textColor.") }

    override var theme: IPETheme?
        get() = _theme
        set(value) {
            _theme = value
            updateToneAndIconColors()
        }

    override var toneColor
        get() = _toneColor
        set(value) {
            _toneColor = value
            updateTint()
        }

    override var shouldTintIcon
        get() = _shouldTintIcon
        set(value) {_shouldTintIcon = value}


    /**
     * A new RoundRectShape is installed for each call; null inset and inner radii give a filled
     * rectangle.
     */
    private fun applyCornerRadii(radii: FloatArray) {
        backgroundView.shape = RoundRectShape(radii, null, null)
    }

    private fun applyIconSize(iconSize: Int) {
        // The layout params are changed in place without requesting a new layout.
        val lp = iconView.layoutParams
        lp.width = iconSize
        lp.height = iconSize
    }

    // Sets the background colour for the priority and tints the icon and loading indicator to match.
    private fun updateTint() {
        when(buttonPriority) {
            LegacyPriority.PRIMARY -> { backgroundColor = toneColor}
            LegacyPriority.SECONDARY -> { backgroundColor = Color.WHITE }
            // For TERTIARY the previous backgroundColor is reused.
            LegacyPriority.TERTIARY -> {}
        }
        UiUtil.setDrawableColor(backgroundView, backgroundColor)

        val icon = iconView.drawable
        // The icon is tinted only when an icon colour exists and a drawable is loaded. A null
        // iconColor leaves any earlier tint in place.
        iconColor?.let { icon?.let { icon -> DrawableCompat.setTint(icon, it) } }
        // With no icon colour, the spinner falls back to white.
        loadingIndicator.indeterminateDrawable.setTint(iconColor ?: Color.WHITE)
    }

    // Re-applies the tint only when asked to.
    override fun applyIconTint(shouldTintIcon: Boolean) {
        if (shouldTintIcon) updateTint()
    }

    /**
     * Each branch sets toneColor before iconColor, because SECONDARY and TERTIARY copy toneColor
     * into the icon. Each setter calls updateTint, and it runs once more at the end.
     */
    private fun updateToneAndIconColors() {
        // colours are left alone while disabled
        if(_disabled) return

        when (buttonTone) {
            ButtonTone.POSITIVE -> {
                toneColor = theme?.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR)!!
                // PRIMARY fills the background with the tone, so the icon uses the contrasting
                // text colour. Otherwise the background is white and the icon takes the tone
                // colour.
                iconColor = if(buttonPriority == LegacyPriority.PRIMARY) theme?.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR)!! else toneColor
            }
            ButtonTone.NEGATIVE -> {
                toneColor = theme?.getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR) ?: Color.WHITE
                iconColor = if(buttonPriority == LegacyPriority.PRIMARY) theme?.getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR)!! else toneColor
            }
            ButtonTone.NEUTRAL -> {
                toneColor = theme?.getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR)!!
                iconColor = if(buttonPriority == LegacyPriority.PRIMARY) theme?.getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR)!! else toneColor
            }
            ButtonTone.CUSTOM -> {
                // CUSTOM keeps whatever toneColor was last assigned from outside. Clearing the
                // tint list removes any earlier tint from the icon.
                iconColor = null
                iconView.drawable?.setTintList(null)
            }
        }
        updateTint()
    }

    /**
     * Writes backgroundColor, so pressing a disabled button blends from the disabled grey.
     */
    private fun setDisabledColours() {
        backgroundColor = ContextCompat.getColor(context, R.color.wp_DisabledButtonColor)
        val disabledTextColor = ContextCompat.getColor(context, R.color.wp_DisabledButtonTextColor)
        UiUtil.setDrawableColor(backgroundView, backgroundColor)
        val icon = iconView.drawable
        icon?.let { DrawableCompat.setTint(it, disabledTextColor) }
        loadingIndicator.indeterminateDrawable.setTint(disabledTextColor)
    }

    override var isDisabled
        get() = _disabled
        set(value) {
            _disabled = value
            buttonContainer.isEnabled = !_disabled
            // The view stays disabled while loading even after isDisabled is cleared.
            isEnabled = !_disabled && !_isLoading
            if (_disabled) {
                setDisabledColours()
            } else {
                // Rebuilt by rereading the theme for the current tone and priority.
                backgroundColor = when (buttonPriority) {
                    LegacyPriority.PRIMARY -> toneColor
                    LegacyPriority.SECONDARY -> Color.WHITE
                    LegacyPriority.TERTIARY -> 0
                }
                updateToneAndIconColors()
            }
        }

    override var isLoading
        get() = _isLoading
        set(value) {
            _isLoading = value
            updateLoadingState()
        }

    /**
     * Only visibility and enabled state change here; colours set elsewhere are left as they are.
     */
    private fun updateLoadingState() {
        // Enabled state follows both the loading and the disabled flags.
        buttonContainer.isEnabled = !_disabled && !_isLoading
        isEnabled = !_disabled && !_isLoading
        iconView.visibility = if (_isLoading) View.GONE else View.VISIBLE
        loadingIndicator.visibility = if (_isLoading) View.VISIBLE else View.GONE
        invalidate()
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        if(pressed) {
            // Blends 10% toward white, channel by channel. For example, opaque black 0xFF000000
            // gives 0 × 0.9 + 255 × 0.1 = 25.5, which truncates to 25, so the result is
            // 0xFF191919.
            val pressedColor = ColorUtils.blendARGB(backgroundColor, Color.WHITE, 0.1f)
            UiUtil.setDrawableColor(backgroundView, pressedColor)
            invalidate()
        }
        else {
            // Restores the resting colour, which may be the disabled grey if the button is
            // disabled.
            UiUtil.setDrawableColor(backgroundView, backgroundColor)
            invalidate()
        }
    }
}
