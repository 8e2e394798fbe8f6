package com.brivitra.patientengagement.core.ui.buttons.legacy

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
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
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.session.theme.styles.ITextStyle
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.ui.buttons.ButtonOrientation
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone

/**
 * A View that mimics the button with ButtonType.LINK, with an optional image.
 */
open class LegacyLinkButton(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    layoutResource: Int
) : LinearLayout(context, attrs, defStyleAttr),
    ILegacyButton {

    /**
     * Uses the default link layout, which must provide the container, text and icon IDs looked up
     * in init.
     */
    constructor(context: Context) : this(context, null, 0, R.layout.wp_core_link_button)

    // Passed along when logging unsupported operations.
    override var logStatementLock = false

    //Button Layout related variables

    /**
     * The current buttonTextView orientation setting.
     * Setting it also lays out the container again.
     */
    override var buttonOrientation: ButtonOrientation = ButtonOrientation.HORIZONTAL
        set(value) {
            field = value
            // The icon only takes up space in the layout when it has a drawable.
            LegacyButtonUtils.configureOrientation(
                containingLinearLayout, buttonOrientation, buttonTextView, iconView.getDrawable() != null,
                putIconAfterText, padding
            )
        }

    //Button Style related variables
    override var buttonTone: ButtonTone = ButtonTone.NEUTRAL

    /**
     * The tone, or color, of the Link. Setting it also sets the text and icon colors.
     */
    override var toneColor: Int = Color.WHITE
        set(value) {
            field = value

            textColor = value
            iconColor = value
        }

    override var shouldTintIcon = true

    /**
     * The text color; the theme's link color takes precedence when available.
     */
    override var textColor: Int = Color.WHITE
        get() = linkThemeColor ?: field
        set(value) {
            field = value
            updateColors()
        }

    /**
     * The theme of the button. Null values are ignored.
     */
    override var theme: IPETheme? = ContextProvider.getCurrentTheme()
        set(value) {
            if (value != null) {
                field = value
                // Each non-null theme re-derives the text and icon colors from its link color.
                toneColor = value.getBrandedColor(context, IPETheme.BrandedColor.LINK_COLOR)
            }
        }

    private val loadingIndicator = ProgressBar(context)
    private val padding: Int = resources.getDimensionPixelSize(R.dimen.wp_general_padding_half)

    /**
     * The icon tint color; the theme's link color takes precedence when available.
     */
    override var iconColor: Int? = null
        get() = linkThemeColor ?: field
        set(value) {
            field = value
            updateColors()
        }

    /**
     * Move the Icon from the front of the buttonTextView to the end.
     * Also changes the layout to match the change.
     */
    override var putIconAfterText = false
        set(value) {
            field = value

            // Moves the icon within the container and reapplies spacing for the current
            // orientation.
            LegacyButtonUtils.layoutButtonContent(
                iconView, containingLinearLayout, buttonOrientation, buttonTextView, putIconAfterText, padding
            )
        }

    override var isDisabled = false
        set(value) {
            field = value
            updateEnabledState()
        }

    /**
     * True if the button is currently loading, or false otherwise.
     */
    override var isLoading = false
        set(value) {
            field = value
            updateLoadingState()
        }

    /**
     * The TextView holding the button's text label.
     */
    override lateinit var buttonTextView: TextView
    override lateinit var iconView: ImageLoaderImageView
    var containingLinearLayout: LinearLayout

    /**
     * Views are looked up before the theme and toneColor are set, because those setters reach
     * updateColors, which reads buttonTextView and iconView.
     */
    init {
        View.inflate(context, layoutResource, this)

        containingLinearLayout = findViewById(R.id.containing_linear_layout) //<< Container
        buttonTextView = findViewById(R.id.button_text_view) //<< Button Text
        iconView = findViewById(R.id.icon_view) //<< Icon Image

        // The theme setter ignores null, so a missing component API or a null theme leaves the
        // field null and the colors fall back to Color.WHITE.
        if (theme == null) {
            val componentAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
            if (componentAPI != null) {
                theme = componentAPI.getTheme()
            }
        }

        LegacyButtonUtils.hideLoadingIndicator(loadingIndicator)
        // The indicator is a sibling of the inflated container, so it can be shown while the
        // container is hidden.
        this.addView(loadingIndicator)
        // Stays hidden until applyIconTint finds a drawable.
        iconView.setVisibility(GONE)

        //Default icon size
        with(this) { iconSize = this.getResources().getDimensionPixelSize(R.dimen.wp_link_button_image_size) }

        with(this) { buttonTextSize = this.getResources().getDimension(R.dimen.wp_link_button_text_size) }

        toneColor = theme?.getBrandedColor(context, IPETheme.BrandedColor.LINK_COLOR) ?: Color.WHITE

        setupTouchListener()
    }

    /**
     * The size of the icon, in pixels. Setting it also sets the layout height to match the width.
     */
    override var iconSize: Int
        get() = iconView.getLayoutParams().width
        set(value) {
            // Width and height are kept equal, so the icon stays square.
            iconView.getLayoutParams().width = value
            iconView.getLayoutParams().height = value
        }

    /**
     * Shows or hides the icon depending on whether it has a drawable, optionally tints it
     * with the button's colors, and positions it next to the buttonTextView.
     *
     * @param shouldTintIcon true to apply the button's colors to the icon.
     */
    override fun applyIconTint(shouldTintIcon: Boolean) {
        if (iconView.getDrawable() == null) {
            iconView.setVisibility(View.GONE)
        } else {
            iconView.setVisibility(View.VISIBLE)

            if (shouldTintIcon) {
                updateColors() // Apply Color to the Image
            }

            //Icon position
            LegacyButtonUtils.applyTextPadding(buttonOrientation, buttonTextView, putIconAfterText, padding)
        }
    }

    /**
     * Is the button's label ellipsized or truncated?
     */
    override val textIsEllipsized: Boolean
        get() {
            if (buttonTextView.layout == null) {
                return false
            } else {
                // Only the last line is checked, since that is where the text is cut off. Before
                // the first layout pass there is no layout, so this reports false.
                return buttonTextView.layout.getEllipsisCount(
                    buttonTextView.lineCount - 1
                ) > 0
            }
        }

    /**
     * Whether the button's label spans more than one line.
     */
    override val textIsMultiline: Boolean
        get() = buttonTextView.lineCount > 1

    /**
     * Returns the corresponding link text style color from the theme.
     * If the buttonTone is custom, this will return null.
     */
    val linkThemeColor: Int?
        get() {
            if (buttonTone == ButtonTone.CUSTOM) {
                return null
            }

            val currentTheme = theme
            if (currentTheme == null) {
                return null
            }

            val style = currentTheme.getTextStyle(FontRamp.Link)
            return if (style == null) null else style.getColor(false)
        }

    /**
     * This function updates the button's text and icon colors to conform to
     * the theme.
     */
    private fun updateColors() {
        // Returning here keeps the disabled color applied by updateEnabledState from being
        // overwritten by later color changes.
        if (this.isDisabled) {
            return
        }

        if (this.isInEditMode()) {
            //Use default blue for the preview
            buttonTextView.setTextColor(Color.parseColor("#00a1db"))
        } else {
            buttonTextView.setTextColor(textColor)
        }

        // With a null iconColor the drawable keeps its own colors. The loading indicator then uses
        // textColor.
        if (iconView.getDrawable() != null && iconColor != null) {
            DrawableCompat.setTint(iconView.getDrawable()!!, iconColor!!)
        }

        loadingIndicator.getIndeterminateDrawable()
            .setTint(iconColor ?: textColor)
    }

    private fun isTouchWithin(view: View, event: MotionEvent): Boolean {
        // Coordinates are relative to this view and the edges count as inside, e.g. x ==
        // measuredWidth is still a hit.
        if (event.getX() < 0 || event.getY() < 0 ||
            event.getX() > view.getMeasuredWidth() || event.getY() > view.getMeasuredHeight()
        ) {
            return false
        }
        return true
    }

    private fun setupTouchListener() {
        this.setOnTouchListener(View.OnTouchListener { view, event ->
            val action = if (event != null) event.getAction() else null
            if (action == MotionEvent.ACTION_DOWN) {
                if (isTouchWithin(view!!, event)) {
                    applyPressedState()
                    invalidate()
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                clearPressedState()

                // A click fires only when the finger is released inside the view, so dragging off
                // before lifting cancels it.
                if (view != null && isTouchWithin(view, event) && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    view.performClick()
                }

                invalidate()
            }
            // The event is consumed only while inside the bounds. Outside, it falls through to the
            // view's own touch handling.
            isTouchWithin(view!!, event!!)
        })
    }

    open fun applyPressedState() {
        //Make the text and icon dimmer.
        val pressedTextColor = ColorUtils.blendARGB(textColor, Color.BLACK, 0.2f)
        // With no iconColor the icon is dimmed from white rather than left untinted.
        val pressedIconColor = if (iconColor == null) {
            ColorUtils.blendARGB(Color.WHITE, Color.BLACK, 0.2f)
        } else {
            ColorUtils.blendARGB(iconColor!!, Color.BLACK, 0.2f)
        }

        buttonTextView.setTextColor(pressedTextColor)

        val drawable: Drawable? = iconView.getDrawable()
        if (drawable != null) {
            DrawableCompat.setTint(drawable, pressedIconColor)
        }

        //Add an underline.
        buttonTextView.setPaintFlags(buttonTextView.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
    }

    open fun clearPressedState() {
        buttonTextView.setTextColor(textColor)

        if (iconColor != null) {
            val drawable: Drawable? = iconView.getDrawable()
            if (drawable != null) {
                DrawableCompat.setTint(drawable, iconColor!!)
            }
        } else {
            // Clearing the tint list restores the drawable's original colors instead of pinning a
            // tint.
            val drawable: Drawable? = iconView.getDrawable()
            if (drawable != null) {
                DrawableCompat.setTintList(drawable, null)
            }
        }

        //Remove the underline.
        buttonTextView.setPaintFlags(buttonTextView.getPaintFlags() and Paint.UNDERLINE_TEXT_FLAG.inv())
    }

    /**
     * Changing the priority of LinkButton is not supported.
     */
    override var buttonPriority: LegacyPriority
        get() = LegacyPriority.TERTIARY
        set(value) {
            LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType LINK does not support changing priority.")
        }

    /**
     * The text size in pixels. Setting it uses the theme's link style size in SP,
     * or the given value in pixels if no such style is available.
     */
    override var buttonTextSize: Float
        get() = this.buttonTextView.getTextSize()
        set(value) {
            // A theme Link style wins and its size is applied in SP. The passed pixel value is
            // used only without one. The getter always returns pixels.
            val style: ITextStyle? = theme?.getTextStyle(FontRamp.Link)
            if (style == null) {
                buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value)
            } else {
                buttonTextView.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP, style.getFontSize()
                )
            }
        }

    /**
     * The text of the button.
     */
    override var buttonText: String
        get() = buttonTextView.getText().toString()
        set(value) {
            buttonTextView.setText(value)
        }

    //Button Corner Radius Related Functions

    /**
     * Link Button does not support button corner radius changes.
     */
    override var cornerRadii: FloatArray
        get() = floatArrayOf()
        set(value) {
            // The getter hands back a new empty array, so nothing a caller changes there is kept.
            LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType LINK does not support setting corner radii.")
        }

    override var cornerRadius: Float
        get() = 0f
        set(value) {
            LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType LINK does not support setting corner radius.")
        }

    private fun updateEnabledState() {
        this.setEnabled(!this.isDisabled)

        if (this.isDisabled) {
            // The disabled color also tints the icon and spinner, overriding any theme or tone
            // color.
            val disabledColor = ContextCompat.getColor(this.getContext(), R.color.wp_DisabledButtonTextColor)
            buttonTextView.setTextColor(disabledColor)

            val drawable: Drawable? = iconView.getDrawable()
            if (drawable != null) {
                DrawableCompat.setTint(drawable, disabledColor)
            }
            loadingIndicator.getIndeterminateDrawable().setTint(disabledColor)
        } else {
            updateColors()
        }
    }

    private fun updateLoadingState() {
        // While loading, the whole label and icon container is replaced by the spinner.
        containingLinearLayout.setVisibility(if (this.isLoading) GONE else View.VISIBLE)
        this.setEnabled(!this.isLoading && !this.isDisabled)

        if (this.isLoading) {
            LegacyButtonUtils.matchLoadingIndicatorSize(loadingIndicator, containingLinearLayout)
            invalidate()
        }

        loadingIndicator.setVisibility(if (!this.isLoading) GONE else View.VISIBLE)
    }
}
