/*
 * Renders a suggested-tasks card. bind writes the item's header and body text, sets the header's
 * accessibility description from the item's display text, and outlines the card with the current
 * theme's positive button color. initViews supplies the card and body views that bind relies on.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.MyChartCardView;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ToDoSuggestedTasksFeedItem;

/**
 * Feed cell for rendering {@link ToDoSuggestedTasksFeedItem} objects in the Your Feed
 */
public class ToDoSuggestedTasksFeedCell extends FeedCell {
    private MyChartCardView cardView;
    private MyChartTextView bodyText;

    public ToDoSuggestedTasksFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToDoSuggestedTasksFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bind(FeedCardType feedItem) {
        super.bind(feedItem);
        if(feedItem instanceof ToDoSuggestedTasksFeedItem){
            ToDoSuggestedTasksFeedItem suggestedTasksFeedItem = (ToDoSuggestedTasksFeedItem) feedItem;
            // The border color is changed only when both a current theme and a context are
            // available; otherwise the card keeps whatever border it already had.
            IPETheme theme = ContextProvider.getCurrentTheme();
            Context context = getContext();
            if(theme != null && context != null) {
                cardView.setBorderColor(theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
            }
            displayText.setSemiBoldText(suggestedTasksFeedItem.getHeaderText());
            bodyText.setText(suggestedTasksFeedItem.getBodyText());
            // The description comes from getDisplayText rather than the header shown on screen, so
            // accessibility services read the item's display text instead of the visible header.
            displayText.setContentDescription(suggestedTasksFeedItem.getDisplayText());
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        cardView = findViewById(R.id.wp_hmp_feed_todo_suggested_tasks_card_view);
        bodyText = findViewById(R.id.wp_hmp_feed_todo_suggested_tasks_body);
    }

}
