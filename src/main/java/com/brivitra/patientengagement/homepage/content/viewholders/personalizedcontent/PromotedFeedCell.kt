/*
 * Renders a promoted feed item as a card. After inflation, onFinishInflate swaps a stub for a
 * layout chosen by content layout mode. bind then fills in the text, icon, swoop tint,
 * accessibility description, action buttons and row background, and draws a tinted outline with a
 * label when the time-sensitive text is not blank. The label's height is only known after layout,
 * so the content's top margin is set in a posted call. Selected actions are audited through a
 * context built from the organization's first user, while deep links and menu actions are passed
 * on to the container view holder's feed model or content host.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.personalizedcontent

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat

import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.ui.MyChartCardView
import com.brivitra.patientengagement.core.utilities.UiUtil
import com.brivitra.patientengagement.core.utilities.color.ColorUtil
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.HomePageDimens
import com.brivitra.patientengagement.homepage.FeedCellCallbacks
import com.brivitra.patientengagement.homepage.menu.MenuFeature
import com.brivitra.patientengagement.homepage.content.viewholders.BaseFeedCell
import com.brivitra.patientengagement.homepage.content.views.FeedActionButtonsControl
import com.brivitra.patientengagement.homepage.content.views.PromotedFeedDisplayTextControl
import com.brivitra.patientengagement.homepage.content.webservice.AuditFeedItemRequest
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.FeedItemAuditor
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.Action
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ErrorFeedItem
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FeedItem

import kotlin.math.roundToInt

/**
 * Prairie styled cell that displays promoted content with time sensitive outline, if needed
 */
open class PromotedFeedCell : BaseFeedCell, FeedCellCallbacks {

    /**
     * Wrapper view for all of the non-border content. Required to enable margin adjustments
     * based on the height of the "time sensitive" outline display text
     */
    protected var contentRoot: View? = null

    /**
     * The display text for the time sensitive outline
     */
    protected var timeSensitiveOutlineDisplayText: TextView? = null

    /**
     * The time sensitive outline
     */
    protected var timeSensitiveOutline: FrameLayout? = null

    /**
     * Set in initViews only when bindActionsInBase is true; bind checks the same flag before
     * touching it, so a subclass returning false never reads it uninitialized.
     */
    protected lateinit var _actionButtonControl: FeedActionButtonsControl

    protected lateinit var _displayTextControl: PromotedFeedDisplayTextControl

    protected lateinit var _feedIconImageView: ImageLoaderImageView

    protected lateinit var _iconContainer: View

    /**
     * Subclasses returning false skip both the lookup of the buttons control in initViews and the
     * bindActions call in bind.
     */
    protected open val bindActionsInBase: Boolean
        get() = true

    protected lateinit var _swoopContainer: ViewGroup

    /**
     * Nullable, and every use in bind goes through a safe call, so a layout without this id just
     * leaves the description and focus unset.
     */
    protected open var _cardView: MyChartCardView? = null

    protected lateinit var _topRightIcon: ImageView

    /**
     * Default spacing scaled by display density and rounded; for example, a spacing of 8 at
     * density 2.75 gives 22 px. It is the outline padding on all four sides and is subtracted from
     * the label height when the content margin is computed.
     */
    protected val strokePx: Int =
        (HomePageDimens.getDefaultSpacing() * resources.displayMetrics.density).roundToInt()

    private var feedItem: FeedItem? = null

    /**
     * A null source hides both the icon and its container so that no empty slot remains; otherwise
     * the image loads through loadImage with nulls for the remaining arguments.
     */
    private fun setFeedIconImageView(iconSource: IImageDataSource?) {
        if (iconSource == null) {
            _feedIconImageView.image = null
            _feedIconImageView.visibility = GONE
            _iconContainer.visibility = GONE

        } else {
            _feedIconImageView.loadImage(iconSource, null, null, null, null)
            _feedIconImageView.visibility = VISIBLE
            _iconContainer.visibility = VISIBLE
        }
    }

