package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import epic.mychart.android.library.R;

import java.util.List;

/**
 * This is a base class for a custom array adapter that fills listitem.xml, or the given view
 *
 */
public abstract class ListItemAdapter<T> extends ArrayAdapter<T> {
  /**
   * The same list that ArrayAdapter holds. getView indexes it directly, so position must be within
   * its size.
   */
  protected List<T> items;
  protected Context context;
  private int layout;
  /**
   * Scratch value, reassigned on every getView call. It does not belong to any one row.
   */
  private Object holder;

  /**
   * Construct the list adapter using the default listitem.xml layout.
   * @param context     The Context for the activity using this custom array adapter.
   * @param items       A list of object that have the type that this adapter manages.
   */
  public ListItemAdapter(Context context, List<T> items){
    // Uses listitem.xml when no layout is given.
    this(context, R.layout.listitem, items);
  }

  /**
   * Construct the list adapter.
   * This constructor is for when you want to use a different layout besides the default listitem.xml
   * @param context     The Context for the activity using this custom array adapter.
   * @param layout The layout XML file you want to use for the list item.
   * @param items       A list of object that have the type that this adapter manages.
   */
  public ListItemAdapter(Context context, int layout, List<T> items){
    super(context, layout, items);
    this.items = items;
    this.context = context;
    this.layout = layout;
  }

  /**
   * Adds the data from the item in the list at the given position to the view
   * @param position    The integer index for which list item we are interested in.
   * @param convertView A recyclable container that is available for adding data to, instead of a creating a new view container.
   * @param parent      The parent view that this view is to be attached to.
   *
   * @return            A container returned with the data filled in.
   */
  public View getView(int position, View convertView, ViewGroup parent){
    // Inflate only when there is no recycled view. A recycled view already carries its holder in
    // its tag.
    if (convertView==null) {
      //inflate the view from the layout xml for the listview, we should only do this when the convertview is null
      LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
      // Inflating with a null parent drops the layout parameters of the XML root.
      convertView = vi.inflate(layout, null);
      //check for non-null holder on layout
      holder = getHolder(convertView);
      if (holder != null) {
        //bind the holder to the view
        convertView.setTag(holder);
      }
    }
    else {
      //the holder is already bound to the view, so get it back
      holder = convertView.getTag();
    }
    
    // Exactly one of setViewFromHolder and setView runs per call, depending on whether a holder
    // exists.
    if (holder != null) {
      setViewFromHolder(position, items.get(position), holder, convertView.getContext());
    } else {
      setView(position, items.get(position), convertView);
    }
    return convertView;
  }

  /**
   * Sets the data from the item at the specified position to the specified view.
   * This function will be called if no holder class is given (getHolder returns null).
   * @param position    The integer index in the backing list.
   * @param item        The item we are interested in in the backing list.
   * @param convertView   The recyclable container that we are adding data to.
   */
  @Deprecated
  protected void setView(int position, T item, View convertView) {
    // default, not implemented
  }

  /**
   * Sets the data from the item at the specified position to the specified view.
   * This will set the data retrieved from the tag of the view.
   * @param position    The integer index in the backing list.
   * @param item        The item we are interested in in the backing list.
   * @param holder        The holder to set the information to.
   * @param context       The context the holder is in.
   */
  protected void setViewFromHolder(int position, T item, Object holder, Context context) {
    // default, not implemented; only called if getHolder returns a non-null value
  }

  /**
   * Binds a holder class to the view for displaying data.
   * This will cause the "normal" method setView to be not called, and instead setViewFromHolder will be called.
   * @param convertView The view that the holder will correspond to.
   * @return The corresponding holder (of a type inheriting Object), or null if not implemented.
   */
  protected Object getHolder(View convertView) {
    // default behavior, returning a non-null would cause setViewFromHolder to be called in getView
    return null;
  }
}
