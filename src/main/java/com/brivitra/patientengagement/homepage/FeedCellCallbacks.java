package com.brivitra.patientengagement.homepage;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.content.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.Action;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

/**
 * What a feed cell (or the header's person switcher) asks of the page hosting it: open a deep link
 * for a person, open a menu feature for a person, and hear about a selected card action.
 */
public interface FeedCellCallbacks {
    /**
     * Opens a deep link in the context of the given person.
     *
     * @param remoteOrgId the remote organization the link belongs to, or null for the signed-in one
     */
    void launchDeepLink(Context context, IPEPerson person, String deepLink, String remoteOrgId);

    /**
     * Opens a menu feature in the context of the given person.
     */
    void openMenuAction(Context context, IPEPerson person, MenuFeature menuFeature);

    /**
     * Called before a card action is carried out. Does nothing unless overridden.
     */
    default void onActionSelected(FeedActionButtonsControl.ActionButtons buttonOwner, Action action) {
    }
}
