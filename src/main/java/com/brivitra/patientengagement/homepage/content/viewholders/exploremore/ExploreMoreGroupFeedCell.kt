/*
 * Adapts an ExploreMoreGroupItem to the pager card. The PagerFeedCell overrides read the header
 * text and icon, the page count, the page items and the page layout from that item. They create an
 * ExploreMoreViewHolder for each page view and bind each ExploreMoreItem into one. The cell passes
 * itself as the callbacks of each page's action buttons, and forwards deep links and menu actions
 * to the feed model of its containing view holder. Every override casts its FeedCardType to
 * ExploreMoreGroupItem, so a null item or any other card type throws.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.exploremore

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.homepage.FeedCellCallbacks
import com.brivitra.patientengagement.homepage.ImageDataSources
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.viewholders.viewpager.PagerFeedCell
import com.brivitra.patientengagement.homepage.content.views.FeedActionButtonsControl
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.exploremore.ExploreMoreGroupItem
import com.brivitra.patientengagement.homepage.content.webservice.exploremore.ExploreMoreItem
import com.brivitra.patientengagement.homepage.menu.MenuFeature

/**
 * The "explore more" card: a pager of suggested features, each with an icon, a title, a body and
 * up to two actions, which go to the page hosting the feed.
 */
class ExploreMoreGroupFeedCell : PagerFeedCell, FeedCellCallbacks {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Looks up the page's four views once when the holder is made, and keeps the feed cell so bind
     * can reach its containing view holder.
     */
    private class ExploreMoreViewHolder(view: View, private val feedCell: ExploreMoreGroupFeedCell) : PagerViewHolder(view) {
        private val icon: ImageLoaderImageView = view.findViewById(R.id.wp_explore_more_icon)
        private val title: MyChartTextView = view.findViewById(R.id.wp_explore_more_title)
        private val body: MyChartTextView = view.findViewById(R.id.wp_explore_more_body)
        private val actions: FeedActionButtonsControl = view.findViewById(R.id.wp_feed_buttons_control)

        fun bind(item: ExploreMoreItem) {
            icon.loadImage(ImageDataSources.getImageDataSource(itemView.context, item.iconKey), null, null, null, null)
            title.text = item.titleDisplayText
            body.text = item.bodyDisplayText
            // The person comes from the containing view holder and is null when there is none; the
            // cell itself receives the button actions.
            actions.bindActions(item, null, feedCell.containerViewHolder?.person, feedCell, item)
        }
    }

    override fun getTitle(item: FeedCardType?): String {
        return (item as ExploreMoreGroupItem).headerDisplayText ?: ""
    }

    override fun getImageSource(item: FeedCardType?): IImageDataSource {
        // When no data source is found for the header icon key, this returns a source whose lambda
        // yields null rather than returning null itself.
        return ImageDataSources.getImageDataSource(context, (item as ExploreMoreGroupItem).headerIconKey) ?: IImageDataSource { null }
    }

    override fun getPageCount(item: FeedCardType?): Int {
        // Agrees with getItems: three explore more items give three pages, and a null list gives
        // zero pages and an empty item list.
        return (item as ExploreMoreGroupItem).exploreMoreItems?.size ?: 0
    }

    override fun getItems(item: FeedCardType?): List<PagerItem> {
        return (item as ExploreMoreGroupItem).exploreMoreItems ?: emptyList()
    }

    override fun getItemLayoutId(): Int {
        return R.layout.wp_hmp_explore_more_item
    }

    override fun createViewHolder(view: View): PagerViewHolder {
        return ExploreMoreViewHolder(view, this)
    }

    override fun bindItem(holder: PagerViewHolder, item: PagerItem?) {
        // Other item types and null are skipped; the holder cast relies on holders coming from
        // createViewHolder.
        if (item is ExploreMoreItem) {
            (holder as ExploreMoreViewHolder).bind(item)
        }
    }

    override fun launchDeepLink(context: Context?, person: IPEPerson?, deepLink: String?, remoteOrgId: String?) {
        // Nothing happens when there is no containing view holder or it has no feed model;
        // openMenuAction below behaves the same way.
        containerViewHolder?.feedModel?.launchDeepLink(context, person, deepLink, remoteOrgId)
    }

    override fun openMenuAction(context: Context?, person: IPEPerson?, menuFeature: MenuFeature?) {
        containerViewHolder?.feedModel?.openMenuAction(context, person, menuFeature)
    }
}
