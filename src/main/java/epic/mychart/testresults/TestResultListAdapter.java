/*
 * Binds one TestResultHeader onto a list row: title, ordering provider and formatted date, cleared
 * when absent. It also sets the abnormal marker, an unread marker with a bolded title, and whether
 * the row takes clicks itself.
 */
package epic.mychart.testresults;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customadapters.ListItemAdapter;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPUtil;

import java.util.List;

public final class TestResultListAdapter extends ListItemAdapter<TestResultHeader> {
	
	public TestResultListAdapter(Context context, List<TestResultHeader> data) {
		super(context, data);
	}

	@Override
	protected void setView(int position, TestResultHeader data, View v) {
		// A null field clears whatever text the view already holds.
		if (data.getName() != null)
			((TextView) v.findViewById(R.id.ListItem_Title)).setText(data.getName());
		else
			((TextView) v.findViewById(R.id.ListItem_Title)).setText("");
		
		if (data.getOrderedBy() != null)
			((TextView) v.findViewById(R.id.ListItem_SubTitle)).setText(data.getOrderedBy());
		else
			((TextView) v.findViewById(R.id.ListItem_SubTitle)).setText("");
		
		if (data.getResultDate() != null)
			((TextView) v.findViewById(R.id.ListItem_Date)).setText(
				WPDate.DateToString(context, data.getResultDate()));
		else
			((TextView) v.findViewById(R.id.ListItem_Date)).setText("");
		
		if (data.getIsAbnormal())
			v.findViewById(R.id.ListItem_Abnormal).setVisibility(View.VISIBLE);
		else
			v.findViewById(R.id.ListItem_Abnormal).setVisibility(View.GONE);
		
		if(data.getRead()) {
			((TextView)(v.findViewById(R.id.ListItem_Title))).setTextAppearance(getContext(), R.style.CellTitle);
		   	
		   	// INVISIBLE keeps the marker's space, so read and unread rows stay aligned.
		   	v.findViewById(R.id.ListItem_Read).setVisibility(View.INVISIBLE);
	   	} else {
	   		((TextView)(v.findViewById(R.id.ListItem_Title))).setTextAppearance(getContext(), R.style.CellTitleBolded);
		   	
		   	v.findViewById(R.id.ListItem_Read).setVisibility(View.VISIBLE);
	   	}
		
		// A clickable row consumes its own taps, so the list's item-click handler only receives
		// them when LABDETAILS is enabled and this is false.
		v.setClickable(!WPUtil.isFeatureEnabled("LABDETAILS"));
	}
}
