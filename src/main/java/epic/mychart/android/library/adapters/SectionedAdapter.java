package epic.mychart.android.library.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import epic.mychart.android.library.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * List adapter class that is used for displaying multiple lists in separate sections
 *
 */
public class SectionedAdapter extends BaseAdapter {
  /**
   * Keyed by header title. Insertion order sets the section order and must match the order of
   * entries in headers, because getView uses the section index into headers.
   */
  private final Map<String, BaseAdapter> items;
  private final ArrayAdapter<String> headers;
  private final boolean sameType;
  
  public SectionedAdapter(Context context, boolean sameType) {
    super();
    headers = new ArrayAdapter<String>(context, R.layout.sectionheader);
    items = new LinkedHashMap<String, BaseAdapter>(2);
    this.sameType = sameType;
  }
  
  public SectionedAdapter(Context context) {
    this(context, true);
  }
  
  public void addList(String headerTitle, BaseAdapter adapter) {
    items.put(headerTitle, adapter);
    headers.add(headerTitle);
  }
  
  @Override
  public int getCount() {
    // Each section adds one header row. Sections of 3 and 0 items give 6 rows.
    int count = 0;
    for (BaseAdapter adapter : items.values()) {
      // number of items in this section, plus one for the header
      count += 1 + adapter.getCount();
    }
    
    return count;
  }
  
  @Override
  public Object getItem(int position) {
    // Stays null for a position past the last row.
    Object result = null;
    for (String section : items.keySet()) {
      if (position == 0) {
        // must be the header
        result = section;
        break;
      }
      
      // retrieve the adapter for the given section
      BaseAdapter adapter = items.get(section);
      int size = adapter.getCount() + 1;
      
      if (position < size) {
        // get the position - 1 of the data from the adapter (sinc we already checked for the header)
        result = adapter.getItem(position - 1);
        break;
      }
      
      // otherwise, go to the next adapter
      position -= size;
    }
    
    return result;
  }
  
  @Override
  public long getItemId(int position) {
    // the position is used as the ID, since headers have no unique ID
    return position;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View result = null;
    int section = 0;
    
    for (BaseAdapter adapter : items.values()) {
      if (position == 0) {
        // header
        result = headers.getView(section, convertView, parent);
        break;
      }
      
      int size = adapter.getCount() + 1;
      if (position < size) {
        // regular item
        result = adapter.getView(position - 1, convertView, parent);
        break;
      }

      position -= size;
      // go to next section
      ++section;
    }
    
    return result;
  }
  
  @Override
  public boolean areAllItemsEnabled() {
    // we have headers
    return false;
  }
  
  @Override
  public int getItemViewType(int position) {
    // Stays -1 for a position past the last row.
    int result = -1;
    
    // header type is 0, start section types at 1
    int type = 1;
    
    for (BaseAdapter adapter : items.values()) {
      if (position == 0) {
        // header type
        result = 0;
        break;
      }
      
      int size = adapter.getCount() + 1;
      if (position < size) {
        // if they are all the same type, just return 1. otherwise, get the item view type of the adapter
        result = (sameType) ? 1 : (type + adapter.getItemViewType(position - 1));
        break;
      }

      // otherwise, move to the next section
      position -= size;
      type += adapter.getViewTypeCount();
    }
    
    return result;
  }
  
  @Override
  public int getViewTypeCount() {
    // if they're all the same, then only headers + this adapter's views
    if (sameType) {
      // Assumes every section's rows share one view type, so recycled views can pass between
      // sections.
      return 2;
    }
    
    // header type plus all adapters' types
    int type = 1; 
    for (BaseAdapter adapter : items.values()) {
      type += adapter.getViewTypeCount();
    }
    
    return type;
  }
  
  @Override
  public boolean hasStableIds() {
    // IDs are positions, which shift when any section changes.
    return false;
  }
  
  @Override
  public boolean isEmpty() {
    // Empty only when there are no sections. A section with zero items still shows its header.
    return headers.isEmpty();
  }
  
  @Override
  public boolean isEnabled(int position) {
    boolean result = false;
    
    for (String section : items.keySet()) {
      if (position == 0) {
        // headers are always disabled
        result = false;
        break;
      }
      
      BaseAdapter adapter = items.get(section);
      int size = adapter.getCount() + 1;
      if (position < size) {
        // get if this section adapter has the given position enabled
        result = adapter.isEnabled(position - 1);
        break;
      }

      // otherwise, go to the next adapter
      position -= size;
    }
    
    return result;
  }
  
  public ArrayList<BaseAdapter> getAdapters() {
    return new ArrayList<BaseAdapter>(items.values());
  }
  
  public void clear() {
    headers.clear();
    items.clear();
  }
  
  @Override
  public void notifyDataSetChanged() {
    // Each section adapter is notified first, then this adapter's own observers.
    for (BaseAdapter ba : items.values())
      ba.notifyDataSetChanged();
    
    super.notifyDataSetChanged();
  }
}
