package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ToDoChangesFeedItem;

/**
 * Feed cell for rendering {@link ToDoChangesFeedItem} objects in the Your Feed
 */
public class ToDoChangesFeedCell extends FeedCell {
    /**
     * Visibility is set on these containers rather than on the text views, so each line's text and
     * surrounding layout appear or disappear as one unit.
     */
    private LinearLayout addedTasksContainer;
    private LinearLayout contactedContainer;

    private MyChartTextView addedTasksText;
    private MyChartTextView contactedText;
    private ImageView watermarkView;

    public ToDoChangesFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToDoChangesFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bind(final FeedCardType feedItem){
        super.bind(feedItem);
        if(feedItem instanceof ToDoChangesFeedItem){
            ToDoChangesFeedItem toDoChangesFeedItem = (ToDoChangesFeedItem) feedItem;
            displayText.setSemiBoldText(toDoChangesFeedItem.getTitleDisplayText());
            // Added-task text that is null or empty hides the whole added-tasks container.
            if(!StringUtils.isNullOrEmpty(toDoChangesFeedItem.getAddedTasksText())){
                addedTasksContainer.setVisibility(VISIBLE);
                addedTasksText.setText(toDoChangesFeedItem.getAddedTasksText());
            }
            else{
                addedTasksContainer.setVisibility(GONE);
            }
            if(!StringUtils.isNullOrEmpty(toDoChangesFeedItem.getContactedText())){
                contactedContainer.setVisibility(VISIBLE);
                contactedText.setText(toDoChangesFeedItem.getContactedText());
            }
            else{
                // Without contacted text, fall back to a default message that the clinic or PCP was contacted
                if(toDoChangesFeedItem.isClinicNotified() || toDoChangesFeedItem.isPcpNotified()) {
                    contactedContainer.setVisibility(VISIBLE);
                    // The clinic message wins when both flags are set. For example, clinic true
                    // and PCP true shows the clinic string, while clinic false and PCP true shows
                    // the PCP string.
                    if (toDoChangesFeedItem.isClinicNotified()) {
                        contactedText.setText(getContext().getResources().getString(R.string.wp_homepage_todo_changes_clinic_contacted));
                    } else {
                        contactedText.setText(getContext().getResources().getString(R.string.wp_homepage_todo_changes_pcp_contacted));
                    }
                }else{
                    // With no contacted text and neither flag set, the contacted line is hidden
                    // entirely.
                    contactedContainer.setVisibility(GONE);
                }
            }

            // The watermark follows the item's shouldShowWatermark on every bind.
            if(!toDoChangesFeedItem.shouldShowWatermark()){
                watermarkView.setVisibility(GONE);
            }else{
                watermarkView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void initViews(){
        super.initViews();
        addedTasksContainer = findViewById(R.id.wp_todo_added_tasks_container);
        contactedContainer = findViewById(R.id.wp_todo_clinician_contacted_container);

        addedTasksText = findViewById(R.id.wp_todo_added_tasks_text);
        contactedText = findViewById(R.id.wp_todo_care_team_contacted_text);

        // Both containers start hidden. For a matching item, bind sets each one explicitly.
        addedTasksContainer.setVisibility(GONE);
        contactedContainer.setVisibility(GONE);
        watermarkView = findViewById(R.id.wp_watermark);
    }
}
