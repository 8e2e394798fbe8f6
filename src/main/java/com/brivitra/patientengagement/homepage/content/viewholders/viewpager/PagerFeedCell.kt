/*
 * Lays out a feed card as a horizontally scrolling row of equal-sized pages with a title, a tinted
 * title image and a row of page dots. bind fills the header, then lays out the pages once the
 * cell's width is known, either at once or from a layout-change listener that reruns layoutPages
 * whenever the width changes. layoutPages sizes every page to the tallest measured item, installs
 * a fresh adapter, and hooks a scroll listener that reports the selected page to
 * setPageIndicatorColor. Subclasses supply the items, page count, item layout, holders and
 * binding. initViews must run before bind, because the view fields are lateinit.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.viewpager

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.utilities.UiUtil
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.auxiliary.BrandingHelper
import com.brivitra.patientengagement.homepage.content.viewholders.BaseFeedCell
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import kotlin.math.max

/**
 * Abstract base class for feed items that contain multiple views in a paged list
 */
abstract class PagerFeedCell : BaseFeedCell {
    /**
     * Assigned only in initViews; reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pageIndicator: LinearLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var title: MyChartTextView
    private lateinit var titleImage: ImageLoaderImageView
    private lateinit var containerLayout: LinearLayout

    /**
     * Kept so the next bind can remove it. Otherwise every bind would add another listener holding
     * an older item.
     */
    private var layoutChangeListener: OnLayoutChangeListener? = null
    /**
     * Item passed to the last layoutPages call. bind compares it with the new item, using equals,
     * to skip relaying out an unchanged card.
     */
    private var currentItems: FeedCardType? = null
    /**
     * The last position painted. -1 forces the next setPageIndicatorColor
     * call to repaint every indicator.
     */
    private var lastPaintedPosition = -1
    /**
     * Width used by the last layout, 0 before any. Both layoutPages and the layout-change listener
     * update it.
     */
    private var lastWidth = 0
    /**
     * Last position passed to setPageIndicatorColor. bind repaints the freshly built dots at this
     * page, and layoutPages resets it to 0.
     */
    private var selectedPage = 0

    abstract class PagerViewHolder(view: View) : RecyclerView.ViewHolder(view)
    interface PagerItem

    /**
     * Every page gets the same width and height computed in layoutPages. Holder creation and
     * binding are handed back to the owning cell.
     */
    class PagerAdapter<TItem>(
        private val items: List<TItem>,
        private val itemWidth: Int,
        private val itemHeight: Int,
        private val feedCell: PagerFeedCell
    ) : RecyclerView.Adapter<PagerViewHolder>() where TItem : PagerItem {
        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: PagerViewHolder, position: Int) {
            feedCell.bindItem(holder, items[position])
        }

        /**
         * Inflating against the parent without attaching gives layout params of the parent's type,
         * which are then overwritten with the fixed page size.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PagerViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(feedCell.getItemLayoutId(), parent, false)

            val params = view.layoutParams
            params.width = itemWidth
            params.height = itemHeight
            view.layoutParams = params
            return feedCell.createViewHolder(view)
        }
    }

    abstract fun getItemLayoutId(): Int

    /**
     * Repaints only when the position changes or after lastPaintedPosition is reset to -1. For
     * example, position 2 of 4 dots leaves dot 2 opaque and dots 0, 1 and 3 at half alpha.
     * selectedPage is updated even when nothing is repainted.
     */
    private fun setPageIndicatorColor(position: Int) {
        if (position != lastPaintedPosition) {
            lastPaintedPosition = position

            for (i in 0 until pageIndicator.getChildCount()) {
                val background = ResourcesCompat.getDrawable(
                    context.resources,
                    R.drawable.wp_tutorial_page_indicator_selected, null
                )
                // Mutating gives this dot its own drawable state, so setColor does not recolor
                // other users of the same resource.
                background?.mutate()
                val color: Int = BrandingHelper.getTheme()
                    .getBrandedColor(context, IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR)
                (background as GradientDrawable).setColor(color)
                val indicator = pageIndicator.getChildAt(i)
                indicator.setBackground(background)
                indicator.setAlpha(if (position == i) 1f else 0.5f)
            }
        }

        selectedPage = position
    }

    private fun setScroll(width: Int) {
        // The scroll listener is given the condensed page width, and its page-selected callback
        // drives the dots.
        val listener = PageSelectedListener { position: Int -> setPageIndicatorColor(position) }

        val scrollListener = PageSnapScrollListener(
            recyclerView,
            listener, width
        )
        // Clearing first stops repeated layouts from stacking listeners; it also removes any other
        // scroll listener on the RecyclerView.
        recyclerView.clearOnScrollListeners()
        recyclerView.addOnScrollListener(scrollListener)
    }

