/*
 * Shows one result-group item in the feed: a semibold title, optional details text, an optional
 * new-comment chip and a watermark. initViews looks up the four child views and stores them in
 * lateinit fields, so it must run before bind, or reading those fields throws. bind runs the base
 * bind first, then sets each child from a ResultGroupFeedItem, hiding any part that has no data.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ResultGroupFeedItem

/**
 *
 * A cell used to show the result group present in the feed.
 */
internal class ResultGroupFeedCell : FeedCell {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAtt: Int) : super(context, attrs, defStyleAtt)

    /**
     * Lateinit: set only by initViews, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var resultGroupText: MyChartTextView

    private lateinit var waterMark: ImageView

    private lateinit var chipHolder: FrameLayout

    private lateinit var chipText: MyChartTextView

    override fun initViews() {
        super.initViews()

        resultGroupText = findViewById(R.id.wp_hmp_feed_result_group_text)
        waterMark = findViewById(R.id.wp_watermark)
        chipHolder = findViewById(R.id.wp_hmp_feed_result_group_chip)
        chipText = findViewById(R.id.wp_hmp_feed_result_group_chip_text)

    }

    /**
     * Updates chip's background color using current theme
     */
    private fun applyChipBackgroundColor(){
        // With no current theme, the chip keeps the color its background drawable already has.
        val theme = ContextProvider.getCurrentTheme() ?: return
        val background=chipHolder.background
        // Only a GradientDrawable background is tinted; any other drawable type is left unchanged.
        if(background is GradientDrawable){
            background.setColor(theme.getBrandedColor(context, IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR))
        }
    }

    override fun bind(item: FeedCardType) {
        super.bind(item)

        // For any other item type, the child views keep whatever state an earlier bind left them
        // in.
        if (item is ResultGroupFeedItem) {
            val resultGroup = item
            displayText.setSemiBoldText(resultGroup.titleDisplayText)

            // Null or empty details text hides the view and clears its text, so no text from an
            // earlier bind stays in it.
            if (!StringUtils.isNullOrEmpty(resultGroup.resultGroupDetailsText)) {
                resultGroupText.text = resultGroup.resultGroupDetailsText
                resultGroupText.visibility = VISIBLE
            } else {
                resultGroupText.text = null
                resultGroupText.visibility = GONE
            }

            if(resultGroup.shouldShowNewCommentText()){
                chipHolder.visibility=VISIBLE
                chipText.text=resultGroup.newCommentText
                // The tint is applied again each time the chip is shown, so it follows the theme
                // current at bind time.
                applyChipBackgroundColor()
            }else{
                chipHolder.visibility=GONE
            }

            if( item.shouldShowWatermark()){
                waterMark.visibility = VISIBLE
            }else{
                waterMark.visibility = GONE
            }
        }


    }
}
