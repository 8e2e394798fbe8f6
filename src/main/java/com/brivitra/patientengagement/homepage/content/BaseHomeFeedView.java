package com.brivitra.patientengagement.homepage.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.FeedCellCallbacks;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.viewholders.feedcells.FastPassFeedCell;
import com.brivitra.patientengagement.homepage.content.viewholders.feedcells.FeedCellViewHolder;
import com.brivitra.patientengagement.homepage.content.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.FeedLiveModel;
import com.brivitra.patientengagement.homepage.content.webservice.RespondToOfferResponse;
import com.brivitra.patientengagement.homepage.content.webservice.Subject;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.UpcomingVisitFeedItem;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A base class for HomeFeedView.
 */
public abstract class BaseHomeFeedView extends FrameLayout implements FeedLiveModel.FeedObserver, FastPassFeedItem.IFeedCellPostResponseListener, FeedCellCallbacks {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected FeedAdapter adapter;
    protected FeedLiveModel liveModel;
    /**
     * fullyExpandedOffset minus fullyCollapsedOffset is the scroll distance that
     * getCalculatedCollapseValue maps onto a collapse value from 0 to 1.
     */
    protected int fullyCollapsedOffset = 0;
    protected int fullyExpandedOffset = 0;
    /**
     * Set while a scrollToTop or scrollPastHeader animation runs, so the idle state that ends it
     * does not snap again. A user drag clears it.
     */
    private boolean animating = false;
    /**
     * Set by postItemAction so that the scroll caused by removing an item takes the short path in
     * onScrolled.
     */
    private boolean skipNextScroll = false;
    private ScrollDirection scrollDirection;
    protected UserContext userContext;
    protected boolean readyForDisplay;
    /**
     * Expanded offset received before readyForDisplay. setReadyForDisplay applies it only when it
     * is greater than zero.
     */
    protected int pendingExpandedOffset;
    protected CollapseListener listener;

    /**
     * init runs during construction, so subclass overrides of inflateFeedLayout and
     * setupRecyclerViews run before the subclass constructor body.
     */
    public BaseHomeFeedView(Context context) {
        super(context);
        init();
    }

    /**
     * The order matters: the layout must exist before the recycler view lookup, and the recycler
     * view before the scroll listener.
     */
    private void init() {
        FrameLayout layout = inflateFeedLayout();
        setupRecyclerViews(layout);
        setupScrollListener();
    }

