package epic.mychart.customadapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import epic.mychart.android.R;

/**
 * Holder for the basic views of a listitem.xml.
 *
 */
public final class ListItemHolder {
  /**
   * Read and unread indicator (not set by the constructor)
   */
  public View read;
  /**
   * Image displayed for the item (not set by the constructor)
   */
  public ImageView banner;
  /**
   * Icon to be displayed on the listitem.
   */
  public ImageView icon;
  /**
   * The title of the item shown on the list, usually set to the item's name(line1)
   */
  public TextView text;
  /**
   * The subtitle of the item shown on the list, usually set to the item's description (line2)
   */
  public TextView detailedText;
  /**
   * The date of the item shown on the list
   */
  public TextView date;
  /**
   * Loading indicator (not set by the constructor)
   */
  public ProgressBar loadingSpinner;
  /**
   * Loading text (not set by the constructor)
   */
  public TextView loadText;

  /**
   * Instantiates a new instance of ListItemHolder, populating fields internal fields
   * @param listitemView The View for which to retrieve the internal fields
   */
  public ListItemHolder(View listitemView) {
    // findViewById returns null for an id that is not in the layout, so any of these fields can be
    // null. read, banner, loadingSpinner and loadText are always left null here, for the caller to
    // fill.
    text = (TextView)listitemView.findViewById(R.id.ListItem_Title);
    detailedText = (TextView)listitemView.findViewById(R.id.ListItem_SubTitle);
    date = (TextView)listitemView.findViewById(R.id.ListItem_Date);
    // The icon field is bound to the ListItem_Abnormal view.
    icon = (ImageView)listitemView.findViewById(R.id.ListItem_Abnormal);
  }

}
