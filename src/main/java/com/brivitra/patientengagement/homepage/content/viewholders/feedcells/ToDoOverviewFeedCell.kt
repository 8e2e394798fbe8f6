package com.brivitra.patientengagement.homepage.content.viewholders.feedcells

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.ui.MyChartCardView
import com.brivitra.patientengagement.core.utilities.UiUtils
import com.brivitra.patientengagement.homepage.HomePageDimens
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.views.FeedToDoOverviewDetailsView
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ToDoOverviewFeedItem

/**
 *
 * A cell used to show an overview of the user's to do tasks.
 */
internal class ToDoOverviewFeedCell : FeedCell {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAtt: Int) : super(context, attrs, defStyleAtt)

    /**
     * Nullable, so a layout without these ids leaves them null and bind skips the steps that use
     * them.
     */
    private var detailsView: FeedToDoOverviewDetailsView? = null
    private var cardView: MyChartCardView? = null

    override fun initViews() {
        super.initViews()

        detailsView = findViewById(R.id.wp_todo_overview_details)
        cardView = findViewById(R.id.wp_todo_overview_card)
    }

    override fun bind(item: FeedCardType?) {
        super.bind(item)

        if (item is ToDoOverviewFeedItem) {
            val todoTasks = item

            detailsView?.bind(todoTasks)

            val currentTheme = ContextProvider.getCurrentTheme()
            // The fixed border color needs all three conditions; otherwise refreshBorderStyle
            // resets the border, so a color set by an earlier bind does not stay.
            if (todoTasks.onlyHasSuggestedTasks() && currentTheme != null && context != null) {
                cardView?.setBorderColor(Color.parseColor("#ef42a1"))
            } else {
                cardView?.refreshBorderStyle()
            }

            val titleText = item.titleDisplayText
            // A null title leaves displayText showing whatever it had before.
            if (titleText != null) {
                displayText.setSemiBoldText(titleText)
            }
            detailsView?.bind(todoTasks)

            // The margin is the sum of the two dimensions; for example, 8 and 48 give 56.
            val additionalBottomMargin =
                    HomePageDimens.smallSpacing + HomePageDimens.minTouchTarget

            val ctx = context
            if (detailsView != null) {
                // Only the bottom-margin argument gets a value here.
                UiUtils.applyMargins(ctx,
                        detailsView!!, null, null, null, null, additionalBottomMargin, null)
            }
        }


    }
}
