/*
 * Fills one linked account page from a LinkedAccountItem and the person. It refreshes the item's
 * labels, shows its name and detail, picks a logo source, and binds the action buttons with the
 * owning LinkedAccountGroupFeedCell as their callbacks.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.linkedaccounts

import android.graphics.drawable.BitmapDrawable
import android.view.View
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.viewholders.viewpager.PagerFeedCell
import com.brivitra.patientengagement.homepage.content.views.FeedActionButtonsControl
import com.brivitra.patientengagement.homepage.content.webservice.linkedaccounts.LinkedAccountItem

/**
 * One page of the linked accounts card: an organization's logo, name and detail, and its actions
 * (open, sign up, log in), which the card handles.
 */
internal class LinkedAccountViewHolder(view: View, private val feedCell: LinkedAccountGroupFeedCell) : PagerFeedCell.PagerViewHolder(view) {
    private val logo: ImageLoaderImageView = view.findViewById(R.id.wp_linked_account_logo)
    private val name: MyChartTextView = view.findViewById(R.id.wp_linked_account_name)
    private val detail: MyChartTextView = view.findViewById(R.id.wp_linked_account_detail)
    private val actions: FeedActionButtonsControl = view.findViewById(R.id.wp_feed_buttons_control)

    fun bindLinkedAccount(item: PagerFeedCell.PagerItem?, person: IPEPerson?) {
        // Null, or any item that is not a LinkedAccountItem, leaves the page as it was.
        if (item !is LinkedAccountItem) return
        // Labels are refreshed for this context and person before the name and detail are read
        // below.
        item.updateLabels(itemView.context, person)
        name.text = item.getDisplayName()
        detail.text = item.detailText
        // A null or blank detail hides the detail view instead of leaving an empty row.
        detail.visibility = if (item.detailText.isNullOrBlank()) View.GONE else View.VISIBLE
        // Non-null only for a payer account whose linked organization has a payer logo.
        val payerLogo = item.linkedOrganization?.takeIf { item.isPayerAccount() }?.payerLogo
        val imageUrl = item.imageUrl
        // The logo source is chosen in this order: the payer logo bitmap, then a non-blank image
        // URL, else the bundled organization icon. For example, a non-payer account with a blank
        // URL gets the bundled icon.
        logo.loadImage(
            when {
                payerLogo != null -> LocalImageDataSource(BitmapDrawable(itemView.resources, payerLogo))
                !imageUrl.isNullOrBlank() -> IImageDataSource { imageUrl }
                else -> LocalImageDataSource(itemView.context, R.drawable.wp_switch_org_icon)
            }, null, null, null, null
        )
        actions.bindActions(item, item.getActionIdentifier(), person, feedCell, item)
    }
}
