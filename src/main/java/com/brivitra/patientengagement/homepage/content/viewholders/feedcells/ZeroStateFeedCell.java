/*
 * Renders a zero-state card made of an icon and a text view. bind asks the ZeroStateFeedItem for a
 * drawable resource ID, shows the icon or hides it when there is none, and tints the icon and text
 * with the colors of the containing view holder's person when that person is available.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.viewholders.BaseFeedCell;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ZeroStateFeedItem;

/**
 * Feed cell for rendering {@link ZeroStateFeedItem} objects in the Your Feed
 */
public class ZeroStateFeedCell extends BaseFeedCell {
    private ImageView iconView;
    private MyChartTextView textView;

    public ZeroStateFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZeroStateFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initViews() {
        // These lookups are all the zero-state card needs; bind reads both fields.
        iconView = findViewById(R.id.wp_icon);
        textView = findViewById(R.id.wp_hmp_zero_state_text);
    }

    @Override
    public void bind(final FeedCardType feedItem) {
        super.bind(feedItem);
        if (feedItem instanceof ZeroStateFeedItem) {
            ZeroStateFeedItem zeroStateFeedItem = (ZeroStateFeedItem) feedItem;
            // 0 is never a valid Android resource ID, so it means the item has no icon.
            int drawableId = zeroStateFeedItem.getDrawableId(iconView.getContext());
            Drawable drawable;
            if (drawableId != 0) {
                drawable = iconView.getResources().getDrawable(drawableId);
                iconView.setVisibility(VISIBLE);
            } else {
                iconView.setVisibility(GONE);
                drawable = null;
            }
            // Without a view holder or a person, the icon and text keep their layout colors.
            FeedCellViewHolder containerViewHolder = getContainerViewHolder();
            if (containerViewHolder != null && containerViewHolder.getPerson() != null) {
                // A null drawable is also passed here when there is no icon.
                UiUtil.tintDrawable(drawable, containerViewHolder.getPerson().getColor(iconView.getContext()));
                textView.setTextColor(containerViewHolder.getPerson().getTextColor(textView.getContext()));
            }
            // The drawable is set after tinting, so the tinted version is what appears. A null
            // drawable clears any image left from an earlier bind.
            iconView.setImageDrawable(drawable);
        }
    }
}
