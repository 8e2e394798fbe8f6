/*
 * Fills single-choice list rows with delivery-method names, checking the row whose index equals
 * selectedPosition and hiding rows whose type has no display name.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.scheduling.ListItemAdapter;

import java.util.List;

public class DeliveryMethodAdapter extends ListItemAdapter<DeliveryMethod>
{
	private int selectedPosition;

	public DeliveryMethodAdapter(Context context, List<DeliveryMethod> optionsList, String bestText, int selectedPosition)
	{
		super(context, R.layout.singlechoicelistitem, optionsList);
		this.selectedPosition = selectedPosition;
	}

	/**
	 * Only stores the index; rows show the new check state the next time setView runs for them.
	 */
	public void setSelectedPosition(int position) { selectedPosition = position; }
	
	@Override
	protected void setView(int position, DeliveryMethod option, View view)
	{
		String name = CommunityNavigator.getDeliveryMethodName(getContext(), option.getType());
		
		if(!StringUtils.isNullOrWhiteSpace(name)) {
			TextView textView = (TextView)view;
			textView.setText(name);
			((CheckedTextView) view).setChecked(position == selectedPosition);
		}
		else
		{
			// A row without a name is hidden instead of removed, so adapter positions still match
			// indexes in the options list.
			view.setVisibility(View.GONE);
		}
	}
}
