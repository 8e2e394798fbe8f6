/*
 * Renders a to-do summary card in one of two modes, chosen by whether the item has a title. With a
 * title, it shows the task list control, a progress view with done and total counts, and hides the
 * arc. Without a title, it hides the list and shows an ArcProgress with a completion percentage
 * and a "completed" caption. The arc is colored from the organization theme when one exists,
 * otherwise from the default colors stored in two fields. The watermark follows the item in both
 * modes.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.graphics.ColorUtils;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.ui.ArcProgress;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.views.FeedToDoTaskControl;
import com.brivitra.patientengagement.homepage.content.views.ToDoSummaryProgressView;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ToDoSummaryFeedItem;

/**
 * Feed cell for rendering {@link ToDoSummaryFeedItem} objects in the Your Feed
 */
public class ToDoSummaryFeedCell extends FeedCell {
    private LinearLayout taskListContainer;
    private FeedToDoTaskControl taskListControl;
    private ToDoSummaryProgressView progressView;
    private ImageView watermarkView;

    /**
     * These two fields are the arc's default colors. bind overwrites them with theme colors, and
     * the new values stay on this cell for every later bind.
     */
    private int unfinishedColor = packColor(0.27f,0.67f,0.95f);//Medium Blue
    private int finishedColor = packColor(0.05f,0.41f,0.67f);//Tealish Blue
    public ToDoSummaryFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToDoSummaryFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each channel in 0 to 1 is scaled to 0 to 255 and rounded to nearest through the added 0.5.
     * Alpha is forced to 0xff. For example, r 0.27 gives 68.85 + 0.5 = 69.35, which truncates to
     * 69 (0x45) and is placed in bits 16 to 23.
     */
    private static int packColor(float r, float g, float b){
        int rd = (int) (r * 255 + 0.5f);
        int ret = 0xff000000 | (int) (rd << 16);
        int gd = (int) (g * 255 + 0.5f);
        ret |= (int) (gd<<8);
        int bd = (int) (b * 255 + 0.5f);
        ret |= bd;
        return ret;
    }

    @Override
    public void bind(final FeedCardType feedItem){
        super.bind(feedItem);
        if(feedItem instanceof ToDoSummaryFeedItem){
            ToDoSummaryFeedItem summaryFeedItem = (ToDoSummaryFeedItem) feedItem;
            String displayTextString = summaryFeedItem.getTitleDisplayText();
            // Only null selects arc mode, so an empty title string still shows the task list.
            if(displayTextString != null){
                taskListContainer.setVisibility(VISIBLE);
                ((ArcProgress) findViewById(R.id.wp_todo_summary_progress_arc)).setVisibility(GONE);
                displayText.setSemiBoldText(displayTextString);
                taskListControl.bind(summaryFeedItem);
                progressView.update(summaryFeedItem.getDoneTasks(),summaryFeedItem.getTotalTasks(), summaryFeedItem.getCompletedText());
            }else{
                // In arc mode the list container is hidden and the arc is shown.
                taskListContainer.setVisibility(GONE);
                ArcProgress arcProgress = findViewById(R.id.wp_todo_summary_progress_arc);
                arcProgress.setVisibility(VISIBLE);
                arcProgress.setBottomText(this.getResources().getString(R.string.wp_homepage_todo_summary_completed));
                
                OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();

                // The theme colors replace the defaults only when both the organization and its
                // theme are present.
                if(organizationContext.getOrganization() != null && organizationContext.getOrganization().getTheme() != null) {
                    finishedColor = organizationContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
                    // The unfinished stroke is the same tint with alpha 76 out of 255, about 30
                    // percent opacity, so the unfinished part reads as a faded version of the
                    // finished part.
                    unfinishedColor = ColorUtils.setAlphaComponent(finishedColor, 76);
                }
                //Set progress arc colors depending on org theme color
                arcProgress.setTextColor(finishedColor);
                arcProgress.setFinishedStrokeColor(finishedColor);
                arcProgress.setUnfinishedStrokeColor(unfinishedColor);
                // The percentage is rounded to the nearest whole number for the arc. For example,
                // 66.6 becomes 67.
                arcProgress.setProgress(Math.round(summaryFeedItem.getCompletionPercentage()));
            }
            // The watermark is updated in both modes.
            if(!summaryFeedItem.shouldShowWatermark()){
                watermarkView.setVisibility(GONE);
            }else{
                watermarkView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void initViews(){
        super.initViews();
        taskListContainer = findViewById(R.id.wp_todo_summary_card_item_list);
        taskListControl = findViewById(R.id.wp_hmp_todo_summary_list_display);
        progressView = findViewById(R.id.wp_todo_progress);
        watermarkView = findViewById(R.id.wp_watermark);
    }
}
