/*
 * Shows each immunization as a list row: its name as wrapping text, and a detail line listing all
 * its dates. The row's ListItemHolder comes from the view tag when one is present.
 */
package epic.mychart.healthsummary;

import android.content.Context;
import android.view.View;

import epic.mychart.customadapters.ListItemAdapter;
import epic.mychart.customadapters.ListItemHolder;
import epic.mychart.general.CustomStrings;
import epic.mychart.utilities.WPDate;

import java.util.List;

public class ImmunizationListAdapter extends ListItemAdapter<Immunization> {

	public ImmunizationListAdapter(Context ctx, List<Immunization> items) {
		super(ctx, items);
	}

	@Override
	protected Object getHolder(View convertView) {
		// A holder already in the tag is reused; only when it is missing is a new one built from
		// the view.
		ListItemHolder holder = (ListItemHolder) convertView.getTag();
		if (holder == null)
			holder = new ListItemHolder(convertView);
		return holder;
	}

	@Override
	protected void setViewFromHolder(int position, Immunization immunization,
			Object holder, Context context) {
		ListItemHolder itemHolder = (ListItemHolder) holder;		
		// Ellipsizing is turned off and multiple lines are allowed, so long names wrap instead of
		// being cut off.
		itemHolder.text.setEllipsize(null);
		itemHolder.text.setSingleLine(false);
		itemHolder.text.setText(immunization.getName());	
		
		StringBuilder sb = new StringBuilder();

		if (immunization.getDates().size() > 0)
		{	
			// The first date is added before the loop so separators only go between dates. Three
			// dates give "d1, d2, d3" when the separator is ", ".
			sb.append(WPDate.DateToString(this.context, immunization.getDates().get(0)));
			
			for(int i = 1; i < immunization.getDates().size(); i++)
			{
				// A CustomStrings override can replace the separator; ", " is the default.
				sb.append(CustomStrings.get(CustomStrings.StringType.ListSeparatorPrimary, ", "));
				sb.append(WPDate.DateToString(this.context, immunization.getDates().get(i)));
			}
			
			itemHolder.detailedText.setVisibility(View.VISIBLE);
			itemHolder.detailedText.setText(sb.toString());	
			itemHolder.detailedText.setEllipsize(null);
			itemHolder.detailedText.setSingleLine(false);
		}
		else
		{
			// With no dates the detail line is hidden entirely.
			itemHolder.detailedText.setVisibility(View.GONE);
		}
		
		// The separate date field is never used for immunizations.
		itemHolder.date.setVisibility(View.GONE);
	}
}
