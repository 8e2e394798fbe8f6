/*
 * Holds the to-do changes card's text and two notification flags. Gson fills each one from the
 * JSON key named on its field, and the getters return them unchanged.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Feed item that shows changes to the patient's to-do tasks.
 */
public class ToDoChangesFeedItem extends FeedItem {

    @SerializedName("AddedTasksText")
    private String _addedTasksText;
    @SerializedName("ContactedText")
    private String _contactedText;
    /**
     * A missing HasClinicNotified or HasPcpNotified key leaves that flag at Java's default of
     * false, so isClinicNotified or isPcpNotified then returns false.
     */
    @SerializedName("HasClinicNotified")
    private boolean _hasClinicNotified;
    @SerializedName("HasPcpNotified")
    private boolean _hasPcpNotified;
    @SerializedName("TitleDisplayText")
    private String _titleDisplayText;

    public String getAddedTasksText() {
        return _addedTasksText;
    }

    public String getContactedText() {
        return _contactedText;
    }

    public boolean isClinicNotified() {
        return _hasClinicNotified;
    }

    public boolean isPcpNotified() {
        return _hasPcpNotified;
    }

    public String getTitleDisplayText() {
        return _titleDisplayText;
    }

    @Override
    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_todo_changes;
    }

}
