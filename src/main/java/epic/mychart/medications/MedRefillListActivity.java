/*
 * Lets the user choose refillable medications and starts the refill flow for them.
 * onCreateInitialize wraps each refillable medication from the session list as a
 * MedicationForRefill, putting a preselected medication first and already selected.
 * setupBasicLayout reads that list to show either an empty message or the checkbox list. Row
 * clicks keep each item's selected flag in step with its checkbox. onNextButtonClick collects the
 * selected IDs and their distinct fill pharmacies, works out whether all of them share one
 * pharmacy, and starts MedRefillActivity. Selection flags are saved to instance state by position.
 */
package epic.mychart.medications;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.general.CustomStrings;
import epic.mychart.utilities.Session;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPUI;

import java.util.ArrayList;

/**
 * Displays the medications that can be refilled.
 * Allows the user to select one or more medications to refill.
 * 
 */
public class MedRefillListActivity extends TitledMyChartActivity implements OnItemClickListener {

	private ArrayList<MedicationForRefill> medsForRefill;
	private MedRefillListAdapter adapter;
	private Button nextButton;
	private Medication selectMedication;
	private ArrayList<Medication> medicationList;
	/**
	 * Bundle key for the per-row selection flags.
	 */
	private static final String PARCEL_SELECTEDLIST = "ParcelSelectedList";
	/**
	 * Intent extra key for the medication to preselect.
	 */
	public static final String SELECT_MEDICATION = "SelectMedication";
	/**
	 * Session key for the medication list this screen reads.
	 */
	public static final String MEDICATIONS_LIST = "MedicationsList";
	
	@Override
	protected int layoutID() { return R.layout.medicationrefilllist; }
	
	@Override
	public void onCreateInitialize(Bundle state) {
		super.onCreateInitialize(state);
		
		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			// This extra is optional; without extras nothing is preselected.
			selectMedication = extras.getParcelable(SELECT_MEDICATION);
		}
		
		// Use the medication list stored in the session
		medicationList = (ArrayList<Medication>)Session.get(MEDICATIONS_LIST);
		
