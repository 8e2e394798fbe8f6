package epic.mychart.customadapters;

import android.content.Context;

import java.util.List;

/**
 * Extension of the ListItemAdapter with the ability to get a next page if it exists.
 * You can implement the getNextPage method if you can download the next page from the server.
 *
 */
public abstract class GrowableList<T> extends ListItemAdapter<T> {

  //Constructor
  public GrowableList(Context context, List<T> items) {
    // The same list is shared with ListItemAdapter, so items appended later are what getView
    // reads.
    super(context, items);
  }

  /**
   * Get the next page of data, if it exists.
   * @return  If a new page was gotten.
   */
  protected abstract boolean getNextPage();
}
