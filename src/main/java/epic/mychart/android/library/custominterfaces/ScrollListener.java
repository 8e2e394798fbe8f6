package epic.mychart.android.library.custominterfaces;

/** Listener of a scroll view's scroll position changes. */
public interface ScrollListener {
    void onScrollChanged(int l, int t, int oldl, int oldt);
}
