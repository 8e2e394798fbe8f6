package com.brivitra.patientengagement.homepage.content.webservice;

/**
* Represents a type of feed card
*/

public abstract class FeedCardType {
    /**
     * Each card type supplies its own side-bar choice and view holder layout id.
     */
    public abstract boolean shouldShowSideBar();
    public abstract int getViewHolderLayoutId();
}
