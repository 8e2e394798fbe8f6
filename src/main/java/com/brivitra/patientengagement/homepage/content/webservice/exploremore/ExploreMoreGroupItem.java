/*
 * A feed card, filled by Gson from JSON, that groups explore-more items under a header text and
 * icon key. It renders with the explore-more group layout and turns off the side bar.
 */
package com.brivitra.patientengagement.homepage.content.webservice.exploremore;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ExploreMoreGroupItem extends FeedCardType {
    @SerializedName("ExploreMoreItems")
    private List<ExploreMoreItem> _exploreMoreItems;

    @SerializedName("HeaderDisplayText")
    private String _headerDisplayText;

    @SerializedName("HeaderIconKey")
    private String _headerIconKey;

    public List<ExploreMoreItem> getExploreMoreItems() {
        // A missing ExploreMoreItems key yields a fresh empty list, so callers can loop without a
        // null check; adding to that list changes nothing stored here.
        return (_exploreMoreItems != null) ? _exploreMoreItems : new ArrayList<>();
    }

    public String getHeaderIconKey() {
        return _headerIconKey;
    }

    public String getHeaderDisplayText() {
        return StringUtils.normalize(_headerDisplayText);
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_explore_more_group;
    }

    @Override
    public boolean shouldShowSideBar() {
        return false;
    }
}
