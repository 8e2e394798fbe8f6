/*
 * Binds one HealthIssue to a shared list row holder: the name, then a noted-date line when the
 * issue has a date, with the holder's date view always hidden. getHolder reuses the holder kept in
 * the view's tag, or builds one from the view.
 */
package epic.mychart.healthsummary;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customadapters.ListItemAdapter;
import epic.mychart.customadapters.ListItemHolder;
import epic.mychart.utilities.WPDate;

import java.util.List;

/**
 * Adapter class for health issues list
 */
public class HealthIssueListAdapter extends ListItemAdapter<HealthIssue>
{
    public HealthIssueListAdapter(Context context, List<HealthIssue> objects)
    {
        super(context, objects);
    }

    @Override
    protected Object getHolder(View view)
    {
        ListItemHolder listHolder = (ListItemHolder)view.getTag();
        return listHolder == null ? new ListItemHolder(view) : listHolder;
    }

    @Override
    protected void setViewFromHolder(int position, HealthIssue object, Object viewHolder, Context context)
    {
        ListItemHolder holder = (ListItemHolder)viewHolder;

        TextView nameView = holder.text;
        // The name wraps over several lines instead of being cut with an ellipsis.
        nameView.setEllipsize(null);
        nameView.setSingleLine(false);
        nameView.setText(object.getName());

        // A null date, which HealthIssue keeps when no Date element was parsed, hides the detail
        // line.
        if (object.getDate() != null) {
            holder.detailedText.setVisibility(View.VISIBLE);
            // The date is formatted and passed to the healthissues_notedlabel format string as its
            // argument.
            holder.detailedText.setText(String.format(context.getResources().getString(R.string.healthissues_notedlabel), WPDate.DateToString(this.context, object.getDate())));
            holder.detailedText.setEllipsize(null);
            holder.detailedText.setSingleLine(false);
        } else {
            holder.detailedText.setVisibility(View.GONE);
        }

        holder.date.setVisibility(View.GONE);
    }
}
