package epic.mychart.utilities;

import android.widget.AbsListView;

import epic.mychart.custominterfaces.GrowableListActivity;
import epic.mychart.customviews.GrowableListView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A class that instantiates a scroll listener for use in growable lists.  When growable lists are used in the app, this is instantiated as the implementation of the onScrollListener interface
 * in order to determine when the list has been scrolled to the bottom and more items should be retrieved from the server.
 *
 */

public class GrowableListener implements AbsListView.OnScrollListener {

	private final GrowableListActivity activity;
	
	public GrowableListener(GrowableListActivity activity) {
		this.activity = activity;
	}

	//This is called anytime the underlying growablelistview's scroll position changes. This includes anytime the list is laying out children,
	//even if the data hasn't changed.
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		//If not scrolled to the bottom, this event does not interest us.
		final AtomicBoolean isLoading = activity.getLoading();
		GrowableListView v = (GrowableListView)view;
		// The total check keeps an empty list (0 + 0 == 0) from requesting a page. compareAndSet
		// lets only one of the repeated onScroll calls made during layout start a load. Nothing
		// here resets the flag, so no further page is requested until it is false again.
		if (!v.isDone() && firstVisibleItem+visibleItemCount == totalItemCount && totalItemCount > 0
				&& isLoading.compareAndSet(false, true)){
			activity.aboutToGrow();
			activity.getNextPage();
		}
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

}
