/*
 * Shows the header card for one person in the feed: their nickname in their text color, their
 * picture, and a badge with their feed total. It extends BaseFeedCell directly, so it has none of
 * FeedCell's display text or buttons. initViews must run first to find the three views that bind
 * writes to.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.viewholders.BaseFeedCell;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.PersonFeedItem;

/**
 *  Feed cell responsible for showing the person name and profile picture for the person associated with the
 *  corresponding PersonFeedItem. Also shows the feed total count.
 */
public class PersonFeedCell extends BaseFeedCell {
    private MyChartTextView nameText;
    private PersonImageView personIcon;
    private TextView totalBadge;

    public PersonFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PersonFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bind(FeedCardType item) {
        super.bind(item);

        if (item instanceof PersonFeedItem) {
            PersonFeedItem feedItem = (PersonFeedItem) item;
            nameText.setText(feedItem.getPerson().getNickname(nameText.getContext(), true));
            nameText.setTextColor(feedItem.getPerson().getTextColor(nameText.getContext()));
            personIcon.setPerson(feedItem.getPerson(), HomePageDimens.getPersonImageSize(getContext()));

            // A total of 0 hides the badge. Otherwise the count is shown as text, so 12 becomes
            // "12", on the notification background tinted with the person's color.
            if (feedItem.getFeedTotal() == 0) {
                totalBadge.setVisibility(View.GONE);
            } else {
                totalBadge.setVisibility(View.VISIBLE);
                totalBadge.setText(feedItem.getFeedTotal() + "");
                Drawable badgeBackground = getContext().getResources().getDrawable(R.drawable.wp_notification_background);
                UiUtil.tintDrawable(badgeBackground, feedItem.getPerson().getColor(getContext()));
                totalBadge.setBackground(badgeBackground);
            }

            // The total chooses the plural form and is also formatted into it with the name just
            // set on nameText; a total of 1, for example, picks the singular form. The name is
            // read after setText, so the description matches the current nickname, and making the
            // cell focusable lets it be read as one item.
            setContentDescription(getResources().getQuantityString(
                    R.plurals.wp_homepage_accessibility_feed_header_text,
                    feedItem.getFeedTotal(),
                    feedItem.getFeedTotal(),
                    nameText.getText()));

            setFocusable(true);
        }
    }

    @Override
    public void initViews() {
        nameText = findViewById(R.id.wp_person_name);
        personIcon = findViewById(R.id.wp_person_icon);
        totalBadge = findViewById(R.id.wp_feed_item_total);
    }
}
