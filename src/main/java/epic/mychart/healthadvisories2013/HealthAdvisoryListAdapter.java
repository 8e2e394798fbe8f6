/*
 * Fills one row of the health advisory list from a HealthAdvisory with three parts: a wrapping
 * title, an optional last-done line and a colored status line. getHolder looks up the three text
 * views of a row view, and setViewFromHolder writes into them for each position. The status line
 * comes from one of two sources. The advisory's due date override text is used, but only for
 * Overdue and Due. Otherwise a per-status switch picks a color resource, the date that fits the
 * status, and a label with or without that date.
 */
package epic.mychart.healthadvisories2013;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customadapters.ListItemAdapter;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPString;

import java.util.List;

/**
 * Adapter class for health advisories list
 */
public class HealthAdvisoryListAdapter extends ListItemAdapter<HealthAdvisory>
{
    /**
     * Caches the three text views of a row so binding does not have to search the layout again.
     */
    private class ViewHolder
    {
        TextView TitleView;
        TextView LastDoneView;
        TextView DateView;
    }

    public HealthAdvisoryListAdapter(Context context, List<HealthAdvisory> objects)
    {
        super(context, objects);
    }

    @Override
    protected Object getHolder(View view)
    {
        ViewHolder holder = new ViewHolder();
        // A new holder is built on every call; the title, subtitle and date ids of the list item
        // layout carry the name, the last done line and the status.
        holder.TitleView = (TextView)view.findViewById(R.id.ListItem_Title);
        holder.LastDoneView = (TextView)view.findViewById(R.id.ListItem_SubTitle);
        holder.DateView = (TextView)view.findViewById(R.id.ListItem_Date);
        return holder;
    }

