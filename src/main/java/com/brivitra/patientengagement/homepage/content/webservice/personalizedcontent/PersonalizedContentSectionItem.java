package com.brivitra.patientengagement.homepage.content.webservice.personalizedcontent;

import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;

/**
 * The header card that starts a section of the personalized home feed.
 */
public class PersonalizedContentSectionItem extends FeedCardType {

    private String title;
    private SectionType sectionType;
    private boolean isTopSection;

    /**
     * Used by the feed adapter to learn the card's layout.
     */
    public PersonalizedContentSectionItem() {
    }

    /**
     * @param isTopSection whether the section is the first of the feed (no space above its title)
     */
    public PersonalizedContentSectionItem(String title, SectionType sectionType, boolean isTopSection) {
        this.title = title;
        this.sectionType = sectionType;
        this.isTopSection = isTopSection;
    }

    public String getTitle() {
        return title;
    }

    public SectionType getSectionType() {
        return sectionType;
    }

    public boolean isTopSection() {
        return isTopSection;
    }

    @Override
    public boolean shouldShowSideBar() {
        return false;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_section_header;
    }
}
