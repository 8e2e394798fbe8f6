/*
 * A square, card-like button with an icon, a label and a hidden progress spinner, built by
 * inflating a layout into a FrameLayout. Setting tone, priority or theme runs applyToneColors,
 * which reads colors from the theme into toneColor, textColor and iconColor and then calls
 * applyColors to paint the rounded background, text, icon and spinner. The disabled state stops
 * both color paths and paints fixed resource colors instead. Once setRecyclerView has been called,
 * every touch is copied into that RecyclerView's coordinates and dispatched to it. A move past
 * touchSlop cancels the click, and pressing lightens the fill, swaps the elevation and underlines
 * the label.
 */
package com.brivitra.patientengagement.core.ui.buttons.legacy

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.ui.buttons.ButtonOrientation
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.utilities.UiUtil

import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Square shortcut button
 */
class SquareShortcutButton : FrameLayout, ILegacyButton {

    /**
     * The three lateinit views are looked up by finishInit after the layout is inflated, so
     * touching them before the constructor body has run throws.
     */
    private lateinit var backgroundFrame: FrameLayout
    private lateinit var containingLayout: LinearLayout
    private lateinit var backgroundDrawable: ShapeDrawable
    /**
     * Holds the last resolved fill. setPressed lightens it while pressed and restores it on
     * release, so it must stay in step with whatever the drawable shows.
     */
    private var fillColor: Int = Color.WHITE
    /**
     * Created with the view and hidden until isLoading is true. finishInit adds it to
     * backgroundFrame, where applyLoadingState toggles its visibility against the icon.
     */
    private val progressBar = ProgressBar(context)

    override lateinit var iconView: ImageLoaderImageView
    override lateinit var buttonTextView: TextView
    /**
     * The resting elevation that setPressed restores on release. pressedElevation is what it uses
     * while pressed.
     */
    private val defaultElevation = resources.getDimension(R.dimen.wp_square_shortcut_button_elevation)
    /**
     * Set to 48dp in finishInit and compared against the straight-line distance from the
     * touch-down point.
     */
    private var touchSlop: Float = 0f
    private var pressedElevation = 0f
    private var touchDownX = 0f
    private var touchDownY = 0f
    /**
     * Set during a tracked move and read and cleared by performClick. It is also reset on every
     * ACTION_DOWN, so a flag left over from an earlier gesture cannot suppress a later tap.
     */
    private var wasDragged = false
    override var logStatementLock = false

    private var iconTextSpacing = 0

    // Attached RecyclerView delegation
    private var recyclerViewRef: WeakReference<RecyclerView?> = WeakReference(null)

    /**
     * Rebuilds the background shape and also feeds the outline provider in finishInit, which reads
     * this field on each outline query.
     */
    override var cornerRadius : Float = 0f
        set(value) {
            field = value
            updateCornerShape(value)
            invalidate()
        }

    /**
     * Per-corner radii are not kept: the getter always returns an empty array and the setter only
     * logs.
     */
    override var cornerRadii : FloatArray
        get() = FloatArray(0)
        set(value) {
            LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType SQUARE_SHORTCUT does not support setting corner radii." )
        }

    override var buttonText: String
        get() = buttonTextView.text.toString()
        set(value) {
            buttonTextView.text = value
        }

