/*
 * Builds and edits the flat list of rows behind the home feed RecyclerView. setFeed rebuilds
 * feedItems from the subjects in a fixed order. For the current person it adds TODAY and FOR_YOU
 * sections. For each subject it adds a person header or a feed title, the grouped visits, the For
 * You and feed items, and zero states. After all subjects come the message, explore-more,
 * linked-accounts and footer rows. removeFeedItem later edits that list in place and relies on the
 * same order to find section headers, the shared spacer and person headers, and to fix header
 * counts and zero states. getItemViewType turns each row into an index in viewTypes, and
 * onCreateViewHolder reads that descriptor back to build the cell by reflection.
 */
package com.brivitra.patientengagement.homepage.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.FeedCellCallbacks;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.viewholders.BaseFeedCell;
import com.brivitra.patientengagement.homepage.content.viewholders.exploremore.ExploreMoreGroupFeedCell;
import com.brivitra.patientengagement.homepage.content.viewholders.feedcells.FeedCellViewHolder;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.Subject;
import com.brivitra.patientengagement.homepage.content.webservice.exploremore.ExploreMoreGroupItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.Action;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ErrorFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.H2GMessageFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.PersonFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.SpacerFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.UpcomingVisitFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ZeroStateFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.linkedaccounts.LinkedAccountsGroup;
import com.brivitra.patientengagement.homepage.content.webservice.personalizedcontent.PersonalizedContentSectionItem;
import com.brivitra.patientengagement.homepage.content.webservice.personalizedcontent.SectionType;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * RecyclerView.Adapter for rendering the Patient Home Page Feed
 */
public abstract class HomeFeedAdapter extends FeedAdapter {

    /**
     * A position in this list is the view type number that getItemViewType returns. Descriptors
     * are only ever appended, so a number keeps its meaning for the adapter's lifetime.
     */
    private final List<ViewTypeDescriptor> viewTypes = new ArrayList<>();
    /**
     * Holds the first visit kept for one organization, and the running count of visits stacked
     * under it.
     */
    private static class VisitGroupEntry {
        UpcomingVisitFeedItem visit;
        int count;
        VisitGroupEntry(UpcomingVisitFeedItem v, int c) { visit = v; count = c; }
    }
    /**
     * A single shared instance placed between the TODAY and FOR_YOU sections. removeFeedItem finds
     * it with ==, so the row must be this same object.
     */
    protected SpacerFeedItem spacer = new SpacerFeedItem();


    public HomeFeedAdapter(FeedCellCallbacks feedCellCallbacks, FastPassFeedItem.IFeedCellPostResponseListener postResponseListener, FeedSectionView fragment) {
            super(feedCellCallbacks, postResponseListener, fragment);
    }


    /**
     * Counts only from the first subject passed in, not from the rows. A null or empty list, or
     * any other section type, gives 0. removeFeedItem treats 0 as meaning the section is now
     * empty.
     */
    private int countSectionItems(List<Subject> feedSubject, SectionType sectionType) {
        if (ListUtil.isNullOrEmpty(feedSubject)) {
            return 0;
        }

        switch (sectionType) {
            case TODAY:
                return feedSubject.get(0).getTodayItems().size();

            case FOR_YOU:
                return feedSubject.get(0).getForYouItems().size();

            default:
                return 0;
        }
    }

