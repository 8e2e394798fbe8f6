/*
 * Feed card holding a person and a count. Neither field has a serialized name, so both come from
 * the two-argument constructor or the setter. The card uses the person layout and never shows a
 * sidebar.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.R;

/**
 * Represents a person in the feed.
 */
public class PersonFeedItem extends FeedItem {

    // region Fields

    IPEPerson person;
    int feedTotal;

    // endregion Fields

    // region Public API Methods

    @Keep
    public PersonFeedItem() {
    }

    public PersonFeedItem(IPEPerson person, int feedTotal) {
        this.person = person;
        this.feedTotal = feedTotal;
    }

    public int getFeedTotal() {
        return feedTotal;
    }

    public IPEPerson getPerson() {
        return person;
    }

    @Override
    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_person;
    }

    public void setFeedTotal(int feedTotal) {
        this.feedTotal = feedTotal;
    }

    // endregion Public API Methods

    @Override
    public boolean shouldShowSideBar() {
        // Overrides the base rule, under which a visible item that is not promoted would show a
        // sidebar.
        return false;
    }
}
