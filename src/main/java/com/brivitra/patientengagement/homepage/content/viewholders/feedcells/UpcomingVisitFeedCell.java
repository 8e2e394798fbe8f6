/*
 * Renders an upcoming visit card. bind shows the visit type as the title and hands the visit
 * details to a FeedVisitDetailsControl. When the item has "being monitored" text, it adds a
 * top-right icon to the title, tints it with the organization's branded tint color and starts its
 * animation if the drawable supports one. Tapping that icon shows the monitored text as a long
 * toast. The watermark follows the item.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.views.FeedVisitDetailsControl;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.UpcomingVisitFeedItem;

/**
 * Feed cell for rendering {@link UpcomingVisitFeedItem} objects in the Your Feed
 */
public class UpcomingVisitFeedCell extends FeedCell {
    private FeedVisitDetailsControl visitDetailsControl;
    private ImageView watermarkView;

    public UpcomingVisitFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UpcomingVisitFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bind(final FeedCardType feedItem){
        super.bind(feedItem);
        if(feedItem instanceof UpcomingVisitFeedItem){
            UpcomingVisitFeedItem upcomingVisitFeedItem = (UpcomingVisitFeedItem) feedItem;
            displayText.setSemiBoldText(upcomingVisitFeedItem.getVisitTypeDisplayText());
            // The icon and its click handler are added only when the monitored text is non-null
            // and non-empty.
            if(!StringUtils.isNullOrEmpty(upcomingVisitFeedItem.getVisitBeingMonitoredDisplayText())){
                // The text is copied into a final local so the anonymous click listener can
                // capture it.
                final String monitoredText = upcomingVisitFeedItem.getVisitBeingMonitoredDisplayText();
                int iconRes = R.drawable.wp_icon_geo_monitored_active_animated;
                displayText.showTopRightIcon(iconRes, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToastUtil.makeText(getContext(), monitoredText, Toast.LENGTH_LONG).show();
                    }
                });
                // The drawable is read back from the title view after showTopRightIcon, so the
                // tint applies to the icon actually shown.
                Drawable feedSubIcon = displayText.getTopRightDrawable();
                int tintColor = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
                UiUtil.tintDrawable(feedSubIcon,tintColor);
                // Only drawables that implement Animatable are started; a static drawable is
                // simply shown tinted.
                if(displayText.getTopRightDrawable() instanceof Animatable){
                    ((Animatable) displayText.getTopRightDrawable()).start();
                }
            }
            // The visit details are bound regardless of whether the monitored icon was added.
            visitDetailsControl.bindDetails(upcomingVisitFeedItem.getVisitDetails());
            if(!upcomingVisitFeedItem.shouldShowWatermark()){
                watermarkView.setVisibility(GONE);
            }else{
                watermarkView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void initViews(){
        super.initViews();
        visitDetailsControl = findViewById(R.id.wp_hmp_visit_display);
        watermarkView = findViewById(R.id.wp_watermark);
    }
}
