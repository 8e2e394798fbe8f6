package com.brivitra.patientengagement.core.ui.buttons.legacy

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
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
 * A circular shortcut button with an icon, a text label and a loading indicator.
 */
class ShortcutButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), ILegacyButton {

    override lateinit var buttonTextView: TextView
    override lateinit var iconView: ImageLoaderImageView

    private lateinit var circleView: FrameLayout
    private var backgroundDrawable: Drawable? = null
    private var backgroundColor: Int = Color.WHITE
    private var loadingIndicator: ProgressBar = ProgressBar(context)
    private val halfPadding = resources.getDimensionPixelSize(R.dimen.wp_general_padding_half)
    private val padding = resources.getDimensionPixelSize(R.dimen.wp_general_padding)
    private val defaultElevation = resources.getDimension(R.dimen.wp_shortcut_button_elevation)
    /**
     * Raw pixels, unlike defaultElevation, which comes from a dimension resource.
     */
    private val pressedElevation: Float = 3f
    private lateinit var containerLayout: LinearLayout
    private var loading = false
    private var disabled = false
    override var shouldTintIcon: Boolean = true

    override var toneColor: Int = Color.WHITE
        set(value) {
            field = value
            applyColors()
        }

    override var textColor: Int = Color.WHITE
        set(value) {
            field = value
            applyColors()
        }

    override var theme: IPETheme? = ContextProvider.getCurrentTheme()
        set(value) {
            field = value
            applyToneColors()
        }

    override var iconColor: Int? = null
        set(value) {
            field = value
            applyColors()
        }

    override var logStatementLock: Boolean = false

    override var buttonPriority: LegacyPriority = LegacyPriority.PRIMARY
        set(value) {
            field = value
            if (value == LegacyPriority.TERTIARY) {
                // The field still becomes TERTIARY, so applyColors from then on leaves
                // backgroundColor as it was.
                LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType SHORTCUT does not support TERTIARY priority.")
            } else applyToneColors()
        }

    override var buttonTone: ButtonTone = ButtonTone.POSITIVE
        set(value) {
            field = value
            applyToneColors()
        }

    override var buttonOrientation: ButtonOrientation = ButtonOrientation.VERTICAL
        set(value) {
            field = value
            updateLayout()
        }

    override var putIconAfterText: Boolean = false
        set(value) {
            field = value
            rebuildChildren()
        }

    override var isLoading: Boolean
        get() = loading
        set(value) {
            loading = value
            updateLoadingState()
        }

    override var isDisabled: Boolean
        // Reports the disabled flag, the same value as isButtonDisabled.
        get() = disabled
        set(value) {
            disabled = value
            refreshDisabledState()
        }

    override fun setOnClickListener(listener: OnClickListener?) {
        // Clicks are dispatched from circleView's touch listener, so the listener is attached to
        // circleView rather than to this layout.
        circleView.setOnClickListener(listener)
    }

    init {
        inflate(context, R.layout.wp_core_shortcut_button, this)
        circleView = findViewById(R.id.wp_shortcut_circle)
        iconView = findViewById(R.id.wp_shortcut_icon)
        buttonTextView = findViewById(R.id.wp_shortcut_text)
        containerLayout = findViewById(R.id.containing_linear_layout)

        backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.wp_core_circle_background)
        UiUtil.setDrawableColor(backgroundDrawable, backgroundColor)
        circleView.background = backgroundDrawable

        // Runs after the views and background drawable are assigned, because setting theme calls
        // applyToneColors, whose color setters reach applyColors and touch those views.
        if (theme == null) {
            ComponentAPIProvider.getSharedInstance().getComponentAPI(
                ComponentAPIKey.MyChartRef,
                IApplicationComponentAPI::class.java
            )?.let { theme = it.theme }
        }
        LegacyButtonUtils.hideLoadingIndicator(loadingIndicator)
        circleView.addView(loadingIndicator)
        // Needs the inflated layout params; the setter also resizes circleView and, through
        // updateTextSize, reads iconSize back from iconView's width.
        with(this) { iconSize = resources.getDimensionPixelSize(R.dimen.wp_shortcut_button_icon_size) }
        // getDimension returns pixels, so the setter passes COMPLEX_UNIT_PX to keep the size from
        // being scaled twice.
        with(this) { buttonTextSize = resources.getDimension(R.dimen.wp_shortcut_button_text_size) }

