package com.brivitra.patientengagement.homepage.content.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brivitra.patientengagement.homepage.content.viewholders.feedcells.FeedCellViewHolder;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;

import java.lang.ref.WeakReference;

/**
 * Base for feed cells. View lookup is deferred to the first bind, and the cell keeps a non-owning
 * link back to its view holder.
 */
public abstract class BaseFeedCell extends FrameLayout {
    private boolean initialized = false;
    /**
     * Weak so the cell doesn't keep its view holder alive. Even after a set, get() can return null
     * once the holder is collected.
     */
    private WeakReference containerViewHolderRef;

    public BaseFeedCell(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public BaseFeedCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param item the feed item to bind to the cell
     */
    public void bind(FeedCardType item) {
        // initViews runs once, on the first bind. Subclass bind overrides must call super.bind
        // before using their view fields.
        if (!initialized){
            initialized = true;
            initViews();
        }
    }

    /**
     * Attaches views declared in layout to helper objects
     */
    public abstract void initViews();

    /**
     *
     * @return a reference to the view holder which contains the feed cell. null if no reference has been assigned
     */
    public FeedCellViewHolder getContainerViewHolder() {
        if (containerViewHolderRef == null) {
            return null;
        } else {
            return (FeedCellViewHolder)containerViewHolderRef.get();
        }
    }

    /**
     * Sets a weak reference to the view holder which contains the feed cell
     */
    public void setContainerViewHolder(FeedCellViewHolder containerViewHolder) {
        this.containerViewHolderRef = new WeakReference(containerViewHolder);
    }
}
