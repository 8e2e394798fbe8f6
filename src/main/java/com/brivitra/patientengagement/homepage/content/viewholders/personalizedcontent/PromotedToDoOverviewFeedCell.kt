package com.brivitra.patientengagement.homepage.content.viewholders.personalizedcontent

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.utilities.UiUtil
import com.brivitra.patientengagement.core.utilities.color.ColorUtil
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.views.FeedToDoOverviewDetailsView
import com.brivitra.patientengagement.homepage.content.views.FeedToDoOverviewTaskDetailsView
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ToDoOverviewFeedItem

class PromotedToDoOverviewFeedCell : PromotedFeedCell {
    private lateinit var _toDoOverviewDetails: FeedToDoOverviewDetailsView
    private lateinit var _toDoOverviewTaskDetails: FeedToDoOverviewTaskDetailsView
    private lateinit var _bodyDisplayText: MyChartTextView

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun bind(feedCardType: FeedCardType) {
        super.bind(feedCardType)
        // super.bind has already run even for other item types; for them, only the to-do binding
        // below is skipped.
        if (feedCardType !is ToDoOverviewFeedItem) return

        _toDoOverviewDetails.bind(feedCardType)
        _displayTextControl.setSemiBoldText(feedCardType.titleDisplayText)
        // In large-font layout the details, body text and task details are all centred; other
        // modes leave them as they are.
        if (UiUtil.getContentLayoutMode() === UiUtil.UIContentLayoutMode.LARGE_FONT_LAYOUT) {
            _toDoOverviewDetails.gravity = Gravity.CENTER
            _bodyDisplayText.textAlignment = TEXT_ALIGNMENT_CENTER
            _toDoOverviewTaskDetails.gravity = Gravity.CENTER
        }

        // Items with only suggested tasks get the Flamingo swoop and a fixed border colour. All
        // other items get Emerald and a call to refreshBorderStyle.
        if (feedCardType.onlyHasSuggestedTasks()) {
            val currentTheme: IPETheme? = ContextProvider.getCurrentTheme()
            // The fixed border colour is set only when a current theme exists; with no theme the
            // swoop is still tinted but the border is left alone.
            if (currentTheme != null && context != null) {
                _cardView?.setBorderColor(Color.parseColor("#ef42a1"))
            }
            val bgColor = ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Flamingo)
            _swoopContainer.background.setTint(bgColor)
        } else {
            val bgColor = ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Emerald)
            _swoopContainer.background.setTint(bgColor)
            // _cardView may be null, in which case the border call is skipped.
            _cardView?.refreshBorderStyle()
        }
    }

    override fun initViews() {
        super.initViews()

        _toDoOverviewDetails = findViewById(R.id.wp_todo_overview_details)
        _toDoOverviewTaskDetails = findViewById(R.id.wp_todo_overview_task_details)
        _bodyDisplayText = findViewById(R.id.wp_body_display_text)
    }
}