    /**
     * Drawable counterpart of the overload above; the drawable is assigned directly rather than
     * loaded.
     */
    private fun setFeedIconImageView(iconDrawable: Drawable?) {
        if (iconDrawable == null) {
            _feedIconImageView.image = null
            _feedIconImageView.visibility = GONE
            _iconContainer.visibility = GONE

        } else {
            _feedIconImageView.image = iconDrawable
            _feedIconImageView.visibility = VISIBLE
            _iconContainer.visibility = VISIBLE
        }
    }

    /**
     * Pivots at the view's centre using its current size, then rotates 0, 5, -5, 5, 0 degrees at
     * even quarters of 1000 ms; repeatCount 1 plays the cycle twice, about 2 s in total.
     */
    private fun animateWobble(view: View) {
        view.pivotX = view.width / 2f
        view.pivotY = view.height / 2f
        val holder = PropertyValuesHolder.ofKeyframe(
            "rotation",
            Keyframe.ofFloat(0f, 0f),
            Keyframe.ofFloat(0.25f, 5f),
            Keyframe.ofFloat(0.5f, -5f),
            Keyframe.ofFloat(0.75f, 5f),
            Keyframe.ofFloat(1f, 0f)
        )
        ObjectAnimator.ofPropertyValuesHolder(view, holder).apply {
            duration = 1000L
            interpolator = AccelerateDecelerateInterpolator()
            repeatCount = 1
            repeatMode = ValueAnimator.RESTART
            start()
        }
    }

    /**
     * Audits only when the organization context has a users list with a non-null first entry. It
     * uses a patient context when the bound person is an IPEPatient and the user context has both
     * organization and user; otherwise it falls back to the user context itself.
     */
    private fun auditFeedItem(item: FeedItem, action: Action) {
        val patient = containerViewHolder?.person
        val topicId = item.topicId
        val organizationId = item.careEverywhereInformation?._organizationId
        val organizationContext = ContextProvider.getInstance().organizationContext

        if (organizationContext != null && organizationContext.users != null) {
            if (organizationContext.users?.get(0) != null) {
                val userContext = ContextProvider.getInstance()
                    .getUserContext(organizationContext.organization, organizationContext.users?.get(0))

                val auditContext =
                    if (patient is IPEPatient && userContext != null && userContext.organization != null && userContext.user != null) {
                        ContextProvider.getInstance().getPatientContext(
                            userContext.organization,
                            userContext.user,
                            patient
                        )
                    } else {
                        userContext
                    }

                FeedItemAuditor.getInstance().auditFeedItem(
                    auditContext,
                    AuditFeedItemRequest(
                        topicId,
                        organizationId,
                        action.id,
                        item.identifier,
                        item.actionAuditId,
                        item.actionAuditExtras
                    )
                ).run()
            }
        }
    }

    /**
     * Returns the layout resource ID for the feed promoted item based on the UI content layout mode
     * @return The layout resource ID
     */
    private fun getLayoutResId(): Int =
        if (UiUtil.getContentLayoutMode() == UiUtil.UIContentLayoutMode.LARGE_FONT_LAYOUT) {
            // The compact variant is chosen only for large-font mode; the choice is made once,
            // when the stub is inflated.
            R.layout.wp_hmp_feed_promoted_compact
        } else {
            R.layout.wp_hmp_feed_promoted
        }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * Does nothing when no container view holder is attached.
     */
    override fun launchDeepLink(context: Context, person: IPEPerson?, link: String, orgId: String?) {
        containerViewHolder?.feedModel?.launchDeepLink(context, person, link, orgId)
    }

    override fun initViews() {
        if (bindActionsInBase) {
            _actionButtonControl = findViewById(R.id.wp_feed_buttons_control)
        }
        _displayTextControl = findViewById(R.id.wp_feed_display_text_control)
        _feedIconImageView = findViewById(R.id.wp_feed_icon)
        _iconContainer = findViewById(R.id.wp_feed_icon_container)
        _swoopContainer = findViewById(R.id.wp_swoop_container)
        _topRightIcon = findViewById(R.id.wp_feed_top_right)

        _cardView = findViewById(R.id.wp_promoted_feed_card)
    }

