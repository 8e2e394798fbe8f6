package com.brivitra.patientengagement.homepage.content;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.webservice.FeedLiveModel;
import com.brivitra.patientengagement.homepage.content.webservice.Subject;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FeedItem;

import java.util.List;

/**
 * The home feed view, which shows the feed items of the subjects observed from the live model.
 */
public class HomeFeedView extends BaseHomeFeedView {
    public HomeFeedView(Context context) {
        super(context);
    }

    /**
     * Removes a feed item from the adapter and, with accessibility enabled, scrolls to the top
     * and announces the collapse.
     *
     * @param subjects the passed collection of subjects.
     * @param feedItem the passed feed item.
     */
    public void onFeedItemChanged(List<Subject> subjects, FeedItem feedItem) {
        // Only when removeFeedItem returns true and accessibility is on does the feed scroll to
        // the top and announce the collapse. listener must have been set by initialize before this
        // runs.
        boolean animate = adapter.removeFeedItem(subjects, feedItem);
        if (animate && AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            scrollToTop();
            listener.announceCollapse(this);
        }
    }

    /**
     * Gets whether this view is ready to display feed items or not.
     *
     * @return whether this view is ready to display feed items or not.
     */
    @Override
    public boolean getReadyForDisplay() {
        return readyForDisplay;
    }

    /**
     * Overrides when the feed changes.
     *
     * @param subjects the passed collection of subjects.
     * @param feedItem the passed feed item.
     */
    @Override
    public void onFeedChanged(Object subjects, Object feedItem) {
        // The casts throw if the model delivers any other types.
        onFeedItemChanged((List<Subject>) subjects, (FeedItem) feedItem);
    }

    /**
     * Initializes the view and starts observing the feed of the live model.
     *
     * @param owner                     the passed lifecycle owner.
     * @param userContext               the passed app's user's context.
     * @param collapsedOffset           the passed collapsed offset.
     * @param expandedOffset            the passed expanded offset.
     * @param viewModel                 the passed view model.
     * @param collapseListener          the passed collapse listener.
     */
    @Override
    public void initialize(LifecycleOwner owner,
                           UserContext userContext,
                           int collapsedOffset,
                           int expandedOffset,
                           FeedLiveModel viewModel,
                           CollapseListener collapseListener) {
        // The offsets are written directly here, bypassing the readyForDisplay deferral in
        // setFullyExpandedOffset.
        fullyCollapsedOffset = collapsedOffset;
        fullyExpandedOffset = expandedOffset;
        adapter.setSpacerHeights(expandedOffset, collapsedOffset);
        this.userContext = userContext;
        this.listener = collapseListener;

        adapter.setUserContext(this.userContext);
        adapter.setFragment(this);
        adapter.setPostResponseListener(this);
        // liveModel must be set before observing, because populateFeed and onChanged read it.
        liveModel = viewModel;

        LiveData result = liveModel.observeFeed(getContext(), this.userContext);
        result.observe(owner, this);

        // A non-empty current value is shown right away. An empty or absent value populates
        // nothing here.
        if (result.getValue() != null && ((List) result.getValue()).size() > 0) {
            populateFeed((List) result.getValue());
        }
    }

    /**
     * Populates the feed with the changed list of subjects.
     *
     * @param result the passed data source variable.
     */
    @Override
    public void onChanged(Object result) {
        populateFeed((List<Subject>) result);
    }

    /**
     * Overrides the populated feed by using live model's loading status to determine
     * whether to show the loading spinner or not, error or the result itself.
     *
     * @param result the passed data source variable.
     */
    @Override
    public void populateFeed(List result) {
        // A loading live model shows the spinner first. Otherwise the selected person's feature
        // status chooses between the spinner, the remote error and the feed. No selected person
        // counts as UNKNOWN and falls through to the feed.
        if (liveModel.getLoadingStatus() == LiveModel.LoadingStatus.LOADING) {
            adapter.showLoading(true);
        } else {
            IAuthenticationComponentAPI.FeatureLoadStatus status = liveModel.getSelectedPerson() != null ? liveModel.getSelectedPerson().getFeatureLoadStatus() : IAuthenticationComponentAPI.FeatureLoadStatus.UNKNOWN;
            if (status == IAuthenticationComponentAPI.FeatureLoadStatus.LOADING) {
                showLoading();
            } else if (status == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED) {
                showRemoteProxyError(liveModel.getSelectedPerson());
            } else {
                liveModel.setSkipNextLoad(false);
                // The skip-load flag is cleared even before display is ready. setReadyForDisplay
                // populates again later.
                if (!readyForDisplay) {
                    return;
                }
                // A null result keeps the current items but still scrolls to the top.
                if (result != null) {
                    adapter.setFeed(getContext(), result, liveModel.getSelectedPerson());
                }
                scrollToTop();
            }
        }
    }

    /**
     * Sets the viewReadyForDisplay flag. This will cause home page card cells to start
     * appearing. This flag starts as false.
     *
     * @param readyForDisplay the flag.
     */
    @Override
    public void setReadyForDisplay(boolean readyForDisplay) {
        if (this.readyForDisplay == readyForDisplay) {
            return;
        }
        // The flag is kept even before initialize, which then populates the feed. It must be set
        // before the pending offset is applied, or the offset is deferred again.
        this.readyForDisplay = readyForDisplay;
        if (liveModel == null) {
            return;
        }
        if(pendingExpandedOffset > 0) {
            setFullyExpandedOffset(pendingExpandedOffset);
        }
        LiveData result = liveModel.observeFeed(getContext(), userContext);
        if (result != null && result.getValue() != null && ((List) result.getValue()).size() > 0) {
            populateFeed((List) result.getValue());
        }
    }

    /**
     * Overrides and sets up the recyclerViews for the collapsed page.
     *
     * @param layout the passed layout.
     */
    @Override
    protected void setupRecyclerViews(FrameLayout layout) {
        // This runs from the base constructor, before this class's constructor body, so it must
        // not rely on state this class sets.
        recyclerView = layout.findViewById(R.id.wp_home_recycler_view);
        adapter = new BaseFeedAdapter(this, this, this) {
        };
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }
}
