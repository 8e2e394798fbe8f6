package epic.mychart.customadapters;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

import epic.mychart.android.R;
import epic.mychart.custominterfaces.NamedItem;

import java.util.List;

/**
 * Basic adapter to show an item which has a Name.
 *
 */
public class NamedItemListAdapter<T extends NamedItem> extends ListItemAdapter<T> {

  public NamedItemListAdapter(Context context, List<T> items) {
    // Defaults to the single-choice row layout.
    this(context, R.layout.singlechoicelistitem, items);
  }
  
  public NamedItemListAdapter(Context context, int layout, List<T> items) {
    super(context, layout, items);
  }
  
  @Override
  protected void setView(int position, T item, View view) {
    //Assumes simple list view layout
    CheckedTextView itemView = (CheckedTextView)view;
    String name = item.getName();
    itemView.setText(name);
  }

}
