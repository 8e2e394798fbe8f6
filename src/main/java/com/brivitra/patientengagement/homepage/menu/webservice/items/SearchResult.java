package com.brivitra.patientengagement.homepage.menu.webservice.items;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;
import com.brivitra.patientengagement.homepage.menu.views.MenuRowView;

/**
 * A menu feature found by a menu search, with the description that matched the search term; a row
 * of the menu shows it, with the matched synonym under the feature's name.
 */
public class SearchResult implements MenuRowView.MenuRowData {

    private final MenuFeature feature;
    private final String matchedDescription;

    public SearchResult(MenuFeature feature, String matchedDescription) {
        this.feature = feature;
        this.matchedDescription = matchedDescription;
    }

    @Override
    public MenuFeature getFeature() {
        return feature;
    }

    @Override
    public String getMatchedDescription() {
        return matchedDescription;
    }

    @Override
    public CharSequence getDisplayText() {
        return feature == null ? null : feature.getDisplayText();
    }

    /** The synonym the search matched; none when nothing or the feature's own name matched. */
    @Override
    public CharSequence getSubDisplayText() {
        CharSequence name = getDisplayText();
        return matchedDescription == null || (name != null && matchedDescription.contentEquals(name)) ? null : matchedDescription;
    }

    @Override
    public IImageDataSource getIcon(Context context) {
        return feature == null ? null : feature.getIcon(context);
    }
}
