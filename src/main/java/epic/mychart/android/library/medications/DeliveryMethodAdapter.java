package epic.mychart.medications;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customadapters.ListItemAdapter;
import epic.mychart.utilities.WPString;

import java.util.List;

/**
 * Single-choice rows showing each delivery method's display name.
 */
public class MedRefillDeliveryOptionListAdapter extends ListItemAdapter<DeliveryMethod>
{
	public MedRefillDeliveryOptionListAdapter(Context context, List<DeliveryMethod> optionsList)
	{
		super(context, R.layout.singlechoicelistitem, optionsList);
	}
	
	@Override
	protected void setView(int position, DeliveryMethod option, View view)
	{
		String name = MedicationDisplayManager.getDeliveryMethodName(getContext(), option.getType());
		
		if(!WPString.isNullOrWhiteSpace(name)) {
			// Assumes the root of singlechoicelistitem is a TextView.
			TextView textView = (TextView)view;
			textView.setText(name);
		}
		else
		{
			// An option with no display name is hidden rather than shown as a blank choice.
			view.setVisibility(View.GONE);
		}
	}
}
