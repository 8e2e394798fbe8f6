package com.brivitra.patientengagement.core.ui.buttons.legacy

import android.annotation.SuppressLint
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.Property
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.ui.buttons.ButtonOrientation
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import com.brivitra.patientengagement.core.utilities.UiUtil

class LegacyStandardButton : LinearLayout, ILegacyButton {

    // Vertical offset applied to a primary button while it is pressed.
    private val pressOffset = 2f

    // Base stroke width used for drawing the outline of the button.
    private val strokeWidthThin = UiUtil.dpToPx(getContext(), 2f)

    // Stroke width used for the button's outline while it is pressed.
    private val strokeWidthThick = UiUtil.dpToPx(getContext(), 3f)

    // Duration in milliseconds of the collapse/expand animation.
    private val animationDuration = 300L

    // Delay in milliseconds before the collapse/expand animation starts.
    private val animationDelay = 50L

    // Represents the current progress of an animation, ranging from 0f to 1f.
    // Used to control the visual state transitions of the button.
    private var animationProgress: Float = 0f

    /**
     * Current radius of the drawn shape, recomputed by updateGeometry from the animation progress.
     */
    private var drawnCornerRadius: Float = 0f

    // The property animator used for handling button animations.
    private var animator: ObjectAnimator? = null

    // Listener for scroll events to trigger certain button behaviors based on scroll position.
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    // View whose tree observer holds scrollListener.
    private var scrollListenerView: View? = null

    // Recycler view and listener registered by setRecyclerView.
    private var scrolledRecyclerView: RecyclerView? = null
    private var recyclerScrollListener: RecyclerView.OnScrollListener? = null

    // Boolean flag to decide the position of the icon relative to text within the button. True means icon is after text.
    override var putIconAfterText = false
        set(value) {
            field = value
            LegacyButtonUtils.layoutButtonContent(
                iconView,
                containingLayout,
                buttonOrientation,
                buttonTextView,
                putIconAfterText,
                paddingHalf
            )
        }

    // Defines if the button is disabled, influencing its visual state and interaction capability.
    override var isDisabled = false
        set(value) {
            field = value
            updateDisabledState()
        }

    // Specifies if the button is in a loading state, often used to show progress feedback to the user.
    override var isLoading = false
        set(value) {
            field = value
            updateLoadingState()
        }

    // Defines the orientation of the button's content, typically horizontal or vertical alignment of elements.
    override var buttonOrientation = ButtonOrientation.HORIZONTAL
        set(value) {
            field = value
            LegacyButtonUtils.configureOrientation(
                containingLayout,
                buttonOrientation,
                buttonTextView,
                (iconView.drawable != null),
                putIconAfterText,
                paddingHalf
            )
        }

    // Styling tone of the button, which can be positive, negative, neutral or custom, influencing color schemes.
    override var buttonTone = ButtonTone.POSITIVE
        set(value) {
            field = value
            applyTone()
        }

    // The priority level of the button, which can be primary, secondary, or tertiary.
    override var buttonPriority = LegacyPriority.PRIMARY
        set(value) {
            field = value
            applyTone()
        }

    // Color derived from the button tone.
    override var toneColor = Color.WHITE
        set(value) {
            field = value
            updateColors()
        }

    // Determines whether the icon on the button should be tinted.
    override var shouldTintIcon = true

    // Color of the text inside the button.
    override var textColor = Color.WHITE
        set(value) {
            field = value
            updateColors()
        }

    // Corner radius of the button while it is expanded.
    private var cornerRadiusBase = resources.getDimension(R.dimen.wp_general_button_corner_radius)

    // Current theme applied to the button, managing overall visual style.
    override var theme: IPETheme? = ContextProvider.getCurrentTheme()
        set(value) {
            field = value
            applyTone()
        }

    // Defines the bounds of the button, used primarily for drawing or handling layout adjustments.
    private val bounds = Rect()

    override var logStatementLock: Boolean = false

    // The view that shows loading indicator.
    private val loadingIndicator = ProgressBar(context)