    /**
     * Returns the subject's today items with visits of topic id 5 stacked per organization, keyed
     * by "local" when there is no care-everywhere information. The items are changed in place:
     * display texts are rewritten and matching feed items are marked hidden.
     */
    private List<FeedItem> groupUpcomingVisits(Context context, Subject subject) {
        List<FeedItem> result = new ArrayList<>();
        Map<String, HomeFeedAdapter.VisitGroupEntry> orgToVisitMap = new HashMap<>();

        // Phase 1: stack visits by organization
        for (FeedItem item : subject.getTodayItems()) {
            // Phase 1 rules. The first visit of an organization that has a tertiary URI becomes
            // that organization's head and stays in the result. Any later visit of the same
            // organization is dropped. A visit without a URI is kept only while its organization
            // has no head yet.
            if (item.getTopicId() == 5) {
                String orgId = item.getCareEverywhereInformation() == null
                        ? "local"
                        : item.getCareEverywhereInformation()._organizationId;

                boolean hasTertiary = (item.getTertiaryAction() != null);
                boolean hasValidUrl = hasTertiary && !StringUtils.isNullOrEmpty(item.getTertiaryAction().getUri());
                boolean isHidden = hasTertiary && item.getTertiaryAction().getIsHidden();
                if (hasTertiary && !isHidden && hasValidUrl) {
                    item.getTertiaryAction()
                            .setDisplayText(context.getString(R.string.wp_home_tertiary_action_display_text,
                                    String.valueOf(item.getGroupCount())));
                }

                // Example for one organization: [visit without URI, visit with URI, visit with
                // URI] keeps the first two and drops the third.
                if (!orgToVisitMap.containsKey(orgId) && !hasValidUrl) {
                    result.add(item);
                }
                if (!orgToVisitMap.containsKey(orgId) && hasValidUrl) {
                    orgToVisitMap.put(orgId, new VisitGroupEntry((UpcomingVisitFeedItem) item, item.getGroupCount()));
                    result.add(item);
                }
            } else {
                result.add(item);
            }
        }

        // Phase 2: update visit counts based on vv feed items
        if (!orgToVisitMap.isEmpty()) {
            for (FeedItem item : subject.getFeedItems()) {
                if (item.getTopicId() == 5) {
                    String orgId = (item.getCareEverywhereInformation() == null)
                            ? "local"
                            : item.getCareEverywhereInformation()._organizationId;

                    if (orgToVisitMap.containsKey(orgId)) {
                        VisitGroupEntry entry = orgToVisitMap.get(orgId);
                        if (entry == null) {
                            continue;
                        }
                        UpcomingVisitFeedItem vv = entry.visit;

                        int existingCount = entry.count;
                        // Each matching feed item adds at least 1. Example: a head with group
                        // count 2 plus feed items with counts 0 and 3 gives 2 + 1 + 3 = 6.
                        int count = item.getGroupCount() > 0 ? item.getGroupCount() : 1;
                        existingCount += count;

                        updateVisitCount(vv, existingCount);

                        entry.count = existingCount; // Update the count in the map
                        // Hidden items are filtered out of the rows by setFeed and are not counted
                        // by countLinkedAccountRows.
                        item.setHidden(true); // Hide the current visit item
                    }
                }
            }

            // Phase 3: update visibility based on count
            for (VisitGroupEntry entry : orgToVisitMap.values()) {
                FeedItem visit = entry.visit;
                // The organization id is worked out the same way as in Phase 1, so the lookup
                // finds this same entry. Stacking stays visible only when the total count is above
                // 1.
                if (visit.getTertiaryAction() != null) {
                    String orgId = visit.getCareEverywhereInformation() == null
                            ? "local"
                            : visit.getCareEverywhereInformation()._organizationId;

                    Action action = visit.getTertiaryAction();

                    VisitGroupEntry orgEntry = orgToVisitMap.get(orgId);
                    Objects.requireNonNull(orgEntry);
                    if (orgEntry.count > 1) {
                        action.setIsClientStackingHidden(false);
                    } else {
                        action.setIsClientStackingHidden(true);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Replaces every parenthesised run of digits in the display text. For example, "(2)" becomes
     * "(6)" for a new count of 6. Text with no such group is left as it is.
     */
    private void updateVisitCount(FeedItem visit, int newCount){
        if (visit.getTertiaryAction() == null){
            return;
        }
        String cleanedText = visit.getTertiaryAction().getDisplayText().replaceAll("\\(\\d+\\)",
                "(" + newCount + ")");
        visit.getTertiaryAction().setDisplayText(cleanedText);
    }

    private static boolean isVisibleItem(FeedItem item) {
        return !item.isHidden();
    }

    /**
     * Counts the rows setFeed shows under another person's header: stacked visits, visible feed
     * items and For You items. Nothing on the subject is changed.
     */
    private int countLinkedAccountRows(Subject subject, int feedSize) {
        // Works out the same total that setFeed gives another person's header, without changing
        // anything. When today items exist, only visible feed items are counted. The today items
        // are then counted the way groupUpcomingVisits keeps them.
        int count = feedSize;
        if (!ListUtil.isNullOrEmpty(subject.getTodayItems())) {
            if (subject.getFeedItems() != null) {
                count = 0;
                for (FeedItem item : subject.getFeedItems()) {
                    if (isVisibleItem(item)) {
                        count++;
                    }
                }
            }
            // An organization is remembered only once one of its visits has a URI. This matches
            // Phase 1 of groupUpcomingVisits, where visits without a URI that come before the head
            // are still kept. Example: [visit A with URI, visit A, note] counts 2.
            List<String> stackedOrgs = new ArrayList<>();
            for (FeedItem item : subject.getTodayItems()) {
                if (item.getTopicId() != 5) {
                    count++;
                    continue;
                }
                String orgId = item.getCareEverywhereInformation() == null
                        ? "local"
                        : item.getCareEverywhereInformation()._organizationId;
                if (stackedOrgs.contains(orgId)) {
                    continue;
                }
                count++;
                if (item.getTertiaryAction() != null && !StringUtils.isNullOrEmpty(item.getTertiaryAction().getUri())) {
                    stackedOrgs.add(orgId);
                }
            }
        }
        if (!ListUtil.isNullOrEmpty(subject.getForYouItems())) {
            count += subject.getForYouItems().size();
        }
        return count;
    }

    /**
     * Looks only at the first feed item of the first subject. An empty subject list or an empty
     * item list gives false.
     */
    private boolean hasErrorFeed(List<Subject> feed) {
        if (feed.isEmpty()) {
            return false;
        }
        List<FeedItem> feedItems = feed.get(0).getFeedItems();
        return !feedItems.isEmpty() && feedItems.get(0) instanceof ErrorFeedItem;
    }

    /**
     * Used only for the current person's subject. It first un-hides topic id 5 feed items, so
     * items hidden by groupUpcomingVisits in an earlier setFeed (when this subject was not the
     * current person's) show again. It then rewrites each today visit's action text with the
     * organization name and group count.
     */
    private void updateDisclaimers(Context context, Subject subject) {
        for (FeedItem item : subject.getFeedItems()) {
            if (item.getTopicId() == 5 && item.isHidden()) {
                item.setHidden(false);
            }
        }
        for (FeedItem item : subject.getTodayItems()) {
            if (item.getTopicId() == 5 && item.getTertiaryAction() != null && !StringUtils.isNullOrEmpty(item.getTertiaryAction().getUri())) {
                if (!item.getTertiaryAction().getIsHidden()) {
                    // With no care-everywhere information, the organization name is an empty
                    // string.
                    String orgName = item.getCareEverywhereInformation() == null ? "" : item.getCareEverywhereInformation().getOrganizationName();
                    item.getTertiaryAction().setDisplayText(context.getString(R.string.wp_home_h2g_skew_visit_disclaimer, orgName, String.valueOf(item.getGroupCount())));
                } else {
                    // A hidden action gets client stacking hidden as well, so neither flag leaves
                    // it visible.
                    item.getTertiaryAction().setIsClientStackingHidden(true);
                }
            }
        }
    }

    /**
     * True only when the current person is the same object (==) as the first entry in the user
     * context's person list. A null or empty list gives false. This picks between the self and
     * proxy section titles.
     */
    private boolean isSelfPerson() {
        List<?> proxies = userContext.getPersonList();
        if (ListUtil.isNullOrEmpty(proxies)) {
            return false;
        }
        return proxies.get(0) == currentPerson;
    }

    /**
     * Walks up from position itself, inclusive. It returns the first PersonFeedItem, or -1 once it
     * reaches the top or bottom spacer that setFeed places at the very start. Example: rows [top,
     * bottom, person, item, item] searched from 4 give 2.
     */
    private int findPersonIndex(int position) {
        int i = position;
        while (i >= 0) {
            Object item = feedItems.get(i);
            if (item instanceof PersonFeedItem) {
                return i;
            }
            if (item == topSpacer || item == bottomSpacer) {
                return -1;
            }
            --i;
        }
        return -1;
    }

    /**
     * Starts one row above position. The first section header decides the result: TODAY or FOR_YOU
     * gives its index, and any other type gives -1. Person headers, linked-accounts and
     * explore-more groups, and the top and bottom spacers end the search. Rows under another
     * person's header therefore never find a section.
     */
    private int findSectionIndex(int position) {
        for (int i = position - 1; i >= 0; --i) {
            Object item = feedItems.get(i);
            if (item instanceof PersonalizedContentSectionItem) {
                SectionType type = ((PersonalizedContentSectionItem) item).getSectionType();
                if (type == SectionType.TODAY || type == SectionType.FOR_YOU) return i;
                return -1;
            }
            if (item instanceof PersonFeedItem
                    || item instanceof LinkedAccountsGroup
                    || item instanceof ExploreMoreGroupItem
                    || item == topSpacer
                    || item == bottomSpacer) {
                return -1;
            }
        }
        return -1;
    }

    @Override
    public boolean removeFeedItem(List<Subject> feedSubject, FeedItem feedItem) {
        // Returns false only when there are no rows or the item is not among them. indexOf matches
        // by equals. Every later early exit still returns true, because the row is already gone.
        if (feedItems == null) return false;

        // 1. Find the item. If it's not there, we're done.
        int removeIndex = feedItems.indexOf(feedItem);
        if (removeIndex == -1) return false;

        // 2. Find context *before* removing.
        // We find the section header above the item.
        int sectionIndex = findSectionIndex(removeIndex);
        PersonalizedContentSectionItem section =
                sectionIndex != -1 ? (PersonalizedContentSectionItem) feedItems.get(sectionIndex) : null;
        // newItemCount is -1 when there is no section, which skips the header removal. It is 0
        // only when the first subject's list for that section is empty.
        boolean isTodayOrForYou = (section != null
                && (section.getSectionType() == SectionType.TODAY || section.getSectionType() == SectionType.FOR_YOU));
        // Count what the server still has in that section
        int newItemCount = (section != null) ? countSectionItems(feedSubject, section.getSectionType()) : -1;

        // --- 3. Run all removals immediately ---

        // Remove the item itself
        feedItems.remove(removeIndex);
        notifyItemRemoved(removeIndex);
        if (removeIndex < feedItems.size()) { // Refresh item below (new divider)
            notifyItemChanged(removeIndex);
        }
        if (removeIndex - 1 >= 0) { // Refresh item above (old divider)
            notifyItemChanged(removeIndex - 1);
        }

        // Check if we just removed the last item in a TODAY/FOR_YOU section
        if (isTodayOrForYou && newItemCount == 0) {
            if (sectionIndex >= removeIndex) {
                sectionIndex--;
            }

            // After the removal, removeIndex holds the row that followed the item. In a TODAY
            // section that is the shared spacer, which setFeed adds only when FOR_YOU follows.
            if (section.getSectionType() == SectionType.TODAY) {
                // The spacer of a TODAY section follows its items
                if (removeIndex < feedItems.size() && feedItems.get(removeIndex) == spacer) {
                    feedItems.remove(removeIndex);
                    notifyItemRemoved(removeIndex);
                }
            } else if (section.getSectionType() == SectionType.FOR_YOU) {
                // The spacer of a FOR_YOU section sits above its header
                if (sectionIndex - 1 >= 0 && feedItems.get(sectionIndex - 1) == spacer) {
                    // Example: rows [top, bottom, TODAY, t1, spacer, FOR_YOU, f1] with f1 removed.
                    // The spacer at 4 goes first, the header moves from 5 to 4 and is then
                    // removed, leaving [top, bottom, TODAY, t1].
                    feedItems.remove(sectionIndex - 1);
                    notifyItemRemoved(sectionIndex - 1);

                    // The header index just shifted.
                    sectionIndex = sectionIndex - 1;
                }
            }

            // Remove the section header itself
            feedItems.remove(sectionIndex);
            notifyItemRemoved(sectionIndex);
            if (sectionIndex < feedItems.size()) { // Refresh item below
                notifyItemChanged(sectionIndex);
            }
        }

        // 4. Find the parent Person item
        // Search upwards from the item above the removed one.
        int startSearchFrom = Math.max(0, removeIndex - 1);
        // The search starts one row above, because removeIndex now holds the row that came after
        // the removed item. Math.max stops it from going below 0.
        int personIndex = findPersonIndex(startSearchFrom);

        if (personIndex == -1 || !(feedItems.get(personIndex) instanceof PersonFeedItem)) {
            return true; // Couldn't find the person, but we removed the item.
        }

        // 5. Find the Subject data for that Person
        PersonFeedItem person = (PersonFeedItem) feedItems.get(personIndex);
        Subject fittingSubject = null;
        // The subject is matched by identity between the person it resolves and the header's
        // person.
        for (Subject subject : feedSubject) {
            if (subject.findPerson(userContext) == person.getPerson()) {
                fittingSubject = subject;
                break;
            }
        }
        if (fittingSubject == null) {
            return true; // Couldn't find the new Subject data.
        }

        // 6. Check if the whole feed for this person is now empty
        int newFeedSize = (fittingSubject.getFeedItems() != null) ? fittingSubject.getFeedItems().size() : 0;
        // For someone other than the current person, the header count is worked out the way
        // setFeed counted it: visible feed rows plus stacked today rows plus For You rows. The
        // current person counts only feed items.
        if (!currentPerson.getIdentifier().equals(fittingSubject.getAccountId())) {
            newFeedSize = countLinkedAccountRows(fittingSubject, newFeedSize);
        }
        if (newFeedSize == 0) {
            // 6a. The whole person feed is now empty.
            // Look at the *next* item.
            if (personIndex + 1 < feedItems.size() && feedItems.get(personIndex + 1) instanceof ZeroStateFeedItem) {
                // A zero state is already there, just refresh it.
                notifyItemChanged(personIndex + 1);
            } else {
                // Insert a new zero state.
                feedItems.add(personIndex + 1, new ZeroStateFeedItem(fittingSubject.getZeroStateIconKey()));
                // The zero state goes directly under the header, which is also where the check
                // above and branch 6b look for it.
                notifyItemInserted(personIndex + 1);
            }
        } else {
            // 6b. The feed is not empty.
            if (personIndex + 1 < feedItems.size() && feedItems.get(personIndex + 1) instanceof ZeroStateFeedItem) {
                // A zero state is in the way. Remove it.
                feedItems.remove(personIndex + 1);
                notifyItemRemoved(personIndex + 1);
            }
        }

        // 7. Update the person header's count
        person.setFeedTotal(newFeedSize);
        // The header shows the new total, so its row is rebound.
        notifyItemChanged(personIndex);

        return true;
    }

    /**
     * viewType must be a number that getItemViewType has already put into viewTypes. A new
     * instance of the row's class is made through its public no-argument constructor. The
     * descriptor's flags are copied onto it so that getViewHolderLayoutId can choose the layout.
     * Reflection errors are printed, and they, a layout id of 0 and a cell that is not a
     * BaseFeedCell all end at the return null below.
     */
    @Override
    public FeedCellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // We use ViewTypes to determine what type of holders we need to inflate.  Find our ViewType
        ViewTypeDescriptor viewTypeDescriptor = viewTypes.get(viewType);
        Class<? extends FeedCardType> feedCardType = viewTypeDescriptor.getFeedCardType();

        try {
            // Use reflection to call the zero-arg constructor
            Constructor constructor = feedCardType.getConstructor();
            FeedCardType obj = (FeedCardType) constructor.newInstance();

            if (obj instanceof FeedItem) {
                ((FeedItem) obj).setShouldUsePromotedLayout(viewTypeDescriptor.shouldUsePromotedLayout());
                ((FeedItem) obj).setShouldApplyBackground(viewTypeDescriptor.shouldApplyBackground());
                ((FeedItem) obj).setShouldUseLegacyCard(viewTypeDescriptor.shouldUseLegacyCard());
                ((FeedItem) obj).setIsXOrgVV(viewTypeDescriptor.isXOrgVV());
            }

            int layoutResource = obj.getViewHolderLayoutId();

            if (layoutResource != 0) {
                // Every cell is inflated into the content frame of the shared wp_hmp_feed_item
                // wrapper, and the wrapper becomes the holder's item view.
                View wrapper = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_hmp_feed_item, parent, false);
                FrameLayout container = wrapper.findViewById(R.id.wp_feed_item_content);
                View v = LayoutInflater.from(parent.getContext()).inflate(layoutResource, container, false);
                BaseFeedCell vh = null;
                if (v instanceof BaseFeedCell) {
                    vh = (BaseFeedCell) v;
                }
                if (v instanceof ExploreMoreGroupFeedCell) {
                    // Explore-more cells get a full general margin on top only. All other cells
                    // get a quarter margin on top and a half margin at the bottom.
                    container.setPadding(0, v.getResources().getDimensionPixelSize(R.dimen.wp_general_margin), 0, 0);
                } else {
                    container.setPadding(0, v.getResources().getDimensionPixelSize(R.dimen.wp_general_margin_quarter), 0, v.getResources().getDimensionPixelSize(R.dimen.wp_general_margin_half));
                }
                if (vh != null) {
                    container.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    FeedCellViewHolder holder = new FeedCellViewHolder(wrapper, vh, fragment, postResponseListener, cardViewProviderRef);
                    // Links the cell back to its holder.
                    vh.setContainerViewHolder(holder);
                    return holder;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is keyed by the row's class plus five layout flags; rows that are not
        // FeedItems keep all flags false. Example: the first row seen gets 0, and a new class or
        // flag mix gets the next free number. indexOf compares descriptors with equals.
        FeedCardType cardType = getFeedItemAt(position);
        boolean shouldUsePromotedLayout = false;
        boolean shouldApplyBackground = false;
        boolean shouldUseCompactLayout = false;
        boolean shouldUseLegacyCard = false;
        boolean isXOrgVV = false;

        if (cardType instanceof FeedItem) {
            FeedItem feedItem = (FeedItem) cardType;
            shouldUsePromotedLayout = feedItem.shouldUsePromotedLayout();
            shouldApplyBackground = feedItem.shouldApplyBackground();
            shouldUseCompactLayout = feedItem.shouldUseCompactLayout();
            shouldUseLegacyCard = feedItem.shouldUseLegacyCard();
            // Topic id 34 alone sets the isXOrgVV flag.
            isXOrgVV = feedItem.getTopicId() == 34;
        }
        Class<? extends FeedCardType> c = cardType.getClass();
        ViewTypeDescriptor viewTypeDescriptor = new ViewTypeDescriptor(c, shouldUsePromotedLayout, shouldApplyBackground, shouldUseCompactLayout, shouldUseLegacyCard, isXOrgVV);
        int index;
        index = viewTypes.indexOf(viewTypeDescriptor);
        if (index < 0) {
            viewTypes.add(viewTypeDescriptor);
            return viewTypes.size() - 1;
        } else {
            return index;
        }
    }

    @Override
    public void setFeed(Context context, List<Subject> feed, IPEPerson feedPerson) {
        // Rebuilds every row from scratch; feedPerson must not be null, because its identifier is
        // read for each subject. The rows for the current person's subject come first, in this
        // order: TODAY header and items, then the spacer, then the FOR_YOU header and items. Only
        // after that come that subject's person header or feed title and its feed items.
        currentPerson = feedPerson;
        this.feedItems.clear();
        this.feedItems.add(topSpacer);
        this.feedItems.add(bottomSpacer);
        Subject selfFeed = null;
        for (Subject currentFeed : feed) {
            // Only the subject whose account id equals the current person's identifier gets the
            // TODAY and FOR_YOU sections. selfFeed then points at it for the rest of the loop.
            if (currentPerson.getIdentifier().equals(currentFeed.getAccountId())) {
                boolean isTodayEmpty = ListUtil.isNullOrEmpty(currentFeed.getTodayItems());
                if(!isTodayEmpty){
                    updateDisclaimers(context, currentFeed);
                    final String sectionTitle;
                    if (isSelfPerson()) {
                        sectionTitle = context.getString(R.string.wp_home_today_section_title_self);
                    } else {
                        sectionTitle = context
                                .getString(R.string.wp_home_today_section_title_proxy, feedPerson.getNickname());
                    }
                    // The boolean argument is true for whichever of the two sections comes first:
                    // always for TODAY, and for FOR_YOU only when TODAY is absent.
                    this.feedItems.add(new PersonalizedContentSectionItem(sectionTitle, SectionType.TODAY, true));
                    this.feedItems.addAll(currentFeed.getTodayItems());
                }

                if (!ListUtil.isNullOrEmpty(currentFeed.getForYouItems())) {
                    if (!isTodayEmpty) {
                        // The spacer is added only when both sections are present, and it is the
                        // shared instance, so its height is set here on each rebuild.
                        int spacerHeight = HomePageDimens.getGeneralMargin(context)*2;
                        spacer.setHeight(spacerHeight);
                        this.feedItems.add(spacer);
                    }
                    final String sectionTitle;

                    if (isSelfPerson()) {
                        sectionTitle = context.getString(R.string.wp_home_for_you_section_title_self);
                    } else {
                        sectionTitle = context
                                .getString(R.string.wp_home_for_you_section_title_proxy, feedPerson.getNickname());
                    }
                    this.feedItems.add(new PersonalizedContentSectionItem(sectionTitle, SectionType.FOR_YOU, isTodayEmpty));
                    this.feedItems.addAll(currentFeed.getForYouItems());
                }
                selfFeed = currentFeed;
            }

            List<FeedItem> groupedVisits = new ArrayList<>();
            List<FeedItem> currentFeedToStream = currentFeed.getFeedItems();
            // Grouping runs only for other subjects that have today items. Feed items hidden by
            // the grouping are then filtered out before they are added as rows.
            if (selfFeed != currentFeed && !ListUtil.isNullOrEmpty(currentFeed.getTodayItems())) {
                groupedVisits = groupUpcomingVisits(context, currentFeed);
                currentFeedToStream = currentFeed.getFeedItems().stream().filter(HomeFeedAdapter::isVisibleItem).collect(Collectors.toList());
            }
            IPEPerson person = currentFeed.findPerson(this.userContext);
            // only add person title if there are multiple subjects or accessibility is on
            if (person != null && (feed.size() > 1 || AccessibilityUtil.isAccessibilityEnabled(context))) {
                int feedListSize = 0;
                if (currentFeed != selfFeed) {  //Check if it is a self person or not
                    feedListSize = groupedVisits.size() + currentFeedToStream.size();
                    if (!ListUtil.isNullOrEmpty(currentFeed.getForYouItems())) { // Count the number of For You cards in the linked accounts
                        feedListSize += currentFeed.getForYouItems().size();
                    }
                } else {
                    feedListSize = currentFeed.getFeedItems() != null ? currentFeed.getFeedItems().size() : 0;
                }
                this.feedItems.add(new PersonFeedItem(person, feedListSize));
            }
            // Display for self if no error
            else if (feed.size() == 1 && !hasErrorFeed(feed)) { // Add feed title
                this.feedItems.add(new PersonalizedContentSectionItem(context.getString(R.string.wp_home_feed_section_title_self), SectionType.FEED, false));
            }

            // For other subjects the rows under the header run: grouped today items, For You
            // items, then feed items.
            if (currentFeed != selfFeed && !ListUtil.isNullOrEmpty(groupedVisits)) {
                //Add the upcoming visits for linked accounts
                this.feedItems.addAll(groupedVisits);
            }

            if (currentFeed != selfFeed && !ListUtil.isNullOrEmpty(currentFeed.getForYouItems())) {
                //Add the For You items for linked accounts
                this.feedItems.addAll(currentFeed.getForYouItems());
            }



            // A zero state is added when there are no feed items and either the subject is the
            // current person's, or it has no today or For You rows. So the current person still
            // gets one when only TODAY or FOR_YOU rows exist.
            if (!ListUtil.isNullOrEmpty(currentFeed.getFeedItems())) {
                this.feedItems.addAll(currentFeedToStream);
            } else if (currentFeed == selfFeed || (ListUtil.isNullOrEmpty(currentFeed.getTodayItems()) && ListUtil.isNullOrEmpty(currentFeed.getForYouItems()))) {
                this.feedItems.add(new ZeroStateFeedItem(currentFeed.getZeroStateIconKey()));
            }
        }

        // The rows that follow all subjects: the message row, explore-more from the first subject
        // only, the linked-accounts group when a context is given, and then the footer spacer
        // last.
        H2GMessageFeedItem h2GMessageFeedItem = H2GMessageFeedItem.Companion.getH2GMessageItem(feed);
        if (h2GMessageFeedItem != null) {
            feedItems.add(h2GMessageFeedItem);
        }

        if (!feed.isEmpty() && feed.get(0).getExploreMoreItem() != null){
            this.feedItems.add(feed.get(0).getExploreMoreItem());
        }
        if (context != null) {
            LinkedAccountsGroup linkedAccountsGroup = LinkedAccountsGroup.LinkedAccountsFactory.build(context, feed);
            if (linkedAccountsGroup != null) {
                feedItems.add(linkedAccountsGroup);
            }
        }
        this.feedItems.add(footerSpacer);
        refresh();
    }

}
