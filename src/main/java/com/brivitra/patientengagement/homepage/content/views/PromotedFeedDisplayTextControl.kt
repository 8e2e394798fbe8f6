/*
 * Shows a feed item's main text, an optional sub text and a top-right icon, all inside one
 * horizontal or vertical LinearLayout. The child views are looked up once, on the first
 * bindFeedItem call. Before that, the text setters do nothing, and any icon method throws because
 * the icon field is lateinit. bindTopRightIcon picks one of four outcomes from the item's Care
 * Everywhere data and the organization-logo setting: hide the icon, show a bundled icon, load an
 * organization portrait, or show a decoded payer logo. Clicking a shown icon opens an organization
 * info dialog. setStyle tints the background from the current theme and sets a uniform padding.
 */
package com.brivitra.patientengagement.homepage.content.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.OrganizationContext
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.UiUtil
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.CareEverywhereInformation
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FeedItem

class PromotedFeedDisplayTextControl : LinearLayout {

    /**
     * Stays null until bindViews runs, and bindFeedItem treats null as "views not yet looked up".
     */
    var displayStringTextView: MyChartTextView? = null
        private set
    /**
     * Assigned only in bindViews, so every method that touches it requires bindFeedItem to have
     * run first.
     */
    private lateinit var _topRightIconImageView: ImageView
    private var subDisplayStringTextView: MyChartTextView? = null

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * NEUTRAL has no branch of its own in setStyle and reaches the else branch, which clears the
     * background.
     */
    enum class Style { NEUTRAL, SUCCESS, WARNING }

    /**
     * The sub text and icon are reset on every bind, so a reused view never keeps the previous
     * item's sub text or icon.
     */
    fun bindFeedItem(feedItem: FeedItem) {
        if (displayStringTextView == null) {
            bindViews()
        }
        setDisplayText(feedItem.displayText)
        setSubDisplayText(null)
        bindTopRightIcon(feedItem, null)
    }

    /**
     * When targetOverride is given, the built-in icon is hidden and its drawable and listener are
     * cleared. The outcomes below are then applied to the override view.
     */
    fun bindTopRightIcon(feedItem: FeedItem, targetOverride: ImageView?) {
        var topRightView = _topRightIconImageView

        if (targetOverride != null) {
            topRightView = targetOverride
            _topRightIconImageView.visibility = GONE
            _topRightIconImageView.setOnClickListener(null)
            _topRightIconImageView.setImageDrawable(null)
        }

        val info: CareEverywhereInformation? = feedItem.careEverywhereInformation
        var bitmap: Bitmap? = null
        var shouldSetDrawableIcon = true

        // A payer logo is decoded only when the info asks for it. decodeByteArray returns null for
        // bytes it cannot decode, and the drawable then gets a null bitmap.
        if (info != null && info.shouldShowPayerInfo()) {
            val payerLogoBytes = info.payerLogoData
            bitmap = BitmapFactory.decodeByteArray(payerLogoBytes, 0, payerLogoBytes.size)
            shouldSetDrawableIcon = false
        }

        // Decision order: no info hides the icon. Logos enabled with topicId 99 also hides it.
        // Logos disabled shows the gray Care Everywhere icon, even when a payer logo was decoded.
        // Logos enabled without a payer logo loads the portrait. Logos enabled with a payer logo
        // uses the bitmap. For example, showIcon=true, topicId=5 and a payer logo present ends in
        // setTopRightBitmapIcon.
        if (info != null) {
            val organizationInfo: PEOrganizationInfo = PEOrganizationInfo(info)
            // The listener captures info. handleInfoClick builds a fresh PEOrganizationInfo from
            // it instead of reusing organizationInfo.
            val clickListener: View.OnClickListener =
                View.OnClickListener { view -> handleInfoClick(this, info, view) }

            val showIcon: Boolean = ImageLoader.isOrgLogoEnabled(
                ContextProvider.getInstance().organizationContext
            )

            if (showIcon && feedItem.topicId == 99) {
                hideTopRightIcon(topRightView)

            } else if (!showIcon) {
                // Show the Care Everywhere icon.
                setTargetIcon(R.drawable.care_everywhere_gray, clickListener, topRightView)

            } else if (shouldSetDrawableIcon) {
                // Resource id 0 clears any old image and attaches the click listener before the
                // portrait is loaded into the same view.
                setTargetIcon(0, clickListener, topRightView)
                ImageLoader.loadPortraitInto(this.context, organizationInfo, topRightView)

            } else {
                setTopRightBitmapIcon(bitmap, clickListener)
            }

        } else {
            hideTopRightIcon(topRightView)
        }
    }

    /**
     * Always writes to the built-in icon view, never to an override, and makes it visible.
     */
    fun setTopRightBitmapIcon(bitmap: Bitmap?, listener: OnClickListener?) {
        val background: Int =
            context.resources.getColor(com.brivitra.patientengagement.core.R.color.wp_portrait_default_background)
        // The payer bitmap is wrapped in a circular drawable over the default portrait background
        // color.
        val payerIconDrawable: Drawable? = CircularBitmapDrawable(context, bitmap, ' ', background, 1.0f)
        _topRightIconImageView.visibility = VISIBLE
        _topRightIconImageView.setImageDrawable(payerIconDrawable)
        _topRightIconImageView.setOnClickListener(listener)
    }

