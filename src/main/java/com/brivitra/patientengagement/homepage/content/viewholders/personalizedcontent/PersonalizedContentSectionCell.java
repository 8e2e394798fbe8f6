/*
 * Binds a section header card. It finds the title view once, then on each bind with a
 * PersonalizedContentSectionItem sets the title and the top padding.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.personalizedcontent;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.viewholders.BaseFeedCell;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.personalizedcontent.PersonalizedContentSectionItem;

/**
 * Shows the title of a section of the personalized home feed.
 */
public class PersonalizedContentSectionCell extends BaseFeedCell {

    /**
     * Set by initViews; bind dereferences it, so initViews has to run before the first bind.
     */
    private MyChartTextView title;

    public PersonalizedContentSectionCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initViews() {
        title = findViewById(R.id.wp_feed_section_title);
    }

    @Override
    public void bind(FeedCardType item) {
        // The base cell binds first; any other card type gets no title or padding change.
        super.bind(item);
        if (item instanceof PersonalizedContentSectionItem) {
            PersonalizedContentSectionItem section = (PersonalizedContentSectionItem) item;
            title.setText(section.getTitle());
            // Sections below another one get space above their title.
            setPadding(getPaddingLeft(), section.isTopSection() ? 0 : HomePageDimens.getGeneralMargin(getContext()), getPaddingRight(), getPaddingBottom());
        }
    }
}