        applyToneColors()

        setupTouchListener()
    }

    // region Layout
    private fun updateLayout() {
        LegacyButtonUtils.configureOrientation(
            containerLayout, buttonOrientation, buttonTextView, iconView.drawable != null, putIconAfterText, halfPadding
        )
        updateTextSize()
    }

    override var iconSize: Int
        get() = iconView.layoutParams.width
        set(value) {
            applyIconSize(value)
        }

    /**
     * Centralized method to apply new icon size dimensions.
     * @param iconSize The new width and height value to apply to the icon and container.
     */
    private fun applyIconSize(iconSize: Int) {
        iconView.layoutParams.width = iconSize
        iconView.layoutParams.height = iconSize
        // Adding the full padding leaves half of it on each side of the icon, e.g. a 48 px icon
        // with 16 px padding gives a 64 px circle.
        circleView.layoutParams.width = padding + iconSize
        circleView.layoutParams.height = iconSize + padding
        updateTextSize()
    }

    override var cornerRadius: Float
        get() = 0f
        set(value) {
            LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType SHORTCUT does not support setting corner radius.")
        }

    override var cornerRadii: FloatArray
        get() = floatArrayOf()
        set(radii) {
            LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType SHORTCUT does not support setting corner radii.")
        }
    // endregion

    // region Colors and Theming
    override fun applyIconTint(shouldTint: Boolean) {
        if (shouldTint) {
            applyColors()
        }
    }

    /**
     * Applies the appropriate tone-based colors to the shortcut button's
     * background, text, and optional loading indicator, based on its current
     * [buttonTone] and [buttonPriority] settings.
     *
     * This method defines color roles for each tone:
     * - **POSITIVE / NEGATIVE / NEUTRAL**:
     * - Background is set to the corresponding tone color.
     * - Text is black.
     * - Icon tint is contrast based on priority:
     * - PRIMARY: contrasts against the background.
     * - SECONDARY: uses the tone color.
     * - CUSTOM:
     * - Tint is removed from the icon.
     */
    private fun applyToneColors() {
        if (isButtonDisabled()) return // If disabled, the tone no longer affects the button style
        when (buttonTone) {
            ButtonTone.POSITIVE -> {
                // Background is the tone color.
                toneColor = theme?.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR)!!
                // Text always uses the standard black
                textColor = Color.BLACK
                // Icon and loading indicator color depend on the priority.
                // SECONDARY button icons will be tinted with the tone color.
                // PRIMARY button icons are always tinted with the color that contrasts to the tone color.
                iconColor = when (buttonPriority) {
                    LegacyPriority.PRIMARY -> theme?.getBrandedColor(
                        context,
                        IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR
                    )!!
                    else -> toneColor
                }
            }

            ButtonTone.NEGATIVE -> {
                // Background is the tone color.
                toneColor = theme?.getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR)
                    ?: Color.WHITE
                // Text always uses the standard black
                textColor = Color.BLACK
                // Icon and loading indicator color depend on the priority.
                // SECONDARY button icons will be tinted with the tone color.
                // PRIMARY button icons are always tinted with the color that contrasts to the tone color.
                iconColor = when (buttonPriority) {
                    LegacyPriority.PRIMARY -> theme?.getBrandedColor(
                        context,
                        IPETheme.BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR
                    )!!
                    else -> toneColor
                }
            }

            ButtonTone.NEUTRAL -> {
                // Background is the tone color.
                toneColor = theme?.getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR)!!
                // Text always uses the standard black
                textColor = Color.BLACK
                // Icon and loading indicator color depend on the priority.
                // SECONDARY button icons will be tinted with the tone color.
                // PRIMARY button icons are always tinted with the color that contrasts to the tone color.
                iconColor = when (buttonPriority) {
                    LegacyPriority.PRIMARY -> theme?.getBrandedColor(
                        context,
                        IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR
                    )!!
                    else -> toneColor
                }
            }

            ButtonTone.CUSTOM -> {
                // Background and text keep the custom colors.
                // Do not apply any tinting to the icons - remove any existing ones.
                iconColor = null
                iconView.drawable?.setTintList(null)
            }
        }
        // Each color setter above already ran applyColors; this repeats it once with the final set
        // of values.
        applyColors()
    }

    fun isButtonDisabled(): Boolean {
        return disabled
    }

    private fun refreshDisabledState() {
        circleView.isEnabled = !isButtonDisabled() && !loading
        // setLoading also writes both enabled flags; both setters keep them off while the button
        // is loading or disabled.
        isEnabled = !isDisabled && !loading

        if (isButtonDisabled()) {
            val disabledTextColor = ContextCompat.getColor(context, R.color.wp_DisabledButtonTextColor)
            val disabledColor = ContextCompat.getColor(context, R.color.wp_DisabledButtonColor)

            // set background color
            backgroundColor = disabledColor
            UiUtil.setDrawableColor(backgroundDrawable, backgroundColor)

            // set text color
            buttonTextView.setTextColor(disabledTextColor)

            // set icon color
            iconView.drawable?.let { DrawableCompat.setTint(it, disabledTextColor) }
            loadingIndicator.getIndeterminateDrawable().setTint(disabledTextColor)

        } else {
            // use the currently active state of the button
            backgroundColor = when (buttonPriority) {
                LegacyPriority.PRIMARY -> toneColor
                LegacyPriority.SECONDARY -> Color.WHITE
                LegacyPriority.TERTIARY -> Color.TRANSPARENT
            }
            // Re-enabling reuses the stored toneColor, textColor and iconColor. Tone changes made
            // while disabled were skipped by applyToneColors and are not replayed here.
            applyColors()
        }
    }

    private fun applyColors() {
        // set background color
        when (buttonPriority) {
            LegacyPriority.PRIMARY -> backgroundColor = toneColor
            LegacyPriority.SECONDARY -> backgroundColor = Color.WHITE
            // TERTIARY keeps whatever backgroundColor already holds, such as the transparent value
            // from refreshDisabledState.
            LegacyPriority.TERTIARY -> {}
        }
        UiUtil.setDrawableColor(backgroundDrawable, backgroundColor)

        // set text color
        buttonTextView.setTextColor(textColor)

        // set icon color
        if (iconView.drawable != null && iconColor != null) {
            DrawableCompat.setTint(iconView.drawable, iconColor!!)
        }

        // set indeterminate progress bar color
        loadingIndicator.getIndeterminateDrawable().setTint(iconColor ?: textColor)
    }
    // endregion

    // region Text Alignment
    private fun rebuildChildren() {
        // Views are removed and re-added so their order follows putIconAfterText.
        containerLayout.removeAllViews()
        if (putIconAfterText) {
            containerLayout.addView(buttonTextView)
            containerLayout.addView(circleView)
        } else {
            containerLayout.addView(circleView)
            containerLayout.addView(buttonTextView)
        }
        LegacyButtonUtils.applyTextPadding(buttonOrientation, buttonTextView, putIconAfterText, halfPadding)
        this.invalidate()
    }

    private fun updateLoadingState() {
        circleView.isEnabled = !loading && !isDisabled
        isEnabled = !loading && !isDisabled

        // If we are loading, hide the icon - hide loading progress if we are not loading
        iconView.visibility = if (loading) GONE else VISIBLE
        // The spinner sits inside circleView, so it takes the icon's place while loading.
        loadingIndicator.visibility = if (loading) VISIBLE else GONE

        invalidate()
    }
    // endregion

    // region Touch and Press
    private fun setupTouchListener() {
        circleView.setOnTouchListener { v, event ->
            // See if touch point is within circle layout

            var touchWithinHitbox = false
            val hitRect = Rect(circleView.left, circleView.top, circleView.right, circleView.bottom)
            circleView.getHitRect(hitRect)
            hitRect.offset(-circleView.left, -circleView.top)
            if (hitRect.contains(event.x.toInt(), event.y.toInt())) {
                touchWithinHitbox = true
            }
            when (event.action) {
                // If Touch was pressed and is within circle layout, simulate button press
                MotionEvent.ACTION_DOWN -> if (touchWithinHitbox) {
                    // Lightens the pressed background 10% toward white; a red channel of 0 becomes
                    // 25.
                    val touchedBackgroundColor = ColorUtils.blendARGB(backgroundColor, Color.WHITE, 0.1f)
                    UiUtil.setDrawableColor(backgroundDrawable, touchedBackgroundColor)
                    circleView.elevation = pressedElevation
                    // Bitwise or and and-inv toggle only the underline flag and keep the other
                    // paint flags.
                    buttonTextView.paintFlags = buttonTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                    invalidate()
                }
                // Un-simulate pressing of the button is released
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (v != null) {
                        // Restores the stored color, which is the disabled color while the button
                        // is disabled.
                        UiUtil.setDrawableColor(backgroundDrawable, backgroundColor)
                        circleView.elevation = defaultElevation
                        buttonTextView.paintFlags =
                            buttonTextView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                        if (touchWithinHitbox) {                    // if touch ends within the button hitbox
                            // Returning true consumes the touch, so circleView's own click
                            // handling does not run; the click is performed here on release inside
                            // the hitbox.
                            v.performClick()
                            callOnClick()
                        }
                    }
                    invalidate()
                }
                else -> {}
            }
            // Returning false for a down event outside the hitbox means this listener receives no
            // further events of that gesture.
            touchWithinHitbox
        }
    }
    // endregion

    override var buttonText: String
        get() = buttonTextView.text.toString()
        set(text) {
            buttonTextView.text = text
        }

    override var buttonTextSize: Float
        get() = buttonTextView.textSize
        set(size) {
            buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        }

    override val textIsEllipsized: Boolean
        get() {
            // The layout is null until the first layout pass, so the text counts as not ellipsized
            // then.
            if (buttonTextView.layout == null) {
                return false
            }
            val lines = buttonTextView.lineCount
            // Only the last line is checked for an ellipsis.
            val ellipsisCount = buttonTextView.layout.getEllipsisCount(lines - 1)
            return ellipsisCount > 0
        }

    override val textIsMultiline: Boolean
        get() = buttonTextView.lineCount > 1

    @SuppressLint("GetContentDescriptionOverride")
    override fun getContentDescription(): CharSequence {
        // The description is kept on circleView, the view that receives the clicks.
        return circleView.contentDescription
    }

    override fun setContentDescription(contentDescription: CharSequence?) {
        circleView.contentDescription = contentDescription
    }

    private fun updateTextSize() {
        // 1.2 times the icon size, truncated by toInt: a 41 px icon gives 49.2, so 49 px. Vertical
        // fixes the text width and wraps the height; horizontal does the reverse.
        val minimumContainerSize = (iconSize * 1.2)
        buttonTextView.layoutParams.width =
            if (buttonOrientation == ButtonOrientation.VERTICAL) minimumContainerSize.toInt() else LayoutParams.WRAP_CONTENT
        buttonTextView.layoutParams.height =
            if (buttonOrientation == ButtonOrientation.HORIZONTAL) minimumContainerSize.toInt() else LayoutParams.WRAP_CONTENT
    }
}
