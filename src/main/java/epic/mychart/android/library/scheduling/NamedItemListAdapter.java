/*
 * Shows each Nameable item's name in a list row: since getHolder is not overridden and returns
 * null, ListItemAdapter.getView passes every row to setView.
 */
package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.Nameable;

import java.util.List;

/**
 * Basic adapter to show an item which has a Name.
 *
 */
public class NamedItemListAdapter<T extends Nameable> extends ListItemAdapter<T> {

  public NamedItemListAdapter(Context context, List<T> items) {
    this(context, R.layout.singlechoicelistitem, items);
  }
  
  public NamedItemListAdapter(Context context, int layout, List<T> items) {
    super(context, layout, items);
  }
  
  /**
   * The root view of the layout must be a CheckedTextView, so a layout given to the second
   * constructor with another root type fails here with a ClassCastException.
   */
  @Override
  protected void setView(int position, T item, View view) {
    //Assumes simple list view layout
    CheckedTextView itemView = (CheckedTextView)view;
    String name = item.getName();
    itemView.setText(name);
  }

}
