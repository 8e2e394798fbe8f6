package com.brivitra.patientengagement.homepage.content;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.homepage.FeedCellCallbacks;
import com.brivitra.patientengagement.homepage.content.webservice.Subject;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.H2GMessageFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.PersonFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ZeroStateFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.linkedaccounts.LinkedAccountsGroup;

import java.util.List;

/**
 * An adapter class for the feed, acts as a link between the cells and the model/content
 */
public abstract class BaseFeedAdapter extends FeedAdapter {
    /** A constructor method that sets the references for the the following input parameters.
     *
     * @param callbacks a reference to the passed callbacks
     * @param postResponseListener a reference to the IFeedCellPostResponseListener
     * @param fragment a reference to the HomeFeedView
     * */
    public BaseFeedAdapter(FeedCellCallbacks callbacks,
                           FastPassFeedItem.IFeedCellPostResponseListener postResponseListener,
                           HomeFeedView fragment) {
        // The fragment must be a HomeFeedView.
        super(callbacks, postResponseListener, fragment);
    }

    /** Gets the item count of the feedItems
     * @return The count of the feedItems
     */
    @Override
    public int getItemCount() {
        // Spacers and footer are counted too. Example: two subjects with three items and none, and
        // no extras, give 2 + 4 + 2 + 1 = 9.
        return feedItems.size();
    }

    /** Sets the feed list
     * @param context Context object
     * @param subjects List that contains subjects info
     * @param currentPerson IPEPerson object
     */
    @Override
    public void setFeed(Context context, List subjects, IPEPerson currentPerson) {
        // The list is rebuilt in a fixed order: two spacers, then each subject's section, then the
        // optional message, explore-more and linked-accounts items, and the footer last.
        // updateSpacer relies on this order.
        this.currentPerson = currentPerson;
        feedItems.clear();
        feedItems.add(topSpacer);
        feedItems.add(bottomSpacer);

        // currentPerson and its identifier must be non-null whenever subjects is non-empty.
        for (Subject subject : (List<Subject>) subjects) {
            // the result of this comparison is not used
            currentPerson.getIdentifier().equals(subject.getAccountId());
            IPEPerson person = subject.findPerson(userContext);
            // A person header appears only with more than one subject or with accessibility on,
            // and only when the person is found.
            if ((subjects.size() > 1 || AccessibilityUtil.isAccessibilityEnabled(context)) && person != null) {
                feedItems.add(new PersonFeedItem(person, subject.getFeedItems() != null ? subject.getFeedItems().size() : 0));
            }
            // A subject with no items gets a zero-state card instead.
            if (subject.getFeedItems() != null && subject.getFeedItems().size() > 0) {
                feedItems.addAll(subject.getFeedItems());
            } else {
                feedItems.add(new ZeroStateFeedItem(subject.getZeroStateIconKey()));
            }
        }

        H2GMessageFeedItem h2GMessageFeedItem = H2GMessageFeedItem.Companion.getH2GMessageItem(subjects);
        if (h2GMessageFeedItem != null) {
            feedItems.add(h2GMessageFeedItem);
        }

        // Explore-more comes only from the first subject.
        if (subjects.size() > 0 && ((Subject)subjects.get(0)).getExploreMoreItem() != null) {
            feedItems.add(((Subject)subjects.get(0)).getExploreMoreItem());
        }

        // Linked accounts are skipped when there is no context.
        if (context != null) {
            LinkedAccountsGroup linkedAccountsGroup = LinkedAccountsGroup.LinkedAccountsFactory.build(context, subjects);
            if (linkedAccountsGroup != null) {
                feedItems.add(linkedAccountsGroup);
            }
        }

        feedItems.add(footerSpacer);

        refresh();
    }
}
