/*
 * Interface whose implementers supply a next-page request, their MyChartActivity, a pre-growth
 * notice and an AtomicBoolean loading flag.
 */
package epic.mychart.custominterfaces;

import epic.mychart.customactivities.MyChartActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public interface GrowableListActivity
{
	public void getNextPage();
	public MyChartActivity getActivity();
	public void aboutToGrow();
	public AtomicBoolean getLoading();
}