    // Spacing between the icon and the text.
    private val paddingHalf = resources.getDimensionPixelSize(R.dimen.wp_general_padding_half)

    // Padding around the button contents.
    private val paddingDouble = resources.getDimensionPixelSize(R.dimen.wp_general_padding_double)

    // Paint for the darker strip drawn at the bottom of primary buttons.
    private val fillPaint = Paint()

    // Paint for the outline of secondary and tertiary buttons.
    private val strokePaint = Paint()

    // Whether the button is expanded; false while it is collapsed to show only the icon.
    private var expanded = true

    // Background color of the entire button.
    private var backgroundColor = Color.WHITE

    private val containingLayout: LinearLayout
    override val buttonTextView: TextView
    override val iconView: ImageLoaderImageView
    private var rightToLeft: Boolean
    /**
     * Null leaves the icon untinted.
     */
    override var iconColor: Int? = null
        set(value) {
            field = value
            updateColors()
        }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        View.inflate(context, R.layout.wp_core_standard_button, this)

        containingLayout = findViewById(R.id.containing_linear_layout)
        buttonTextView = findViewById(R.id.button_text_view)
        iconView = findViewById(R.id.icon_view)

        setPadding(paddingDouble, paddingDouble / 2, paddingDouble, paddingDouble / 2)

        // Falls back to the application component's theme when the session has none; setTheme also
        // applies the tone.
        if (theme == null) {
            ComponentAPIProvider.getSharedInstance().getComponentAPI(
                ComponentAPIKey.Application,
                IApplicationComponentAPI::class.java
            )?.let {
                theme = it.getTheme()
            }
        }

        LegacyButtonUtils.hideLoadingIndicator(loadingIndicator)
        this.addView(loadingIndicator)
        // The icon stays hidden until applyIconTint finds a drawable.
        iconView.visibility = GONE
        expanded = true

        // Set initial properties of the button.
        with(this) { iconSize = (resources.getDimensionPixelSize(R.dimen.wp_standard_button_image_size)) }
        // getDimension already returns pixels, so the size is set in pixel units.
        with(this) { buttonTextSize = (resources.getDimension(R.dimen.wp_standard_button_text_size)) }

        applyTone()
        setupTouchListener()
        // A non-null background clears the ViewGroup's will-not-draw flag. Without it onDraw would
        // never run and none of the custom drawing would appear.
        background = GradientDrawable()
        rightToLeft = context.resources.getBoolean(R.bool.wp_is_right_to_left)
        strokePaint.isAntiAlias = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = strokeWidthThin

