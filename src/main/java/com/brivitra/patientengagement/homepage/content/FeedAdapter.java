/*
 * Drives a RecyclerView home feed from one flat list of feed cards, which setFeed, showLoading and
 * showError rebuild with the top and bottom spacers first and the footer spacer last.
 * getItemViewType assigns view types lazily from card classes. onCreateViewHolder maps a type back
 * to its class, instantiates it to read a layout, and wraps that layout in a shared item frame.
 * Binding walks backward from a position to find the owning person, which sets the sidebar color
 * and where a sidebar run starts or ends. It also chains accessibility reading order through view
 * tags. Person lookup uses the userContext set through setUserContext.
 */
package com.brivitra.patientengagement.homepage.content;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.homepage.FeedCellCallbacks;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.viewholders.BaseFeedCell;
import com.brivitra.patientengagement.homepage.content.viewholders.exploremore.ExploreMoreGroupFeedCell;
import com.brivitra.patientengagement.homepage.content.viewholders.feedcells.FeedCellViewHolder;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.Subject;
import com.brivitra.patientengagement.homepage.content.webservice.exploremore.ExploreMoreGroupItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ErrorFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.LoadingFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.PersonFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.SpacerFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ZeroStateFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.linkedaccounts.LinkedAccountsGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class FeedAdapter extends RecyclerView.Adapter {

    /**
     * Registry of card classes. A class's index in this list is its RecyclerView view type;
     * classes are appended when first seen and never removed.
     */
    protected List viewHolderClasses = new ArrayList<Class<FeedCardType>>();
    /**
     * Flat adapter data. After any rebuild, index 0 is the top spacer, index 1 is the bottom
     * spacer, and the footer spacer is last.
     */
    protected List feedItems;
    protected IPEPerson currentPerson;
    /**
     * Held weakly so the adapter does not keep the home feed view reachable. It is handed to every
     * view holder created.
     */
    protected WeakReference cardViewProviderRef;
    protected FeedCellCallbacks fragment;
    protected FastPassFeedItem.IFeedCellPostResponseListener postResponseListener;
    protected UserContext userContext;

    /**
     * The same spacer objects are reused across rebuilds, so setSpacerHeights and
     * updateFooterHeight can find their current positions with indexOf.
     */
    protected SpacerFeedItem topSpacer;
    protected SpacerFeedItem bottomSpacer;
    protected LoadingFeedItem loadingItem;
    protected SpacerFeedItem footerSpacer;

    public FeedAdapter(FeedCellCallbacks fragment, FastPassFeedItem.IFeedCellPostResponseListener postResponseListener, BaseHomeFeedView cardViewProviderRef) {
        this.fragment = fragment;
        this.postResponseListener = postResponseListener;
        this.cardViewProviderRef = new WeakReference(cardViewProviderRef);
        feedItems = new ArrayList<FeedCardType>();
        topSpacer = new SpacerFeedItem();
        bottomSpacer = new SpacerFeedItem();
        loadingItem = new LoadingFeedItem();
        footerSpacer = new SpacerFeedItem();
        // Starts in the loading state, so the list already holds spacers and a loading row before
        // the first setFeed.
        showLoading(true);
    }

    /**
     * Returns true only when the item was found and removed. The count that decides the zero-state
     * card and the header total comes from the matching subject in personList, not from this
     * adapter's list.
     */
    public boolean removeFeedItem(List<Subject> personList, FeedItem item) {
        if (feedItems == null) {
            return false;
        }

        int index = feedItems.indexOf(item);
        if (index != -1) {
            feedItems.remove(index);
            notifyItemRemoved(index);
            // The item that slides into the vacated index is redrawn if one exists, and so is the
            // item above, because their sidebar start and end flags may have changed.
            if (index < feedItems.size()) {
                notifyItemChanged(index);
            }
            if (index - 1 > 0) {
                notifyItemChanged(index - 1);
            }

            // Runs only when the removed item sat at index 2 or later. Example: B's header is at 4
            // and B's last card at 5 is removed. getPersonAt(4) returns B, B's list in personList
            // is empty, a zero-state card is inserted at 5, and header 4's total is set to 0. If
            // several subjects match, the last one's count wins.
            if (index - 1 > 0) {
                int count = 0;
                IPEPerson modifiedProvider = getPersonAt(index - 1);

                for (Subject androidPerson : personList) {
                    if (androidPerson.findPerson(userContext) == modifiedProvider) {
                        count = androidPerson.getFeedItems().size();
                        if (count == 0) {
                            feedItems.add(index, new ZeroStateFeedItem(androidPerson.getZeroStateIconKey()));
                            notifyItemInserted(index);
                        }
                    }
                }

                // The header total is updated only when the item directly above the removed slot
                // is itself a PersonFeedItem.
                if (hasPersonFeedItem()) {
                    Object provider = feedItems.get(index - 1);
                    if (provider instanceof PersonFeedItem) {
                        ((PersonFeedItem) provider).setFeedTotal(count);
                        notifyItemChanged(index - 1);
                    }
                }
            }

            return true;
        }
        return false;
    }

    /**
     * A sidebar appears only when the feed has person headers and the card opts in through
     * shouldShowSideBar. Out-of-range positions return false, so the first and last cards always
     * count as run boundaries.
     */
    protected boolean isSideBarShownAt(int position) {
        if (!hasPersonFeedItem()) {
            return false;
        }

        FeedCardType item = getFeedItemAt(position);
        if (item == null) {
            return false;
        } else {
            if (!item.shouldShowSideBar()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks backward to the nearest PersonFeedItem. Hitting an explore-more or linked-accounts
     * group stops the walk and yields currentPerson. With no header above, such as in a
     * single-subject feed, the result is currentPerson too.
     */
    protected IPEPerson getPersonAt(int position) {
        while (position >= 0) {
            FeedCardType item = getFeedItemAt(position);
            if (item instanceof PersonFeedItem) {
                return ((PersonFeedItem) item).getPerson();
            } else if (item instanceof ExploreMoreGroupItem || item instanceof LinkedAccountsGroup) {
                // If we're looking at the Explore More section, we should
                // return the current person. Do not iterate backwards to
                // get the owner of the item above.
                return currentPerson;
            }
            position--;
        }
        return currentPerson;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    public FeedCardType getFeedItemAt(int position) {
        if (position >= 0 && position < feedItems.size()) {
            return (FeedCardType) feedItems.get(position);
        }
        return null;
    }

    /**
     * Failures in dispatching the item or binding the sidebar are printed and swallowed, so the
     * tag and accessibility steps still run. The second and third sidebar flags are true when the
     * neighbor above or below shows no sidebar, which marks the start or end of a run.
     */
    public void bindFeedCell(final FeedCellViewHolder holder, final int position) {
        // Set the person and the item on the view holder
        holder.setPerson(getPersonAt(position));
        try {
            holder.dispatchItem(getFeedItemAt(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            holder.bindSideBar(isSideBarShownAt(position), !isSideBarShownAt(position - 1), !isSideBarShownAt(position + 1), getPersonColor(holder.itemView.getContext(), position));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The position tag lets the delegate of the next cell find this view and order itself
        // after it. The position is captured when the cell is bound.
        holder.itemView.setTag("ACCESSIBILITY_FEED_" + position);
        ViewCompat.setAccessibilityDelegate(holder.itemView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (position == 2) { //2 because items 0 and 1 are the top and bottom feed spacers.
                    info.setTraversalAfter(findTopLevelView(holder.itemView).findViewWithTag("ACCESSIBILITY_QUICKLINK_LAST_ITEM"));
                } else {
                    info.setTraversalAfter(findTopLevelView(holder.itemView).findViewWithTag("ACCESSIBILITY_FEED_" + (position - 1)));
                }
            }
        });
    }

    /**
     * Climbs getRootView until a view reports itself as its own root.
     */
    protected View findTopLevelView(View v) {
        while (v.getRootView() != null && v.getRootView() != v) {
            v = v.getRootView();
        }
        return v;
    }

    /**
     * Falls back to black when no person owns the position.
     */
    protected int getPersonColor(Context context, int position) {
        IPEPerson person = getPersonAt(position);
        if (person != null) {
            return person.getColor(context);
        }
        return Color.BLACK;
    }

    public boolean hasPersonFeedItem() {
        if (feedItems == null) {
            return false;
        }
        for (Object item : feedItems) {
            if (item instanceof PersonFeedItem) {
                return true;
            }
        }
        return false;
    }

    public int indexOfFeedItem(FeedCardType feedItemToRemove) {
        if (feedItems != null) {
            return feedItems.indexOf(feedItemToRemove);
        }
        return -1;
    }

    /**
     * The top spacer takes the difference and the bottom spacer takes the second size. Example:
     * 300 and 100 give top 200 and bottom 100, which adds up to the first size.
     */
    public void setSpacerHeights(int firstSpacerSize, int secondSpacerSize) {
        topSpacer.setHeight(firstSpacerSize - secondSpacerSize);
        bottomSpacer.setHeight(secondSpacerSize);
        refreshItem(feedItems.indexOf(topSpacer));
        refreshItem(feedItems.indexOf(bottomSpacer));
    }

    /**
     * Negative heights are clamped to 0. A redraw happens when the new height differs from the
     * stored value, or from the height currently laid out on the footer's view holder if that
     * holder is visible.
     */
    public void updateFooterHeight(int newFooterHeight, RecyclerView recyclerView) {
        newFooterHeight = newFooterHeight < 0 ? 0 : newFooterHeight;

        int recyclerViewHeight = -1;
        int index = feedItems.indexOf(footerSpacer);
        if (index != -1) {
            RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(index);
            if (vh != null && vh.itemView != null) {
                recyclerViewHeight = vh.itemView.getLayoutParams().height;
            }
        }

        // If the new height differs from the saved value or from the height on the recyclerView.
        if (newFooterHeight != footerSpacer.getHeight() || (recyclerViewHeight != -1 && newFooterHeight != recyclerViewHeight)) {
            footerSpacer.setHeight(newFooterHeight);
            if (index != -1) {
                refreshItem(index);
            }
        }

    }

    /**
     * Example: two subjects, A with 3 cards and B with none, give: spacer, spacer, header A(3),
     * A's 3 cards, header B(0), B's zero-state card, optional explore-more and linked-accounts
     * groups, then footer.
     */
    public void setFeed(final Context context, List<Subject> feed, IPEPerson currentPerson) {
        // Update the current person
        this.currentPerson = currentPerson;

        // Reset the feed
        feedItems.clear();

        // Add the spacer
        feedItems.add(topSpacer);

        // Add the bottom spacer
        feedItems.add(bottomSpacer);

        for (Subject subject : feed) {

            this.currentPerson.getIdentifier().equals(subject.getAccountId());

            // Add a PersonFeedItem if there is more than one subject or if a11y is on
            IPEPerson person = subject.findPerson(userContext);

            // Headers are added only for multi-subject feeds or when accessibility is enabled, and
            // only for subjects whose person can be resolved. A single-subject feed without
            // accessibility therefore has no headers and no sidebars.
            if ((feed.size() > 1 || AccessibilityUtil.isAccessibilityEnabled(context)) && person != null) {
                feedItems.add(new PersonFeedItem(person, subject.getFeedItems() != null ? subject.getFeedItems().size() : 0));
            }

            // Add all their feed items, or a zero state item if none, to the list
            if (subject.getFeedItems() != null && subject.getFeedItems().size() > 0) {
                feedItems.addAll(subject.getFeedItems());
            } else {
                feedItems.add(new ZeroStateFeedItem(subject.getZeroStateIconKey()));
            }
        }

        // Add the explore more item to the end of the feed
        // Validate that the first subject explore more item is not null and index 0 exists
        if (feed.size() > 0 && feed.get(0).getExploreMoreItem() != null) {
            feedItems.add(feed.get(0).getExploreMoreItem());
        }
        // If there are linked accounts, add those
        if (context != null) {
            // The linked-accounts group is built from the whole feed and is omitted when the
            // context is null or the factory returns null.
            LinkedAccountsGroup item = LinkedAccountsGroup.LinkedAccountsFactory.build(
                    context, feed
            );
            if (item != null) {
                feedItems.add(item);
            }
        }

        // Add the footer spacer
        feedItems.add(footerSpacer);

        // Update the adapter
        refresh();
    }

    @Override
    public FeedCellViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Get the class
        Class clazz = (Class) viewHolderClasses.get(viewType);

        try {
            // Get the layout id from the item class
            int layoutId = ((FeedCardType) clazz.getConstructor().newInstance()).getViewHolderLayoutId();
            if (layoutId != 0) {
                // Inflate the base view
                View baseView = LayoutInflater
                        .from(viewGroup.getContext())
                        .inflate(R.layout.wp_hmp_feed_item, viewGroup, false);

                // Get the content container
                FrameLayout contentFrame = baseView.findViewById(R.id.wp_feed_item_content);

                // Inflate the content view
                View contentView = LayoutInflater
                        .from(viewGroup.getContext())
                        .inflate(layoutId, contentFrame, false);

                BaseFeedCell feedCell = null;
                if (contentView instanceof BaseFeedCell) {
                    feedCell = (BaseFeedCell) contentView;
                }

                // Ordinary cards get a quarter margin above and a half margin below. Explore-more
                // cells get a full margin on top only.
                if (!(contentView instanceof ExploreMoreGroupFeedCell)) {
                    // Add top and bottom padding around the card
                    contentFrame.setPadding(0, contentView.getResources().getDimensionPixelSize(R.dimen.wp_general_margin_quarter), 0, contentView.getResources().getDimensionPixelSize(R.dimen.wp_general_margin_half));
                } else {
                    // Explore more cells only get top padding
                    contentFrame.setPadding(0, contentView.getResources().getDimensionPixelSize(R.dimen.wp_general_margin), 0, 0);
                }

                // Add the content view to the container
                if (feedCell != null) {
                    contentFrame.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // Create viewholder
                    FeedCellViewHolder baseViewHolder = new FeedCellViewHolder(baseView, feedCell, fragment, postResponseListener, cardViewProviderRef);

                    // Set the view holder as the container
                    feedCell.setContainerViewHolder(baseViewHolder);

                    // Return a view holder for the content view
                    return baseViewHolder;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null is returned when the layout id is 0, when the inflated content is not a
        // BaseFeedCell, or when any step threw.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFeedCell((FeedCellViewHolder) holder, position);
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setPostResponseListener(FastPassFeedItem.IFeedCellPostResponseListener responseListener) {
        this.postResponseListener = responseListener;
    }

    public void setFragment(FeedCellCallbacks fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return feedItems.size();
    }

    @Override
    public int getItemViewType(int i) {
        // Example: on a first pass over [spacer, spacer, loading, spacer], the view types are 0,
        // 0, 1, 0, because the spacer class is registered first and the loading class second.
        Class classType = getFeedItemAt(i).getClass();
        int viewType = viewHolderClasses.indexOf(classType);
        if (viewType < 0) {
            viewHolderClasses.add(classType);
            return viewHolderClasses.size() - 1;
        }
        return viewType;
    }

    /**
     * Replaces the whole feed with the spacers around a single feature-failure card carrying the
     * given message.
     */
    void showError(String error) {
        feedItems.clear();

        // Add the top spacer
        feedItems.add(topSpacer);

        // Add the bottom spacer
        feedItems.add(bottomSpacer);

        feedItems.add(new ErrorFeedItem(ErrorFeedItem.ErrorType.featureFailure, error));

        // Add the footer spacer
        feedItems.add(footerSpacer);

        refresh();
    }

    /**
     * Builds the same loading layout either way. With false, no notification is sent, and the
     * caller has to refresh the adapter itself for the change to appear.
     */
    void showLoading(boolean showLoadingRows) {
        feedItems.clear();

        // Add the top spacer
        feedItems.add(topSpacer);

        // Add the bottom spacer
        feedItems.add(bottomSpacer);

        feedItems.add(loadingItem);

        // Add the footer spacer
        feedItems.add(footerSpacer);

        if (showLoadingRows) {
            refresh();
        }
    }
}