    /**
     * Only FeedItem instances are bound; an ErrorFeedItem skips display-text binding but still
     * goes through the icon, outline, accessibility and background steps.
     */
    override fun bind(item: FeedCardType) {
        super.bind(item)

        if (item is FeedItem) {
            feedItem = item
            if (item !is ErrorFeedItem) {
                _displayTextControl.bindFeedItem(item)
            }

            // Cleared first so that a reused cell does not keep a previous item's top-right icon
            // before bindTopRightIcon runs.
            _topRightIcon.setImageDrawable(null)
            _topRightIcon.visibility = GONE

            when (item.topicId) {
                // Visit starting soon
                34 -> {
                    _swoopContainer.background.setTint(
                        ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Emerald)
                    )
                    showTimeSensitiveText(context.resources.getString(R.string.wp_home_visit_starting_soon_display_text))
                }
                else -> {
                    // Every other topic picks a random palette colour on each bind, so rebinding
                    // the same item can change its tint; the empty label then removes any outline
                    // left from an earlier bind.
                    val backgroundColor =
                        ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.entries.random())
                    _swoopContainer.background.setTint(backgroundColor)
                    showTimeSensitiveText("")
                }
            }

            val insuranceInformation = item.careEverywhereInformation

            // Decoded only when payer info is to be shown; decodeByteArray returns null for
            // undecodable bytes, which later hides the icon.
            val payerLogoBitmap = if (insuranceInformation != null && insuranceInformation.shouldShowPayerInfo()) {
                val data = insuranceInformation.payerLogoData
                BitmapFactory.decodeByteArray(data, 0, data.size)
            } else {
                null
            }
            val iconSource = item.getIcon(context)

            // Payer linking item shows the payer's logo when available
            if (item.topicId == 99 && insuranceInformation != null && insuranceInformation.shouldShowPayerInfo()) {
                // A missing logo hides the icon rather than falling back to the item's own icon.
                val bitmapSource = if (payerLogoBitmap != null) BitmapDrawable(resources, payerLogoBitmap) else null
                setFeedIconImageView(bitmapSource)
            } else {
                setFeedIconImageView(iconSource)
            }

            // With insurance info, the description joins the display text with the payer name
            // (when payer info is shown) or the organization name; without it, the description is
            // the display text alone.
            insuranceInformation?.let {
                val organizationName = if (insuranceInformation.shouldShowPayerInfo()) {
                    insuranceInformation.payerName
                } else {
                    insuranceInformation.organizationName
                }
                val hint = resources.getString(
                    R.string.wp_feed_organization_name_hint,
                    item.displayText,
                    organizationName
                )
                _cardView?.contentDescription = hint
            } ?: run {
                _cardView?.contentDescription = item.displayText
            }
            _cardView?.isFocusable = true

            _displayTextControl.bindTopRightIcon(item, _topRightIcon)

            // Passes this cell as the callbacks, so action selection, menu actions and deep links
            // come back through the overrides below.
            if (bindActionsInBase) {
                containerViewHolder?.let {
                    _actionButtonControl.bindActions(item, item.careEverywhereInformation?._organizationId, it.person, this, item)
                }
            }

            // Set only for promoted-layout items that apply a background while a theme exists; the
            // tint is blended with white at 0.1 and its tone adjusted by 1.5 before it colours the
            // whole row.
            var branded: Int? = null
            if (item.shouldUsePromotedLayout()) {
                if (item.shouldApplyBackground()) {
                    ContextProvider.getCurrentTheme()?.let { theme ->
                        branded = theme.getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR)
                    }
                }