    fun setTopRightIcon(iconId: Int, listener: OnClickListener?) {
        _topRightIconImageView.visibility = VISIBLE
        _topRightIconImageView.setImageResource(iconId)
        _topRightIconImageView.setOnClickListener(listener)
    }

    /**
     * The main text uses the larger H4 ramp here, while setDisplayText uses Body.
     */
    fun setDisplayAndSubDisplayText(text: String?, subText: String?) {
        applyDisplayText(text, FontRamp.H4)
        setSubDisplayText(subText)
    }

    fun setDisplayText(text: String?) {
        applyDisplayText(text, FontRamp.Body)
    }

    /**
     * Same as a heading with no sub text: the text gets H4 and the sub text view is hidden.
     */
    fun setSemiBoldText(text: String?) {
        setDisplayAndSubDisplayText(text, null)
    }

    /**
     * With no theme, SUCCESS and WARNING leave the current background unchanged. The padding is
     * applied for every style.
     */
    fun setStyle(style: Style) {
        val organizationContext: OrganizationContext? = ContextProvider.getInstance().organizationContext
        val theme: IPETheme? = organizationContext?.organization?.theme
        when (style) {
            Style.SUCCESS -> if (theme != null) {
                setBackgroundColor(theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR))
            }
            Style.WARNING -> if (theme != null) {
                setBackgroundColor(theme.getBrandedColor(context, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR))
            }
            else -> {
                setBackground(null)
            }
        }
        val dimensionPixelSize: Int = context.resources.getDimensionPixelSize(R.dimen.wp_general_margin)
        setPadding(dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize)
    }

    /**
     * A null ramp falls back to Body. In large-font layout mode the text is centered, and nothing
     * here restores the alignment afterwards.
     */
    private fun applyDisplayText(text: String?, fontRamp: FontRamp?) {
        var fontRamp: FontRamp? = fontRamp
        if (fontRamp == null) {
            fontRamp = FontRamp.Body
        }
        displayStringTextView?.fontRamp = fontRamp
        if (UiUtil.getContentLayoutMode() === UiUtil.UIContentLayoutMode.LARGE_FONT_LAYOUT) {
            displayStringTextView?.setTextAlignment(TEXT_ALIGNMENT_CENTER)
        }
        // Null or empty text clears the view and collapses it with GONE, so it takes no space in
        // the layout.
        if (StringUtils.isNullOrEmpty(text)) {
            displayStringTextView?.text = ""
            displayStringTextView?.visibility = GONE
            return
        }
        displayStringTextView?.text = text
        displayStringTextView?.visibility = VISIBLE
    }

    /**
     * The three ids must exist among this layout's descendants. A missing icon id leaves the
     * lateinit field null-assigned or failing on use.
     */
    private fun bindViews() {
        displayStringTextView = findViewById(R.id.wp_feed_display_string)
        subDisplayStringTextView = findViewById(R.id.wp_feed_sub_display_string)
        _topRightIconImageView = findViewById(R.id.wp_feed_top_right)
    }

    /**
     * A null view is ignored. Otherwise the view is hidden and its click listener removed.
     */
    private fun hideTopRightIcon(iconView: ImageView?) {
        if (iconView != null) {
            iconView.visibility = GONE
        }
        if (iconView != null) {
            iconView.setOnClickListener(null)
        }
    }

    private fun setSubDisplayText(text: String?) {
        if (StringUtils.isNullOrEmpty(text)) {
            subDisplayStringTextView?.text = ""
            subDisplayStringTextView?.visibility = GONE
            return
        }
        subDisplayStringTextView?.text = text
        subDisplayStringTextView?.visibility = VISIBLE
    }

    /**
     * Does nothing for a null view. Otherwise it shows the view, sets the resource and attaches
     * the listener.
     */
    fun setTargetIcon(iconId: Int, listener: OnClickListener?, iconView: ImageView?) {
        if (iconView != null) {
            iconView.visibility = VISIBLE
        }
        if (iconView != null) {
            iconView.setImageResource(iconId)
        }
        if (iconView != null) {
            iconView.setOnClickListener(listener)
        }
    }

    /**
     * Throws if called before the views are bound.
     */
    fun getTopRightDrawable(): Drawable? {
        return _topRightIconImageView.drawable
    }

    /**
     * The single organization is wrapped in a list for the dialog. The dialog is shown only when
     * the context is a FragmentActivity; otherwise nothing appears.
     */
    fun showOrganizationInfoSheet(context: Context, organizationInfo: PEOrganizationInfo?) {
        val organizationInfos: ArrayList<PEOrganizationInfo?> = ArrayList<PEOrganizationInfo?>()
        organizationInfos.add(organizationInfo)
        val dialogFragment: DialogFragment = H2GDataSourceFragment.newInstance(
            organizationInfos,
            context.resources.getString(R.string.wp_home_information_from),
            true,
            false
        )

        val fragmentManager: FragmentManager? =
            (context as? FragmentActivity)?.supportFragmentManager

        if (fragmentManager != null) {
            dialogFragment.show(fragmentManager, "h2g2_pop_up")
        }
    }

    companion object {
        /**
         * The clicked view is not used; the dialog is always shown from the control's own context.
         */
        private fun handleInfoClick(
            promotedFeedDisplayTextControl: PromotedFeedDisplayTextControl,
            info: CareEverywhereInformation?,
            view: View?
        ) {
            promotedFeedDisplayTextControl.showOrganizationInfoSheet(
                promotedFeedDisplayTextControl.context,
                PEOrganizationInfo(info)
            )
        }
    }
}
