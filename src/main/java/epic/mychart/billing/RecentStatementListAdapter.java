/*
 * Binds Statement items to list rows. getHolder caches the row's views, including the row view
 * itself. setViewFromHolder shows the statement date, its balance as currency, a marker for
 * unviewed statements and the service area name when one is present. The detail-security flag is
 * fixed at construction, so every row gets the same treatment.
 */
package epic.mychart.billing;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customadapters.ListItemAdapter;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPUtil;

import java.util.List;

/**
 * The list item adapter for displaying recent statements
 */
public class RecentStatementListAdapter extends ListItemAdapter<Statement>
{
	private final boolean hasStatementDetailSecurity;
	
	public RecentStatementListAdapter(Context context,
			int textViewResourceID, List<Statement> objects, boolean hasStatementDetailSecurity) 
	{
		super(context, textViewResourceID, objects);
		this.hasStatementDetailSecurity = hasStatementDetailSecurity;
	}

	@Override
	protected Object getHolder(View convertView) 
	{
		ViewHolder holder = new ViewHolder();
		holder.newStatement = convertView.findViewById(R.id.StatementListItem_New);
		holder.title = (TextView)convertView.findViewById(R.id.StatementListItem_Title);
		holder.amount = (TextView)convertView.findViewById(R.id.StatementListItem_Amount);
		holder.serviceAreaName = (TextView)convertView.findViewById(R.id.StatementListItem_ServiceArea);
		holder.convertView = convertView;
		return holder;
	}

	@Override
	protected void setViewFromHolder(int position, Statement item,
			Object holder, Context context) 
	{
		ViewHolder viewHolder = (ViewHolder)holder;
		
		if (!hasStatementDetailSecurity)
		{
			// A clickable row consumes the touch itself, so the list's item click listener does
			// not run for it. Background resource 0 removes the row's background drawable.
			viewHolder.convertView.setClickable(true);
			viewHolder.convertView.setBackgroundResource(0);
		}
		
		// Both optional views are null-checked because the row layout may not contain them.
		if (viewHolder.newStatement != null)
		{
			if (!item.isViewed())
			{
				viewHolder.newStatement.setVisibility(View.VISIBLE);
			}
			else
			{
				// Both branches set the visibility, so a row bound earlier to another item is
				// updated. INVISIBLE keeps the marker's space, while the service area below uses
				// GONE and collapses.
				viewHolder.newStatement.setVisibility(View.INVISIBLE);
			}
		}

		viewHolder.title.setText(WPDate.DateToString(getContext(), item.getDate()));
		
		viewHolder.amount.setText(WPUtil.getFormattedCurrency(item.getBalance()));
		
		if (viewHolder.serviceAreaName != null)
		{
			String serviceAreaName = item.getServiceAreaName();
			
			if (!WPString.isNullOrWhiteSpace(serviceAreaName))
			{
				viewHolder.serviceAreaName.setVisibility(View.VISIBLE);
				viewHolder.serviceAreaName.setText(serviceAreaName);
			}
			else
			{
				viewHolder.serviceAreaName.setVisibility(View.GONE);
			}
		}
	}
	
	private static class ViewHolder
	{
		View convertView;
		View newStatement;
		TextView title;
		TextView amount;
		TextView serviceAreaName;
	}

}
