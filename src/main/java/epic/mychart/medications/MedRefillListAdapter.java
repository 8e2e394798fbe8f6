/*
 * Fills medicationrefillrow views from MedicationForRefill items, showing name, detail text,
 * refill text and a checkbox set from isSelected. Child views are found once per inflated row and
 * cached in a ViewHolder kept in the view's tag.
 */
package epic.mychart.medications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import epic.mychart.android.R;

import java.util.ArrayList;

public class MedRefillListAdapter extends ArrayAdapter<MedicationForRefill> {
	/**
	 * The activity passes its own medsForRefill list, so selection changes made there show up the
	 * next time getView runs.
	 */
	private ArrayList<MedicationForRefill> items;
	private Context ctx;
	
	/**
	 * Creates a new MedRefillListAdapter
	 * @param context The context in which the list view exists
	 * @param textViewResourceId The resource id of the layout to use in the list
	 * @param items The list of medications to display
	 */
	public MedRefillListAdapter(Context context, int textViewResourceId, ArrayList<MedicationForRefill> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		ctx = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// Inflation and findViewById happen only for new rows; recycled rows get their cached
		// holder back from the tag.
		if(view == null) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.medicationrefillrow, null);
			
			holder = new ViewHolder();
			holder.text = (TextView)view.findViewById(R.id.medicationrefillrow_text);
			holder.detailedText = (TextView)view.findViewById(R.id.medicationrefillrow_detailedText);
			holder.refillsRemaining = (TextView)view.findViewById(R.id.medicationrefillrow_refillsRemaining);
			holder.selectCheckBox = (CheckBox)view.findViewById(R.id.medicationrefillrow_selectCheckBox);
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}
		MedicationForRefill med = items.get(position);
		holder.text.setText(med.getName());
		holder.detailedText.setText(med.getDetailedText());
		holder.refillsRemaining.setText(med.getRefillText());
		// The checkbox is set from the model on every bind, so a recycled row does not keep the
		// previous row's check state.
		holder.selectCheckBox.setChecked(med.isSelected());
		
		return view;
	}
	
	/**
	 * Caches a row's child views so they are looked up only once per inflated view.
	 */
	static class ViewHolder {
		TextView text;
		TextView detailedText;
		TextView refillsRemaining;
		CheckBox selectCheckBox;
	}
}