    private fun layoutPages(item: FeedCardType?, width: Int) {
        lastWidth = width
        currentItems = item

        val pageCount = getPageCount(item)

        // if only one page, display full width after margin is subtracted
        val condensedWidth = if (pageCount > 1) {
            (width * .875f).toInt()
        } else { // subtract margin
            // With 1000 px and three pages each page is 875 px wide, leaving a strip for the next
            // page. With one page it is 1000 px minus the general margin.
            width - resources.getDimensionPixelSize(R.dimen.wp_general_margin)
        }

        // measure all views to find largest height.
        var contentHeight = 0

        val inflater = LayoutInflater.from(context)
        // A throwaway view, inflated without a parent, is used only to measure each item at the
        // page width.
        val view = inflater.inflate(getItemLayoutId(), null, false)
        val holder = createViewHolder(view)

        for (pagerItem in getItems(item)) {
            bindItem(holder, pagerItem)
            // A height spec of 0 is UNSPECIFIED, so each item reports its natural height for the
            // exact page width.
            holder.itemView.measure(
                MeasureSpec.makeMeasureSpec(
                    condensedWidth,
                    MeasureSpec.EXACTLY
                ), 0
            )
            // All pages take the tallest height, so the row does not change height while
            // scrolling.
            contentHeight = max(holder.itemView.measuredHeight, contentHeight)
        }

        // Set the layout manager
        val layoutManager: LinearLayoutManager =
            LinearLayoutManagerWithSmoothScroller(context, LinearLayoutManager.HORIZONTAL, false)
        layoutManager.setItemPrefetchEnabled(true)
        // A new layout manager and adapter replace the old ones on every layout, so the list
        // restarts at the first page.
        recyclerView.setLayoutManager(layoutManager)

        // Add the adapter
        val adapter = PagerAdapter(
            getItems(item), condensedWidth,
            contentHeight, this
        )
        recyclerView.setAdapter(adapter)
        // The new adapter starts at the first page, so the indicator does too.
        setPageIndicatorColor(0)

        // Set the RecyclerView height
        val recyclerViewParams = recyclerView.getLayoutParams() as LinearLayout.LayoutParams
        val margin = resources.getDimensionPixelSize(R.dimen.wp_general_margin_half)
        // For example, content 300 px tall with an 8 px half margin gives a 316 px RecyclerView.
        recyclerViewParams.height = contentHeight + margin * 2
        recyclerView.setLayoutParams(recyclerViewParams)

        // Only attach the scroll listener when there are multiple pages
        if (getPageCount(item) > 1) {
            setScroll(condensedWidth)
        }
    }

    abstract fun getPageCount(item: FeedCardType?): Int

    abstract fun getItems(item: FeedCardType?): List<PagerItem>

    abstract fun createViewHolder(view: View): PagerViewHolder

    abstract fun bindItem(holder: PagerViewHolder, item: PagerItem?)

    abstract fun getTitle(item: FeedCardType?): String

    abstract fun getImageSource(item: FeedCardType?): IImageDataSource

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * The order is: header and image, width listener, immediate layout if possible, then the page
     * dots.
     */
    override fun bind(item: FeedCardType?) {
        super.bind(item)

        val color = PEThemeProvider.getTheme()
            .getBrandedColor(context, IPETheme.BrandedColor.HEADER_TEXT_COLOR)
        title.text = getTitle(item)

        title.setTextColor(color)
        // The loaded bitmap is tinted with the same header text color as the title, and the same
        // drawable is returned for display.
        titleImage.loadImage(
            getImageSource(item), null, null, null,
            { bitmapDrawable: BitmapDrawable? ->
                UiUtil.tintDrawable(bitmapDrawable, color)
                bitmapDrawable
            }
        )

        if (layoutChangeListener != null) {
            removeOnLayoutChangeListener(layoutChangeListener)
            layoutChangeListener = null
        }
        // lastWidth is set before posting, so later layout passes at the same width schedule
        // nothing. The 10 ms post moves layoutPages out of the current layout pass, using the item
        // captured from this bind.
        layoutChangeListener = OnLayoutChangeListener { view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
            val currentWidth = view.width
            if (currentWidth != lastWidth) {
                lastWidth = currentWidth
                postDelayed({ layoutPages(item, currentWidth) }, 10)
            }
        }

        addOnLayoutChangeListener(layoutChangeListener)

        // Before the first layout the width is 0, so the listener performs the layout once a real
        // width arrives.
        if (width > 0 && (lastWidth != width || currentItems != item)) {
            layoutPages(item, width)
        }

        // Set the page indicators
        pageIndicator.removeAllViews()

        // With zero or one page the indicators are hidden, and the position marker is reset for a
        // later multi-page bind.
        if (getPageCount(item) <= 1) {
            // Returns before any dots are added, so single-page cards keep an empty, hidden
            // indicator row.
            pageIndicator.setVisibility(GONE)
            lastPaintedPosition = -1
            return
        }

        // The reset forces setPageIndicatorColor to paint the new dots even if selectedPage has
        // not changed.
        lastPaintedPosition = -1
        pageIndicator.setVisibility(VISIBLE)

        val size = resources.getDimensionPixelOffset(R.dimen.wp_explore_more_page_indicator_size)
        val margin = resources.getDimensionPixelSize(R.dimen.wp_general_margin_half)

        // One params object is shared by every dot, giving each the same size and a half-margin on
        // both sides.
        var params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            size,
            size
        )
        params.setMarginStart(margin)
        params.setMarginEnd(margin)

        for (i in 0 until getPageCount(item)) {
            val image = ImageView(getContext())
            pageIndicator.addView(image, params)
        }

        // If layoutPages was skipped because the item and width were unchanged, this restores the
        // previously selected page. Otherwise it is 0.
        setPageIndicatorColor(selectedPage)
    }

    override fun initViews() {
        title = findViewById(R.id.wp_pager_title)
        recyclerView = findViewById(R.id.wp_pager_recyclerview)
        pageIndicator = findViewById(R.id.wp_pager_page_indicator)
        titleImage = findViewById(R.id.wp_pager_image)
        containerLayout = findViewById(R.id.wp_container_layout)
    }
}