        // The outline follows the animated bounds and corner radius. With clipToOutline,
        // everything outside the current shape is hidden, which is what makes the button look
        // narrower while collapsing.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(
                    getButtonBounds(this@LegacyStandardButton).left,
                    getButtonBounds(this@LegacyStandardButton).top,
                    getButtonBounds(this@LegacyStandardButton).right,
                    getButtonBounds(this@LegacyStandardButton).bottom,
                    getCurrentCornerRadius(this@LegacyStandardButton)
                )
            }
        }
        clipToOutline = true
        // At construction measuredWidth and measuredHeight are still 0, so bounds stays empty
        // until onMeasure recomputes it. Skipping invalidation avoids a redraw before the first
        // layout.
        setAnimationProgress(1f, invalidate = false)
    }

    companion object {
        private fun getButtonBounds(button: LegacyStandardButton): Rect {
            return button.bounds
        }

        private fun getCurrentCornerRadius(button: LegacyStandardButton): Float {
            return button.drawnCornerRadius
        }

        private fun handleScroll(button: LegacyStandardButton, changeY: Int, absoluteY: Int) {
            button.handleScrollPosition(changeY, absoluteY)
        }

        private fun onScrollViewChanged(button: LegacyStandardButton, view: ScrollView) {
            view.let {
                // The scroll offset is passed as both the change and the position, so any offset
                // above the threshold collapses the button and only returning to 0 expands it.
                button.handleScrollPosition(it.scrollY, it.scrollY)
            }
        }

        private fun onNestedScrollViewChanged(button: LegacyStandardButton, view: NestedScrollView) {
            view.let {
                button.handleScrollPosition(it.scrollY, it.scrollY)
            }
        }

        private fun handleTouch(button: LegacyStandardButton, view: View?, event: MotionEvent?): Boolean {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Update button attributes on touch down based on priority
                    if (event != null) {
                        // The press state starts only when the touch lands inside the bounds,
                        // which is a narrower area than the view while collapsed.
                        if (button.bounds.contains(event.x.toInt(), event.y.toInt())) {
                            when (button.buttonPriority) {
                                LegacyPriority.PRIMARY -> {
                                    // 20% toward black, the same blend used for the bottom strip,
                                    // so the pressed face matches the strip's shade.
                                    button.backgroundColor = ColorUtils.blendARGB(button.toneColor, Color.BLACK, 0.2f)
                                    if (button.expanded) {
                                        // The offset is applied only while expanded; the UP branch
                                        // subtracts the same amount under the same check.
                                        button.translationY += button.pressOffset
                                    }
                                }

                                LegacyPriority.SECONDARY -> {
                                    // 90% toward white gives a light tint of the tone color.
                                    button.backgroundColor = ColorUtils.blendARGB(button.toneColor, Color.WHITE, 0.9f)
                                    button.strokePaint.strokeWidth = button.strokeWidthThick
                                }

                                LegacyPriority.TERTIARY -> {
                                    // Tertiary buttons show an outline only while pressed; at rest
                                    // its color is transparent.
                                    button.strokePaint.color = button.toneColor
                                    button.backgroundColor = ColorUtils.blendARGB(button.toneColor, Color.WHITE, 0.9f)
                                    button.buttonTextView.paintFlags =
                                        button.buttonTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                                }
                            }
                            button.invalidate()
                        }
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Reset button attributes on touch up based on priority
                    when (button.buttonPriority) {
                        LegacyPriority.PRIMARY -> {
                            if (button.expanded) {
                                button.translationY -= button.pressOffset
                            }
                            button.backgroundColor = button.toneColor
                        }

                        LegacyPriority.SECONDARY -> {
                            button.backgroundColor = Color.WHITE
                            button.strokePaint.strokeWidth = button.strokeWidthThin
                        }

                        LegacyPriority.TERTIARY -> {
                            button.backgroundColor = Color.TRANSPARENT
                            button.strokePaint.color = Color.TRANSPARENT
                            button.buttonTextView.paintFlags =
                                button.buttonTextView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                        }
                    }
                    button.invalidate()

                    // Invoke click listener if the event is an UP event within bounds
                    if (event != null) {
                        // Only an UP inside the bounds clicks; CANCEL resets the visuals but never
                        // clicks.
                        if (view != null && button.bounds.contains(event.x.toInt(), event.y.toInt()) && event.action != MotionEvent.ACTION_CANCEL) {
                            // Clicks are raised here by hand, because onTouchEvent always returns
                            // false and the default click handling never runs.
                            view.performClick()
                        }
                    }
                }
            }

            // Check if the button should consume the touch event
            return button.bounds.contains(event!!.x.toInt(), event.y.toInt())
        }
    }

    private fun updateColors() {
        when (buttonPriority) {
            LegacyPriority.PRIMARY -> {
                backgroundColor = toneColor
                fillPaint.color = ColorUtils.blendARGB(toneColor, Color.BLACK, 0.2f)
            }

            LegacyPriority.SECONDARY -> {
                backgroundColor = Color.WHITE
                strokePaint.color = toneColor
            }

            LegacyPriority.TERTIARY -> {
                backgroundColor = Color.TRANSPARENT
                strokePaint.color = Color.TRANSPARENT
            }
        }
        buttonTextView.setTextColor(textColor)
        val drawable = iconView.drawable
        val color = iconColor
        // With no icon color, as in CUSTOM, the icon keeps its own colors.
        if (drawable != null && color != null) {
            DrawableCompat.setTint(drawable, color)
        }
        // The spinner falls back to the text color when no icon color is set.
        loadingIndicator.indeterminateDrawable.setTint(iconColor ?: textColor)
        invalidate()
    }

    private fun applyTone() {
        // While disabled the tone is not recomputed, so tone, priority or theme changes made then
        // leave toneColor and textColor unchanged.
        if (isDisabled) return
        when (buttonTone) {
            ButtonTone.POSITIVE -> {
                // Set the tone color based on current theme or a default value if theme is not set.
                toneColor = (
                    theme?.getBrandedColor(
                        getContext(),
                        IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR
                    ) ?: Color.parseColor("#09aa71")
                )
                // Primary buttons put branded text (white by default) on a tone-colored fill.
                // Secondary and tertiary buttons use the tone color itself as the text color
                // because their fill is white or transparent.
                val textColor = if (buttonPriority == LegacyPriority.PRIMARY) theme?.getBrandedColor(
                    getContext(),
                    IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR
                ) ?: Color.parseColor("#ffffff") else toneColor
                this.textColor = textColor
                // Each of these setters calls updateColors, so one applyTone repaints several
                // times.
                iconColor = textColor
            }

            ButtonTone.NEGATIVE -> {
                // Set the tone color based on current theme or a default value if theme is not set.
                toneColor = (
                    theme?.getBrandedColor(
                        getContext(),
                        IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR
                    ) ?: Color.parseColor("#d75e56")
                )
                val textColor = if (buttonPriority == LegacyPriority.PRIMARY) theme?.getBrandedColor(
                    getContext(),
                    IPETheme.BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR
                ) ?: Color.parseColor("#ffffff") else toneColor
                this.textColor = textColor
                iconColor = textColor
            }

            ButtonTone.NEUTRAL -> {
                // Set the tone color based on current theme or a default value if theme is not set.
                toneColor = (
                    theme?.getBrandedColor(
                        getContext(),
                        IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR
                    ) ?: Color.parseColor("#0091ea")
                )
                val textColor = if (buttonPriority == LegacyPriority.PRIMARY) theme?.getBrandedColor(
                    getContext(),
                    IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR
                ) ?: Color.parseColor("#ffffff") else toneColor
                this.textColor = textColor
                iconColor = textColor
            }

            ButtonTone.CUSTOM -> {
                // CUSTOM does not touch toneColor or textColor; those come only from setToneColor
                // and setTextColor.
                iconColor = null // Clear any previously set color
                iconView.drawable?.setTintList(null) // Clears the tint from the icon drawable
            }
        }
        updateColors()
    }

    private fun animateProgress(from: Float, to: Float) {
        // Equal endpoints would start an animation that changes nothing.
        if (from == to) return
        animator?.let {
            // A running animation is stopped first so two animators never drive the progress at
            // once. The new one starts from the current progress, so reversing mid-way does not
            // jump.
            if (it.isRunning) it.cancel()
        }
        // The animator calls setAnimation below through the Property passed to it.
        animator = ObjectAnimator.ofFloat(this, object : Property<LegacyStandardButton, Float>(Float::class.java, "animation") {
            override fun get(button: LegacyStandardButton): Float = button.animationProgress
            override fun set(button: LegacyStandardButton, value: Float) = button.setAnimation(value)
        }, from, to).apply {
            duration = animationDuration
            interpolator = AccelerateDecelerateInterpolator()
            startDelay = animationDelay
            start()
        }
    }

    /**
     * This method expands the button back to its full width with an animation effect.
     */
    private fun expand() {
        if (expanded) return // Return if the button is already expanded to avoid unnecessary animation.
        expanded = true
        animateProgress(animationProgress, 1f)
    }

    /**
     * This method collapses the button to its icon with an animation effect.
     */
    private fun collapse() {
        // Without an icon there is nothing to collapse to, so the button stays expanded.
        if (!expanded || iconView.drawable == null) return // Return if already collapsed or there is no icon.
        expanded = false
        animateProgress(animationProgress, 0f)
    }

    /**
     * This method decides whether to expand or collapse the button based on the scrolling position.
     */
    private fun handleScrollPosition(changeY: Int, absoluteY: Int) {
        when {
            // Only the very top expands the button, and collapsing needs a downward move past the
            // threshold. Upward scrolling that stops short of the top keeps the current state.
            absoluteY == 0 -> expand()
            changeY > 0 && absoluteY > resources.getDimensionPixelSize(R.dimen.wp_general_bottom_button_offset_threshold) -> {
                collapse()
            }
        }
    }

    private fun setAnimationProgress(animate: Float, invalidate: Boolean) {
        this.animationProgress = animate
        updateGeometry()
        if (invalidate) {
            invalidate()
            // The outline is cached by the view, so the clip only follows the animation if it is
            // invalidated on every step.
            invalidateOutline()
        }
    }

    private fun updateGeometry() {
        val standardHeight = measuredHeight
        val fullWidth = measuredWidth
        val collapsedWidth = standardHeight.toFloat()
        // Width is interpolated between a square of side measuredHeight and the full measured
        // width. For example, height 48, width 200 and progress 0.5 give 48 + 0.5 * 152 = 124.
        val currentWidth = (collapsedWidth + animationProgress * (fullWidth - collapsedWidth)).toInt()
        // In left-to-right layouts the shrunken rect stays pinned to the right edge (left 200 -
        // 124 = 76 in the example); in right-to-left it is pinned to the left edge at 0.
        val left = if (rightToLeft) 0 else fullWidth - currentWidth
        val right = if (rightToLeft) currentWidth else fullWidth
        bounds.set(left, 0, right, standardHeight)
        // Below 0.95 the radius shrinks linearly from half the height to zero as the button
        // expands. At a height of 48 it is 24 at progress 0 (a circle), 12 at 0.5 and about 1.4 at
        // 0.94. From 0.95 on it snaps to cornerRadiusBase.
        drawnCornerRadius = if (animationProgress < 0.95f) standardHeight / 2f * (1 - animationProgress) else cornerRadiusBase
    }

    @SuppressLint("Unused") // Called through the "animation" property of the ObjectAnimator
    private fun setAnimation(animate: Float) {
        setAnimationProgress(animate, true)
    }

    /**
     * This method sets up the touch listener on the button.
     */
    private fun setupTouchListener() {
        setOnTouchListener { view, event -> handleTouch(this, view, event) }
    }

    /**
     * This method updates the state of the button to disabled or enabled.
     */
    private fun updateDisabledState() {
        // Both the disabled and loading setters write isEnabled; the loading setter keeps a disabled button disabled.
        this.isEnabled = !isDisabled
        if (isDisabled) {
            // Set colors for disabled state
            val disabledTextColor = ContextCompat.getColor(context, R.color.wp_DisabledButtonTextColor)
            val disabledColor = ContextCompat.getColor(context, R.color.wp_DisabledButtonColor)
            backgroundColor = disabledColor
            // The outline uses the disabled color as well
            strokePaint.color = disabledColor
            buttonTextView.setTextColor(disabledTextColor)
            iconView.drawable?.let {
                DrawableCompat.setTint(it, disabledTextColor)
            }
            loadingIndicator.indeterminateDrawable.setTint(disabledTextColor)
            invalidate()
        } else {
            // Restore the enabled colors
            updateColors()
        }
    }

    /**
     * This method updates the visibility and state of the loading indicator and button content when the button goes into loading state.
     */
    private fun updateLoadingState() {
        // While loading, the content is removed from layout and only the spinner shows.
        containingLayout.visibility = if (isLoading) GONE else VISIBLE
        this.isEnabled = !isLoading && !isDisabled
        if (isLoading) {
            LegacyButtonUtils.matchLoadingIndicatorSize(loadingIndicator, containingLayout)
            invalidate()
        }
        loadingIndicator.visibility = if (isLoading) VISIBLE else GONE
    }

    /**
     * This method gets called when the button is drawn. It handles drawing of the button based on its current state.
     */
    override fun onDraw(canvas: Canvas) {
        // Height of the darker strip along the bottom edge of an expanded, enabled primary button:
        // 2dp converted to pixels.
        val dPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        // The whole canvas is filled; the outline clip limits what is visible to the current
        // rounded bounds.
        canvas.drawColor(backgroundColor)

        if (expanded && buttonPriority == LegacyPriority.PRIMARY && !isDisabled) {
            canvas.drawRect(
                bounds.left.toFloat(),
                bounds.top.toFloat() + bounds.height()
                    .toFloat() - dPx,
                bounds.right.toFloat(),
                bounds.bottom.toFloat(),
                fillPaint
            )
        } else if (buttonPriority == LegacyPriority.SECONDARY || buttonPriority == LegacyPriority.TERTIARY) {
            canvas.drawRoundRect(
                bounds.left.toFloat(),
                bounds.top.toFloat(),
                bounds.right.toFloat(),
                bounds.bottom.toFloat(),
                drawnCornerRadius,
                drawnCornerRadius,
                strokePaint
            )
        }

        // Expanded: full padding and visible text
        if (expanded) {
            // Same padding as set in init. setPadding only requests a layout when the values
            // actually change.
            setPadding(paddingDouble, paddingDouble / 2, paddingDouble, paddingDouble / 2)
            buttonTextView.visibility = VISIBLE
            if (isLoading) {
                loadingIndicator.setLeft(bounds.left)
                loadingIndicator.setRight(bounds.right)
            }
        } else { // Collapsed: only the icon view is shown
            setPadding(paddingDouble / 2, paddingDouble / 2, paddingDouble / 2, paddingDouble / 2)
            // Once the shrinking bounds reach the icon's edges, the text is hidden and the icon is
            // centered in the bounds by hand. Positions set this way are overwritten by the next
            // layout pass.
            if (bounds.left >= iconView.left || bounds.right <= iconView.right) {
                buttonTextView.visibility = INVISIBLE
                // Bounds center minus half the icon minus half the padding. For example, bounds
                // 152..200, icon 24 and padding 32 give 24 + 152 - 12 - 16 = 148.
                iconView.setLeft(
                    (bounds.right - bounds.left) / 2 +
                        bounds.left - iconSize / 2 - paddingDouble / 2
                )
                iconView.setRight(
                    (bounds.right - bounds.left) / 2 +
                        bounds.left + iconSize / 2 - paddingDouble / 2
                )
                loadingIndicator.setLeft(bounds.left)
                loadingIndicator.setRight(bounds.right)
            }
        }
        // Background and custom drawing come first; children are drawn afterwards, on top.
        super.onDraw(canvas)
    }

    /**
     * Measures the button and updates its drawn bounds.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Bounds and corner radius depend on the measured size, so they must be rebuilt after
        // every measure.
        updateGeometry()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning false keeps the default press and click logic out. All interaction goes
        // through the touch listener set in setupTouchListener.
        return false // Delegated to listener to handle this instead
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        recyclerScrollListener?.let {
            scrolledRecyclerView?.removeOnScrollListener(it)
            scrolledRecyclerView?.addOnScrollListener(it)
        }
        scrollListener?.let {
            scrollListenerView?.viewTreeObserver?.removeOnScrollChangedListener(it)
            scrollListenerView?.viewTreeObserver?.addOnScrollChangedListener(it)
        }
    }

    override fun onDetachedFromWindow() {
        recyclerScrollListener?.let { scrolledRecyclerView?.removeOnScrollListener(it) }
        scrollListener?.let { scrollListenerView?.viewTreeObserver?.removeOnScrollChangedListener(it) }
        super.onDetachedFromWindow()
    }

    fun setRecyclerView(recyclerView: RecyclerView?) {
        // With accessibility services on, no scroll listener is added and the button stays
        // expanded.
        if (!AccessibilityUtil.isAccessibilityEnabled(context) && recyclerView != null) {
            // Each call replaces the listener registered by the previous call.
            recyclerScrollListener?.let { scrolledRecyclerView?.removeOnScrollListener(it) }
            val listener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    handleScroll(
                        this@LegacyStandardButton,
                        dy,
                        recyclerView.computeVerticalScrollOffset()
                    ) // Recycler view scroll position
                }
            }
            scrolledRecyclerView = recyclerView
            recyclerScrollListener = listener
            recyclerView.addOnScrollListener(listener)
        }
    }

    fun setScrollView(scrollView: ScrollView?) {
        // Only track scroll position when accessibility is off
        if (!AccessibilityUtil.isAccessibilityEnabled(context) && scrollView != null) {
            // Remove existing listener if any
            scrollListener?.let {
                scrollView.viewTreeObserver.removeOnScrollChangedListener(
                    it
                )
            }

            // Set new listener
            scrollListener = ViewTreeObserver.OnScrollChangedListener { onScrollViewChanged(this, scrollView) }
            scrollListenerView = scrollView

            // Add listener to tree observer
            scrollView.viewTreeObserver.addOnScrollChangedListener(scrollListener)
        }
    }

    fun setScrollView(nestedScrollView: NestedScrollView?) {
        // Only track scroll position when accessibility is off
        if (!AccessibilityUtil.isAccessibilityEnabled(context) && nestedScrollView != null) {
            // Remove existing listener if any
            scrollListener?.let {
                nestedScrollView.viewTreeObserver.removeOnScrollChangedListener(
                    it
                )
            }

            // Set new listener
            scrollListener = ViewTreeObserver.OnScrollChangedListener { onNestedScrollViewChanged(this, nestedScrollView) }
            scrollListenerView = nestedScrollView

            // Add listener to tree observer
            nestedScrollView.viewTreeObserver.addOnScrollChangedListener(scrollListener)
        }
    }

    /**
     * Shows the [iconView] only if it has a drawable, optionally tints it and lays it out next to the text.
     */
    override fun applyIconTint(shouldTintIcon: Boolean) {
        if (iconView.drawable == null) {
            iconView.visibility = GONE
            return
        }
        iconView.visibility = VISIBLE
        if (shouldTintIcon) {
            updateColors()
        }
        LegacyButtonUtils.applyTextPadding(
            buttonOrientation,
            buttonTextView,
            putIconAfterText,
            paddingHalf
        )
    }

    /**
     * Always empty, matching that corner radii are not supported.
     */
    override var cornerRadii: FloatArray
        get() = FloatArray(0)
        set(value) {
            // Only logged; standard buttons keep one uniform radius.
            LegacyButtonUtils.logDebugMessage(logStatementLock, "ButtonType STANDARD does not support setting corner radii.")
        }

    override var cornerRadius: Float
        get() = cornerRadiusBase
        set(value) {
            // The drawn radius picks this up on the next updateGeometry, either from a measure or an
            // animation step, not from this invalidate.
            cornerRadiusBase = value
            invalidate()
        }

    override var iconSize: Int
        // The icon is kept square, so its width stands for its size.
        get() = iconView.layoutParams.width
        set(value) {
            iconView.layoutParams.width = value
            iconView.layoutParams.height = value
        }

    override val textIsEllipsized: Boolean
        get() {
            buttonTextView.layout ?: return false
            // Checks only the last line. Before the first layout there is no Layout, so the answer is
            // false.
            return (buttonTextView.layout.getEllipsisCount(
                buttonTextView.lineCount - 1
            ) > 0)
        }

    override var buttonText: String
        get() = buttonTextView.text.toString()
        set(value) {
            buttonTextView.text = value
        }

    override var buttonTextSize: Float
        get() = buttonTextView.textSize
        set(value) {
            buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value)
        }

    override val textIsMultiline: Boolean
        get() {
            buttonTextView.layout ?: return false
            return buttonTextView.layout.lineCount > 1
        }
}