                branded?.let { tint ->
                    val backgroundColor = ColorUtil.blendColors(tint, Color.WHITE, 0.1f)
                    containerViewHolder?.itemView?.setBackgroundColor(
                        ColorUtil.adjustColorTone(
                            backgroundColor,
                            1.5f
                        )
                    )
                }
            } else {
                // Non-promoted items reset the row to transparent.
                containerViewHolder?.itemView?.setBackgroundColor(Color.TRANSPARENT)
            }

            // The icon is kept out of accessibility and focus, and tapping it only plays the
            // wobble; the listener is replaced on each bind.
            _feedIconImageView.apply {
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                isFocusable = false
                setOnClickListener { view -> handleIconClick(view) }
            }
        }
    }

    private fun handleIconClick(view: View) {
        animateWobble(view)
    }

    /**
     * Only action items that are FeedItems are audited; other ActionButtons types are ignored
     * here.
     */
    override fun onActionSelected(item: FeedActionButtonsControl.ActionButtons, action: Action) {
        if (item is FeedItem) {
            auditFeedItem(item, action)
        }
    }

    /**
     * Blank text, including whitespace only, hides the label and removes the outline's background,
     * padding and the content's top margin. Otherwise the outline is padded by strokePx, both the
     * outline and the label background are tinted with the person's colour (black if none), and
     * the label text is white. All targets are nullable, so without the stub these calls do
     * nothing.
     */
    fun showTimeSensitiveText(displayString: String) {
        val isEmpty = displayString.isBlank()
        timeSensitiveOutlineDisplayText?.text = displayString
        timeSensitiveOutlineDisplayText?.visibility = if (!isEmpty) VISIBLE else GONE

        if (isEmpty) {
            timeSensitiveOutline?.background = null
            timeSensitiveOutline?.setPaddingRelative(0, 0, 0, 0)

            (contentRoot?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = 0

            contentRoot?.requestLayout()
        } else {
            timeSensitiveOutline?.setPaddingRelative(strokePx, strokePx, strokePx, strokePx)
            val color = containerViewHolder?.person?.getColor(context) ?: Color.BLACK
            timeSensitiveOutline?.background = AppCompatResources.getDrawable(
                context,
                R.drawable.wp_promoted_time_sensitive_outline
            )
            timeSensitiveOutline?.let {
                DrawableCompat.setTint(it.background, color)
            }
            timeSensitiveOutlineDisplayText?.setBackgroundColor(color)
            timeSensitiveOutlineDisplayText?.setTextColor(Color.WHITE)

            // Posted because the label has no measured height until layout; the posted call
            // receives this cell.
            timeSensitiveOutlineDisplayText?.post { adjustContentTopMargin(this) }
        }
    }

    /**
     * The stub is inflated before super.onFinishInflate, so anything the base class does there can
     * already find the inflated content; if no stub is present, the outline fields stay null.
     */
    override fun onFinishInflate() {
        val stub = findViewById<ViewStub>(R.id.wp_outline_content_stub)

        if (stub != null) {
            stub.layoutResource = getLayoutResId()
            contentRoot = stub.inflate()
            timeSensitiveOutlineDisplayText = findViewById(R.id.wp_labeled_border_label)
            timeSensitiveOutline = findViewById(R.id.wp_time_sensitive_outline)
        }

        super.onFinishInflate()
    }

    /**
     * Invisible-post URIs are sent to the content host together with the menu item's feed item and
     * launch URI, instead of going to the feed model.
     */
    override fun openMenuAction(context: Context, person: IPEPerson?, feature: MenuFeature) {
        // UriMenuItems of any other URI type go to the callbacks, as other menu features do.
        if (feature is FeedActionButtonsControl.UriMenuItem && feature.getUriType() == Action.ActionUriType.INVISIBLE_POST) {
            containerViewHolder?.contentHost?.postItemAction(feature.getFeedItem(), feature.launchUri)
        } else {
            containerViewHolder?.feedModel?.openMenuAction(context, person, feature)
        }
    }

    companion object {
        /**
         * The top margin is the label height minus the stroke, floored at 0; for example, a 60 px
         * label with a 22 px stroke gives 38, and an 18 px label gives 0. The params are
         * reassigned so the change is applied.
         */
        private fun adjustContentTopMargin(cell: PromotedFeedCell) {
            val padding = cell.timeSensitiveOutlineDisplayText?.height ?: 0
            (cell.contentRoot?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                topMargin = (padding - cell.strokePx).coerceAtLeast(0)
                cell.contentRoot?.layoutParams = this
            }
            cell.contentRoot?.requestLayout()
        }
    }
}
