package epic.mychart.android.library.loading.listeners;

/**
 * A screen whose content loads in steps: asked to load more when the list reaches its end, and
 * told when its data has changed.
 */
public interface LoadListener {
    void onLoadMore();

    void onDataChanged();
}
