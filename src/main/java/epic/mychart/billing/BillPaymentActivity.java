package epic.mychart.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.appointments.Appointment;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customviews.CustomSpinner;
import epic.mychart.general.CustomStrings;
import epic.mychart.medications.Pharmacy;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPUI;
import epic.mychart.utilities.WPUtil;
import epic.mychart.utilities.WPXML;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages workflow for paying statement(s) balance or handling copay payment.
 * Presents a user with detailed bill page so they can view details about the
 * statement. Upon displaying statement information it allows user to make
 * payment related decisions based on payment context.
 * 
 */
public class BillPaymentActivity extends TitledMyChartActivity implements
        AdapterView.OnItemSelectedListener {
    
    // Bundle Identifiers
    public static final String PAYMENT_CONTEXT = "PaymentContext";
    public static final String REFILL_PAYMENT_INFORMATION = "RefillPaymentInformation";
    public static final String CREDITCARDSANDSETTINGS = "CreditCardsAndSettings";
    public static final String SELECTED_BILL = "SelectBill";
    public static final String SELECTED_CARDINDEX = "SelectedCardIndex";
    public static final String SELECTED_APPOINTMENT = "SelectedAppt";
    public static final String SELECTED_PHARMACY = "SelectedPharmacy";
    public static final String SECURITY_CODE = "SecurityCode";
    public static final String SAVED_CARD_COUNT = "SavedCardCount";
    
    
    // Result codes set when a copay or account payment is made
    public static final int RESULT_CODE_COPAY_AUTHORIZED = 100;
    public static final int RESULT_CODE_ACCOUNT_PAYMENT = 101;
    
    /**
     * Payment context defines what kind of payment is being made by this bill
     * pay workflow. It could be one time bill payment for account, copay
     * payments or prescription refill payment. It controls layout and view
     * visibility for this activity.
     */
    public enum PaymentContext {
        /**
         * Intents carry ordinal(), not value, so the order of these constants matters.
         */
        BillPayment(0), CopayPayment(1),RxRefill(2);

        int value;

        private PaymentContext(int value) {
            this.value = value;
        }
    };

    private PaymentContext paymentContext;
    private TextView title;
    private TextView paymentSourceLabel;
    private CustomSpinner cardsSpinner;
    private EditText txtCvv;
    private TextView txtCvvLabel;
    private EditText txtPaymentAmount;
    private TextView amountDue;
    private Button submitPayment;
    private Account currentAccount;
    private BillSummary currentBillSummary;
    private Appointment currentAppointment;
    private Pharmacy selectedPharmacy;
    private AlertDialog confirmAlert;
    private CreditCardSpinnerAdapter creditCardspinnerAdapter;
    private PaymentAmountSpinnerAdapter paymentAmountAdapter;
    private CustomSpinner paymentAmountSpinner;
    private boolean isDataLoaded;
    private boolean isDataDisplayed;
    private boolean isOtherAmount;
    private boolean isStateRestored;
    private List<PaymentAmountListItem> paymentAmountList;
    private BigDecimal paymentAmount;
    private BigDecimal paymentAmountDue;
    private CreditCardsAndSettings cardsAndSettings;
    private CreditCard newCard;
    private CreditCard selectedCard;
    /**
     * A value of -1 means no card is selected. validateCard requires a value above -1.
     */
    private int selectedCardIndex = -1;
    private int savedCardCount;
    private String securityCode;
    private View loader;
    // Last formatted text of the other amount field
    private String current = "";
    int mBeatsPerMin = 60;
    public static boolean SpinnerInitialized = false;

    
    
    @Override
    protected int layoutID() {
        return R.layout.creditcardpayment;
    }

    /**
     * Captures any parameter passed to current activity by the initiator or
     * launching activity.
     */
    @Override
    public void onCreateInitialize(Bundle savedInstanceState) {
        super.onCreateInitialize(savedInstanceState);
        
        // Retrieves datum that was passed to this activity by the launching
        // activity.
        Bundle extras = getIntent().getExtras();
        if (null != extras) {

            // Set current context for this payment workflow
            int context = extras.getInt(PAYMENT_CONTEXT);
            // The extra is used as an index into values(), so it must be an ordinal from 0 to 2. A
            // missing extra reads as 0, which selects BillPayment, and any other value throws
            // ArrayIndexOutOfBoundsException.
            paymentContext = PaymentContext.values()[context];
            
            // Based on context, take appropriate action
            switch (paymentContext) {
                case BillPayment:
                    currentBillSummary = extras.getParcelable(SELECTED_BILL);
                    break;
                case CopayPayment:
                    currentAppointment = extras.getParcelable(SELECTED_APPOINTMENT);
                    break;
                case RxRefill:
                    selectedPharmacy = extras.getParcelable(SELECTED_PHARMACY);
                    
                    // If credit card information is passed then add that to the class variable
                    cardsAndSettings =  extras.getParcelable(CREDITCARDSANDSETTINGS);
                    
                    // Get selected card index
                    selectedCardIndex = extras.getInt(SELECTED_CARDINDEX);
                    
                    // Get number of exisiting saved cards
                    savedCardCount = extras.getInt(SAVED_CARD_COUNT);
                    
                    // retrieve previously entered cvv
                    securityCode = extras.getString(SECURITY_CODE);
                    
                    break;
            }
        }
    }
    
    @Override
    public void doLoad() {
        
        // Card data passed in by the caller (RxRefill) skips the download, and the screen is shown
        // at once.
        if(null == cardsAndSettings) {
            loadCreditCardsAndSettings();
        }
        else {
            setUpCreditCardsAndLayouts();
            
            isDataLoaded = true;
            
            displayData();
        }
    }

    /**
     * Downloads users credit cards and settings
     */
    private void loadCreditCardsAndSettings() {        
        WPAsyncTask<String> getCreditCardsAndSettings = new WPAsyncTask<String>(BillPaymentActivity.this,
                new WPAsyncListener<String>() {
                    @Override
                    public void onTaskCompleted(String result) {
                        // Parse XML
                        cardsAndSettings = WPXML.parseObject(result, "StoredCardsAndSettingsResponse",
                                CreditCardsAndSettings.class);
                        
                        ArrayList<CreditCard> cards = cardsAndSettings.getCards();
                        // savedCardCount splits the card list in two. Indices below it are cards
                        // stored on the server, which need a typed security code. Indices at or
                        // above it are cards appended by onActivityResult.
                        savedCardCount = cards.size();
                        // Set defaults
                        if(cards.size() > 0) {
                            selectedCardIndex = 0;
                            if(cardsAndSettings.isDrawSecurityCode()){
                                txtCvvLabel.setVisibility(View.VISIBLE);
                                txtCvv.setVisibility(View.VISIBLE);
                            }
                        }                     
                        
                        setUpCreditCardsAndLayouts();
                        
                        isDataLoaded = true;
                        
                        displayData();
                    }
                    
                    @Override
                    public void onTaskFailed(WPCallInformation errorStatus) {
                        handleFailedTask(errorStatus, true);
                    }
                });
        getCreditCardsAndSettings.setShowDialog(false);
        getCreditCardsAndSettings.setNamespace(WPAsyncTask.Namespace.MyChart_2012_Service);
        // The request body depends on paymentContext, so onCreateInitialize must have set it
        // first.
        getCreditCardsAndSettings.post("billing/storedcards", buildXMLBody(), false);
    }

    /**
     * Creates necessary objects to set up credit cards and layout
     */
    private void setUpCreditCardsAndLayouts() {
        creditCardspinnerAdapter = new CreditCardSpinnerAdapter(cardsAndSettings.getCards(),
                BillPaymentActivity.this);
        setUpLayouts();
    }
    
    /**
     * builds xml body
     * @return XML body
     */
    private String buildXMLBody() {
        StringBuilder sb = new StringBuilder();

        // start root
        sb.append(WPXML.writeRoot("StoredCardsAndSettingsRequest", WPAsyncTask.Namespace.MyChart_2012_Service));

        // request xml body varies depending upon payment context
        switch (paymentContext) {
            case BillPayment:
                // add billing account id for this bill
                sb.append(WPXML.writeTag("BillingAccountID", currentBillSummary.getAccount().getId()));
                
                break;
            case CopayPayment:
                // Add appointment id for this appointment
                sb.append(WPXML.writeTag("AppointmentDAT", currentAppointment.getDat()));
                
                break;
            case RxRefill:
                // Add pharmacy id for this refill
                sb.append(WPXML.writeTag("PharmacyID", selectedPharmacy.getID()));
                break;
        }
        
        // add workflow for this payment
        sb.append(WPXML.writeTag("Workflow", Integer.toString(getWorkflow())));
          

        // end stored cards request
        sb.append("</StoredCardsAndSettingsRequest>");

        return sb.toString();
    }
    
    /**
     * Returns workflow for this payment context
     * @return integer indicating workflow
     */
    private int getWorkflow() {
        // This stays 0 if the bill's account type matches no case.
        int workflow = 0;
        switch (paymentContext) {
            case BillPayment:
                switch (currentBillSummary.getBillingAccountType()) {
                    case SBO:
                        // The server receives the enum ordinal, so reordering PaymentWorkflow
                        // changes the values sent.
                        workflow = BillPaymentRequest.PaymentWorkflow.SBO
                                .ordinal();
                        break;
                    case HB:
                        workflow = BillPaymentRequest.PaymentWorkflow.HospitalBill
                                .ordinal();
                        break;
                    case PB:
                        workflow = BillPaymentRequest.PaymentWorkflow.ProfessionalBill
                                .ordinal();
                        break;
                }
    
                break;
            case CopayPayment:
                workflow = BillPaymentRequest.PaymentWorkflow.Copay.ordinal();
                break;
            case RxRefill:
                workflow = BillPaymentRequest.PaymentWorkflow.MedRefill.ordinal();
                break;
        }
        return workflow;
    }
    
    /**
     * Sets up UI layouts based on payment context
     */
    private void setUpLayouts() {
                
        switch (paymentContext) {
            case BillPayment:
                setUpBillpayLayout();
                break;
            case CopayPayment:
                setUpCopayLayout();
                break;
            case RxRefill:
                // set up title bar and title
                ((TextView) findViewById(R.id.TitleBar_Title)).setText(getString(R.string.billing_medrefillpaymentselectiontitle));
                ((TextView) findViewById(R.id.BillPayment_Title)).setVisibility(View.GONE);
                submitPayment.setText(getString(R.string.billing_medrefillpaymentselectiontitle));
                break;
        }
        submitPayment.setVisibility(View.VISIBLE);
        
        // Add text listener only if security is to be drawn
        if(cardsAndSettings.isDrawSecurityCode()) {
            txtCvv.addTextChangedListener(new TextWatcher() {
                
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                public void afterTextChanged(Editable s) {
                    enableSendButton(canSubmit());
                }
            });           
            
        }
        
    }

    /**
     * Sets up bill pay specific layout depending upon stored card information
     */
    private void setUpBillpayLayout() {
        ((TextView) findViewById(R.id.TitleBar_Title)).setText(CustomStrings.get(CustomStrings.StringType.BillingTitle, getString(R.string.billing_paymentdetailstitle)));

        currentAccount = currentBillSummary.getAccount();
        txtPaymentAmount = (EditText) findViewById(R.id.BillPayment_txtPaymentAmount);
        title = (TextView) findViewById(R.id.BillPayment_Title);
        title.setText(currentAccount.getPatientName());
        title.setVisibility(View.VISIBLE);
        TextView serviceArea = (TextView) findViewById(R.id.BillPayment_ServiceArea);
        serviceArea.setText(currentAccount.getServiceAreaName());
        serviceArea.setVisibility(View.VISIBLE);
        TextView accountNumber = (TextView) findViewById(R.id.BillPayment_AccountNumber);
        accountNumber.setText(getString(R.string.billing_accountnumber, currentAccount.getId()));
        accountNumber.setVisibility(View.VISIBLE);
        int resource = BillingUtils.getAccountTypeName(currentBillSummary.getBillingAccountType());
        // make sure that billing account type has valid value
        if(resource != -1) {
            TextView accountType = (TextView) findViewById(R.id.BillPayment_AccountType);
            accountType.setText(resource);
            accountType.setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.BillPayment_AmountToPayLabel)).setVisibility(View.VISIBLE);
        // This call also sets paymentAmountDue, so it must run before the amount-due label below
        // is filled in.
        paymentAmountList = getPaymentAmountList();
        amountDue = (TextView) findViewById(R.id.BillPayment_AmountDueLabel);
        amountDue.setText(getString(R.string.billing_amountduelabel, WPUtil.getFormattedCurrency(paymentAmountDue)));
        amountDue.setVisibility(View.VISIBLE);
        // If there is more than one amount to choose, then show selection list with last option as other
        if (paymentAmountList.size() > 1) {
            // Sets adapter for payment amount spinner
            paymentAmountAdapter = new PaymentAmountSpinnerAdapter(paymentAmountList, this);
            
            paymentAmountSpinner = (CustomSpinner) findViewById(R.id.BillPayment_PaymentAmountSelection);
            paymentAmountSpinner.setVisibility(View.VISIBLE);

            // Sets adapter for payment amount spinner
            paymentAmountSpinner.setAdapter(paymentAmountAdapter);
            
            // Sets item selected listener on this spinner
            paymentAmountSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    
                    // The last item is always "other", as built by getPaymentAmountList. Every
                    // other item carries a fixed amount.
                    if (position == paymentAmountList.size() - 1) {
                        // Set up other payment amount text
                        displayOtherAmountText();
                        isOtherAmount = true;
                    } else {
                        isOtherAmount = false;
                        txtPaymentAmount.setVisibility(View.GONE);
                    }
                    
                 // Enable or disable send button for payment
                    enableSendButton(canSubmit());
                }
                
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The spinner's listener sets the real value when it reports the first selection.
            isOtherAmount = false;
        } else {
            // Upon selecting other option enables a text box to allow user to enter other amount
            displayOtherAmountText();
            // When "other" is the only entry, there is no spinner, and the amount can only be
            // typed.
            isOtherAmount = true;
            
        }
              
    }

    /**
     * Sets up copay variations of view depending upon the stored card information.
     */
    private void setUpCopayLayout() {        
      
        ((TextView) findViewById(R.id.TitleBar_Title)).setText(getString(R.string.billing_copaypaymenttitle));
        title = (TextView) findViewById(R.id.BillPayment_Title);
        title.setText(getString(R.string.billing_copaytitle, currentAppointment.getVisitType(), WPDate.DateToString(this, currentAppointment.getDate(), WPDate.DateFormatType.DATETIME)));
        title.setVisibility(View.VISIBLE);
        TextView copayProvider = (TextView) findViewById(R.id.BillPayment_CopayProvider);
        copayProvider.setText(currentAppointment.getProvider().getName());
        copayProvider.setVisibility(View.VISIBLE);
        TextView copayDepartment = (TextView) findViewById(R.id.BillPayment_CopayDepartment);
        copayDepartment.setText(currentAppointment.getProvider().getDepartmentName());
        copayDepartment.setVisibility(View.VISIBLE);
        TextView copayAmount = (TextView) findViewById(R.id.BillPayment_CopayAmountLabel);
        copayAmount.setVisibility(View.VISIBLE);
        copayAmount.setText(getString(R.string.billing_amountduelabel, WPUtil.getFormattedCurrency(currentAppointment.getCopay().getAmount())));
    }
    
    @Override
    protected void packInstanceState(Bundle savedInstanceState) {
        // No data being packed
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {
       // No data being unpacked
    }

    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object data) {
        return false;
    }
    
    @Override
    protected void setupBasicLayout() {
        LayoutInflater loadingInflater = this.getLayoutInflater();
        // The loading view is inflated into the root layout and hidden again by displayData.
        View loadingDialog = loadingInflater.inflate(R.layout.loadingdialog, (ViewGroup) findViewById(R.id.BillPayment_RootParent));
        loader = (View) loadingDialog.findViewById(R.id.Loading_Container);

        txtCvvLabel = (TextView) findViewById(R.id.BillPayment_CvvLabel);
        txtCvv = (EditText) findViewById(R.id.BillPayment_txtCvv);
        cardsSpinner = (CustomSpinner) findViewById(R.id.BillPayment_cardsSpinner);
        paymentSourceLabel = (TextView) findViewById(R.id.BillPayment_PaymentSourceLabel);       
        
        // Listeners for submit payment button
        submitPayment = (Button) findViewById(R.id.BillPayment_makePaymentButton);
        submitPayment.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        	    // Validate fields before moving on
        	    if(validateFields()) {
        	        
        	        // If this is prescription payment then return data to the caller
        	        if(paymentContext == PaymentContext.RxRefill) {
        	            // The launching intent is reused as the result, so the caller gets back
        	            // its original extras plus the updated card state. The caller can pass
        	            // these back in as RxRefill extras, and onCreateInitialize then restores
        	            // the card list, selection and CVV without downloading again.
        	            Intent i = getIntent();
        	            
        	            i.putExtra(CREDITCARDSANDSETTINGS, cardsAndSettings);
        	            i.putExtra(SELECTED_CARDINDEX, selectedCardIndex);
        	            i.putExtra(SAVED_CARD_COUNT, savedCardCount);
        	            
        	            // If user is trying to use new card then get cvv from the list of cards
        	            if(selectedCardIndex >= savedCardCount && selectedCardIndex < cardsAndSettings.getCards().size()) {
        	                securityCode = cardsAndSettings.getCards().get(selectedCardIndex).getCvv();
        	            }
        	            i.putExtra(SECURITY_CODE, securityCode);
        	            
        	            setResult(RESULT_OK, i);
        	            finish();        	            
        	        }
        	        else {
        	            buildAlerts();
        	            if (confirmAlert != null) {
        	                confirmAlert.show();
        	            }         
        	        }        	        
        	    }
        	}
        });
        
        cardsSpinner = (CustomSpinner) findViewById(R.id.BillPayment_cardsSpinner);
        cardsSpinner.setOnItemSelectedEvenIfUnchangedListener(this);
        
        txtCvv.setTransformationMethod(PasswordTransformationMethod.getInstance());                
    }
    
    /**
     * Validates all the fields needed for payment
     * @return true is all fields are valid
     */
    private boolean validateFields() {
        boolean valid = true;        
        if(paymentContext == PaymentContext.BillPayment) {
            if(validateAmount(txtPaymentAmount) && validateCard(true)) {
                // If security code is drawn on screen, also check if it has any value
                if(cardsAndSettings.isDrawSecurityCode() && selectedCardIndex < savedCardCount) {
                   valid = validateSecurityCode(true);
                }
            }
            else {
                valid = false;
            }
        }
        else {
            // Copay and refill payments check only the security code here.
            if(cardsAndSettings.isDrawSecurityCode() && selectedCardIndex < savedCardCount) {
                valid = validateSecurityCode(true); 
             }
        }
                
        return valid;
    }
    
    /**
     * Gets all the necessary information which has payment amount for this bill.
     * 
     * @return returns list of possible payment amounts. A payment amount
     *         includes current statement balance and any payment plans that are
     *         set up.
     */

    private List<PaymentAmountListItem> getPaymentAmountList() {

        // For example, with a plan due of 50, a balance of 200 and a statement balance of 120, the
        // list is [amount due 50, outstanding 200, statement 120, other], and paymentAmountDue is
        // 50. With no plan and a balance of 0, only [other] remains and paymentAmountDue is 0.
        List<PaymentAmountListItem> paymentAmountList = new ArrayList<PaymentAmountListItem>();

        PaymentPlan paymentPlan = currentBillSummary.getPaymentPlan();

        if (null != paymentPlan) {
            paymentAmountDue = paymentPlan.getAmountDue();
            paymentAmountList.add(new PaymentAmountListItem(getString(R.string.billing_amountdueselectionlabel),
                    paymentPlan.getAmountDue()));
        }
        
        // set total amount due
        if (paymentAmountList.size() <= 0) {
            paymentAmountDue = currentBillSummary.getOutstandingBalance();
        }        

        if (currentBillSummary.getOutstandingBalance().compareTo(BigDecimal.ZERO) > 0) {
            if (null == paymentPlan) {
                paymentAmountList.add(new PaymentAmountListItem(getString(R.string.billing_amountdueselectionlabel),
                        currentBillSummary.getOutstandingBalance()));
            } else {
                paymentAmountList.add(new PaymentAmountListItem(getString(R.string.billing_outstandingbalancelabel),
                        currentBillSummary.getOutstandingBalance()));
            }
        }

        Statement recentStatement = currentBillSummary.getRecentStatement();
        // The statement balance is offered only when it is positive and strictly below the
        // outstanding balance, so it never duplicates or exceeds the full-balance entry.
        if (null != recentStatement && recentStatement.getBalance().compareTo(BigDecimal.ZERO) > 0
                && recentStatement.getBalance().compareTo(currentBillSummary.getOutstandingBalance()) < 0) {

            if (paymentAmountList.size() <= 0) {
                paymentAmountDue = recentStatement.getBalance();
            }

            paymentAmountList.add(new PaymentAmountListItem(getString(R.string.billing_statementbalancelabel),
                    recentStatement.getBalance()));
        }

        // The "other" entry is always added last and has no amount. The spinner listener finds it
        // by checking for the last position.
        paymentAmountList.add(new PaymentAmountListItem(getString(R.string.billing_otheramountlabel)));

        return paymentAmountList;
    }
    
    /**
     * Displays text box to enter other amount. It also enforces the formatting
     * of the entered amount.
     */
    private void displayOtherAmountText() {
        txtPaymentAmount.setVisibility(View.VISIBLE);
        // The field starts as the formatted form of whatever digits it already holds. Empty text
        // shows as 0.
        txtPaymentAmount.setText(WPUtil.getFormattedCurrency(getOtherAmount()));
        txtPaymentAmount.setSelection(txtPaymentAmount.getText().length());
        // Set a listener to format in real time
        txtPaymentAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {     
                
                // Listener force formats to display currency format
                if(!s.toString().equals(current)) {
                    txtPaymentAmount.removeTextChangedListener(this);
                    
                    String formated = WPUtil.getFormattedCurrency(getOtherAmount());
                    
                    current = formated;
                    txtPaymentAmount.setText(formated);
                    txtPaymentAmount.setSelection(formated.length());
                    
                    txtPaymentAmount.addTextChangedListener(this);
                }
                
                // Enable or disable send button for payment
                enableSendButton(canSubmit());                                
            }
        });
        
        // Validate the amount when focus is lost
        txtPaymentAmount.requestFocus();
        txtPaymentAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    validateAmount(txtPaymentAmount);
                }
                
            }
        });
    }
    
    /**
     * Converts other payment amount text into big decimal number. It sanitizes the input by removing and other characters if present.
     * @return payment amount
     */
    private BigDecimal getOtherAmount(){
        BigDecimal amount;
        
        // Replaces any other typed in characters other than numbers
        String amountStr = txtPaymentAmount.getText().toString().replaceAll("\\D","");
        try {              
            // Digits are taken as cents
            amount = (new BigDecimal(amountStr)).divide(new BigDecimal(100));
        } catch(NumberFormatException e) {           
            amount = BigDecimal.ZERO;
        } catch(Exception e) {
            amount = BigDecimal.ZERO;
        }
        
        return amount;        
    }

    /**
     * Ensures that selected credit card is valid and displays error alert if not
     * and returns false.
     * @param showAlert show an info box indicating user to add card if selection is invalid
     * @return true if selected card is valid
     */
    private boolean validateCard(boolean showAlert) {
        boolean valid = false;
        
        // If there are no credit cards present or no selection is made and user is trying
        // to send this payment then let him know that no card is selected and he should
        // add a new card
        if(creditCardspinnerAdapter.getCount() > 0 && null != cardsSpinner && selectedCardIndex > -1){
            valid = true;
        }
        else {
            // Show alert to add credit card
            if(showAlert) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BillPaymentActivity.this);
                builder.setMessage(getString(R.string.billing_billpaymentnocreditcarderror)).setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         dialog.dismiss();
                     }
                 });
                builder.show();
            }           
        }
        return valid;
    }
    
    /**
     * Validates amount for the payment that user wishes to make and immediately displays specific
     * error on the screen if the entered amount is invalid. User is specific type of validation.
     * @param paymentAmount - amount user wishes to pay from entered field on UI
     */
    private boolean validateAmount(EditText paymentAmount) {
        boolean valid = false;
        if(isOtherAmount) {
            // Get other entered amount
            String mAmountString = paymentAmount.getText().toString();
            if (mAmountString.length() <= 0) {  // No amount
                displayOkAlert(R.string.billing_billpaymentnoamounterror);
                paymentAmount.setError(getString(R.string.billing_billpaymentnoamounterror));
            } else {
                try {
                    BigDecimal amount = getOtherAmount();
                    if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                        // While the field has focus, only the inline error is set. The alert
                        // appears when validation runs after focus is lost or on submit.
                        if(!(txtPaymentAmount.hasFocus())) {
                            displayOkAlert(R.string.billing_billpaymentinvalidamounterror);    
                        }
                        paymentAmount.setError(getString(R.string.billing_billpaymentinvalidamounterror));
                    } else if (amount.compareTo(currentBillSummary.getOutstandingBalance()) > 0) {
                        if(!(txtPaymentAmount.hasFocus())) {
                            displayOkAlert(R.string.billing_billpaymentamounterror);
                        }
                        paymentAmount.setError(getString(R.string.billing_billpaymentamounterror));
                    } else {
                        valid = true;
                    }
                } catch (NumberFormatException e) {
                    if(!(txtPaymentAmount.hasFocus())) {
                        displayOkAlert(R.string.billing_billpaymentinvalidamounterror);
                    }
                    paymentAmount.setError(getString(R.string.billing_billpaymentinvalidamounterror));
                }
            }
        }
        else {
            valid = true;
        }
        
        return valid;
    }
    
    /**
     * Validates security code
     * @return true if it has some value
     */
    private boolean validateSecurityCode(boolean showAlert) {
        boolean valid;
        // Security code is present on card for this bill pay
        if(txtCvv.getText().toString().length() <=0) {
            valid = false;
            if(showAlert) {
                txtCvv.setError(getString(R.string.billing_billpaymentnocvverror));
                ScrollView s = (ScrollView) findViewById(R.id.BillPayment_ScrollView);
                s.fullScroll(View.FOCUS_DOWN);
                txtCvv.requestFocus();
            }
            // Clearing the code on empty input means an earlier value is never returned with the
            // refill result.
            securityCode = "";
        }
        else {
            valid = true;
            securityCode = txtCvv.getText().toString();
        }
        
        return valid;
    }
    
    /**
     * Builds alerts to get user confirmation
     */
    private void buildAlerts() {
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // Payment amount varies depending on context
        switch (paymentContext) {
            case BillPayment:

                if (!isOtherAmount) {
                    PaymentAmountListItem selectedAmount = (PaymentAmountListItem) paymentAmountSpinner.getSelectedItem();
                    paymentAmount = selectedAmount.getAmount();
                } else {
                    paymentAmount = getOtherAmount();
                    // Returning here skips creating a new dialog for a zero or unreadable typed
                    // amount.
                    if (paymentAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        displayOkAlert(R.string.billing_billpaymentinvalidamounterror);
                        return;
                    }
                }
                break;
            case CopayPayment:
                paymentAmount = currentAppointment.getCopay().getAmount();
        }
        
        // formats currency string
        final String formattedAmount = WPUtil.getFormattedCurrency(paymentAmount);
       
        
        // The card is taken from the spinner position. It is also kept in selectedCard so the
        // confirmation page can show it.
        selectedCard = creditCardspinnerAdapter.getItem(cardsSpinner.getSelectedItemPosition());        
        final String message = getString(R.string.billing_confirmpaymentpopupheader, formattedAmount, getString(BillingUtils.getCardBrandNameResource(selectedCard.getBrand().getID())),
                                         selectedCard.getLastFourDigits());
                
        builder.setMessage(message)
               .setCancelable(false)
               .setTitle(getString(R.string.billing_confirmpaymentpopuptitle))
               .setPositiveButton(R.string.billing_confirmpaymentpopupbtn, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, final int id) {
                       
                       WPAsyncTask<String> getTask = new WPAsyncTask<String>(BillPaymentActivity.this, getString(R.string.billing_processingpayment),
                               new WPAsyncListener<String>() {                           
                           
                           @Override
                           public void onTaskCompleted(String result) {
                               PaymentResponse confirmationDetails = WPXML.parseObject(result, "PaymentResponse", PaymentResponse.class);
                               // 1: success, 2: declined, 101: payment failed to post
                               if(confirmationDetails.getResultCode() == 1) {
                                   handlePaymentSuccess(confirmationDetails);                                                              
                               } else if(confirmationDetails.getResultCode() == 2) {
                                   displayOkAlert(R.string.billing_paymentdeclined);
                               } else if(confirmationDetails.getResultCode() == 101) {
                                   displayOkAlert(R.string.billing_paymentpostingfailed);
                               }
                           }
                           
                           @Override
                           public void onTaskFailed(WPCallInformation errorStatus) {
                               handleFailedTask(errorStatus, true);
                           }
                       });

                       // XML  needs to be built first as it might change based on whether user chooses
                       // to  store  card or not
                       String xmlBody = getPaymentRequestXmlBody();

                       getTask.setShowDialog(true);
                       getTask.setNamespace(WPAsyncTask.Namespace.MyChart_2012_Service);
                       switch (paymentContext) {
                           case BillPayment:
                               // Bill payments and the other contexts use different endpoints and
                               // a different final flag.
                               getTask.post("billing/makebillpayment", xmlBody, false);
                               break;
                           default:
                               getTask.post("billing/makepayment", xmlBody, true);
                               break;
                       }                                 

                   }
               })
               .setNegativeButton(R.string.billing_confirmpaymentpopupcancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
               });
        confirmAlert = builder.create();

    }
    
    /**
     * Based on payment context, creates the appropriate xml body
     * @return returns XML body
     */
    public String getPaymentRequestXmlBody() {
        String xmlBody;
        
        // Based on the entered credit card details, we need different types of creation of the xml body request
        CreditCard card = creditCardspinnerAdapter.getItem(cardsSpinner.getSelectedItemPosition());
        
        switch (paymentContext) {
            case BillPayment:
                BillPaymentRequest request = new BillPaymentRequest();
                request.setAmount(paymentAmount);
                // If user is trying to pick a saved card
                if(selectedCardIndex < savedCardCount) {
                    request.setCvv(txtCvv.getText().toString());
                }
                else {
                    request.setCvv(card.getCvv());
                }
                request.setBillingAccountID(currentBillSummary.getAccount().getId());
                
                // Based on billing account type, indicate workflow
                switch (currentBillSummary.getBillingAccountType()) {
                    case SBO:
                        request.setWorkflow(BillPaymentRequest.PaymentWorkflow.SBO);
                        break;
                    case HB:
                        request.setWorkflow(BillPaymentRequest.PaymentWorkflow.HospitalBill);
                        break;
                    case PB:
                        request.setWorkflow(BillPaymentRequest.PaymentWorkflow.ProfessionalBill);
                        break;
                }
                
               // An EvpID of -1 marks a card with no server-side record. Its full details are
               // sent, and it is stored only if the user chose to save it. A known card is sent by
               // ID only and is never stored again.
               if(card.getEvpID() == -1) {
                   request.setCard(card);
                   request.setStoreCard(card.isSaveCard());
               }
               else {
                   request.setCardID(card.getEvpID());
                   request.setStoreCard(false);
               }
                xmlBody = request.getXML();
                
                break;
            case CopayPayment:
                PaymentRequest paymentRequest = new PaymentRequest();
                paymentRequest.setAmount(currentAppointment.getCopay().getAmount());
                // Saved cards take the code from the text field, and added cards carry their own.
                if(selectedCardIndex < savedCardCount) {
                    paymentRequest.setCvv(txtCvv.getText().toString());
                }
                else {
                    paymentRequest.setCvv(card.getCvv());
                }
                paymentRequest.setAppointmentContactID(currentAppointment.getDat());
                paymentRequest.setWorkflow(BillPaymentRequest.PaymentWorkflow.Copay);
                if(card.getEvpID() == -1) {
                    paymentRequest.setCard(card);
                    paymentRequest.setStoreCard(card.isSaveCard());
                }
                else {
                    paymentRequest.setCardID(card.getEvpID());
                    paymentRequest.setStoreCard(false);
                }
                xmlBody = paymentRequest.getXML();
                break;
            default:
                // RxRefill gets an empty body. Its submit path returns to the caller before any
                // confirmation is built.
                xmlBody = "";
        }
        
        return xmlBody;
    }
    
    /**
     * Handles bill payment success by showing the confirmation page and
     * setting the result for the caller
     * 
     * @param response - payment response to be shown on successful bill payment
     */
    private void handlePaymentSuccess(PaymentResponse response) {
        
        Intent i = new Intent(BillPaymentActivity.this, PaymentConfirmationActivity.class);
        // Pass selected card info. to confirmation activity
        i.putExtra("CreditCard", selectedCard);
        i.putExtra("ConfirmationDetails", response);
        // The confirmation page is started before the result is set and this activity finishes.
        // The caller receives 100 for a copay and 101 for an account payment.
        if (paymentContext == PaymentContext.BillPayment) {
            i.putExtra(PAYMENT_CONTEXT, PaymentContext.BillPayment.ordinal());
            i.putExtra(SELECTED_BILL, currentBillSummary);
        }
        else if (paymentContext == PaymentContext.CopayPayment) {
            i.putExtra(PAYMENT_CONTEXT, PaymentContext.CopayPayment.ordinal());
            i.putExtra(SELECTED_APPOINTMENT, currentAppointment);
        }
        startActivity(i);
        if (paymentContext == PaymentContext.CopayPayment) {
            Intent returnCopayIntent = new Intent();
            returnCopayIntent.putExtra("CopayPaymentMade", true);
            setResult(RESULT_CODE_COPAY_AUTHORIZED, returnCopayIntent);
        } else if (paymentContext == PaymentContext.BillPayment) {
            Intent returnCopayIntent = new Intent();
            returnCopayIntent.putExtra("AccountPaymentMade", true);
            setResult(RESULT_CODE_ACCOUNT_PAYMENT, returnCopayIntent);
        } else if (paymentContext == PaymentContext.RxRefill) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("Success", 1);
            setResult(RESULT_OK, returnIntent);
        }
        finish();
        
    }
    
    /**
     * Call back which is called with added credit card info.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (data != null) {
            newCard = data.getExtras().getParcelable("newCard");
            
            // If no card is present
            if (cardsAndSettings.getCards().size() == 0) {
                // Initialize card array
                cardsAndSettings.getCards().add(0, newCard);
                cardsSpinner.setVisibility(View.VISIBLE);
                // Fire listener so that views update
                cardsSpinner.setSelection(0, true);
                findViewById(R.id.BillPayment_addNewCardButton).setVisibility(View.GONE);

                selectedCardIndex = 0;
            } else {
                // The new card is appended, so its index is at least savedCardCount, and it is
                // treated as a card with its own CVV.
                cardsAndSettings.getCards().add(cardsAndSettings.getCards().size(), newCard);
                cardsSpinner.setSelection(cardsAndSettings.getCards().size() - 1, true);
                selectedCardIndex = cardsAndSettings.getCards().size() - 1;
            }            
            creditCardspinnerAdapter.setSelectedItemIndex(selectedCardIndex);
            creditCardspinnerAdapter.notifyDataSetChanged();
        }
        // if array contains cards, restore the previous selection.
        else if (cardsAndSettings.getCards().size() > 0) {
            cardsSpinner.setSelection(selectedCardIndex, true);
            creditCardspinnerAdapter.notifyDataSetChanged();
        }
        // User may have cancelled without adding a card.
        // At this point in time we should gracefully bow out.
        else if(paymentContext == PaymentContext.RxRefill) {
            finish();
        }
        
        // Set cvv field visibility
        setCvvVisibility();
        
        // Enable send button only if there are valid amounts displayed
        enableSendButton(canSubmit());
    }
    
    /**
     * Displays data on the screen when it is fetched from the server.
     */
    @Override
    protected void displayData() {
        // hide loading container
        loader.setVisibility(View.GONE);

        cardsSpinner.setAdapter(creditCardspinnerAdapter);
        // Since at this point we are letting the user do update credit card information,
        // if any then its better to show the source label as soon as bill is displayed.
        paymentSourceLabel.setVisibility(View.VISIBLE);
        // if array contains cards displays those cards
        if (cardsAndSettings.getCards().size() > 0) {
            cardsSpinner.setVisibility(View.VISIBLE);
            // If there is any previous selection, then initialize with that
            if(selectedCardIndex > -1) {
                creditCardspinnerAdapter.setSelectedItemIndex(selectedCardIndex);
                cardsSpinner.setSelection(selectedCardIndex, true);
            }
            
            creditCardspinnerAdapter.notifyDataSetChanged();
            
            // Show or hide cvv based on context
            if(cardsAndSettings.isDrawSecurityCode() && selectedCardIndex < savedCardCount) {
                txtCvvLabel.setVisibility(View.VISIBLE);
                txtCvv.setVisibility(View.VISIBLE);
                
                // Set Cvv if previously typed in
                if(!WPString.isNullOrWhiteSpace(securityCode)) {
                    txtCvv.setText(securityCode);
                }
            }
        } else { // no cards present display add new card text.
            cardsSpinner.setVisibility(View.GONE);
            
            // Let the user add new card automatically through dialog
            if(paymentContext == PaymentContext.RxRefill) {
                // Refill payments with no cards go straight to the add-card screen instead of
                // showing the button.
                onAddCardButtonClick(null);
            }
            // Otherwise show the add new card button
            else {
                Button addNewCardButton = (Button) findViewById(R.id.BillPayment_addNewCardButton);
                addNewCardButton.setVisibility(View.VISIBLE);
            }            
        }
        
        // Enable submit button or not based on if valid amount fields are present
        enableSendButton(canSubmit());
        isDataDisplayed = true;
    }
    
    /**
     * Adds new card to the list of available card for this transaction
     * @param v - view that is invoked this method
     */
    public void onAddCardButtonClick(View v) {
        Intent i = new Intent(this, AddNewCardActivity.class);        
        i.putExtra("DisplayCVV", cardsAndSettings.isDrawSecurityCode());
        i.putExtra("AllowedSavingCard", cardsAndSettings.isAllowSavingCards());
        i.putParcelableArrayListExtra("AllowedCardBrands", cardsAndSettings.getAllowedCardBrands());
        // Request code 1 is not checked in onActivityResult.
        startActivityForResult(i, 1);        
    }

    @Override
    protected boolean isDataDisplayed() {
        return isDataDisplayed;
    }

    @Override
    protected boolean isDataReady() {
        return isStateRestored || isDataLoaded;
    }

    /**
     * Returns currently selected statement bill.
     * 
     * @return current bill summary selected for payment
     */
    public BillSummary getCurrentBillSummary() {
        return currentBillSummary;
    }

    /**
     * Sets currently selected statement bill for payment
     * 
     * @param currentBillSummary
     */
    public void setCurrentBillSummary(BillSummary currentBillSummary) {
        this.currentBillSummary = currentBillSummary;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position,
            long id) {
        View currentView = cardsSpinner.getSelectedView();
        // The item after the last card opens the add new card screen
        if(position == cardsAndSettings.getCards().size()) {
            this.onAddCardButtonClick(currentView);
        }
        else {
            selectedCardIndex = position;
            creditCardspinnerAdapter.setSelectedItemIndex(position);
        }
               
        // Set cvv field visibility
        setCvvVisibility();
        
        // Enable send button if all fields are valid
        enableSendButton(canSubmit());
    }
    
    /**
     * Sets cvv text field visibility depending on several factors
     */
    private void setCvvVisibility(){
        // Show or hide cvv based on context
        if(selectedCardIndex < savedCardCount && cardsAndSettings.isDrawSecurityCode() && savedCardCount > 0){
            txtCvvLabel.setVisibility(View.VISIBLE);
            txtCvv.setText("");
            txtCvv.setVisibility(View.VISIBLE);
        }
        // Hide cvv fields
        else { 
            txtCvv.setVisibility(View.GONE);
            txtCvvLabel.setVisibility(View.GONE);            
        }
    }
    
    /**
     * Returns true or false depending upon if there are valid entries in all the
     * fields
     * 
     * @return true all fields are valid
     */
    private boolean canSubmit() {
        
        boolean valid = isPaymentAmountValid() && validateCard(false);
        // A security code is required only while its field is visible, so this check follows what
        // setCvvVisibility shows.
        if(valid && txtCvv.isShown()) {
            valid = validateSecurityCode(false);
        }
        
        return valid;
        
    }
    
    /**
     * Based on text field(s) enables submit payment button.
     * 
     * @param enable - value indicating whether to enable or disable button
     */
    private void enableSendButton(boolean enable) {
        WPUI.enableButton(submitPayment, enable);
    }
    
    /**
     * Returns true is current payment amount is valid
     * 
     * @return payment amount validity
     */
    private boolean isPaymentAmountValid() {
        boolean valid = true;
        if (paymentContext == PaymentContext.BillPayment) {
            if (!isOtherAmount) {
                PaymentAmountListItem paymentAmount = (PaymentAmountListItem) paymentAmountSpinner
                        .getSelectedItem();
                // The selected item is null when the spinner has nothing selected, which blocks
                // submission.
                if (paymentAmount == null)
                    valid = false;
            } else {
                BigDecimal amount = getOtherAmount();
                // This is the same (0, outstanding balance] range as validateAmount, but without
                // alerts. It is used to enable or disable the send button.
                if (amount.compareTo(BigDecimal.ZERO) <= 0
                        || amount.compareTo(currentBillSummary
                                .getOutstandingBalance()) > 0) {
                    valid = false;
                }
            }
        }
        return valid;
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        // No additional handling required        
    }
}
