package epic.mychart.android.library.utilities;

import epic.mychart.android.library.custominterfaces.PagingListener;
import epic.mychart.android.library.customviews.GrowableListView;
import epic.mychart.android.library.loading.listeners.LoadListener;

/**
 * Loads the next page of a paged list when its list view reaches the end, one page at a time: the
 * listener's loading flag is set here and cleared by the page's response.
 */
public class LoadMoreHandler<T extends LoadListener & PagingListener> implements GrowableListView.LoadMoreListener {

    private final T listener;

    public LoadMoreHandler(T listener) {
        this.listener = listener;
    }

    @Override
    public void onLoadMore() {
        if (listener.getLoadingFlag().compareAndSet(false, true)) {
            listener.onLoadMore();
        }
    }
}
