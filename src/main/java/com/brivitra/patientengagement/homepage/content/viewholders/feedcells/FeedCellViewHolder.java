package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.FeedCellCallbacks;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.BaseHomeFeedView;
import com.brivitra.patientengagement.homepage.content.viewholders.BaseFeedCell;
import com.brivitra.patientengagement.homepage.content.views.SideBarLineView;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FastPassFeedItem;

import java.lang.ref.WeakReference;

/**
 * ViewHolder for a individual feed cell that can be used by any feeds.
 */
public class FeedCellViewHolder extends RecyclerView.ViewHolder {
    private FeedCellCallbacks feedModel;
    private SideBarLineView sideBar;
    private FastPassFeedItem.IFeedCellPostResponseListener postResponseListener;

    private IPEPerson person;
    /**
     * Held weakly so this holder does not keep the hosting feed view alive. Once that view is
     * collected, getContentHost returns null.
     */
    private WeakReference contentRef;

    private BaseFeedCell feedActions;

    /**
     * Constructor for FeedCellViewHolder
     * @param itemView The inflated view of the contents of the viewholder.
     * @param feedActions The actions that apply to the cell.
     * @param feedModel The feed model.
     * @param postResponseListener Implemented listener to dynamically update the cell
     * @param contentReference Weak reference to the hosting feed view.
     */
    public FeedCellViewHolder(View itemView, BaseFeedCell feedActions, FeedCellCallbacks feedModel, FastPassFeedItem.IFeedCellPostResponseListener postResponseListener, WeakReference contentReference) {
        super(itemView);
        this.feedActions = feedActions;
        this.feedModel = feedModel;
        this.postResponseListener = postResponseListener;
        // Looked up once. The inflated layout must contain wp_feed_item_side_bar, or bindSideBar
        // fails with a NullPointerException on the null view.
        this.sideBar = itemView.findViewById(R.id.wp_feed_item_side_bar);
        this.contentRef = contentReference;
    }

    /**
     * Get the feed model.
     * @return the feed model.
     */
    public FeedCellCallbacks getFeedModel() {
        return feedModel;
    }

    /**
     * Set the person object.
     * @param person
     */
    public void setPerson(IPEPerson person) {
        this.person = person;
    }

    /**
     * Bind the view holder.
     * @param feed the card item.
     */
    public void dispatchItem(FeedCardType feed) {
        // All binding goes through the feedActions given at construction, so that object must not
        // be null.
        feedActions.bind(feed);
    }

    /**
     * Bind the sidebar element.
     * @param showSideBar Whether to show the sidebar.
     * @param roundedTop Round the top corner.
     * @param roundedBottom Round the bottom corner.
     * @param color the color of the sidebar.
     */
    public void bindSideBar(boolean showSideBar, boolean roundedTop, boolean roundedBottom, int color) {
        // Color and corners are applied even when the bar is hidden, so a later show has current
        // values.
        sideBar.setVisibility(showSideBar ? View.VISIBLE : View.GONE);
        sideBar.setLineColor(color);
        // Checked before the single flags; otherwise a cell rounded at both ends would only get
        // Top.
        if(roundedTop && roundedBottom) {
            sideBar.setRoundedCornerPosition(SideBarLineView.CornerPosition.Both);
        } else if (roundedTop) {
            sideBar.setRoundedCornerPosition(SideBarLineView.CornerPosition.Top);
        } else if (roundedBottom) {
            sideBar.setRoundedCornerPosition(SideBarLineView.CornerPosition.Bottom);
        } else {
            sideBar.setRoundedCornerPosition(SideBarLineView.CornerPosition.None);
        }
    }

    /**
     * Get the post response listener.
     * @return The post response listener.
     */
    public FastPassFeedItem.IFeedCellPostResponseListener getPostResponseListener() {
        return postResponseListener;
    }

    /**
     * Get the feed actions.
     * @return the actions.
     */
    public BaseFeedCell getFeedActions() {
        return feedActions;
    }

    /**
     * Get the attached view.
     * @return the attached view.
     */
    public BaseHomeFeedView getContentHost() {
        // Returns null after the weak reference is cleared, so callers must check before use.
        return (BaseHomeFeedView) contentRef.get();
    }

    /**
     * Get the person.
     * @return Person
     */
    public IPEPerson getPerson() { return this.person; }

}