		// Medications that can be refilled are listed, with the preselected one first
		medsForRefill = new ArrayList<>(medicationList.size());
		for(Medication med : medicationList)
		{
			if(med.canRefill())
			{
				MedicationForRefill medForRefill = new MedicationForRefill(med, this);
				
				// Example: refillable [A, B, C] with C preselected gives [C, A, B], with only C
				// selected.
				if (selectMedication != null && selectMedication.equals(med))
				{
					medForRefill.setSelected(true);
					medsForRefill.add(0, medForRefill);
				}
				else
				{
					medsForRefill.add(medForRefill);
				}
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckBox cb = (CheckBox)view.findViewById(R.id.medicationrefillrow_selectCheckBox);
		
		// The click toggles the checkbox, and its new state drives the model below.
		cb.toggle();
		
		MedicationForRefill medForRefill = medsForRefill.get(position);
		if(medForRefill != null) {
			if(cb.isChecked())
			{
				medForRefill.setSelected(true);
				// Checking a row always leaves a selection, so Next can be enabled directly.
				// Unchecking needs a full scan, because other rows may still be selected.
				enableNextButton(true);
			}
			else
			{
				medForRefill.setSelected(false);
				enableNextButton(hasSelectedMedications());
			}
		}
	}
	
	public void onNextButtonClick(View v) {			
		// Distinct pharmacies are kept in first-seen order, using contains (equals) to skip
		// repeats.
		ArrayList<Pharmacy> fillPharmacies = new ArrayList<>(medsForRefill.size());
		ArrayList<String> medicationIDsForRefill = new ArrayList<>(medsForRefill.size());
		String commonPharmacyID = null;
		boolean hasCommonPharmacy = true;
		
		for (MedicationForRefill medForRefill : medsForRefill)
		{
			if (medForRefill.isSelected())
			{
				medicationIDsForRefill.add(medForRefill.getID());
				
				Pharmacy fillPharmacy = medForRefill.getFillPharmacy();
				// A selected medication with no pharmacy or a blank pharmacy ID clears
				// hasCommonPharmacy. Examples: A and B both at P1 give [P1] and CommonPharmacyID
				// P1. A at P1 and B at P2 give [P1, P2] and no common ID. A at P1 and C with none
				// give [P1] and no common ID.
				if (fillPharmacy != null && !WPString.isNullOrWhiteSpace(fillPharmacy.getID()))
				{
					if (fillPharmacies.isEmpty())
					{
						fillPharmacies.add(fillPharmacy);
						commonPharmacyID = fillPharmacy.getID();
					}
					else 
					{
						if (!fillPharmacies.contains(fillPharmacy))
						{
							fillPharmacies.add(fillPharmacy);
							hasCommonPharmacy = false;
						}
					}
				}
				else
				{
					hasCommonPharmacy = false;
				}
			}
		}
		
		// The click handler still checks for an empty selection itself and shows an alert when
		// nothing is selected.
		if(medicationIDsForRefill.size() > 0) 
		{
			Intent intent = new Intent(this, MedRefillActivity.class);
			intent.putExtra("MedicationIDsList", medicationIDsForRefill);
			intent.putExtra("FillPharmacies", fillPharmacies);
			
			// If all selected meds have the same fill pharmacy, pass that pharmacy's ID to the activity
			if (hasCommonPharmacy)
			{
				intent.putExtra("CommonPharmacyID", commonPharmacyID);
			}
			
			startActivity(intent);
		}
		else 
		{
			displayOkAlert(R.string.medicationrefill_noMedsSelected);
		}		
	}
	
	@Override
	protected void packInstanceState(Bundle state) {
		if(medsForRefill != null && medsForRefill.size() > 0) {
			// One flag is saved per row position, so restoring depends on rows being rebuilt in
			// the same order.
			boolean[] data = new boolean[medsForRefill.size()];
			for(int i = 0; i < medsForRefill.size(); i++) {
				data[i] = medsForRefill.get(i).isSelected();
			}
			state.putBooleanArray(PARCEL_SELECTEDLIST, data);
		}
	}
	
	@Override
	protected void unpackInstanceState(Bundle state) {
		if(medsForRefill != null && medsForRefill.size() > 0) {
			boolean[] data = state.getBooleanArray(PARCEL_SELECTEDLIST);
			// Flags are applied only when the count matches the rebuilt list, so a changed session
			// list does not shift selections onto the wrong rows.
			if(data != null && data.length == medsForRefill.size()) {
				for(int i = 0; i < data.length; i++) {
					medsForRefill.get(i).setSelected(data[i]);
				}
			}
		}
	}
	
	@Override
	protected Object packNonConfigurationInstance() { return null; }
	
	@Override
	protected boolean unpackNonConfigurationInstance(Object previousConfiguration) {
		return false;
	}
	
	@Override
	protected void setupBasicLayout() {
		((TextView)findViewById(R.id.TitleBar_Title)).setText(CustomStrings.get(CustomStrings.StringType.RxRefillListHeader, getString(R.string.medicationrefill_listTitle)));
		nextButton = (Button)findViewById(R.id.medicationrefilllist_nextButton);
		// With nothing refillable, the list and Next button are hidden and the empty message
		// shown.
		if(medsForRefill.size() == 0) {
			TextView emptyStateText = (TextView)findViewById(R.id.medicationrefilllist_empty);
			emptyStateText.setText(CustomStrings.get(CustomStrings.StringType.RxRefillListEmptyMessage, getString(R.string.medicationrefill_listEmpty)));
			emptyStateText.setVisibility(View.VISIBLE);
			
			findViewById(R.id.medicationrefilllist_list).setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
		} else {
			adapter = new MedRefillListAdapter(this, R.layout.medicationrefillrow, medsForRefill);
			ListView listView = (ListView)findViewById(R.id.medicationrefilllist_list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			
			// The first Next state reflects any preselected medication.
			enableNextButton(hasSelectedMedications());
		}
	}
	
	@Override
	protected void doLoad() { 
	}
	
	@Override
	protected boolean isDataDisplayed() { return false; }
	
	@Override
	protected boolean isDataReady() { return false; }
	
	@Override
	protected void displayData() { }
	
	private void enableNextButton(boolean enable) {
		WPUI.enableButton(nextButton, enable);
	}
	
	private boolean hasSelectedMedications() {
		// Returns on the first selected item; an empty list gives false.
		for(MedicationForRefill med : medsForRefill) {
			if(med.isSelected()) {
				return true;
			}
		}
		return false;
	}
}