    @Override
    protected void setViewFromHolder(int position, HealthAdvisory object, Object viewHolder, Context context)
    {
        ViewHolder holder = (ViewHolder)viewHolder;

        // Get the name of the advisory
        TextView titleView = holder.TitleView;
        // Ellipsis off and multi-line on, so a long advisory name wraps instead of being cut.
        titleView.setEllipsize(null);
        titleView.setSingleLine(false);
        titleView.setText(object.getName());

        // Get the information about the status of the advisory and set the status label.
        HealthAdvisory.Status status = object.getStatus();
        TextView lastDone = holder.LastDoneView;
        // Cleared first so the subtitle stays empty unless both checks below pass.
        lastDone.setText("");
        if(object.getLastDoneDate() != null)
        {
            // Don't show the last done date in 'addressed' or 'completed' status.
            if ( status != HealthAdvisory.Status.Addressed &&
                 status != HealthAdvisory.Status.Completed )
            {
                // The formatted date is passed to the advisories_lastdone format string as its
                // argument.
                String lastDoneString = WPDate.DateToString(this.context, object.getLastDoneDate());
                String label = getContext().getString(R.string.advisories_lastdone, lastDoneString);
                lastDone.setText(label);
            }
        }

        TextView dateView = holder.DateView;
        // Defaults for when no branch below changes them: the unknown color, which the default
        // case keeps, and empty text.
        int textColorId = R.color.HealthAdvisory_Unknown;
        String statusText = "";

        // If there's a due date override, we use it only if the status is overdue or due.
        String dueDateOverride = object.getDueDateOverride();
        boolean dueDateOverrideSet = !WPString.isNullOrEmpty(dueDateOverride);
        // Worked case: status Due with override "Call the clinic" shows that text in the Due
        // color. Status DueSoon with the same override skips this branch and shows the DueSoon
        // label from the switch.
        if ( dueDateOverrideSet &&
             (status == HealthAdvisory.Status.Overdue || status == HealthAdvisory.Status.Due) )
        {
            statusText = object.getDueDateOverride();

            // "<blank>" means no status text is shown.
            if( statusText.equalsIgnoreCase("<blank>") )
            {
                // The color is still applied below, so the row keeps its Overdue or Due color with
                // no text.
                statusText = "";
            }

            if ( status == HealthAdvisory.Status.Overdue )
            {
                textColorId = R.color.HealthAdvisory_Overdue;
            }
            else
            {
                textColorId = R.color.HealthAdvisory_Due;
            }
        }
        else
        {
            String  dueDateString = "";
            // Each case sets a color and formats one date. An empty formatted date selects the
            // plain label; otherwise the with-date label takes the date as its argument. Overdue,
            // Due, DueSoon and NotDue use the due date, Postponed uses the postponed date, and
            // Addressed and Completed use the last done date.
            switch(status)
            {
                case Overdue:
                    textColorId = R.color.HealthAdvisory_Overdue;
                    dueDateString = WPDate.DateToString(this.context, object.getDueDate());

                    if (WPString.isNullOrEmpty(dueDateString))
                        statusText = getContext().getString(R.string.advisory_status_overdue);
                    else
                        statusText = getContext().getString(R.string.advisory_status_overduewithdate, dueDateString);
                    break;

                case Due:
                    textColorId = R.color.HealthAdvisory_Due;
                    dueDateString = WPDate.DateToString(this.context, object.getDueDate());

                    if (WPString.isNullOrEmpty(dueDateString))
                        statusText = getContext().getString(R.string.advisory_status_due);
                    else
                        statusText = getContext().getString(R.string.advisory_status_duewithdate, dueDateString);
                    break;

                case DueSoon:
                    textColorId = R.color.HealthAdvisory_DueSoon;
                    dueDateString = WPDate.DateToString(this.context, object.getDueDate());

                    if (WPString.isNullOrEmpty(dueDateString))
                        statusText = getContext().getString(R.string.advisory_status_duesoon);
                    else
                        statusText = getContext().getString(R.string.advisory_status_duesoonwithdate, dueDateString);
                    break;

                case NotDue:
                    textColorId = R.color.HealthAdvisory_NotDue;
                    dueDateString = WPDate.DateToString(this.context, object.getDueDate());

                    if (WPString.isNullOrEmpty(dueDateString))
                        statusText = getContext().getString(R.string.advisory_status_notdue);
                    else
                        statusText = getContext().getString(R.string.advisory_status_notduewithdate, dueDateString);
                    break;

                case Postponed:
                    textColorId = R.color.HealthAdvisory_Postponed;
                    dueDateString = WPDate.DateToString(this.context, object.getPostponedDate());

                    if (WPString.isNullOrEmpty(dueDateString))
                        statusText = getContext().getString(R.string.advisory_status_postponed);
                    else
                        statusText = getContext().getString(R.string.advisory_status_postponedwithdate, dueDateString);
                    break;

                case Addressed:
                    textColorId = R.color.HealthAdvisory_Addressed;
                    // Addressed and Completed show the last done date here, which is why the
                    // subtitle above leaves it out for these two statuses.
                    dueDateString = WPDate.DateToString(this.context, object.getLastDoneDate());

                    if (WPString.isNullOrEmpty(dueDateString))
                        statusText = getContext().getString(R.string.advisory_status_addressed);
                    else
                        statusText = getContext().getString(R.string.advisory_status_addressedwithdate, dueDateString);
                    break;

                case Completed:
                    textColorId = R.color.HealthAdvisory_Completed;
                    dueDateString = WPDate.DateToString(this.context, object.getLastDoneDate());

                    if (WPString.isNullOrEmpty(dueDateString))
                        statusText = getContext().getString(R.string.advisory_status_completed);
                    else
                        statusText = getContext().getString(R.string.advisory_status_completedwithdate, dueDateString);
                    break;

                // Any other status keeps the unknown color and shows the advisory's own status
                // text inside the unknown label.
                default:
                    statusText = getContext().getString(
                            R.string.advisory_status_unknown,
                            object.getStatusText());
                    break;
            }
        }

        // The color resource id is resolved to a color value through the context's resources and
        // applied even when the text is empty.
        dateView.setTextColor(this.context.getResources().getColor(textColorId));
        dateView.setText(statusText);
    }
}
