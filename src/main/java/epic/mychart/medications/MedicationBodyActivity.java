/*
 * Shows the details of one medication handed over in the launching intent, filling a fixed layout
 * with name, dosage, prescription number, refill status, pharmacy contact, instructions and
 * prescriber. onCreateInitialize reads the medication and decides whether refills are allowed.
 * setupBasicLayout then sets the title and calls showMed, which calls setupRefillButton, so both
 * fields must be set before the layout is built. The load, display and state-saving overrides are
 * empty or return false or null, so all displayed data comes from the intent's medication. A
 * refill click opens the refill list with this medication preselected.
 */
package epic.mychart.medications;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.general.AuthenticateResponse;
import epic.mychart.general.CustomStrings;
import epic.mychart.general.WPLog;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPUtil;

public class MedicationBodyActivity extends TitledMyChartActivity {

	public static final String MEDICATION = "Medication";
	
	private Medication thisMed;
	private boolean allowRxRefill;

	@Override
	public void onCreateInitialize(Bundle savedInstanceState) {
		super.onCreateInitialize(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry a Medication parcel under MEDICATION, and getExtras
		// returns null when the intent has no extras at all, so a bare intent fails here.
		thisMed = extras.getParcelable(MEDICATION);

		// Refills need both the global refill setting and the MEDSREFILL feature; if either is
		// off, setupRefillButton hides the refill button.
		allowRxRefill = WPUtil.allowRxRefill() &&
						WPUtil.isFeatureEnabled("MEDSREFILL");
		
		WPUtil.audit(new WPLog(WPLog.WPLogType.Medication, WPLog.CommandActionType.Get, "medication details"));
	}

	@Override
	protected int layoutID() {
		return R.layout.medicationbody;
	}

	@Override
	public void doLoad() {
	}

	@Override
	protected void unpackInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected void packInstanceState(Bundle savedInstanceState) {		
	}

	@Override
	protected boolean unpackNonConfigurationInstance(Object savedData) {
		return false;
	}

	@Override
	protected void setupBasicLayout() {
		((TextView)findViewById(R.id.TitleBar_Title)).setText(CustomStrings.get(CustomStrings.StringType.MedicationsTitle, getString(R.string.medications_title)));
		// Relies on thisMed being set in onCreateInitialize, because setupBasicLayout runs after
		// it.
		showMed(thisMed);
	}

	@Override
	protected void displayData() {
	}

	@Override
	protected boolean isDataDisplayed() {
		return false;
	}

	@Override
	protected boolean isDataReady() {
		return false;
	}

	@Override
	protected Object packNonConfigurationInstance() {
		return null;
	}

	private void showMed(Medication thisMed) {
		String medName = MedicationDisplayManager.getDisplayName(thisMed);
		((TextView) findViewById(R.id.MedicationBody_ProductName)).setText(medName);

		final String brandName = thisMed.getCommonBrandName();
		// A brand name such as X is shown as "(X)". A null or blank brand hides the view instead
		// of leaving empty parentheses.
		if (!WPString.isNullOrWhiteSpace(brandName)){
			((TextView) findViewById(R.id.MedicationBody_CommonName)).setText(String.format("(%s)", brandName));
		} else{
			findViewById(R.id.MedicationBody_CommonName).setVisibility(View.GONE);
		}

		WPUtil.showIfPresent((TextView) findViewById(R.id.MedicationBody_Dosage), thisMed.getDosageInfo());
		WPUtil.showIfPresent((TextView) findViewById(R.id.MedicationBody_PrescriptionNumber), thisMed.getPrescriptionNumber(), getString(R.string.medicationbody_rxlabel, thisMed.getPrescriptionNumber()));

		// The pending-update check comes first, so a medication that is both pending and expired
		// shows no refill text at all rather than the expired message.
		if(thisMed.hasPendingUpdate()){
			((TextView) findViewById(R.id.MedicationBody_Refills)).setVisibility(View.GONE);
		} else if (thisMed.isExpired()){
			((TextView) findViewById(R.id.MedicationBody_Refills)).setText(R.string.medicationbody_expired);
		} else {
			String refillText = MedicationDisplayManager.getMedicationRefillText(thisMed, this);
			((TextView) findViewById(R.id.MedicationBody_Refills)).setText(refillText);
		}

		setupRefillButton();

		// The separator stays visible only if at least one of the pharmacy name, phone or address
		// is shown. Later checks only ever set this flag to true, so any one of them is enough.
		boolean isPharmacyInfoShown = false;
		final Pharmacy pharmacy = thisMed.getPharmacy();

		if (pharmacy != null) {
			// The name result seeds the flag. The phone and address checks below can still turn it
			// on if the name is missing.
			isPharmacyInfoShown = WPUtil.showIfPresent((TextView) findViewById(R.id.MedicationBody_PharmacyHeader), (TextView) findViewById(R.id.MedicationBody_PharmacyName), pharmacy.getName());
			
			Button btn = (Button) findViewById(R.id.MedicationBody_PhoneButton);
			final String pharmacyPhoneNumber = pharmacy.getPhone();
			if (!WPString.isNullOrWhiteSpace(pharmacyPhoneNumber)) {
				isPharmacyInfoShown = true;
				btn.setText(pharmacyPhoneNumber);
				btn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {					
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						// ACTION_CALL places the call directly rather than opening the dialer,
						// which on Android requires the CALL_PHONE permission.
						callIntent.setData(Uri.parse("tel:" + pharmacyPhoneNumber));
						startActivity(callIntent);
					}					
				});				
			} else {
				btn.setVisibility(View.GONE);
			}

			btn = (Button) findViewById(R.id.MedicationBody_LocationButton);
			String pharmacyAddress = pharmacy.getAddress();
			if (!WPString.isNullOrWhiteSpace(pharmacyAddress)) {
				isPharmacyInfoShown = true;
				btn.setText(WPString.fixNewLines(pharmacyAddress));
				btn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Passes the address as read from the pharmacy at click time, not the
						// newline-fixed text shown on the button.
						WPUtil.getDirectionsToAddress(MedicationBodyActivity.this, pharmacy.getAddress(), "for pharmacy", v);
					}
				});
			} else {
				btn.setVisibility(View.GONE);
			}
		}
		
		if (!isPharmacyInfoShown) {
			findViewById(R.id.MedicationBody_Separator).setVisibility(View.GONE);
		}
		
		// A pending update swaps the pharmacy, instructions and footer sections for the
		// pending-update notice. The pharmacy buttons set up above stay configured but hidden.
		if(thisMed.hasPendingUpdate()){
			((LinearLayout) findViewById(R.id.MedicationBody_PharmacyLayout)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.MedicationBody_InstructionsHeader)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.MedicationBody_Instructions)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.MedicationBody_Footer)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.MedicationBody_PendUpdateContainer)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.MedicationBody_PendingUpdateHelp)).setVisibility(View.VISIBLE);
		} else{
			WPUtil.showIfPresent((TextView) findViewById(R.id.MedicationBody_InstructionsHeader), (TextView) findViewById(R.id.MedicationBody_Instructions), thisMed.getInstructions());

			// With a start date, the date and the provider go into separate views. Without one,
			// only the provider line is filled, using the prescribed-by format string.
			if(thisMed.getStartDate() != null){
				((TextView) findViewById(R.id.MedicationBody_PrescribedDate)).setText(getString(R.string.medicationbody_prescribed_on_date, WPDate.DateToString(this, thisMed.getStartDate())));
				((TextView) findViewById(R.id.MedicationBody_PrescribedBy)).setText(thisMed.getProvider());
			} else{
				((TextView) findViewById(R.id.MedicationBody_PrescribedBy)).setText(getString(R.string.medicationbody_prescribed_by,thisMed.getProvider()));
			}
		}
	}	


	/**
	 * Takes a View, the signature Android requires for a click handler named in a layout's onClick
	 * attribute.
	 */
	public void onRefillButtonClick(View view){
		handleRefill();
	}

	private void setupRefillButton() {
		Button refillButton = (Button)findViewById(R.id.MedicationBody_RefillButton);

		// Stays false in every branch except canRefill. Because the admitted check runs first, an
		// admitted patient gets a disabled button even when the medication could be refilled.
		boolean buttonIsEnabled = false;
		if (!allowRxRefill) {
			refillButton.setVisibility(View.GONE);
		} else {
			//Check if the current patient is admitted
			final AuthenticateResponse currentPatient = WPUtil.getCurrentPatient();
			if (currentPatient != null && currentPatient.isAdmitted()){
				refillButton.setText(CustomStrings.get(CustomStrings.StringType.RxRefillButtonTextDisabledAdmitted, getString(R.string.medicationrefill_refillButtonTextAdmitted)));
			} else if(thisMed.canRefill()){
				refillButton.setText(CustomStrings.get(CustomStrings.StringType.RxRefillButtonTextEnabled, getString(R.string.medicationrefill_refillButtonTextEnabled)));
				buttonIsEnabled = true;
			} else {
				// Starts empty so that a medication with no pending refill falls through the
				// length check to the generic disabled text.
				String pendingStatusMessage = "";
				if(thisMed.hasPendingRefill()){
					pendingStatusMessage = getString(getRefillPendingStatusResID(thisMed.getRefillPendingStatus()));
				}

				if (pendingStatusMessage.length() > 0) {
					refillButton.setText(pendingStatusMessage);
				} else {
					refillButton.setText(CustomStrings.get(CustomStrings.StringType.RxRefillButtonTextDisabled, getString(R.string.medicationrefill_refillButtonTextDisabled)));
				}
			}
		}

		refillButton.setEnabled(buttonIsEnabled);			
	}

	private void handleRefill() {
		Intent refillIntent = new Intent(this, MedRefillListActivity.class);
		// The medication travels as a parcel under the key SelectMedication.
		refillIntent.putExtra("SelectMedication", thisMed);
		startActivity(refillIntent);
	}	

	private int getRefillPendingStatusResID(Medication.WPMedicationRefillStatus refillStatus){
		// Any status not listed in the switch keeps this fill-in-progress text. For example,
		// kWPMedRefillSent maps to the wait-for-approval text, and both ready-for-dispense and
		// dispensed map to ready-for-pickup.
		int refillStatusResID = R.string.medicationrefill_refillButtonTextFillInProgress;
		switch(refillStatus){
			case kWPMedRefillReadyForDispense:
			case kWPMedRefillDispensed:
				refillStatusResID = R.string.medicationrefill_refillButtonTextReadyForPickup;
				break;
			
			case kWPMedRefillSent:
				refillStatusResID = R.string.medicationrefill_refillButtonTextWaitForApproval;
				break;
			
			default:
				break;
		}
		
		return refillStatusResID;
	}
}
