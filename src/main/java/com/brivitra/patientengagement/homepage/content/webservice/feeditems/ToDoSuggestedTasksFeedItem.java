package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Feed item representing the data needed to display the card for suggested care tasks.
 */
public class ToDoSuggestedTasksFeedItem extends FeedItem {

    @SerializedName("HeaderText")
    private String _headerText;
    @SerializedName("SummaryText")
    private String _bodyText;

    public String getHeaderText() {
        return _headerText;
    }

    public String getBodyText() {
        return _bodyText;
    }

    @Override
    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_todo_suggested_tasks;
    }

}
