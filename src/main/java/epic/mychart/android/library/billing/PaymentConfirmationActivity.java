/*
 * Shows the confirmation screen after a payment for a bill, a visit copay or a prescription
 * refill. onPostLoginCreate reads the payment response, the card and a PaymentContext ordinal from
 * the Intent extras, plus the data that context needs. onContentViewReady then uses the context to
 * fill one of three detail sections, and fills the amount, authorization code, today's date and
 * card details. The context also decides where the user goes next: refill payments return to the
 * medications list, and other payments just close the screen. Nothing is fetched, so content
 * counts as available once loadContent has run.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.medications.MedicationRefillResponse;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.medications.MedicationsHelper;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.DateUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity describing a payment is complete
 */
public class PaymentConfirmationActivity extends TitledMyChartActivity
{
	/**
	 * Intent extra keys read in onPostLoginCreate. PAYMENT_CONTEXT holds an int ordinal of
	 * BillingUtils.PaymentContext, not the enum itself.
	 */
	public static final String CONFIRMATION_DETAILS = "ConfirmationDetails";
	public static final String CREDIT_CARD = "CreditCard";
	public static final String PAYMENT_CONTEXT = "PaymentContext";
	public static final String SELECT_BILL = "SelectBill";
	public static final String SELECTED_APPOINTMENT = "SelectedAppt";
	public static final String REFILL_PAYMENT_RESPONSE = "RefillPaymentResponse";
	public static final String REFILL_AUTH_AMOUNT = "RefillAuthAmount";
	public static final String SELECTED_MEDS = "SelectedMeds";
	
	/**
	 * Flags read by the base class hooks: loadContent sets isDataLoaded, onContentReady sets
	 * isDataDisplayed, and isDataAvailable ORs isStateRestored with isDataLoaded.
	 */
	private boolean isDataLoaded;
	private boolean isDataDisplayed;
	private boolean isStateRestored;

	private PaymentResponse paymentResponse;
	private Account currentAccount;
	private BillSummary currentBillSummary;
	private Appointment currentAppointment;
	private BillingUtils.PaymentContext paymentContext;
	private CreditCard paymentCard;
	private TextView successMessage;
	private MedicationRefillResponse refillPaymentResponse;
	private BigDecimal refillAuthAmount;
	private ArrayList<Medication> medicationList;

	@Override
	protected int getLayoutResId()
	{
		return R.layout.wp_bil_payment_confirmation;
	}
	
