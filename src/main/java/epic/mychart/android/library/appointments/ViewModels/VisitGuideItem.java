/*
 * List item holding the visit-guide label text and an optional refresh listener; the label
 * defaults to a resource string set in the constructor.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DisplayText;

/**
 * View model for the visit guide item.
 */
public class VisitGuideItem implements ItemViewModel
{
    private ItemRefreshListener listener;
    private DisplayText text;

    public interface ItemRefreshListener
    {
        void onRefresh();
    }

    public VisitGuideItem(ItemRefreshListener listener)
    {
        this.listener = listener;
        setText(new DisplayText.ResourceText(R.string.wp_appointments_list_view_visit_guide_label));
    }

    public String getText(Context context)
    {
        // Returns null rather than failing when the text was set to null.
        if (text == null)
        {
            return null;
        }
        return text.getString(context);
    }

    public void setText(DisplayText text)
    {
        this.text = text;
    }

    public void refresh()
    {
        // A null listener makes refresh a no-op.
        if (listener == null)
        {
            return;
        }
        listener.onRefresh();
    }
}
