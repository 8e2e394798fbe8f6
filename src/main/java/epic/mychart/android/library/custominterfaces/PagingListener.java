package epic.mychart.android.library.custominterfaces;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A paged list screen: it loads the next page when asked, and its loading flag stays set while a
 * page is loading so that no second load starts.
 */
public interface PagingListener {
    AtomicBoolean getLoadingFlag();

    void loadAppointments();
}
