package epic.mychart.android.library.medications;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.List;

/**
 * Single-choice rows showing each delivery method's display name.
 */
public class DeliveryMethodAdapter extends ArrayAdapter<DeliveryMethod>
{
	// The organization's delivery note (PreferredPharmaciesResponse.getDeliveryText)
	private final String bestText;
	private int selectedPosition;

	public DeliveryMethodAdapter(Context context, List<DeliveryMethod> optionsList, String bestText, int selectedPosition)
	{
		super(context, android.R.layout.simple_list_item_single_choice, optionsList);
		this.bestText = bestText;
		this.selectedPosition = selectedPosition;
	}

	public void setSelectedPosition(int position) { selectedPosition = position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		setView(position, getItem(position), view);
		((CheckedTextView) view).setChecked(position == selectedPosition);
		return view;
	}
	
	private void setView(int position, DeliveryMethod option, View view)
	{
		String name = CommunityNavigator.getDeliveryMethodName(getContext(), option.getType());
		
		if(!StringUtils.isNullOrWhiteSpace(name)) {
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
