/*
 * Shows a notification-preferences card with FeedCell's shared content and hides it when the item
 * is marked hidden. bind stores the item's email and phone. launchDeepLink appends them to every
 * URL before handing it to the feed model, so each launch uses the values of the item bound last.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.core.extensions.StringExtensionsKt;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.FeedCellCallbacks;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.NotificationPreferencesFeedItem;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

/**
 * A feed cell about notification preferences. When a URL is launched from this cell,
 * the item's email and phone are appended to it as query parameters.
 */
public class NotificationPreferencesFeedCell extends FeedCell implements FeedCellCallbacks {
    /**
     * Empty until the first bind. After that they hold the last bound item's values, which
     * launchDeepLink appends.
     */
    private String email = "";
    private String phone = "";

    public NotificationPreferencesFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationPreferencesFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void launchDeepLink(Context context, IPEPerson
            person, String url, String remoteOrgId) {
        // Each value is added as an encoded query parameter, email first and then phone, even
        // while both are still empty before any bind. Without a container view holder the built
        // URL is not launched.
        url = StringExtensionsKt.appendQueryParamWithEncoding(url, "email", email, true);
        url = StringExtensionsKt.appendQueryParamWithEncoding(url, "phone", phone, true);

        if (getContainerViewHolder() != null) {
            getContainerViewHolder().getFeedModel().launchDeepLink(context, person, url, remoteOrgId);
        }
    }

    @Override
    public void bind(FeedCardType item) {
        super.bind(item);
        if (item instanceof NotificationPreferencesFeedItem) {
            NotificationPreferencesFeedItem feedItem = (NotificationPreferencesFeedItem) item;
            // Visibility is set in both directions, so a cell hidden for one item shows again when
            // bound to a visible one.
            if (feedItem.isHidden()) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
            }
            // These values replace the previous item's, and launchDeepLink reads them at click
            // time.
            email = feedItem.getEmail();
            phone = feedItem.getPhone();
        }
    }

    @Override
    public void openMenuAction(Context context, IPEPerson person, MenuFeature menuFeature) {
        super.openMenuAction(context, person, menuFeature);
    }
}
