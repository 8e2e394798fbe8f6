package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.viewholders.BaseFeedCell;
import com.brivitra.patientengagement.homepage.content.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.content.views.FeedDisplayTextControl;
import com.brivitra.patientengagement.homepage.content.webservice.AuditFeedItemRequest;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.FeedItemAuditor;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.Action;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ErrorFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FeedItem;
import com.brivitra.patientengagement.homepage.FeedCellCallbacks;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

/**
 * A feed cell designed to show common items: display text and action buttons.
 * It can be subclassed to show more specific items by building on these.
 */
public class FeedCell extends BaseFeedCell implements FeedCellCallbacks {
    /**
     * The FeedDisplayTextControl displayed at the top of the FeedCell.
     */
    protected FeedDisplayTextControl displayText;
    /**
     * Bound in bind only when a container view holder is present.
     */
    protected FeedActionButtonsControl actionButtons;


    public FeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Gets a listing of information from a feed item for audit and executes
     * that audit, as long as we have the required information.
     *
     * @param feedItem The FeedItem being interacted with.
     * @param action   The action selected by the user.
     */
    private void sendAudit(FeedItem feedItem, Action action) {
        // Stays null without a container view holder. Then no patient upgrade happens and the
        // audit runs under the user context.
        IPEPerson me = null;
        if (getContainerViewHolder() != null) {
            me = getContainerViewHolder().getPerson();
        }

        int topicId = feedItem.getTopicId();
        String ehrId = (feedItem.getCareEverywhereInformation() != null) ?
                feedItem.getCareEverywhereInformation()._organizationId : null;

        OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();
        // The audit is skipped entirely unless there is an organization with at least one user.
        // The first user is the one audited under.
        if (orgContext != null && orgContext.getOrganization() != null &&
                orgContext.getUsers() != null && !orgContext.getUsers().isEmpty()) {

            UserContext userContext = ContextProvider.getInstance().getUserContext(orgContext.getOrganization(),
                    orgContext.getUsers().get(0));

            // If the person is a patient, upgrade the context to a PatientContext.
            boolean shouldUpgradeContext =
                    (me instanceof IPEPatient && userContext != null && userContext.getOrganization() != null && userContext.getUser() != null);
            // Upgrade only when the person is a patient and the user context has both organization
            // and user. Otherwise the plain user context is passed, possibly null.
            if (shouldUpgradeContext) {
                userContext = ContextProvider.getInstance().getPatientContext(userContext.getOrganization(),
                        userContext.getUser(), (IPEPatient) me);
            }

            // The request pairs the selected action's ID with the item's topic, Care Everywhere
            // organization ID (or null), identifier and audit fields, and it runs immediately.
            FeedItemAuditor.getInstance().auditFeedItem(
                    userContext,
                    new AuditFeedItemRequest(topicId, ehrId, action.getId(), feedItem.getIdentifier(),
                            feedItem.getActionAuditId(),
                            feedItem.getActionAuditExtras())).run();
        }
    }

    @Override
    public void launchDeepLink(Context context, IPEPerson person, String url, String remoteOrgId) {
        // Without a container view holder the launch is dropped.
        if (getContainerViewHolder() != null) {
            getContainerViewHolder().getFeedModel().launchDeepLink(context, person, url, remoteOrgId);
        }
    }

    @Override
    public void bind(FeedCardType item) {
        super.bind(item);
        if (item instanceof FeedItem) {
            FeedItem feedItem = (FeedItem) item;
            // Error items skip display-text binding but still get a content description and
            // buttons.
            if (!(item instanceof ErrorFeedItem)) {
                displayText.bindFeedItem(feedItem);
            }

            if (feedItem.getCareEverywhereInformation() != null) {
                String orgName = feedItem.getCareEverywhereInformation().getOrganizationName();
                // When payer info should show, the payer name replaces the organization name in
                // the spoken hint.
                if (feedItem.getCareEverywhereInformation().shouldShowPayerInfo()) {
                    orgName = feedItem.getCareEverywhereInformation().getPayerName();
                }
                setContentDescription(getResources().getString(
                        R.string.wp_feed_organization_name_hint,
                        feedItem.getDisplayText(),
                        orgName));
            } else {
                setContentDescription(feedItem.getDisplayText());
            }
            setFocusable(true);

            // Buttons are left as they were when the cell is not yet attached to a container view
            // holder.
            if (getContainerViewHolder() != null) {
                actionButtons.bindActions(feedItem,
                        feedItem.getCareEverywhereInformation() != null ? feedItem.getCareEverywhereInformation()._organizationId : null,
                        getContainerViewHolder().getPerson(),
                        this, feedItem);
            }
        }
    }

    @Override
    public void initViews() {
        actionButtons = findViewById(R.id.wp_feed_buttons_control);
        displayText = findViewById(R.id.wp_feed_display_text_control);
    }

    @Override
    public void onActionSelected(FeedActionButtonsControl.ActionButtons buttonOwner, Action action) {
        // Only FeedItem owners are audited. Other button owners are ignored.
        if (buttonOwner instanceof FeedItem) {
            sendAudit((FeedItem) buttonOwner, action);
        }
    }

    @Override
    public void openMenuAction(Context context, IPEPerson person, MenuFeature menuFeature) {
        //Checking for INVISIBLE_POST behavior here, trying to override the default.
        //Because this load occurs from a click on a menu item that is added below, and
        //this object is the callback when that menu item is clicked, we have to manually
        //extract the correct URI type from the menu item so we can see whether it was INVISIBLE_POST or not.
        if (menuFeature instanceof FeedActionButtonsControl.UriMenuItem) {
            FeedActionButtonsControl.UriMenuItem uriMenuItem = (FeedActionButtonsControl.UriMenuItem) menuFeature;
            // Only INVISIBLE_POST is handled here, and only with a content host. Other UriMenuItem
            // types fall through to the container's callbacks.
            if (uriMenuItem.getUriType() == Action.ActionUriType.INVISIBLE_POST && getContainerViewHolder() != null &&
                    getContainerViewHolder().getContentHost() != null) {
                getContainerViewHolder().getContentHost().postItemAction(uriMenuItem.getFeedItem(), uriMenuItem.getLaunchUri());
                return;
            }
        }
        if (getContainerViewHolder() != null) {
            // Menu features not handled above go to the container's callbacks.
            getContainerViewHolder().getFeedModel().openMenuAction(context, person, menuFeature);
        }
    }
}
