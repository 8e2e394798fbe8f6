package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView that asks for more rows when the user scrolls to its end ("load more"), and that
 * passes its scroll events to any number of listeners.
 */
public class GrowableListView extends ListView {

    /** Loads the next page of rows (one at a time); setLoadingComplete() is called after the last page. */
    public interface LoadMoreListener {
        void onLoadMore();
    }

    private final List<AbsListView.OnScrollListener> scrollListeners = new ArrayList<>();
    private LoadMoreListener loadMoreListener;
    private boolean loadingComplete;

    public GrowableListView(Context context) {
        super(context);
        init();
    }

    public GrowableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GrowableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for (AbsListView.OnScrollListener listener : scrollListeners) {
                    listener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!loadingComplete && loadMoreListener != null && totalItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadMoreListener.onLoadMore();
                }
                for (AbsListView.OnScrollListener listener : scrollListeners) {
                    listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    public void addOnScrollListener(AbsListView.OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        scrollListeners.clear();
        if (listener != null) {
            scrollListeners.add(listener);
        }
    }

    public void setLoadMoreHandler(LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /** The last page has arrived: scrolling to the end loads no more. */
    public void setLoadingComplete() {
        loadingComplete = true;
    }
}