    override var buttonTextSize: Float
        get() = buttonTextView.textSize
        set(value) {
            // The setter uses pixels and the getter returns TextView.textSize in pixels, so a read
            // followed by a write keeps the size.
            buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value)
        }

    override var iconColor: Int? = null
        set(value) {
            field = value
            applyColors()
        }

    override fun applyIconTint(shouldTintIcon: Boolean){
        if (shouldTintIcon) {
            applyColors()
        }
    }

    override val textIsEllipsized: Boolean
        get() {
            // Before the first layout pass the TextView has no Layout, so this reports false
            // instead of dereferencing null. Otherwise only the last line's ellipsis count is
            // checked.
            if(buttonTextView.layout == null){
                return false
            }
            return buttonTextView.layout.getEllipsisCount(buttonTextView.lineCount - 1) > 0
        }

    override val textIsMultiline: Boolean
        get() = buttonTextView.lineCount > 1

    override var textColor: Int = Color.WHITE
        set(value) {
            field = value
            applyColors()
        }

    override var buttonOrientation: ButtonOrientation = ButtonOrientation.VERTICAL
        set(value) {
            field = value
            if(value == ButtonOrientation.HORIZONTAL){
                LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType SQUARE_SHORTCUT does not support ButtonOrientation.HORIZONTAL.")
            }
        }
    /**
     * A property initializer assigns the field without running the setter, so finishInit assigns
     * this again once iconView exists to apply the size.
     */
    override var iconSize: Int = resources.getDimensionPixelSize(R.dimen.wp_shortcut_button_icon_size)
        set(value) {
            field = value
            updateIconSize(value)
        }

    override var buttonTone: ButtonTone = ButtonTone.POSITIVE
        set(value) {
            field = value
            applyToneColors()
        }

    override var shouldTintIcon: Boolean = true

    /**
     * TERTIARY is stored but only logged, so the previous colors stay.
     */
    override var buttonPriority: LegacyPriority = LegacyPriority.PRIMARY
        set(value) {
            field = value
            if(value == LegacyPriority.TERTIARY){
                LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType SQUARE_SHORTCUT does not support TERTIARY priority.")
            }else {
                applyToneColors()
            }
        }

    override var toneColor: Int = Color.WHITE
        set(value) {
            field = value
            applyColors()
        }

    // Button does not accept events if it is disabled
    override var isDisabled: Boolean = false
        set(value) {
            field = value
            applyDisabledState()
        }

    // Button does not accept events while it is loading
    override var isLoading: Boolean = false
        set(value) {
            field = value
            applyLoadingState()
        }

    override var putIconAfterText: Boolean = false
        set(value) {
            field = value
            if(value){
                LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType SQUARE_SHORTCUT does not support putIconAfterText=true.")
            }
            updateTextLayout()
        }

    /**
     * The initializer bypasses the setter. finishInit's fallback assignment below does go through
     * it and so recolors the button.
     */
    override var theme: IPETheme? = ContextProvider.getCurrentTheme()
        set(value) {
            field = value
            applyToneColors()
        }

    /**
     * All three constructors inflate the same layout and run finishInit. attrs and defStyleAttr
     * are only passed to the superclass.
     */
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.wp_core_square_shortcut_button, this)
        finishInit(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.wp_core_square_shortcut_button, this)
        finishInit(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.wp_core_square_shortcut_button, this)
        finishInit(context)
    }

    /**
     * The views must be found before any setter that calls applyColors or updateIconSize runs,
     * because those reach into iconView, buttonTextView and backgroundDrawable.
     */
    private fun finishInit(context: Context) {
        clipChildren = false
        clipToPadding = false
        backgroundFrame = findViewById(R.id.wp_shortcut_background)
        iconView = findViewById(R.id.wp_shortcut_icon)
        buttonTextView = findViewById(R.id.wp_shortcut_text)
        containingLayout = findViewById(R.id.containing_linear_layout)
        backgroundDrawable = ShapeDrawable()
        UiUtil.setDrawableColor(backgroundDrawable, fillColor)
        backgroundFrame.background = backgroundDrawable
        // When ContextProvider gives no theme, the application component API is asked for one. If
        // neither gives one, theme stays null.
        if(theme == null) {
            val api = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.MyChartRef, IApplicationComponentAPI::class.java)
            if (api != null) {
                theme = api.getTheme()
            }
        }

        // The spinner is hidden before being added, so a new button shows its icon until isLoading
        // is set.
        LegacyButtonUtils.hideLoadingIndicator(progressBar)
        backgroundFrame.addView(progressBar)
        // Reassigned here so the setter runs updateIconSize now that iconView is bound.
        iconSize = resources.getDimensionPixelSize(R.dimen.wp_shortcut_button_icon_size)
        buttonTextSize = resources.getDimension(R.dimen.wp_shortcut_button_text_size)
        // The outline uses cornerRadius. finishInit draws 8dp corners directly through
        // updateCornerShape, so the field, and with it the outline, stays 0 until cornerRadius is
        // assigned.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
            }
        }
        // For example, on a 2x density screen this is 96px.
        touchSlop =  UiUtil.dpToPx(context, 48f)
        // Sets the drawable's corners without going through the cornerRadius setter.
        updateCornerShape(UiUtil.dpToPx(context, 8f))
        applyToneColors()
    }

    private fun updateCornerShape(radius: Float) {
        val corners = floatArrayOf(
            radius, radius,  // top left radius in px
            radius, radius,  // top right radius in px
            radius, radius,  // bottom right radius in px
            radius, radius // bottom left radius in px
        )
        // RoundRectShape reads the eight values as x/y pairs, one pair per corner, clockwise from
        // top left. A null inset gives a solid filled shape.
        val shape = RoundRectShape(corners, null, null)
        backgroundDrawable.shape = shape
    }

    /**
     * Updates views after a change to icon size
     */
    private fun updateIconSize(iconSize: Int) {
        // The layout params are changed in place, so requestLayout is needed for the new size to
        // be measured.
        iconView.layoutParams.width = iconSize
        iconView.layoutParams.height = iconSize
        iconView.requestLayout()
    }

    /**
     * Sets the fill, subtext, and subtext icon colors based on the priority
     */
    private fun applyColors() {
        // A disabled button keeps its disabled colours.
        if (isDisabled) return
        // PRIMARY fills with the tone color and SECONDARY with white. TERTIARY matches neither
        // branch, so fillColor keeps whatever applyDisabledState last set, which is 0
        // (transparent).
        if (buttonPriority == LegacyPriority.PRIMARY) {
            fillColor = toneColor
        } else if (buttonPriority == LegacyPriority.SECONDARY) {
            fillColor = Color.WHITE
        }
        UiUtil.setDrawableColor(backgroundDrawable, fillColor)
        buttonTextView.setTextColor(textColor)
        // A local copy lets the nullable property be smart-cast for the null check and the tint.
        val iconColor = iconColor
        if (iconView.drawable != null && iconColor != null) {
            DrawableCompat.setTint(iconView.drawable, iconColor)
        }
        // With no icon color, for example under the CUSTOM tone, the spinner follows the text
        // color.
        if (iconColor == null) {
            progressBar.indeterminateDrawable.setTint(textColor)
        } else {
            progressBar.indeterminateDrawable.setTint(iconColor)
        }
    }

    private fun updateTextLayout(){
        LegacyButtonUtils.applyTextPadding(buttonOrientation, buttonTextView, putIconAfterText, iconTextSpacing)
        invalidate()
    }

    /**
     * Sets the fill, subtext, and icon colors based on the current brand color and ButtonTone
     */
    private fun applyToneColors() {
        // Don't apply tone colors to disabled buttons.
        if (isDisabled) {
            return
        }
        // Each assignment to toneColor, textColor and iconColor also runs applyColors through its
        // setter. The final applyColors call repaints with all three values in place.
        when(buttonTone){
            ButtonTone.POSITIVE -> {
                // The `!!` assertions mean POSITIVE and NEUTRAL need a non-null theme. NEGATIVE's
                // fill alone falls back to white.
                toneColor = theme?.getBrandedColor(context, BrandedColor.POSITIVE_BUTTON_COLOR)!!
                textColor = Color.BLACK
                iconColor = if (buttonPriority == LegacyPriority.PRIMARY) {
                    theme?.getBrandedColor(context, BrandedColor.POSITIVE_BUTTON_TEXT_COLOR)!!
                } else {
                    toneColor
                }

            }
            ButtonTone.NEUTRAL -> {
                toneColor = theme?.getBrandedColor(context, BrandedColor.NEUTRAL_BUTTON_COLOR)!!
                textColor = Color.BLACK
                iconColor = if (buttonPriority == LegacyPriority.PRIMARY) {
                    theme?.getBrandedColor(context, BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR)!!
                } else {
                    toneColor
                }
            }
            ButtonTone.NEGATIVE -> {
                toneColor = theme?.getBrandedColor(context, BrandedColor.NEGATIVE_BUTTON_COLOR) ?: Color.WHITE
                textColor = Color.BLACK
                iconColor = if (buttonPriority == LegacyPriority.PRIMARY) {
                    theme?.getBrandedColor(context, BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR)!!
                } else {
                    toneColor
                }
            }

            // CUSTOM keeps the caller's toneColor and textColor, and clears the icon tint so the
            // drawable shows its own colors.
            ButtonTone.CUSTOM -> {
                iconColor = null
                iconView.drawable?.setTintList(null)
            }
        }
        applyColors()
    }

    /**
     * The offset is the button's screen position minus the RecyclerView's. For example, with the
     * button at (100,400) and the list at (0,200), a touch at (10,20) on the button arrives at
     * (110,220) in the list.
     */
    private fun dispatchEventToRecyclerView(recyclerDelegateView: RecyclerView, ev: MotionEvent) {
        // Get the absolute position of both views
        val recyclerViewLocation = IntArray(2)
        recyclerDelegateView.getLocationOnScreen(recyclerViewLocation)
        val buttonLocation = IntArray(2)
        getLocationOnScreen(buttonLocation)

        // Copy the original touch event
        val recyclerViewEvent = MotionEvent.obtain(ev)

        // Adjust touch coordinates relative to RecyclerView
        recyclerViewEvent.offsetLocation(
            (buttonLocation[0] - recyclerViewLocation[0]).toFloat(),
            (buttonLocation[1] - recyclerViewLocation[1]).toFloat()
        )

        // Dispatch adjusted touch event to RecyclerView
        recyclerDelegateView.dispatchTouchEvent(recyclerViewEvent)
        // MotionEvent.obtain gave a pooled copy, so it is returned after dispatch and the caller's
        // original event is left unchanged.
        recyclerViewEvent.recycle()
    }

    private fun applyDisabledState() {
        // The background frame follows only isDisabled, while the button itself needs both flags
        // to be clear, the same rule that applyLoadingState uses.
        backgroundFrame.isEnabled = !isDisabled
        isEnabled = !isDisabled && !isLoading
        if (isDisabled) {
            val textColor = ContextCompat.getColor(context, R.color.wp_DisabledButtonTextColor)
            val fillColor = ContextCompat.getColor(context, R.color.wp_DisabledButtonColor)
            this.fillColor = fillColor
            UiUtil.setDrawableColor(backgroundDrawable, fillColor)
            buttonTextView.setTextColor(textColor)
            iconView.drawable?.let { DrawableCompat.setTint(it, textColor) }
            progressBar.indeterminateDrawable.setTint(textColor)
        } else {
            // When re-enabling, the fill is rebuilt from the priority first. applyColors keeps
            // this value for TERTIARY, which is 0.
            fillColor = when (buttonPriority) {
                LegacyPriority.PRIMARY -> {
                    toneColor
                }

                LegacyPriority.SECONDARY -> {
                    Color.WHITE
                }

                LegacyPriority.TERTIARY -> {
                    0
                }
            }
            applyColors()
        }
    }

    private fun applyLoadingState() {
        // Loading hides the icon and shows the spinner in its place.
        backgroundFrame.isEnabled = !isLoading && !isDisabled
        isEnabled = !isLoading && !isDisabled
        iconView.visibility = if (isLoading) GONE else VISIBLE
        progressBar.visibility = if (isLoading) VISIBLE else GONE
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no RecyclerView attached, or after it has been garbage collected, touches take the
        // default FrameLayout path and drag tracking is skipped.
        val recyclerView = recyclerViewRef.get() ?: return super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                wasDragged = false
                touchDownX = event.x
                touchDownY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Calculate distance moved
                val dx = abs(event.x - touchDownX)
                val dy = abs(event.y - touchDownY)
                // With touchSlop at 96px, a move of (60,80) gives a distance of 100, which marks
                // the gesture as dragged.
                val distance = hypot(dx.toDouble(), dy.toDouble())
                // If moved more than touchSlop, mark as dragged
                if (distance > touchSlop) {
                    wasDragged = true
                }
            }
        }

        // Pass event to RecyclerView
        dispatchEventToRecyclerView(recyclerView, event)

        // Handle internal button behavior (pressed states)
        return super.onTouchEvent(event)
    }

    /**
     * The drag flag is consumed here, so only one click is suppressed for each drag.
     */
    override fun performClick(): Boolean {
        if (wasDragged) {
            wasDragged = false // Reset flag
            return false  // Do not call click listener
        }
        return super.performClick()
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        if (pressed) {
            // Mixes in 10% white. For example, a black fill of 0xFF000000 becomes 0xFF191919.
            val pressedFillColor = ColorUtils.blendARGB(fillColor, Color.WHITE, 0.1f)
            UiUtil.setDrawableColor(backgroundDrawable, pressedFillColor)
            backgroundFrame.elevation = pressedElevation
            buttonTextView.paintFlags = buttonTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            invalidate()
        } else {
            UiUtil.setDrawableColor(backgroundDrawable, fillColor)
            backgroundFrame.elevation = defaultElevation
            buttonTextView.paintFlags = buttonTextView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
            invalidate()
        }
    }

    /**
     * The reference is weak, so this button does not keep the RecyclerView alive. Touch forwarding
     * stops once the list is collected.
     */
    fun setRecyclerView(view: RecyclerView) {
        this.recyclerViewRef = WeakReference(view)
    }
}
