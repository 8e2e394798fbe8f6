/*
 * Renders an announcement feed item. It fills the shared header text and an optional body view,
 * depending on which of the title and body are present. It then sets the body's margin so the body
 * lines up with the header text. When the item has no built-in icon but has an image URL, it loads
 * the header icon from that URL. initViews supplies the body view, which bind uses after
 * super.bind.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtils;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.AnnouncementFeedItem;

public class AnnouncementFeedCell extends FeedCell {

    public AnnouncementFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnnouncementFeedCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private MyChartTextView bodyView;

    /**
     * Only AnnouncementFeedItem instances are filled in; any other item gets just the base
     * binding.
     */
    @Override
    public void bind(FeedCardType item) {
        super.bind(item);
        if (item instanceof AnnouncementFeedItem) {
            AnnouncementFeedItem announcement = (AnnouncementFeedItem) item;
            String titleDisplayText = announcement.getTitleDisplayText();
            String bodyText = announcement.getBodyDisplayText();

            // Four cases. With both title and body, the title goes in bold in the header and the
            // body shows below it. With only a title, the body is hidden. With only a body, the
            // body text moves into the header as plain display text and the body view is hidden.
            // With neither, the body is hidden and the header is left as it is.
            if (!StringUtils.isNullOrEmpty(titleDisplayText) && !StringUtils.isNullOrEmpty(bodyText)) {
                displayText.setSemiBoldText(titleDisplayText);
                bodyView.setVisibility(VISIBLE);
                bodyView.setText(bodyText);
            } else if (!StringUtils.isNullOrEmpty(titleDisplayText)) {
                displayText.setSemiBoldText(titleDisplayText);
                bodyView.setVisibility(GONE);
            } else if(!StringUtils.isNullOrEmpty(bodyText)) {
                displayText.setDisplayText(bodyText);
                bodyView.setVisibility(GONE);
            } else {
                bodyView.setVisibility(GONE);
            }
            float spacing;
            // The extra minTouchTarget indent is used only when the item has an icon or an image
            // URL. That is when the header is assumed to have an icon slot, so the indent keeps
            // the body aligned with the header text.
            if(announcement.getIcon(getContext()) == null && (StringUtils.isNullOrEmpty(announcement.getImageUrl()))){
                spacing = HomePageDimens.smallSpacing;
            }else{
                //adding the touch target size to make the body text align with the text in the header
                spacing = HomePageDimens.smallSpacing + HomePageDimens.minTouchTarget;
            }
            // spacing is passed as one of bodyView's margins. The remaining null arguments
            // presumably leave the other margins as they are.
            UiUtils.applyMargins(getContext(), bodyView, null, null, null, null, spacing, null);
            // A remote image is set only when getIcon gives nothing and a URL exists. Built-in
            // icons take precedence over the URL.
            if(announcement.getIcon(getContext()) == null && !(StringUtils.isNullOrEmpty(announcement.getImageUrl()))){
                displayText.setFeedIconImageView(new ICacheableImageDataSource() {
                    @Override
                    public String getImageURL() {
                        return announcement.getImageUrl();
                    }
                });
            }
        }

    }

    /**
     * Calls super.initViews first, then looks up the announcement body view.
     */
    @Override
    public void initViews() {
        super.initViews();
        bodyView = findViewById(R.id.wp_feed_announcement_body);
    }


}