    /**
     * Inflates the feed layout and adds it to this view, filling the parent.
     *
     * @return the inflated feed layout.
     */
    protected FrameLayout inflateFeedLayout() {
        // Inflating with a null root drops the layout's own root layout params, so explicit
        // match-parent params are given when adding it.
        FrameLayout layout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_feed, null);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(layout, params);
        return layout;
    }

    /**
     * Refreshes the feed adapter, if there is one.
     */
    public void refreshFeed() {
        // This does nothing until setupRecyclerViews has created the adapter.
        if (adapter != null) {
            adapter.refresh();
        }
    }

    /**
     * This  method is called to setup the scroll listener that allows the Homepage to expand and collapse.
     */
    protected void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Dragging clears animating, so the idle state after a user's gesture always
                // snaps. The idle state after a programmatic scroll to the top or past the header
                // does not snap again.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        animating = false;
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if (!animating) {
                            snapToEdge(true);
                        }
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // One-shot: the first scroll after postItemAction skips direction tracking, the
                // spacer update and the collapse notification, then clears the flag.
                if (skipNextScroll) {
                    scrollToTopIfNeeded();
                    skipNextScroll = false;
                    return;
                }
                super.onScrolled(recyclerView, dx, dy);
                // Positive dy counts as UP, and zero counts as DOWN.
                scrollDirection = dy > 0 ? ScrollDirection.UP : ScrollDirection.DOWN;
                // update the spacer in a later pass of the main looper
                Handler handler = new Handler(Looper.getMainLooper());
                // Deferring keeps the footer resize out of this scroll callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateSpacer();
                    }
                });
                notifyCollapseValue();
            }

        });
    }

    /**
     * This method is called to show a loading cell with spinner.
     */
    protected void showLoading() {
        // adapter and liveModel must both be set. showRemoteProxyError and
        // HomeFeedView.populateFeed clear the flag set here.
        adapter.showLoading(true);
        liveModel.setSkipNextLoad(true);
    }

    /**
     * Scrolls past the header when the feed is more than half collapsed, otherwise scrolls to the top.
     */
    public void settleScroll() {
        float calculatedOffset = getCalculatedCollapseValue();
        // Example: 0.7 scrolls past the header, while 0.5 or less scrolls to the top. A value of 1
        // leaves the position alone.
        if (calculatedOffset < 1f && calculatedOffset > .5) {
            scrollPastHeader();
        } else if (calculatedOffset <= .5) {
            scrollToTop();
        }

    }

    /**
     * Calculates the collapse value and passes it to the collapse listener.
     */
    public void notifyCollapseValue() {
        // Before initialize sets a listener, nothing is reported.
        if (listener != null) {
            listener.onCollapseChanged(getCalculatedCollapseValue());
        }
    }

    /**
     * Launches the deep link when a user interacts with the feed.
     *
     * @param context    the context.
     * @param person     the person who the deep link belongs to.
     * @param deepLink   the deep link.
     * @param remoteOrgId the remote organization ID.
     */
    @Override
    public void launchDeepLink(Context context, IPEPerson person, String deepLink, String remoteOrgId) {
        // Without a listener the deep link is dropped.
        if (listener != null) {
            listener.launchDeepLink(context, person, deepLink, remoteOrgId);
        }
    }

    /**
     * Get the viewModel for this Homepage instance
     *
     * @return the viewmodel for this Homepage instance.
     */
    public FeedLiveModel getLiveModel() {
        return liveModel;
    }

    /**
     * Gets whether this view is ready to display feed items or not.
     * @return whether this view is ready to display feed items or not
     */
    public boolean getReadyForDisplay() {
        return readyForDisplay;
    }

    /**
     * Gets the RecyclerView for the feed
     *
     * @return The RecyclerView
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /** Handles a FastPassFeedItem response
     * @param response RespondToOfferResponse object
     * @param feedItem FastPassFeedItem object
     */
    @Override
    public void handlePostResponse(Object response, final FeedCardType feedItem) {
        // Responses of any other type, or for other card types, are ignored.
        if (feedItem instanceof FastPassFeedItem && response instanceof RespondToOfferResponse) {
            handleOfferResponse((FastPassFeedItem) feedItem, (RespondToOfferResponse) response);
        }
    }

    /** Handles a FastPassFeedItem failure
     * @param feedItem FastPassFeedItem object
     */
    @Override
    public void handlePostFailure(final FeedCardType feedItem) {
        if (feedItem instanceof FastPassFeedItem) {
            // A duration of 1 equals Toast.LENGTH_LONG.
            ToastUtil.makeText(getContext(), R.string.wp_home_feed_unspecified_error, Toast.LENGTH_LONG).show();
            // This is -1 when the item is no longer in the adapter, and then the change
            // notification below is skipped.
            final int feedCellIndex = adapter.indexOfFeedItem(feedItem);
            final View cell = layoutManager.findViewByPosition(feedCellIndex);
            if (cell != null) {
                ViewGroup content = cell.findViewById(R.id.wp_feed_item_content);
                if (content != null && content.getChildCount() > 0) {
                    View child = content.getChildAt(0);
                    if (child instanceof FastPassFeedCell) {
                        ((FastPassFeedCell) child).hideLoading();
                    }
                }
            }
            if (feedCellIndex != -1) {
                adapter.notifyItemChanged(feedCellIndex);
            }
        }
    }

    /** Handles a FastPassFeedItem response from the webservice
     * @param feedItem FastPassFeedItem object
     * @param response RespondToOfferResponse object
     */
    private void handleOfferResponse(FastPassFeedItem feedItem, RespondToOfferResponse response) {
        // A response for an item that is no longer in the adapter is ignored entirely, including
        // its toast.
        if (adapter.indexOfFeedItem(feedItem) != -1){
            if (response.getResponseStatus() == RespondToOfferResponse.ResponseStatus.SUCCESS) {
                // A successful decline removes the card. A successful accept shows the card again
                // and refreshes its cell.
                if (response.getRequestType() == FastPassFeedItem.RequestType.DECLINE) {
                    liveModel.removeFeedItem(feedItem, null);
                }
                else if (response.getRequestType() == FastPassFeedItem.RequestType.ACCEPT) {
                    feedItem.setHidden(false);
                    final int feedCellIndex = adapter.indexOfFeedItem(feedItem);
                    if (feedCellIndex != -1) {
                        adapter.notifyItemChanged(feedCellIndex);
                    }
                    if (response.getResponseStatus() == RespondToOfferResponse.ResponseStatus.SUCCESS && !StringUtils.isNullOrEmpty(feedItem.getExistingAppointmentCsn())) {
                        // if there was an existing appointment, find the upcoming visit with its CSN and remove it
                        LiveData subjectData = liveModel.observeFeed(getContext(), userContext);
                        // Only the first upcoming visit whose CSN matches is removed, because both
                        // loops stop at it.
                        FeedItem visitToRemove = null;
                        if (subjectData.getValue() != null) {
                            for (Subject subject : (List<Subject>) subjectData.getValue()) {
                                for (FeedItem item : (List<FeedItem>) subject.getFeedItems()) {
                                    if (item instanceof UpcomingVisitFeedItem) {
                                        UpcomingVisitFeedItem currentVisit = (UpcomingVisitFeedItem) item;
                                        // A visit with a null CSN never matches.
                                        if (currentVisit.getCsn() != null && currentVisit.getCsn().equals(feedItem.getExistingAppointmentCsn())) {
                                            visitToRemove = item;
                                            break;
                                        }
                                    }
                                }
                                // This stops the outer loop once the inner loop has found the
                                // visit.
                                if (visitToRemove != null) {
                                    break;
                                }
                            }
                        }
                        if (visitToRemove != null) {
                            liveModel.removeFeedItem(visitToRemove, null);
                        }
                    }
                }
            }
            else if (feedItem.getOfferStatus() == FastPassFeedItem.OfferStatus.ACTIVE) {
                feedItem.setHidden(false);
                final int feedCellIndex = adapter.indexOfFeedItem(feedItem);
                if (feedCellIndex != -1) {
                    adapter.notifyItemChanged(feedCellIndex);
                }
            }
            else {
                // Any other unsuccessful response reloads, which DefaultHomeListener maps to
                // opening the home page.
                openMenuAction(getContext(), null, new FeedActionButtonsControl.ReloadMenuItem());
            }
            // Server text is shown whenever it is present, whatever the status. The generic error
            // appears only for a status other than SUCCESS or FAILURE with no text, so a FAILURE
            // without text shows no toast.
            if (!StringUtils.isNullOrEmpty(response.getStatusDisplayText())) {
                ToastUtil.makeText(getContext(), response.getStatusDisplayText(), Toast.LENGTH_LONG).show();
            } else if (response.getResponseStatus() != RespondToOfferResponse.ResponseStatus.FAILURE && response.getResponseStatus() != RespondToOfferResponse.ResponseStatus.SUCCESS) {
                ToastUtil.makeText(getContext(), R.string.wp_home_feed_unspecified_error, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Initializes/configures components and values using a resource context and a base interface.
     * This is an abstract method so its implementation depends greatly on the classes inheriting it.
     *
     * @param owner               The lifecycleOwner for observing events.
     * @param userContext         The app's user's context.
     * @param collapsedOffset     The collapsed offset.
     * @param expandedOffset      The expanded offset.
     * @param viewModel           The view model.
     * @param collapseListener    The collapse listener.
     */
    public abstract void initialize(LifecycleOwner owner,
                                    UserContext userContext,
                                    int collapsedOffset,
                                    int expandedOffset,
                                    FeedLiveModel viewModel,
                                    CollapseListener collapseListener);

    /**
     * Removes the feed item through the live model and skips the next scroll handling.
     *
     * @param feedItem the feed item to be acted on.
     * @param postItemActionCompletionAction the action to take once the item action has completed.
     */
    public void postItemAction(FeedItem feedItem, String postItemActionCompletionAction) {
        // The flag is set before removal so that the scroll the removal causes takes the skip path
        // in onScrolled.
        skipNextScroll = true;
        liveModel.removeFeedItem(feedItem, postItemActionCompletionAction);
    }

    /**
     * Populates the feed given a list of subjects.
     *
     * @param result A list of subject objects.
     */
    public abstract void populateFeed(List<Subject> result);

    @Override
    public void openMenuAction(Context context, IPEPerson person, MenuFeature menuFeature) {
        if (listener != null) {
            listener.openMenuAction(context, person, menuFeature);
        }
    }

    /**
     * Sets the fully collapsed offset to the reference offset.
     *
     * @param offset the reference offset.
     */
    public void setFullyCollapsedOffset(int offset) {
        fullyCollapsedOffset = offset;
    }

    /**
     * Sets the fully expanded offset to the reference offset.
     *
     * @param offset the reference offset.
     */
    public void setFullyExpandedOffset(int offset) {
        // Before display the value is only remembered. A pending value of 0 is never applied
        // later.
        if (!readyForDisplay) {
            pendingExpandedOffset = offset;
            return;
        }
        // An unchanged offset causes no spacer update and no snap.
        if (fullyExpandedOffset == offset) {
            return;
        }
        // Without an adapter the new offset is not stored at all.
        if (adapter != null) {
            // A growing expanded offset counts as DOWN, so snapToEdge needs a collapse value above
            // 0.8 to take its "1" branch. A shrinking offset needs only a value above 0.2.
            ScrollDirection direction = offset > fullyExpandedOffset ? ScrollDirection.DOWN : ScrollDirection.UP;

            // The field is updated before snapToEdge, which reads the new delta through
            // getOffsetDelta.
            fullyExpandedOffset = offset;
            adapter.setSpacerHeights(fullyExpandedOffset, fullyCollapsedOffset);
            scrollDirection = direction;
            snapToEdge(false);
        }
    }

    /**
     * Sets the viewReadyForDisplay flag. This will cause home page card cells to start
     * appearing. This flag starts as false.
     *
     * @param readyForDisplay the flag.
     */
    public void setReadyForDisplay(boolean readyForDisplay) {
        // Repeated calls with the same value do nothing.
        if (this.readyForDisplay == readyForDisplay) {
            return;
        }
        // The flag is kept even before initialize has set liveModel, and is set before the
        // pending offset is applied; otherwise setFullyExpandedOffset would store the offset as
        // pending again.
        this.readyForDisplay = readyForDisplay;
        if (liveModel == null) {
            return;
        }
        if(pendingExpandedOffset > 0) {
            setFullyExpandedOffset(pendingExpandedOffset);
        }
        LiveData result = liveModel.observeFeed(getContext(), userContext);
        // Only a non-empty current value is populated here. An empty or absent value populates
        // nothing.
        if (result != null && result.getValue() != null && ((List) result.getValue()).size() > 0) {
            populateFeed((List) result.getValue());
        }
    }

    /**
     * Sets up the recyclerViews for the collapsed page.
     */
    protected void setupRecyclerViews(FrameLayout layout) {
        recyclerView = layout.findViewById(R.id.wp_home_recycler_view);
        adapter = new FeedAdapter(this, this, this) {
        };
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * A listener that is told about changes of the collapse value of the feed.
     */
    public interface CollapseListener extends FeedCellCallbacks {
        /**
         * Called when the scroll position of the recycler view changes.
         *
         * @param calculatedOffset The current scroll offset, 0-1
         */
        void onCollapseChanged(float calculatedOffset);

        /**
         * Announces the collapse of the feed to accessibility users.
         *
         * @param baseFeedView The feed to announce through.
         */
        void announceCollapse(BaseHomeFeedView baseFeedView);
    }

    /**
     * Shows an error card for a remote proxy.
     *
     * @param remotePerson the remote PE person to display.
     */
    protected void showRemoteProxyError(IPEPerson remotePerson) {
        // remotePerson must be non-null, since its nickname fills the error title. This also
        // clears the skip-load flag that showLoading sets.
        adapter.showError(getResources().getString(R.string.wp_home_remote_proxies_feature_error_card_title, remotePerson.getNickname()));
        liveModel.setSkipNextLoad(false);
    }

    /**
     * Default collapse listener that launches deep links and opens the home page.
     */
    public static class DefaultHomeListener implements CollapseListener {
        /**
         * Opens the home page.
         *
         * @param context the context.
         */
        private void openHomePage(Context context) {
            ComponentAPIProvider sharedAPI = ComponentAPIProvider.getSharedInstance();

            IHomePageComponentAPI homePageApi = (IHomePageComponentAPI) sharedAPI.getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            // Without a registered home page API, nothing happens.
            if (homePageApi != null) {
                homePageApi.invalidateHomePageFeed(context);
            }
        }

        @Override
        public void launchDeepLink(Context context, IPEPerson selectedPerson, String deepLink, String remoteOrgId) {
            ComponentAPIProvider sharedAPI = ComponentAPIProvider.getSharedInstance();
            IDeepLinkComponentAPI deepLinkApi = (IDeepLinkComponentAPI) sharedAPI.getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            // With no selected person or no deep-link API, nothing is launched.
            if (selectedPerson != null && deepLinkApi != null) {
                Map<DeepLinkParam, String> params = new HashMap<>();
                params.put(DeepLinkParam.WprId, selectedPerson.getIdentifier());

                // RemoteOrgId is sent only when it is non-empty.
                if (!StringUtils.isNullOrEmpty(remoteOrgId)) {
                    params.put(DeepLinkParam.RemoteOrgId, remoteOrgId);
                }

                Set<DeepLinkOption> options = new HashSet<>();
                options.add(DeepLinkOption.SwitchPersonContext);

                // The app review link waits for the user to accept a warning dialog. Every other
                // link launches at once.
                if (StringUtils.areEqual(deepLink, DeepLinkFeatureIdentifier.MOBILE_APP_REVIEW.getFeatureString(), Boolean.TRUE)) {
                    IApplicationComponentAPI appApi = (IApplicationComponentAPI) sharedAPI.getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                    // Without the application API, the app review link is not launched at all.
                    if (appApi == null) { return; }
                    String warningMessage = context.getResources().getString(R.string.wp_app_review_warning_message_p1, context.getResources().getString(R.string.wp_app_review_android_store_name)) + "\n\n"
                            + context.getResources().getString(R.string.wp_app_review_warning_message_p2, appApi.getAppDisplayName(context)) + "\n\n"
                            + context.getResources().getString(R.string.wp_app_review_warning_message_p3);
                    AlertUtil.AlertDialogFragment warningDialog = AlertUtil.makeAlert(context, null, context.getResources().getString(R.string.wp_core_generic_warning), warningMessage, false);
                    warningDialog.setOkButton(context, (dialog, which) -> {
                        deepLinkApi.handleDeepLink(context, deepLink, params, options);
                    });
                    // The context must be an AppCompatActivity here, or the cast throws.
                    warningDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), null);
                }else {
                    deepLinkApi.handleDeepLink(context, deepLink, params, options);
                }
            }
        }

        @Override
        public void onCollapseChanged(float calculatedOffset) {}

        @Override
        public void announceCollapse(BaseHomeFeedView baseFeedView) {
            baseFeedView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }

        @Override
        public void openMenuAction(Context context, IPEPerson person, MenuFeature menuFeature) {
            // Reload items reopen the home page. Every other feature is launched as a deep link
            // with no remote org ID. menuFeature must be non-null.
            if (menuFeature instanceof FeedActionButtonsControl.ReloadMenuItem) {
                openHomePage(context);
            } else {
                launchDeepLink(context, person,  menuFeature.getLaunchUri(),  null);
            }
        }
    }

    /**
     * This is 0 when the two offsets are equal, and then the collapse value stays 0 while e2() is
     * 0.
     */
    private int getOffsetDelta() {
        return fullyExpandedOffset - fullyCollapsedOffset;
    }

    private float getCalculatedCollapseValue() {
        // Example: an expanded offset of 600 and a collapsed offset of 200 give a delta of 400. A
        // scroll offset of 100 yields 0.25, and 500 clamps to 1. When e2() is not 0, the value is
        // always 1.
        if (layoutManager.findFirstVisibleItemPosition() == 0) {
            float progress = 0f;
            if (getOffsetDelta() != 0) {
                progress = recyclerView.computeVerticalScrollOffset() / (float) getOffsetDelta();
            }
            // The value is clamped to 0..1, the range documented for onCollapseChanged.
            if (progress < 0f) {
                progress = 0;
            } else if (progress > 1f) {
                progress = 1;
            }
            return progress;
        }
        return 1f;
    }

    // region snapToEdge

    private void snapToEdge(boolean animate) {
        float calculatedOffset = getCalculatedCollapseValue();
        // A value of 1 never snaps.
        if (calculatedOffset < 1) {
            // The "1" branch is taken above 0.2 when scrolling UP or above 0.8 when scrolling
            // DOWN; otherwise the "0" branch is taken. Example: 0.5 takes "1" when scrolling UP
            // and "0" when scrolling DOWN.
            if ((scrollDirection == ScrollDirection.UP && calculatedOffset > .2f) ||
                    (scrollDirection == ScrollDirection.DOWN && calculatedOffset > .8f)) {
                if (animate) {
                    RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(getContext()) {
                        @Override
                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                            // The per-pixel value is time per pixel, so doubling it makes these
                            // snaps half the default speed.
                            return super.calculateSpeedPerPixel(displayMetrics) * 2f;
                        }

                        @Override
                        protected int getVerticalSnapPreference() {
                            return -1;
                        }
                    };

                    scroller.setTargetPosition(1);
                    layoutManager.startSmoothScroll(scroller);
                } else {
                    layoutManager.scrollToPosition(1);
                }
            } else {
                if (animate) {
                    RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(getContext()) {
                        @Override
                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                            return super.calculateSpeedPerPixel(displayMetrics) * 2f;
                        }

                        @Override
                        protected int getVerticalSnapPreference() {
                            return -1;
                        }
                    };

                    scroller.setTargetPosition(0);
                    layoutManager.startSmoothScroll(scroller);
                } else {
                    layoutManager.scrollToPosition(0);
                }
            }
        }
    }

    // endregion

    // region updateSpacer
    private void updateSpacer() {
        // Example: a view height of 2000, a collapsed offset of 200 and two action rows of 150
        // give a footer of 1500. The footer is nonzero only when firstVisible is 0 or 1 and
        // lastVisible is within the last two items.
        int viewHeight = getMeasuredHeight();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();

        int otherCellHeights = 0;
        if (firstVisible == 0 || firstVisible == 1) {
            int adapterItemCount = adapter.getItemCount();
            if (lastVisible >= (adapterItemCount - 2)) {
                // Indexes 2 through count-2 skip the two leading spacers and the trailing footer
                // that BaseFeedAdapter.setFeed places. Cells with no holder or no actions add
                // nothing.
                for (int i = 2; i < adapter.getItemCount() - 1; i++) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        if (holder instanceof FeedCellViewHolder) {
                            FeedCellViewHolder cell = (FeedCellViewHolder) holder;
                            if (cell.getFeedActions() != null) {
                                otherCellHeights += cell.getFeedActions().getMeasuredHeight();
                            }
                        }
                    }
                }
                int spacerHeight = viewHeight - fullyCollapsedOffset - otherCellHeights;
                adapter.updateFooterHeight(spacerHeight, recyclerView);
            } else {
                adapter.updateFooterHeight(0, recyclerView);
            }
        } else {
            adapter.updateFooterHeight(0, recyclerView);
        }
    }
    // endregion

    // region scrollToTop
    public void scrollToTop() {
        RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return -1;
            }
        };
        scroller.setTargetPosition(0);
        // This is set so that the idle state at the end of this scroll does not snap again.
        animating = true;
        layoutManager.startSmoothScroll(scroller);

    }

    public void scrollToTopIfNeeded() {
        float calculatedOffset = getCalculatedCollapseValue();
        // At full collapse the list stays put.
        if (calculatedOffset < 1) {
            scrollToTop();
        }
    }
    // endregion

    public void scrollPastHeader() {
        float calculatedOffset = getCalculatedCollapseValue();
        if (calculatedOffset < 1.0f) {
            RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(getContext()) {
                @Override
                protected int getVerticalSnapPreference() {
                    return -1;
                }
            };
            scroller.setTargetPosition(1);
            animating = true;
            // The footer is enlarged before the scroll starts. The next updateSpacer pass
            // recomputes it.
            adapter.updateFooterHeight((int) UiUtil.dpToPx(getContext(), 3000), recyclerView);
            layoutManager.startSmoothScroll(scroller);
        }
    }

    /**
     * UP corresponds to a positive dy in onScrolled, and DOWN to zero or negative.
     */
    private enum ScrollDirection {
        UP,
        DOWN
    }
}
