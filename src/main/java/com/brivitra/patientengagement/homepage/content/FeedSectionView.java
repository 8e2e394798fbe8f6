/*
 * Shows the home feed in a RecyclerView and keeps it in step with a FeedLiveModel. initialize
 * stores the offsets, user context and collapse listener, passes them to the adapter and starts
 * observing the feed, so each new value reaches populateFeed through onChanged. populateFeed waits
 * while the model or the selected person is loading or has failed, and hands data to the adapter
 * only after setReadyForDisplay(true). initialize calls the adapter, so the adapter that
 * setupRecyclerViews builds must already exist.
 */
package com.brivitra.patientengagement.homepage.content;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.webservice.FeedLiveModel;
import com.brivitra.patientengagement.homepage.content.webservice.Subject;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FeedItem;

import java.util.List;

public class FeedSectionView extends BaseHomeFeedView {

    public FeedSectionView(Context context) {
        super(context);
    }

    @Override
    public void setReadyForDisplay(boolean readyForDisplay) {
        // Only a change of state does any work. Before initialize there is no live model, so only
        // the flag is kept, for initialize to use.
        if(this.readyForDisplay != readyForDisplay) {
            this.readyForDisplay = readyForDisplay;
            if (liveModel == null) {
                return;
            }

            // A positive pending offset is applied on either change of state; zero or less counts
            // as none pending.
            if(pendingExpandedOffset > 0) {
                setFullyExpandedOffset(pendingExpandedOffset);
            }

            // populateFeed returns early while not ready, so a value delivered before now would
            // stay undrawn until the next change. A missing or empty value is not pushed through.
            LiveData<List<Subject>> feed = liveModel.observeFeed(getContext(), userContext);
            if(feed != null) {
                if (feed.getValue() != null && feed.getValue().size() > 0) {
                    populateFeed(feed.getValue());
                }
            }
        }
    }

    @Override
    public boolean getReadyForDisplay() {
        return readyForDisplay;
    }

    @Override
    public void onFeedChanged(Object subjects, Object feedItem) {
        // The parameters are typed Object, so anything other than a List<Subject> and a FeedItem
        // fails with a ClassCastException on this cast.
        removeFeedItem((List<Subject>) subjects, (FeedItem) feedItem);
    }

    @Override
    public void initialize(LifecycleOwner lifecycleOwner, final UserContext userContext, int collapsedOffset, int expandedOffset, FeedLiveModel liveModel, CollapseListener listener) {
        fullyCollapsedOffset = collapsedOffset;
        fullyExpandedOffset = expandedOffset;

        adapter.setSpacerHeights(fullyExpandedOffset, fullyCollapsedOffset);

        this.userContext = userContext;
        this.listener = listener;

        adapter.setUserContext(this.userContext);
        adapter.setFragment(this);
        adapter.setPostResponseListener(this);

        this.liveModel = liveModel;

        LiveData<List<Subject>> data = this.liveModel.observeFeed(getContext(), this.userContext);
        // A non-empty value already held is drawn at once. An empty list waits for later changes,
        // which arrive through onChanged.
        data.observe(lifecycleOwner, this);

        if (data.getValue() != null && data.getValue().size() > 0) {
            populateFeed(data.getValue());
        }
    }

    @Override
    public void onChanged(Object feed) {
        populateFeed((List<Subject>) feed);
    }

    @Override
    public void populateFeed(List<Subject> feed) {
        // The checks run in order. The model's own loading state shows the adapter's loading row.
        // After that, the selected person's feature status shows the view's loading state or the
        // remote proxy error. With no selected person, each ternary compares UNKNOWN with LOADING
        // or FAILED, which is false, so drawing goes on.
        if (liveModel.getLoadingStatus() == LiveModel.LoadingStatus.LOADING) {
            adapter.showLoading(true);
            return;
        } else if (liveModel.getSelectedPerson() != null ? liveModel.getSelectedPerson().getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.LOADING : IAuthenticationComponentAPI.FeatureLoadStatus.UNKNOWN == IAuthenticationComponentAPI.FeatureLoadStatus.LOADING) {
            showLoading();
            return;
        } else if (liveModel.getSelectedPerson() != null ? liveModel.getSelectedPerson().getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED : IAuthenticationComponentAPI.FeatureLoadStatus.UNKNOWN == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED) {
            showRemoteProxyError(liveModel.getSelectedPerson());
            return;
        }
        // The skip flag is cleared as soon as the loading checks pass, even when not ready;
        // setReadyForDisplay later re-reads the value from the model. A null feed leaves the rows
        // unchanged but still scrolls to the top.
        liveModel.setSkipNextLoad(false);
        if (!readyForDisplay) {
            return;
        }
        if (feed != null) {
            adapter.setFeed(getContext(), feed, liveModel.getSelectedPerson());
        }
        scrollToTop();
    }

    @Override
    protected void setupRecyclerViews(FrameLayout root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.wp_home_recycler_view);

        // HomeFeedAdapter is abstract, so an empty anonymous subclass is created
        adapter = new HomeFeedAdapter(this, this, this) {
        };
        layoutManager = new LinearLayoutManager(this.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    public void removeFeedItem(List<Subject> subjects, FeedItem feedItem) {
        // Scrolling and the announcement happen only when the adapter removed a row and
        // accessibility is on. listener is the one stored by initialize.
        if (adapter.removeFeedItem(subjects, feedItem) && AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            scrollToTop();
            listener.announceCollapse(this);
        }
    }
}
