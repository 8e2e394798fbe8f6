/*
 * Binds each HealthAdvisory to a list row: the title shows the name wrapped over several lines,
 * the subtitle shows the last done date when there is one, and the date field gets a text and
 * color chosen by status. The activity passes its items list to the constructor and refreshes rows
 * with notifyDataSetChanged.
 */
package epic.mychart.healthadvisories;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customadapters.ListItemAdapter;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPString;

import java.util.Date;
import java.util.List;

public class HealthAdvisoryListAdapter extends ListItemAdapter<HealthAdvisory>
{
	public HealthAdvisoryListAdapter(Context context, List<HealthAdvisory> list)
	{
		super(context, list);
	}

	@Override
	protected void setView(int position, HealthAdvisory item, View v)
	{
		// Set the title
		TextView title = (TextView)v.findViewById(R.id.ListItem_Title);
		// Turns off ellipsizing and single-line mode so long names wrap instead of being cut off.
		title.setEllipsize(null);
		title.setSingleLine(false);
		title.setText(item.getName());
		
		// Set the header information
		TextView headerInfo = (TextView)v.findViewById(R.id.ListItem_SubTitle);
		// Reset to empty so an advisory without a last done date shows no subtitle text.
		headerInfo.setText("");
		
		// Set the last done date
		if (item.getLastDoneDate() != null)
		{
			headerInfo.setText(getContext().getString(R.string.advisories_lastdone, WPDate.DateToString(context, item.getLastDoneDate())));
		}
		
		// Set the date info
		TextView date = (TextView)v.findViewById(R.id.ListItem_Date);
		// Defaults kept by the default branch, which sets only the text; NotDefined rows reach it
		// and show the Unknown color.
		int color = R.color.HealthAdvisory_Unknown;
		String text = "";
		Date dueDate = item.getDueDate();
		String dueDateOverride = item.getDueDateOverride();
		
		switch (item.getStatus())
		{
		case Overdue:
			// A server-supplied override wins over the formatted due date; with neither, the text
			// stays empty but the overdue color still applies.
			if (!WPString.isNullOrEmpty(dueDateOverride))
			{
				text = dueDateOverride;
			}
			else
			{
				if (dueDate == null)
				{
					text = "";
				}
				else
				{
					text = String.format(getContext().getString(R.string.advisories_overdue), WPDate.DateToString(context, dueDate));
				}
			}
			color = R.color.HealthAdvisory_Overdue;
			break;
		case Satisfied:
			text = getContext().getString(R.string.advisories_satisfied);
			color = R.color.HealthAdvisory_Completed;
			break;
		case DueOn:
			if (!WPString.isNullOrEmpty(dueDateOverride))
			{
				text = dueDateOverride;
			}
			else
			{
				if (dueDate == null)
				{
					text = "";
				}
				else
				{
					text = String.format(getContext().getString(R.string.advisories_dueondate), WPDate.DateToString(context, dueDate));
				}
			}
			color = R.color.HealthAdvisory_Due;
			break;
		case DueSoon:
			// DueSoon ignores dueDateOverride and falls back to the generic due-soon string when
			// there is no date.
			if (dueDate != null)
			{
				text = String.format(getContext().getString(R.string.advisories_duesoondate), WPDate.DateToString(context, dueDate));
			}
			else
			{
				text = getContext().getString(R.string.advisories_duesoon);
			}
			color = R.color.HealthAdvisory_DueSoon;
			break;
		default:
			// Wraps the server's status text in the unknown-status string.
			text = getContext().getString(R.string.advisory_status_unknown, item.getStatusText());
			break;
		}
		
		// color holds a resource id, resolved here to an actual color value.
		date.setTextColor(context.getResources().getColor(color));
		date.setText(text);
	}
}