	@Override
	protected void onPostLoginCreate(Bundle state)
	{
		super.onPostLoginCreate(state);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			paymentResponse = extras.getParcelable(CONFIRMATION_DETAILS);
			paymentCard = extras.getParcelable(CREDIT_CARD);

			// Bundle.getInt returns 0 when the key is absent, which selects the first
			// PaymentContext constant. An index outside the enum's range throws, so sender and
			// receiver must agree on the enum's order.
			int index = extras.getInt(PAYMENT_CONTEXT);
			paymentContext = BillingUtils.PaymentContext.values()[index];

			switch (paymentContext)
			{
				case BILL_PAYMENT:
				{
					currentBillSummary = extras.getParcelable(SELECT_BILL);
				}
					break;
				case VISIT_PAYMENT:
				{
					currentAppointment = extras.getParcelable(SELECTED_APPOINTMENT);
				}
					break;
				case RX_REFILL:
				{
					// Copies the cached medications so that setupBasicLayoutMedRefill can look up
					// each refilled medication's cached record by ID.
					medicationList = new ArrayList<>(MedicationsHelper.getCachedMedications());
					refillPaymentResponse = extras.getParcelable(REFILL_PAYMENT_RESPONSE);
					// The amount travels as a string, for example "12.50". A missing or
					// non-numeric value makes the BigDecimal constructor throw.
					refillAuthAmount = new BigDecimal(extras.getString(REFILL_AUTH_AMOUNT));
				}
					break;
			}
		}
	}

	@Override
	protected void onSaveState(Bundle state)
	{
	}

	@Override
	protected void setUpContent(Bundle state)
	{
	}

	@Override
	protected Object getRetainedState()
	{
		return null;
	}

	@Override
	protected boolean handleSession(Object data)
	{
		return false;
	}

	@Override
	protected void loadContent()
	{
		// No load necessary
		isDataLoaded = true;
	}

	@Override
	protected boolean hasCachedContent()
	{
		return isDataDisplayed;
	}

	@Override
	protected boolean isDataAvailable()
	{
		return isStateRestored || isDataLoaded;
	}
	
	@Override
	protected void onContentViewReady()
	{
		setTitle(getString(R.string.wp_billing_paymentconfirmationtitle));
		// Looked up before the switch because each setupBasicLayout method sets this view's text
		// for its own context.
		successMessage = findViewById(R.id.PaymentConfirmation_SuccessMessage);

		switch(paymentContext)
		{
			case BILL_PAYMENT:
				setupBasicLayoutBillPay();
				break;
			case VISIT_PAYMENT:
				setupBasicLayoutCopay();
				break;
			case RX_REFILL:
				setupBasicLayoutMedRefill();
				break;
		}

		successMessage.setVisibility(View.VISIBLE);

		// Determine the amount.
		if(paymentContext == BillingUtils.PaymentContext.RX_REFILL) {
			((TextView) findViewById(R.id.PaymentConfirmation_Amount)).setText(ActivityUtil.formatCurrency(refillAuthAmount));
		}
		else {
			((TextView) findViewById(R.id.PaymentConfirmation_Amount)).setText(ActivityUtil.formatCurrency(new BigDecimal(paymentResponse.getPaymentAmount())));
		}
		((TextView) findViewById(R.id.PaymentConfirmation_Code)).setText(paymentResponse.getAuthorizationCode());

		// Determine the date.
		Date today = new Date();
		((TextView) findViewById(R.id.PaymentConfirmation_Date)).setText(DateUtil.formatDateWithType(getBaseContext(), today, DateUtil.DateFormatType.DATE));

		// Setup the done button.
		Button doneButton = findViewById(R.id.PaymentConfirmation_doneButton);
		// In RX_REFILL the button only starts MedicationsActivity, and CLEAR_TOP removes this
		// screen when a MedicationsActivity is already below it in the task. In other contexts it
		// calls finish.
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(paymentContext == BillingUtils.PaymentContext.RX_REFILL){
					startMedicationsActivity();
				}
				else {
					finish();
				}
			}
		});

		// Determine the credit card details.
		ImageView creditCardBrand = findViewById(R.id.PaymentConfirmation_CardBrand);
		TextView cardHolderName = findViewById(R.id.PaymentConfirmation_CardTitle);
		TextView last4Digits = findViewById(R.id.PaymentConfirmation_CardLast4Digits);
		TextView expDate = findViewById(R.id.PaymentConfirmation_CardExpirationDate);

		cardHolderName.setText(paymentCard.getCardHolderName());
		// Single-digit months are padded, e.g. "3" becomes "03". Month and year must be numeric
		// strings, or parseInt throws.
		expDate.setText(getString(R.string.wp_billing_creditcardexpirationdate, String.format("%02d", Integer.parseInt(paymentCard.getExpirationMonth())), paymentCard.getExpirationYear()));
		last4Digits.setText(getString(R.string.wp_billing_creditcardlastfour, paymentCard.getLastFourDigits()));

		expDate.setVisibility(View.VISIBLE);
		last4Digits.setVisibility(View.VISIBLE);

		// A result of 0 means no brand image, so the ImageView keeps the visibility it has in the
		// layout.
		int resource = BillingUtils.getImageResource((int) paymentCard.getCardType().getId());

		if(resource != 0)
		{
			creditCardBrand.setVisibility(View.VISIBLE);
			creditCardBrand.setImageResource(resource);
		}
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP reuses an existing MedicationsActivity in the task and closes the
	 * activities above it instead of stacking a new copy.
	 */
	private void startMedicationsActivity(){
		Intent intent = new Intent(this, MedicationsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	private void setupBasicLayoutBillPay(){
		// currentAccount is set only here, so it stays null outside BILL_PAYMENT.
		currentAccount = currentBillSummary.getAccount();
		
		// Patient name
		((TextView)findViewById(R.id.PaymentConfirmation_Title)).setText(currentAccount.getPatientName());
		((TextView)findViewById(R.id.PaymentConfirmation_Title)).setVisibility(View.VISIBLE);

		// Service Area
		TextView serviceArea = findViewById(R.id.PaymentConfirmation_ServiceArea);
		serviceArea.setText(currentAccount.getServiceAreaName());
		serviceArea.setVisibility(View.VISIBLE);

		// Account Number
		TextView accountNumber = findViewById(R.id.PaymentConfirmation_AccountNumber);
		accountNumber.setText(getString(R.string.wp_billing_accountnumber, currentAccount.getId()));
		accountNumber.setVisibility(View.VISIBLE);

		// Fin class
		int billresource = BillingUtils.getAccountTypeName(currentBillSummary.getAccountType());

		// -1 means the account type has no name resource, and the account type view then stays as
		// the layout defines it.
		if(billresource != -1){
			TextView accountType = findViewById(R.id.PaymentConfirmation_AccountType);
			accountType.setText(billresource);
			accountType.setVisibility(View.VISIBLE);
		}

		successMessage.setText(getString(R.string.wp_billing_paymentconfirmationmessage));
	}
	
	private void setupBasicLayoutCopay()
	{
		// Appointment description

		TextView title = findViewById(R.id.PaymentConfirmation_Title);
		// The appointment time is formatted in the appointment's own time zone rather than the
		// device's.
		title.setText(getString(R.string.wp_billing_copaytitle, currentAppointment.getAppointmentName(), DateUtil.formatDateInZone(this, currentAppointment.getDateTime(), DateUtil.DateFormatType.DATETIME, currentAppointment.getTimeZone())));
		title.setVisibility(View.VISIBLE);

		// Provider
		TextView copayProvider = findViewById(R.id.PaymentConfirmation_CopayProvider);
		copayProvider.setText(currentAppointment.getPrimaryProvider().getName());
		copayProvider.setVisibility(View.VISIBLE);

		// Department
		TextView copayDepartment = findViewById(R.id.PaymentConfirmation_CopayDepartment);
		copayDepartment.setText(currentAppointment.getPrimaryDepartment().getName());
		copayDepartment.setVisibility(View.VISIBLE);

		successMessage.setText(getString(R.string.wp_billing_paymentconfirmationcopayauthmessage));
	}

	private void setupBasicLayoutMedRefill(){
		((TextView)findViewById(R.id.PaymentConfirmation_MedicationsTableTitle)).setVisibility(View.VISIBLE);
		TableLayout medsTableLayout = findViewById(R.id.PaymentConfirmation_MedicationsTable);
		medsTableLayout.setVisibility(View.VISIBLE);
		LayoutInflater inflater = getLayoutInflater();
		ArrayList<Medication> refilledMeds = refillPaymentResponse.getRefilledMedications();
		// Each group gets a label row only when it has entries. An empty refilled list and an
		// empty RAR list leave the table showing only its title.
		if(refilledMeds.size() > 0){

			TableRow refillMedsLabelRow = (TableRow) inflater.inflate(R.layout.wp_bil_meds_row, null);
			TextView medsLabelText = (TextView) inflater.inflate(R.layout.wp_bil_refill_meds_label, null);
			refillMedsLabelRow.addView(medsLabelText);
			medsTableLayout.addView(refillMedsLabelRow);
			for(Medication med : refilledMeds){
				Medication medication = med;
				// Scans the whole cached list, and the last entry with an equal ID wins. If none
				// match, the name comes from the response's own Medication. listed.getID() must
				// not be null, because equals is called on it.
				for (Medication listed : medicationList) {
					if (listed.getID().equals(med.getID())) medication = listed;
				}
				TableRow newRow = (TableRow) inflater.inflate(R.layout.wp_bil_med_name_row, null);
				TextView text = newRow.findViewById(R.id.wp_bil_medname);
				text.setText(medication.getName());
				medsTableLayout.addView(newRow);

			}
		}
		ArrayList<Medication> rarMeds = refillPaymentResponse.getRARMedications();
		if(rarMeds.size() > 0){

			TableRow renewmedsLabelRow = (TableRow) inflater.inflate(R.layout.wp_bil_meds_row, null);
			TextView medsLabelText = (TextView) inflater.inflate(R.layout.wp_bil_renew_meds_label, null);
			renewmedsLabelRow.addView(medsLabelText);
			medsTableLayout.addView(renewmedsLabelRow);

			for(Medication med : rarMeds){
				Medication medication = med;
				for (Medication listed : medicationList) {
					if (listed.getID().equals(med.getID())) medication = listed;
				}
				TableRow newRow = (TableRow) inflater.inflate(R.layout.wp_bil_med_name_row, null);
				TextView text = newRow.findViewById(R.id.wp_bil_medname);
				text.setText(medication.getName());
				medsTableLayout.addView(newRow);

			}
		}
		successMessage.setText(getString(R.string.wp_billing_paymentconfirmationrefillauthmessage));
	}
	
	/**
	 * Overridden to return to the medications list after a refill payment.
	 */
	@Override
	public void finish(){
		// Every finish call made in RX_REFILL opens the medications list before this screen
		// closes.
		if(paymentContext == BillingUtils.PaymentContext.RX_REFILL){
			startMedicationsActivity();
		}
		super.finish();
	}

	@Override
	protected void onContentFailed()
	{
	}

	@Override
	protected void onContentReady()
	{
		isDataDisplayed = true;
	}
}
