package epic.mychart.medications;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import epic.mychart.android.R;
import epic.mychart.billing.BillPaymentActivity;
import epic.mychart.billing.BillPaymentRequest;
import epic.mychart.billing.BillingUtils;
import epic.mychart.billing.CreditCard;
import epic.mychart.billing.CreditCardsAndSettings;
import epic.mychart.billing.PaymentConfirmationActivity;
import epic.mychart.billing.PaymentResponse;
import epic.mychart.customactivities.DateTimePickerActivity;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPCategory;
import epic.mychart.general.AuthenticateResponse;
import epic.mychart.general.CustomStrings;
import epic.mychart.messages.ToastingLengthFilter;
import epic.mychart.utilities.Session;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPUI;
import epic.mychart.utilities.WPUtil;
import epic.mychart.utilities.WPXML;
import epic.mychart.utilities.WPXMLSerializer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Displays a page for a user to perform/request a medication refill. The user may select their
 * preferred pharmacy from a list, and provide any comments they deem necessary
 * for the refill request.
 */
public class MedRefillActivity extends TitledMyChartActivity {

    // Keys for data passed into this activity.
    public static final String MEDICATIONIDS_LIST = "MedicationIDsList";
    public static final String FILL_PHARMACIES = "FillPharmacies";
    public static final String COMMON_PHARMACY_ID = "CommonPharmacyID";
    /**
     * Doubles as the result extra key set to 1 after a paid refill and as the server status that
     * handleRefillResponse treats as success, compared case-insensitively.
     */
    public static final String REFILL_SUCCESS = "Success";

    // Keys for data instance state
    private static final String PARCEL_PHARMACY_LIST = "ParcelPharmacyList";
    /**
     * These instance state keys are written only after the pharmacy list has loaded; the pickup
     * time key is written whenever a pickup time is set.
     */
    private static final String PARCEL_SELECTED_PHARMACY_INDEX="SelectedPharmacyIndex";
    private static final String PARCEL_PICKUP_DATETIME = "PickupDateTime";
    private static final String PARCEL_ALLOW_FREETEXT_PHARMACY = "AllowFreeTextPharmacy";

    // Status values returned by the server for a medication refill
    private static final String PICKUP_TIME_TOO_SOON = "PickupTimeTooSoon";
    /**
     * Compared case-insensitively against the refill status; any other non-success status falls
     * through to the generic unknown-error message.
     */
    private static final String PICKUP_TIME_OUTSIDE_WORKING_HOURS = "PickupTimeOutsideWorkingHours";

    // Request codes for activities to Pharmacy listing and pickuptime selection
    private static final int REQUEST_CODE_SELECT_PHARMACY = 0;
    /**
     * Each request code picks its own branch in onActivityResult, so the three values must stay
     * distinct.
     */
    private static final int REQUEST_CODE_SELECT_PICKUPTIME = 1;
    private static final int REQUEST_CODE_SELECT_CREDIT_CARD = 2;

    /**
     * The same limit is passed to the comments filter and is formatted into the message string the
     * filter is given.
     */
    private static final int REFILL_COMMENTS_LENGTH_MAX = 500;
    /**
     * Sentinel for "nothing selected" in pharmacy and card indexes, and the card EVP ID that marks
     * a newly entered card in the request XML.
     */
    private static final int UNSPECIFIED = -1;
    /**
     * Reuses -1 because generated resource IDs are never -1, so it cannot collide with a real
     * error message ID.
     */
    private static final int NO_VALIDATION_ERROR = UNSPECIFIED;

    // A list comprised of medications
    private ArrayList<Medication> medicationList;

    // A list of medications to be refilled
    private ArrayList<String> medicationIDsForRefill;

    // A list of pharmacies
    private ArrayList<Pharmacy> pharmacies;

    // Index of selected pharmacy
    private int selectedPharmacyIndex;

    // Boolean indicating whether or not a free text pharmacy is allowed
    private boolean allowFreeTextPharmacy;

    // The selected pickup date and time
    private String pickupDate;
    private String pickupTime;
    private Date pickupDateTime;

    // Boolean indicating whether or not the pharmacies in this view have been loaded
    private boolean isPharmacyLoaded;

    private DeliveryMethod selectedDeliveryMethod;
    private WPCategory selectedPaymentMethod;
    private CreditCardsAndSettings cardsAndSettings;
    /**
     * Stays UNSPECIFIED until the billing screen returns a card, and goes back to it whenever
     * updateUI resets.
     */
    private int selectedCardIndex = UNSPECIFIED;
    /**
     * Kept only so it can be passed back to BillPaymentActivity when the user reopens card
     * selection.
     */
    private int savedCardCount;
    private CreditCard selectedCard;
    private String securityCode;
    private boolean isBillingAvailable;
    private boolean isPaymentRequired;
    private String mailingAddress;
    /**
     * Null until the refillpaymentinformation call returns, and that call is made only when
     * billing is available.
     */
    private MedRefillPaymentInfoResponse preAuthInfo;
    private View loadingView;
    /**
     * Set by updateUI for pickup; while true, validation skips the delivery method and card
     * checks.
     */
    private boolean isPickUpSelected;
    private MedicationRefillResponse refillResponse;

    private TableLayout medsNameTableLayout;
    private RelativeLayout deliveryMethodLayout;
    private RelativeLayout pickupTimeLayout;
    private RelativeLayout paymentAmountLayout;
    private RelativeLayout paymentMethodLayout;

    private View refillBody;
    private View deliveryMethodRowSeparator;
    private View paymentAmountRowSeparator;
    private View paymentMethodRowSeparator;
    private View pickupTimeRowSeparator;
    private TextView pharmacyNameView;
    private TextView pickupTimeView;
    private TextView deliveryMethodView;
    private TextView paymentAmount;
    private EditText refillComments;
    private Button requestButton;
    private TextView mailingAddressView;
    private TextView paymentMethodName;
    private MedRefillDeliveryOptionListAdapter deliveryMethodsadapter;
    /**
     * Built once and reused; set to null when a different pharmacy is chosen so the list is
     * rebuilt from that pharmacy's delivery methods.
     */
    private AlertDialog deliveryMethodAlert;
    private ListView deliveryOptionsListView;
    private boolean deliveryMethodSelectionChanged;


    @Override
    protected int layoutID() {
        return R.layout.medicationrefill;
    }

    /**
     * The medication list comes from Session under "MedicationsList", and the IDs to refill come
     * from the MEDICATIONIDS_LIST extra, so the launching intent must carry extras.
     */
    @Override
    public void onCreateInitialize(Bundle savedInstanceState) {
        super.onCreateInitialize(savedInstanceState);

        this.selectedPharmacyIndex = UNSPECIFIED;

        // Empty strings mean no pickup time, and they are sent as empty Date and Time tags in the
        // refill request.
        this.pickupDate = "";
        this.pickupTime = "";

        // This one flag chooses the 2012 or 2011 service namespace, whether pre-auth info is
        // fetched, and whether delivery and payment fields are sent.
        this.isBillingAvailable = WPUtil.isFeatureAvailable2012(AuthenticateResponse.Available2012Features.Billing);
        this.medicationList = (ArrayList<Medication>)Session.get("MedicationsList");
        this.medicationIDsForRefill = this.getIntent().getExtras().getStringArrayList(MEDICATIONIDS_LIST);
    }

    @Override
    protected void setupBasicLayout() {
        // Get references to all of our screen widgets.
        this.medsNameTableLayout = (TableLayout)this.findViewById(R.id.medicationrefill_medsTable);
        this.pharmacyNameView = (TextView) this.findViewById(R.id.medicationrefill_pharmacyName);
        this.pickupTimeView = (TextView) this.findViewById(R.id.medicationrefill_refillPickupTime);
        this.refillComments = (EditText) this.findViewById(R.id.medicationrefill_comments);
        this.requestButton = (Button) this.findViewById(R.id.medicationrefill_requestButton);
        this.refillBody = this.findViewById(R.id.medicationrefill_body);
        this.mailingAddressView = (TextView) this.findViewById(R.id.medicationrefill_refillMailingAddress);
        this.paymentMethodName = (TextView) this.findViewById(R.id.medicationrefill_paymentMethodName);
        this.paymentAmount = (TextView)this.findViewById(R.id.medicationrefill_paymentAmount);

        // setFilters replaces any filters declared in the layout, so this length filter is the
        // only one on the comments field.
        this.refillComments.setFilters(new InputFilter[] {
                new ToastingLengthFilter(this, REFILL_COMMENTS_LENGTH_MAX,
                    this.getString(R.string.medicationrefill_refillCommentsMaxlength, REFILL_COMMENTS_LENGTH_MAX))
                });

        this.deliveryMethodView = (TextView) this.findViewById(R.id.medicationrefill_refillDeliveryMethod);
        this.paymentMethodLayout = (RelativeLayout)this.findViewById(R.id.medicationrefill_selectPaymentMethod);
        this.pickupTimeLayout = (RelativeLayout)this.findViewById(R.id.medicationrefill_selectPickupTime);
        this.deliveryMethodLayout = (RelativeLayout)this.findViewById(R.id.medicationrefill_selectDeliveryMethod);
        this.paymentAmountLayout = (RelativeLayout)this.findViewById(R.id.medicationrefill_paymentAmountLayout);
        this.deliveryMethodRowSeparator = this.findViewById(R.id.medicationrefill_rowSeparatorDeliveryMethod);
        this.paymentAmountRowSeparator = this.findViewById(R.id.medicationrefill_rowSeparatorPaymentAmount);
        this.paymentMethodRowSeparator = this.findViewById(R.id.medicationrefill_rowSeparatorPaymentMethod);
        this.pickupTimeRowSeparator = this.findViewById(R.id.medicationrefill_rowSeparatorPickupTime);

        // If appropriate, show the delivery method
        if(this.isBillingAvailable) {
            // Without billing, the delivery row keeps its layout visibility until
            // displayDeliveryMethods shows it for a pharmacy that has delivery methods.
            this.deliveryMethodLayout.setVisibility(View.VISIBLE);
            this.deliveryMethodRowSeparator.setVisibility(View.VISIBLE);
        }

        // Set the title, using the custom string where available
        ((TextView)this.findViewById(R.id.TitleBar_Title)).setText(CustomStrings.get(CustomStrings.StringType.RxRefillDetailsHeader,
                this.getString(R.string.medicationrefill_title)));

        // Show the medications being refilled
        updateMedsDisplay(false);

        // If medication direct refill is enabled, show any previously chosen pickup time; otherwise hide the pickup time row
        if (WPUtil.isFeatureEnabled("MEDSDIRECTREFILL")) {
            // Only the timestamp survives in instance state, so the date and time strings are
            // rebuilt from it here.
            if(this.pickupDateTime != null) {
                this.pickupDate = WPDate.DateToString(this, pickupDateTime);
                this.pickupTime = WPDate.DateToString(this, pickupDateTime, WPDate.DateFormatType.TIME);
                this.pickupTimeView.setText(this.getString(R.string.medicationrefill_pickupDateTime, this.pickupDate, this.pickupTime));
            }
        } else {
            this.findViewById(R.id.medicationrefill_selectPickupTime).setVisibility(View.GONE);
        }
    }

    /**
     * With displayAmounts and pre-auth info, the rows come from the server's order list and carry
     * estimated prices; otherwise they come from the requested IDs with no prices. The table is
     * cleared first so repeated calls do not stack rows.
     */
    private void updateMedsDisplay(boolean displayAmounts){
        LayoutInflater inflater = this.getLayoutInflater();
        this.medsNameTableLayout.removeAllViews();
        if(this.preAuthInfo != null && displayAmounts) {
            ArrayList<MedRefillOrder> medOrders = this.preAuthInfo.getMedRefillOrderList();
            // A null order list leaves the table empty.
            if (medOrders != null) {
                for (MedRefillOrder order : medOrders) {
                    // Order IDs are looked up as medication IDs, matching the OrderID written from
                    // medication.getID() in the pre-auth request.
                    Medication medication = MedicationUtil.getMedicationWithID(order.getOrderID(), this.medicationList);
                    TableRow newRow = (TableRow) inflater.inflate(R.layout.mednamewithprice, null);
                    TextView text = (TextView) newRow.findViewById(R.id.medname);
                    if(order.getEstimatedPrice() != null) {
                        text.setText(this.getString(R.string.billing_medrefillmedname,
                                MedicationDisplayManager.getMedicationSummary(medication, this),
                                WPUtil.getFormattedCurrency(order.getEstimatedPrice())));
                    }
                    else{
                        text.setText(MedicationDisplayManager.getMedicationSummary(medication, this));
                    }
                    this.medsNameTableLayout.addView(newRow);
                }
            }
        }
        else{
            for (String medId : this.medicationIDsForRefill) {
                Medication medication = MedicationUtil.getMedicationWithID(medId, this.medicationList);
                TableRow newRow = (TableRow) inflater.inflate(R.layout.mednamewithprice, null);
                TextView text = (TextView) newRow.findViewById(R.id.medname);
                text.setText(MedicationDisplayManager.getMedicationSummary(medication, this));
                this.medsNameTableLayout.addView(newRow);
            }
        }
    }

    @Override
    protected void doLoad() {
        this.getPreferredPharmacies();
    }

    @Override
    protected boolean isDataReady() {
        return this.isPharmacyLoaded;
    }

    /**
     * The request area is hidden only when there is nothing to pick from: no pharmacies and free
     * text not allowed.
     */
    @Override
    protected void displayData() {
        if (this.isPharmacyLoaded) {
            if (this.pharmacies.size() == 0 && !allowFreeTextPharmacy) {
                this.findViewById(R.id.medicationrefill_pharmaciesEmpty).setVisibility(View.VISIBLE);
                this.findViewById(R.id.medicationrefill_requestView).setVisibility(View.GONE);
                this.requestButton.setVisibility(View.GONE);
            } else if(selectedPharmacyIndex != UNSPECIFIED){
                Pharmacy selectedPharmacy = this.pharmacies.get(this.selectedPharmacyIndex);
                this.pharmacyNameView.setText(selectedPharmacy.getName());
            }
            else{
                this.enableRequestButton(false);
            }
        }
        // isValidInput also sets the button state itself, so this runs last and overrides the
        // disable in the branches above.
        this.enableRequestButton(isValidInput(false));
    }

    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    /**
     * Shows a listing of pharmacies that can be selected by the user
     *
     * @param v The view that was clicked
     */
    public void selectPharmacy(View v) {
        // The current index goes to the picker so it can mark the selection; the picker returns
        // the new index under the same "SelectedPharmacyIndex" key.
        Intent intent = new Intent(this, MedRefillPharmaciesListActivity.class);
        intent.putExtra("PharmaciesList", this.pharmacies);
        intent.putExtra("SelectedPharmacyIndex", this.selectedPharmacyIndex);
        intent.putExtra("AllowFreeTextPharmacy", this.allowFreeTextPharmacy);
        this.startActivityForResult(intent, REQUEST_CODE_SELECT_PHARMACY);
    }

    /**
     * Show a custom dialog for User to select a delivery method
     * @param v
     */
    public void selectDeliveryMethod(View v){
        if(this.selectedPharmacyIndex == UNSPECIFIED){
            this.displayOkAlert(R.string.medicationrefill_pharmacyRequired);
        }
        else {
            Pharmacy selectedPharmacy = this.pharmacies.get(this.selectedPharmacyIndex);
            ArrayList<DeliveryMethod> deliveryMethods = selectedPharmacy.getDeliverymethods();

            // When the pharmacy lists no delivery methods, tapping the row does nothing.
            if (deliveryMethods != null) {

                // The adapter and click listener are created only along with a new dialog; a
                // reused dialog keeps its earlier adapter.
                if (this.deliveryMethodAlert == null || this.deliveryMethodSelectionChanged) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    View newView = getLayoutInflater().inflate(R.layout.simplelist, null);

                    builder.setInverseBackgroundForced(true);
                    builder.setTitle(R.string.medicationrefill_deliveryMethod);

                    // Initialize the custom adapter with the delivery methods
                    deliveryMethodsadapter = new MedRefillDeliveryOptionListAdapter(this, deliveryMethods);
                    this.deliveryOptionsListView = (ListView)newView.findViewById(R.id.Simple_List);
                    this.deliveryOptionsListView.setAdapter(deliveryMethodsadapter);

                    // If there's only one option for Delivery method, then preselect the radio button
                    if(deliveryMethods.size() == 1){
                        // Preselecting a single option also sets selectedDeliveryMethod without
                        // the user tapping it.
                        this.deliveryOptionsListView.setItemChecked(0, true);
                        this.selectedDeliveryMethod = deliveryMethods.get(0);
                    }

                    deliveryOptionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            // The adapter item at the tapped position becomes the selection, and
                            // the dialog closes before the rest of the screen is updated.
                            selectedDeliveryMethod = (DeliveryMethod) deliveryMethodsadapter.getItem(position);
                            deliveryMethodView.setText(MedicationDisplayManager.getDeliveryMethodName(MedRefillActivity.this, selectedDeliveryMethod.getType()));
                            deliveryMethodAlert.dismiss();

                            // We've selected a new delivery method, so update the UI accordingly
                            if (selectedDeliveryMethod.getType() == DeliveryMethod.DeliveryMethodType.Pickup) {
                                updateUI(DeliveryMethod.DeliveryMethodType.Pickup, false);
                                mailingAddressView.setVisibility(View.GONE);

                            } else {
                                // compareTo is used rather than equals because BigDecimal equals
                                // also compares scale: 0.00 equals 0 is false, while 0.00
                                // compareTo 0 is 0. isPaymentRequired is set before updateUI,
                                // which may set it to true again for a single payment method.
                                if (selectedDeliveryMethod.getPaymentMethods() != null) {
                                    // Check if the refill pre-auth info is available, then
                                    // mark a flag to indicate if the payment method/amount needs to be shown
                                    if (preAuthInfo != null && preAuthInfo.getTotalPreAuthorizationAmount() != null  && preAuthInfo.getTotalPreAuthorizationAmount().compareTo(BigDecimal.ZERO) > 0) {
                                        isPaymentRequired = true;
                                    } else {
                                        isPaymentRequired = false;
                                    }

                                    updateUI(selectedDeliveryMethod.getType(), false);
                                    mailingAddressView.setVisibility(View.VISIBLE);
                                }
                                // No UI updates needed for payment method. just show the updated address
                                else {
                                    updateUI(selectedDeliveryMethod.getType(), false);
                                    mailingAddressView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Update the mailing address
                            if (!WPString.isNullOrWhiteSpace(mailingAddress) && mailingAddressView.isShown()) {
                                // isShown is true only when the view and all its ancestors are
                                // visible, so the address is written only while its row can be
                                // seen.
                                mailingAddressView.setText(mailingAddress);
                            }

                            enableRequestButton(isValidInput(false));
                        }
                    });
                    builder.setView(newView);
                    this.deliveryMethodAlert = builder.create();
                }

                // The cached dialog's list is refreshed before showing, so the radio state matches
                // the adapter.
                deliveryMethodsadapter.notifyDataSetChanged();
                this.deliveryMethodAlert.show();
            }
        }
    }

    /**
     * Enables users to select a preferred payment method
     *
     * @param v The clicked view
     */
    public void selectPaymentMethod(View v){
        // With no payment methods on the delivery method, this click does nothing.
        if(this.selectedPharmacyIndex == UNSPECIFIED){
            this.displayOkAlert(R.string.medicationrefill_pharmacyRequired);
        }
        else if(this.selectedDeliveryMethod == null){
            this.displayOkAlert(R.string.medicationrefill_deliveryMethodRequired);
        }
        else if (this.selectedDeliveryMethod.getPaymentMethods() != null) {
            this.startPaymentMethodSelectionActivity();
        }
    }

    /**
     * Updates the UI based on the selected delivery mode
     * @param deliveryMethod - The delivery method selected by the user
     * @param reset - Indicates whether UI needs to be recreated to its initial state
     */
    private void updateUI(DeliveryMethod.DeliveryMethodType deliveryMethod, boolean reset){
        // In reset mode the deliveryMethod argument is ignored, which is why callers pass null.
        if(reset){
            this.pickupTimeLayout.setVisibility(View.GONE);
            this.paymentMethodLayout.setVisibility(View.GONE);
            this.paymentAmountLayout.setVisibility(View.GONE);

            this.paymentMethodRowSeparator.setVisibility(View.GONE);
            this.paymentAmountRowSeparator.setVisibility(View.GONE);
            this.pickupTimeRowSeparator.setVisibility(View.GONE);

            // Dropping the card data means the billing screen opens fresh next time, and clearing
            // the delivery method keeps the request button disabled until one is picked again.
            this.cardsAndSettings = null;
            this.savedCardCount = 0;
            this.selectedCardIndex = UNSPECIFIED;
            this.isPickUpSelected = false;
            this.paymentMethodName.setText(this.getString(R.string.medicationrefill_select));
            this.mailingAddressView.setVisibility(View.GONE);

            this.selectedDeliveryMethod = null;
            this.selectedPaymentMethod = null;
            this.selectedCard = null;
            this.isPaymentRequired = false;

            this.enableRequestButton(isValidInput(false));
        }
        else{
            switch(deliveryMethod){
                // Pickup hides every payment row and shows the medications without prices;
                // isPickUpSelected lets validation pass with no delivery method or card.
                case Pickup:
                    this.paymentMethodLayout.setVisibility(View.GONE);
                    this.paymentMethodRowSeparator.setVisibility(View.GONE);

                    this.paymentAmountLayout.setVisibility(View.GONE);
                    this.paymentAmountRowSeparator.setVisibility(View.GONE);

                    this.pickupTimeLayout.setVisibility(View.VISIBLE);
                    this.pickupTimeRowSeparator.setVisibility(View.VISIBLE);

                    this.updateMedsDisplay(false);

                    this.isPickUpSelected = true;
                    this.mailingAddressView.setVisibility(View.GONE);
                    break;

                // Mail and Courier share one path; the only differences between them are the type
                // written to the request and the name shown.
                case Mail:
                case Courier:
                    this.pickupTimeLayout.setVisibility(View.GONE);
                    this.pickupTimeRowSeparator.setVisibility(View.GONE);

                    this.isPickUpSelected = false;
                    // Without a selected delivery method or pre-auth info, only the plain
                    // medication list is redrawn.
                    if(this.selectedDeliveryMethod != null  && this.preAuthInfo != null) {
                        List<WPCategory> paymentMethods = this.selectedDeliveryMethod.getPaymentMethods();
                        // The payment rows need a non-empty method list and an estimated total
                        // above zero. This uses the estimated total, while other checks in this
                        // class use the pre-authorization total.
                        if (paymentMethods != null && paymentMethods.size() > 0 && preAuthInfo.getTotalEstimatedPrice() != null && preAuthInfo.getTotalEstimatedPrice().compareTo(BigDecimal.ZERO) > 0) {
                            this.paymentAmountLayout.setVisibility(View.VISIBLE);
                            this.paymentAmountRowSeparator.setVisibility(View.VISIBLE);

                            this.paymentAmount.setText(WPUtil.getFormattedCurrency(this.preAuthInfo.getTotalEstimatedPrice()));

                            this.paymentMethodLayout.setVisibility(View.VISIBLE);
                            this.paymentMethodRowSeparator.setVisibility(View.VISIBLE);

                            // If there is only one payment method option, default to it
                            if (paymentMethods.size() == 1) {
                                // With several methods, selectedPaymentMethod keeps its earlier
                                // value, which may be null.
                                this.selectedPaymentMethod = paymentMethods.get(0);
                                this.updateMedsDisplay(true);
                                this.isPaymentRequired = true;
                            }

                        }
                        // Either payment method or amount is 0, so no reason to show them
                        else{
                            this.paymentAmountLayout.setVisibility(View.GONE);
                            this.paymentAmountRowSeparator.setVisibility(View.GONE);

                            this.paymentMethodLayout.setVisibility(View.GONE);
                            this.paymentMethodRowSeparator.setVisibility(View.GONE);

                            this.updateMedsDisplay(false);
                            // Callers that run isValidInput afterwards may turn the button off
                            // again.
                            this.enableRequestButton(true);
                        }

                        // A non-null address is shown even when blank; only null hides the row.
                        if(this.mailingAddress != null) {
                            this.mailingAddressView.setVisibility(View.VISIBLE);
                            this.mailingAddressView.setText(this.mailingAddress);
                        }
                        else{
                            this.mailingAddressView.setVisibility(View.GONE);
                        }
                    }
                    else{
                        this.updateMedsDisplay(false);
                    }
                    break;
            }
        }
    }

    /**
     * Starts the payment method activity for providing credit card information
     */
    private void startPaymentMethodSelectionActivity(){
        // Check to ensure delivery method was selected
        if(this.selectedDeliveryMethod != null && this.selectedDeliveryMethod.getPaymentMethods() != null && this.preAuthInfo != null && this.preAuthInfo.getTotalPreAuthorizationAmount() != null && this.preAuthInfo.getTotalPreAuthorizationAmount().compareTo(BigDecimal.ZERO) > 0 && this.selectedPaymentMethod != null && this.selectedPaymentMethod.getIndex() == 2L) {
            // Reaching this point needs preAuthInfo and selectedPaymentMethod set, since both are
            // checked in the condition, along with a payment method index of 2.
            Intent intent = new Intent(this, BillPaymentActivity.class);
            // Ordinals are sent, so reordering PaymentContext changes what the receiving screen
            // reads.
            intent.putExtra("PaymentContext", BillPaymentActivity.PaymentContext.RxRefill.ordinal());
            intent.putExtra("SelectedPharmacy", this.pharmacies.get(this.selectedPharmacyIndex));
            // An earlier card choice and its security code are sent back so the billing screen
            // reopens with them.
            if (this.cardsAndSettings != null) {
                intent.putExtra("CreditCardsAndSettings", this.cardsAndSettings);
                intent.putExtra("SelectedCardIndex", this.selectedCardIndex);
                intent.putExtra("SavedCardCount", this.savedCardCount);
                intent.putExtra("SecurityCode", this.securityCode);
            }
            this.startActivityForResult(intent, REQUEST_CODE_SELECT_CREDIT_CARD);
        }
    }

    /**
     * Shows a date/time picker for choosing the pickup time
     *
     * @param v The view that was clicked
     */
    public void selectPickupTime(View v) {
        if(this.selectedPharmacyIndex == UNSPECIFIED){
            this.displayOkAlert(R.string.medicationrefill_pharmacyRequired);
        }
        else {
            Pharmacy pharmacy = this.pharmacies.get(this.selectedPharmacyIndex);
            Intent intent = new Intent(this, DateTimePickerActivity.class);
            intent.putExtra("TitlebarTitle", this.getString(R.string.medicationrefill_selectPickupTime));
            intent.putExtra("Header", pharmacy.getName());

            String pharmacyHours = pharmacy.getHours();
            // Blank hours are replaced with a message, so the picker never shows an empty
            // description.
            if (WPString.isNullOrWhiteSpace(pharmacyHours))
                pharmacyHours = this.getString(R.string.medicationrefill_noPharmacyHour);

            intent.putExtra("Description", pharmacyHours);
            // When a time was already picked, it is passed so the picker opens on it; otherwise no
            // Timestamp extra is sent.
            if (this.pickupDateTime != null)
                intent.putExtra("Timestamp", pickupDateTime.getTime()); // Note that getTime() returns a long primitive
            intent.putExtra("DateType", 1);
            this.startActivityForResult(intent, REQUEST_CODE_SELECT_PICKUPTIME);
        }
    }

    /**
     * Clicked when the user presses the 'Request' button. Attempts to send the refill request to the server
     *
     * @param v The view that was clicked
     */
    public void refillRequest(View v) {
        // Passing true shows an alert for the first failed check instead of failing silently.
        if(this.isValidInput(true)) {
            this.sendRefillRequest();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Changing the pharmacy selection. If the user cancelled, keep current selection
            // otherwise update to the newly selected pharmacy
            case REQUEST_CODE_SELECT_PHARMACY:
                if (resultCode == RESULT_OK) {
                    // A missing extra reads as UNSPECIFIED and is handled as "no pharmacy".
                    int selectedIndex = data.getIntExtra("SelectedPharmacyIndex", UNSPECIFIED);

                    // Only if a different pharmacy selection was made, update the selection
                    if (this.selectedPharmacyIndex != selectedIndex) {
                        // An unchanged index returns early, which also skips the final button
                        // re-validation below.
                        this.selectedPharmacyIndex = selectedIndex;

                        // When no pharmacy was selected, reset the UI
                        if(this.selectedPharmacyIndex == UNSPECIFIED){
                            this.pharmacyNameView.setText(R.string.medicationrefill_select);
                            this.enableRequestButton(false);
                        }
                        else {
                            // Check for user entered Pharmacy info - add it to the list and select it
                            Pharmacy freeTextPharmacy = (Pharmacy) data.getParcelableExtra("FreeTextPharmacy");
                            // A free-text pharmacy is appended to the list, and its delivery and
                            // card state is cleared. It is then handled like pickup so validation
                            // passes with no delivery method.
                            if (freeTextPharmacy != null) {
                                this.pharmacies.add(freeTextPharmacy);
                                this.pharmacyNameView.setText(freeTextPharmacy.getName());

                                // For a user-entered pharmacy, don't show the delivery, because we don't have pharmacy details
                                this.deliveryMethodLayout.setVisibility(View.GONE);
                                this.deliveryMethodRowSeparator.setVisibility(View.GONE);
                                this.selectedDeliveryMethod = null;
                                this.selectedCard = null;

                                this.updateUI(DeliveryMethod.DeliveryMethodType.Pickup, false);
                                this.enableRequestButton(true);
                            } else {
                                Pharmacy selectedPharmacy = this.pharmacies.get(this.selectedPharmacyIndex);
                                this.pharmacyNameView.setText(selectedPharmacy.getName());

                                // Clearing the cached dialog forces a rebuild for this pharmacy,
                                // and the reset clears the previous pharmacy's delivery and
                                // payment state before the new data loads.
                                this.deliveryMethodAlert = null;
                                this.updateUI(null, true);
                                this.handleDeliveryMethodsDisplay(selectedPharmacy);
                            }
                        }
                    }
                    else {
                        // Same pharmacy as before, nothing to update
                        return;
                    }
                }
                break;

            case REQUEST_CODE_SELECT_PICKUPTIME:
                boolean resetTime = false;

                // When a date was selected from the custom calendar, it returns RESULT_OK and update the pickup time
                if(resultCode == RESULT_OK) {
                    // A missing timestamp reads as 0, which this branch handles as a cleared
                    // selection.
                    long pickupTimeStamp = data.getLongExtra("Timestamp", 0);
                    if (pickupTimeStamp > 0) {
                        this.pickupDateTime = new Date(pickupTimeStamp);
                        this.pickupDate = WPDate.DateToString(this, this.pickupDateTime);
                        this.pickupTime = WPDate.DateToString(this, this.pickupDateTime, WPDate.DateFormatType.TIME);
                        this.pickupTimeView.setText(this.getString(R.string.medicationrefill_pickupDateTime, this.pickupDate, this.pickupTime));
                    }
                    else{
                        resetTime = true;
                    }
                }
                // If not a pickup date was selected from custom calendar, return 1, so reset the selection
                else if(resultCode == 1) {
                    // 1 equals RESULT_FIRST_USER; RESULT_CANCELED (0) matches neither branch and
                    // keeps the current time.
                    resetTime = true;
                }

                if(resetTime){
                    this.pickupDateTime = null;
                    this.pickupDate = "";
                    this.pickupTime = "";
                    this.pickupTimeView.setText(R.string.medicationrefill_select);
                }
                break;

            case REQUEST_CODE_SELECT_CREDIT_CARD:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    this.cardsAndSettings = (CreditCardsAndSettings)bundle.getParcelable("CreditCardsAndSettings");
                    // getInt returns 0 when the key is absent, which would select the first card.
                    this.selectedCardIndex = bundle.getInt("SelectedCardIndex");
                    this.savedCardCount = bundle.getInt("SavedCardCount");
                    this.securityCode = bundle.getString("SecurityCode");

                    // Any index of -1 or below leaves selectedCard as it was.
                    if (this.selectedCardIndex > -1) {
                        this.selectedCard = this.cardsAndSettings.getCards().get(this.selectedCardIndex);
                    }

                    if (selectedCard != null) {
                        this.paymentMethodName.setText(this.getString(R.string.medicationrefill_paymentMethodSelected,
                            this.getString(BillingUtils.getCardBrandNameResource(selectedCard.getBrand().getID())), selectedCard.getLastFourDigits()));
                    }
                }
                break;
        }

        // Every result, including a cancel, re-checks the inputs and updates the button.
        this.enableRequestButton(isValidInput(false));
    }

    /**
     * Gets delivery methods from the pharmacy and handles their display, making any subsequent
     * API calls, if necessary
     * @param selectedPharmacy - The pharmacy that was selected
     */
    private void handleDeliveryMethodsDisplay(Pharmacy selectedPharmacy){
        // If billing is available, make a request to server to get refill pre-auth amount
        if(this.isBillingAvailable){
            // With billing, delivery methods appear only after the asynchronous pre-auth call
            // returns, through displayDeliveryMethods in its callback.
            this.loadPreAuthInfo();
        }
        else {
            this.displayDeliveryMethods(selectedPharmacy);
        }
    }
    /**
     * Displays the delivery methods available for the specified pharmacy
     */
    private void displayDeliveryMethods(Pharmacy selectedPharmacy){

        ArrayList<DeliveryMethod> deliveryMethods = selectedPharmacy.getDeliverymethods();

        // Null and empty differ here: an empty list shows the row with "select", while null hides
        // it and treats the refill as pickup.
        if(deliveryMethods != null ) {
            this.deliveryMethodLayout.setVisibility(View.VISIBLE);
            this.deliveryMethodRowSeparator.setVisibility(View.VISIBLE);

            // If there's only one delivery method, then default to it
            if(deliveryMethods.size() == 1) {
                this.deliveryMethodView.setText(MedicationDisplayManager.getDeliveryMethodName(this, deliveryMethods.get(0).getType()));
                this.selectedDeliveryMethod = deliveryMethods.get(0);
                this.updateUI(deliveryMethods.get(0).getType(), false);
            }
            else{
                this.deliveryMethodView.setText(R.string.medicationrefill_select);
                this.mailingAddressView.setVisibility(View.GONE);
                this.updateUI(null, true);
            }
        }
        else{
            this.deliveryMethodLayout.setVisibility(View.GONE);
            this.deliveryMethodRowSeparator.setVisibility(View.GONE);
            this.mailingAddressView.setVisibility(View.GONE);

            // It's possible that the user was on a page which allowed a pharmacy and delivery method selection
            // user selected a pharmacy and then changed from that page to a pharmacy which did not accept delivery methods
            // so clean up the state
            this.selectedDeliveryMethod = null;
            // Pickup mode hides the payment rows and marks isPickUpSelected, so validation does
            // not ask for a delivery method that cannot be chosen.
            this.updateUI(DeliveryMethod.DeliveryMethodType.Pickup, false);
        }
    }

    /**
     * Calls the server API to retrieve the preferred pharmacies
     */
    private void getPreferredPharmacies() {
        // Show the loading view
        this.showLoadingView(true);

        // The request uses the 2012 namespace only when billing is available, matching the
        // namespace of the refill request.
        WPAsyncTask<PreferredPharmaciesInformation> task = new WPAsyncTask<PreferredPharmaciesInformation>(this,
            new WPAsyncListener<PreferredPharmaciesInformation>() {
                @Override
                public void onTaskCompleted(PreferredPharmaciesInformation data) {
                    handlePreferredPharmacyResponse(data);
                }

                @Override
                public void onTaskFailed(WPCallInformation callError) {
                    handleFailedTask(callError, true);
                }
            });

        if (this.isBillingAvailable) {
            task.setNamespace(WPAsyncTask.Namespace.MyChart_2012_Service);
        } else {
            task.setNamespace(WPAsyncTask.Namespace.MyChart_2011_Service);
        }
        task.setShowDialog(false);
        task.getObject("preferredPharmacies", null, PreferredPharmaciesInformation.class, "PreferredPharmaciesResponse");
    }

    /**
     * Handles response from the server on prefered pharmacies
     *
     * @param preferredPharmaciesInfo The parsed server response
     */
    @SuppressWarnings("unchecked")
    private void handlePreferredPharmacyResponse(PreferredPharmaciesInformation preferredPharmaciesInfo) {
        // Show the pharmacy listing depending on whether or not there are preferred pharmacies
        ArrayList<Pharmacy> selectablePharmacies = preferredPharmaciesInfo.getPreferredPharmacies();
        // A null list is normalized to empty so the code below can add to it and check its size.
        if (selectablePharmacies == null)
            selectablePharmacies = new ArrayList<Pharmacy>(0);

        this.allowFreeTextPharmacy = preferredPharmaciesInfo.isAllowFreeTextPharmacy();

        // The intent must carry FILL_PHARMACIES whenever the server sets this flag.
        if (preferredPharmaciesInfo.isIncludeOwningPharmacy()) {
            // Pull the owning pharmacy list from the intent
            this.pharmacies = (ArrayList<Pharmacy>)this.getIntent().getExtras().getParcelableArrayList(FILL_PHARMACIES);
            // Each owning pharmacy is inserted at index 0, so they end up before the preferred
            // ones in reverse intent order. For example, intent [A, B] and preferred [P] give [B,
            // A, P]. Duplicates are detected through Pharmacy.equals.
            for (Pharmacy pharmacy : this.pharmacies) {
                if (preferredPharmaciesInfo.isIntegratedOnly()) {
                    if (!pharmacy.isIntegrated()) {
                        continue;
                    }
                }

                // Do not add duplicates
                if (selectablePharmacies.contains(pharmacy)) {
                    continue;
                }

                // Insert at the beginning
                selectablePharmacies.add(0, pharmacy);
            }
        }

        // Result list
        this.pharmacies = selectablePharmacies;

        // Preselect a default pharmacy if available
        if (this.pharmacies.size() > 0) {
            // The first pharmacy whose ID matches COMMON_PHARMACY_ID is preselected; with no
            // match, nothing is selected.
            String commonPharmacyID = this.getIntent().getExtras().getString(COMMON_PHARMACY_ID);
            if (!WPString.isNullOrWhiteSpace(commonPharmacyID)) {
                int selIndex = UNSPECIFIED;
                int index = 0;
                Pharmacy selectedPharm = null;
                for (Pharmacy pharmacy : this.pharmacies) {
                    if (pharmacy.getID().equals(commonPharmacyID)) {
                        selIndex = index;
                        selectedPharm = pharmacy;
                        break;
                    }
                    index++;
                }

                if (selIndex != UNSPECIFIED) {
                    // Select the common pharmacy index
                    this.selectedPharmacyIndex = selIndex;
                    // Preselecting starts the delivery method and pre-auth load at once, just as a
                    // user selection would.
                    this.handleDeliveryMethodsDisplay(selectedPharm);
                    this.enableRequestButton(isValidInput(false));
                }
            }
        }

        // The address is stored only after the preselection above has run.
        this.mailingAddress = preferredPharmaciesInfo.getMailingAddress();

        // Mark that the pharmacies have been loaded
        this.isPharmacyLoaded = true;

        // Display the data
        this.showLoadingView(false);
        this.displayData();
    }

    // Makes request to server to get the refill preauth amount
    private void loadPreAuthInfo(){
        // Nothing to request without medications or a selected pharmacy
        if(this.medicationIDsForRefill.size() == 0 || this.selectedPharmacyIndex == UNSPECIFIED)
            return;

        // loadPreAuthInfo returns without a request when there are no medications or no selected
        // pharmacy.
        WPAsyncTask<String> task = new WPAsyncTask<String>(this,
                new WPAsyncListener<String>(){
                    @Override
                    public void onTaskCompleted(String data){
                        // preAuthInfo is replaced on every response, so amounts always reflect the
                        // last pharmacy sent.
                        preAuthInfo = WPXML.parseObject(data, "RefillPaymentInformationResponse", MedRefillPaymentInfoResponse.class);

                        // Fetch and display the available delivery methods as per server response
                        Pharmacy selectedPharmacy = pharmacies.get(selectedPharmacyIndex);
                        // The index is read when the response arrives, so a selection made while
                        // the request was pending decides which methods are shown.
                        displayDeliveryMethods(selectedPharmacy);
                    }

                    @Override
                    public void onTaskFailed(WPCallInformation callInformation){
                        handleFailedTask(callInformation, true);
                    }
                });

        task.setNamespace(WPAsyncTask.Namespace.MyChart_2012_Service);

        String body = this.getPreAuthRequestXML();
        task.post("medication/refillpaymentinformation", body,  true);
    }

    /* Retrieves the xml string representing the request xml */
    private String getPreAuthRequestXML(){
        StringBuilder sb = new StringBuilder();

        // The root and the order list use the 2012 namespace, while each MedicationForRefill uses
        // the 2011 namespace.
        sb.append(WPXML.writeRoot("RefillPaymentInformationRequest", WPAsyncTask.Namespace.MyChart_2012_Service));
        sb.append(WPXML.writeParent("MedicationOrders"));

        for (String medicationID : this.medicationIDsForRefill) {
            Medication medication = MedicationUtil.getMedicationWithID(medicationID, this.medicationList);
            sb.append(WPXML.writeRoot("MedicationForRefill", WPAsyncTask.Namespace.MyChart_2011_Service));
            sb.append(WPXML.writeTag("OrderID", medication.getID()));
            sb.append(WPXML.closeParent("MedicationForRefill"));
        }

        sb.append(WPXML.closeParent("MedicationOrders"));

        // With no selection, an empty PharmacyID tag is still written.
        String pharmacyID = "";
        if(this.selectedPharmacyIndex != UNSPECIFIED){
            Pharmacy selectedPharmacy = this.pharmacies.get(this.selectedPharmacyIndex);
            pharmacyID = selectedPharmacy.getID();
        }
        
        sb.append(WPXML.writeTag("PharmacyID", pharmacyID));
        sb.append(WPXML.closeParent("RefillPaymentInformationRequest"));
        return sb.toString();
    }

    /**
     * Determines whether or not the user input entered represents a valid refill request input
     * @param displayError - Indicates whether appropriate error needs to be displayed
     * @return True if input is valid, else false
     */
    private boolean isValidInput(boolean displayError){
        // The checks run in order and only the first failure is reported, so a missing pharmacy
        // hides any delivery or card problem.
        int errorMessageID = NO_VALIDATION_ERROR;

        // Ensure at least one med was sent to us
        if(this.medicationIDsForRefill.size() == 0){
            errorMessageID = R.string.medicationrefill_noMedsSelected;
        }
        // Make sure a pharmacy is selected
        else if (this.selectedPharmacyIndex == UNSPECIFIED){
            errorMessageID = R.string.medicationrefill_pharmacyRequired;
        }
        // Ensure a delivery method is selected unless pickup is selected
        else if(this.selectedDeliveryMethod == null && !this.isPickUpSelected){
            errorMessageID = R.string.medicationrefill_deliveryMethodRequired;
        }
        // Ensure that payment method is selected for a Non-Pickup scenario where payment is required
        else if(this.selectedCard == null && !this.isPickUpSelected && this.selectedDeliveryMethod.getPaymentMethods() != null && this.isPaymentRequired){
            // The card is required only for a non-pickup delivery that has payment methods and for
            // which payment is marked required.
            errorMessageID = R.string.medicationrefill_paymentMethodRequired;
        }

        // When there's a validation error, display it as required
        if(errorMessageID != NO_VALIDATION_ERROR){
            if(displayError){
                this.displayOkAlert(errorMessageID);
            }
            // Validation sets the button state itself, so every call, even a silent one, enables
            // or disables Request.
            this.enableRequestButton(false);
            return false;
        }

        this.enableRequestButton(true);
        return true;
    }

    /**
     * Handles response data from the refill request
     *
     * @param data The refill response data
     */
    private void handleRefillResponse(MedicationRefillResponse data) {
        // A null response shows the failure message and leaves the medication list untouched.
        int alertMessageResID;
        boolean closeActivity = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        if(data == null) {
            alertMessageResID = R.string.medicationrefill_refillFail;
        } else {
            // The local medication list is synced for any non-null response, including the
            // pickup-time rejections.
            if (data.getStatus().equalsIgnoreCase(REFILL_SUCCESS)) {
                alertMessageResID = R.string.medicationrefill_refillSucess;
                closeActivity = true;
            } else if (data.getStatus().equalsIgnoreCase(PICKUP_TIME_TOO_SOON)) {
                alertMessageResID = R.string.medicationrefill_pickupTimeTooSoon;
            } else if (data.getStatus().equalsIgnoreCase(PICKUP_TIME_OUTSIDE_WORKING_HOURS)) {
                alertMessageResID = R.string.medicationrefill_pickupTimeOutsideWorkingHours;
            } else {
                alertMessageResID = R.string.medicationrefill_refillUnknownError;
            }

            // Sync the local medication list with the response
            updateMedsList(data.getRefilledMedications(), data.getRARMedications());
        }

        // On success, show a Toast and return to the medications list; otherwise present the result in an alert
        if (closeActivity)  {
            // Only success closes the screen; every other outcome leaves the user here to change
            // the request.
            Toast.makeText(this, alertMessageResID, Toast.LENGTH_LONG).show();
            this.closeActivity();
        } else {
            this.displayOkAlert(alertMessageResID);
        }
    }

    /**
     * Keep local data in sync with updated server data
     *
     * @param refillMeds The meds that were requested to be refilled
     * @param rarMeds The meds that were requested to be renewed
     */
    private void updateMedsList(ArrayList<Medication> refillMeds, ArrayList<Medication> rarMeds) {
        // Each requested medication takes its refill entry first, then its renewal entry; one in
        // neither list keeps its old data. Matching uses Medication.equals through indexOf, and
        // both lists must be non-null.
        for (String medicationID : this.medicationIDsForRefill) {
            Medication medication = MedicationUtil.getMedicationWithID(medicationID, this.medicationList);
            Medication updatedMed = null;

            // See if the medication is in the refillMeds list
            int index = refillMeds.indexOf(medication);
            if (index != -1) {
                updatedMed = refillMeds.get(index);
            }

            // If not, see if it is in the rarMeds list
            if (updatedMed == null) {
                index = rarMeds.indexOf(medication);
                if (index != -1) {
                    updatedMed = rarMeds.get(index);
                }
            }

            // Update the med; if it was in neither list, keep the old data
            if (updatedMed != null) {
                medication.setLastUpdateInstant(updatedMed.getLastUpdateInstant());
                medication.setRefillPendingStatus(updatedMed.getRefillPendingStatus());
                medication.setHasPendingRefill(updatedMed.hasPendingRefill());
                medication.setRefillsRemaining(updatedMed.getRefillsRemaining());
                // A medication with a pending refill cannot be refilled again until the server
                // reports otherwise.
                if (medication.hasPendingRefill()) {
                    medication.setCanRefill(false);
                }
            }
        }

        // Replace the data in Session
        Session.remove("MedicationsList");
        // The list is stored again under the same key, so other screens that read Session see the
        // updated values.
        Session.add("MedicationsList", this.medicationList);
    }

    private void closeActivity() {
        Intent intent = new Intent(this, MedicationsActivity.class);
        // CLEAR_TOP brings an existing MedicationsActivity to the front and finishes the
        // activities above it in the task, this one included.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Retrieve the request xml to send based on if we need to send payment data as well.
     *
     * @return The request xml to send to the server
     */
    private String getRefillRequestXML() {
        // On a serialization error, the failure goes to handleFailedTask and an empty string is
        // returned.
        String requestXml = "";
        try {
            WPAsyncTask.Namespace namespace;

            if (this.isBillingAvailable){
                namespace = WPAsyncTask.Namespace.MyChart_2012_Service;
            } else {
                namespace = WPAsyncTask.Namespace.MyChart_2011_Service;
            }

            // The serializer's default namespace follows the billing flag; tags written without a
            // namespace argument land in it.
            WPXMLSerializer serializer = new WPXMLSerializer(namespace);
            serializer.startDocument();
            serializer.startTag("MedicationRefill");

            // List of medications
            serializer.startTag("MedicationsForRefill", WPAsyncTask.Namespace.MyChart_2011_Service);

            for (String medicationID : this.medicationIDsForRefill) {
                Medication medication = MedicationUtil.getMedicationWithID(medicationID, this.medicationList);

                serializer.startTag("MedicationForRefill", WPAsyncTask.Namespace.MyChart_2011_Service);
                serializer.writeTag("OrderID", medication.getID(), WPAsyncTask.Namespace.MyChart_2011_Service);

                // Specify the LastUpdateInstant to ensure that the refill is not made using stale information
                serializer.writeTag("LastUpdateInstant", medication.getLastUpdateInstant(), WPAsyncTask.Namespace.MyChart_2011_Service);
                serializer.endTag("MedicationForRefill", WPAsyncTask.Namespace.MyChart_2011_Service);
            }

            serializer.endTag("MedicationsForRefill", WPAsyncTask.Namespace.MyChart_2011_Service);

            // Pharmacy info
            String pharmacyID = "";
            String pharmacyName = "";
            if(this.selectedPharmacyIndex != UNSPECIFIED) {
                Pharmacy selectedPharmacy = this.pharmacies.get(this.selectedPharmacyIndex);
                pharmacyName = selectedPharmacy.getName();
                // For a user-entered pharmacy, send only the pharmacy name
                if (!selectedPharmacy.isUserEntered()) {
                    // A user-entered pharmacy sends an empty ID, so the server receives only its
                    // name.
                    pharmacyID = selectedPharmacy.getID();
                }
            }
            // Pickup Date and Time are written even for mail or courier, as empty strings when
            // none was chosen.
            serializer.writeTag("PharmacyID", pharmacyID, WPAsyncTask.Namespace.MyChart_2011_Service);
            serializer.writeTag("PharmacyName", pharmacyName, WPAsyncTask.Namespace.MyChart_2011_Service);

            // Pickup date/time
            serializer.writeTag("Date", this.pickupDate, WPAsyncTask.Namespace.MyChart_2011_Service);
            serializer.writeTag("Time", this.pickupTime, WPAsyncTask.Namespace.MyChart_2011_Service);

            // Comments
            serializer.writeTag("Comments", this.refillComments.getText().toString(), WPAsyncTask.Namespace.MyChart_2011_Service);

            // Delivery and payment tags are sent only with billing, matching the 2012 request
            // namespace.
            if(this.isBillingAvailable) {
                // Send the delivery method selection to server
                // By default, send value as 1
                String deliveryMethod = "1";
                // If a delivery method was selected, send its type
                if(this.selectedDeliveryMethod != null) {
                    deliveryMethod = Integer.toString(this.selectedDeliveryMethod.getType().getID());
                }
                serializer.writeTag("DeliveryMethod", deliveryMethod, WPAsyncTask.Namespace.MyChart_2011_Service);

                // Payment information
                if((!this.isPickUpSelected) && this.selectedPaymentMethod != null && this.preAuthInfo.getTotalPreAuthorizationAmount().compareTo(BigDecimal.ZERO) > 0) {
                    // Payment tags need a selected payment method, a non-pickup delivery, and a
                    // positive pre-authorization total; preAuthInfo and selectedCard must be set
                    // for this path.
                    serializer.writeTag("PaymentMethod", this.selectedPaymentMethod.getID(), WPAsyncTask.Namespace.MyChart_2011_Service);
                    // The amount is the pre-authorization total, written in the serializer's
                    // default namespace.
                    serializer.writeTag("Amount", this.preAuthInfo.getTotalPreAuthorizationAmount().toString());

                    // A new card, marked by an EVP ID equal to UNSPECIFIED, sends full card
                    // details with the user's save choice. A saved card sends only its ID and
                    // never asks to be stored again.
                    if(this.selectedCard.getEvpID() == UNSPECIFIED) {    // New credit card
                        this.selectedCard.writeXML(serializer);
                        serializer.writeTag("StoreCard", Boolean.toString(this.selectedCard.isSaveCard()));
                    } else {                                             // Saved credit card
                        serializer.writeTag("CardID", Integer.toString(this.selectedCard.getEvpID()));
                        serializer.writeTag("StoreCard", Boolean.toString(false));
                    }
                    serializer.writeTag("Cvv", this.securityCode);
                    // The enum ordinal is sent, so reordering PaymentWorkflow changes the value
                    // the server receives.
                    serializer.writeTag("Workflow", Integer.toString(BillPaymentRequest.PaymentWorkflow.MedRefill.ordinal()));
                    serializer.writeTag("TransactionType", "1");
                }
                else{
                    // With billing but no payment, an explicit zero amount is still sent.
                    serializer.writeTag("Amount", "0");
                }
            }
            serializer.endTag("MedicationRefill");

            serializer.endDocument();
            requestXml = serializer.toString();
        } catch (Exception ex) {
            WPCallInformation info = new WPCallInformation();
            info.setException(ex);
            handleFailedTask(info, false);
        }

        return requestXml;
    }

    /**
     * Only the pharmacy list, selection, free-text flag and pickup time survive; delivery, payment
     * and card choices must be made again after a restore.
     */
    @Override
    protected void packInstanceState(Bundle savedInstanceState) {
        if (this.isPharmacyLoaded) {
            savedInstanceState.putParcelableArrayList(PARCEL_PHARMACY_LIST, this.pharmacies);
            savedInstanceState.putInt(PARCEL_SELECTED_PHARMACY_INDEX, this.selectedPharmacyIndex);
            savedInstanceState.putBoolean(PARCEL_ALLOW_FREETEXT_PHARMACY, this.allowFreeTextPharmacy);
        }

        // The pickup time is saved as epoch milliseconds, and 0 is read back as "not set".
        if(this.pickupDateTime != null){
            savedInstanceState.putLong(PARCEL_PICKUP_DATETIME, this.pickupDateTime.getTime());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {
        ArrayList<Pharmacy> parceledPharmacies = savedInstanceState.getParcelableArrayList(PARCEL_PHARMACY_LIST);
        // An empty or missing list is not restored, so isPharmacyLoaded stays false and the
        // pharmacies are loaded again.
        if (parceledPharmacies != null && parceledPharmacies.size() > 0) {
            this.pharmacies = parceledPharmacies;
            this.selectedPharmacyIndex = savedInstanceState.getInt(PARCEL_SELECTED_PHARMACY_INDEX);
            this.allowFreeTextPharmacy = savedInstanceState.getBoolean(PARCEL_ALLOW_FREETEXT_PHARMACY);
            this.isPharmacyLoaded = true;
        }

        long pickupTimeStamp = savedInstanceState.getLong(PARCEL_PICKUP_DATETIME);
        if(pickupTimeStamp != 0L) {
            this.pickupDateTime = new Date(pickupTimeStamp);
        }
    }


    /**
     * Nothing is kept across configuration changes beyond the saved instance state.
     */
    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object conf) {
        return false;
    }

    /**
     * Sends the actual refill request to the server, if selected payment method is a Credit card, then
     * send the selected credit card info as well.  For pickup method, don't send payment info as payment is not required
     */
    private void sendRefillRequest() {
        // The blocking dialog with the sending message stays up for the whole request.
        WPAsyncTask<String> task = new WPAsyncTask<String>(this, this.getString(R.string.medicationrefill_sendingRequest),
            new WPAsyncListener<String>() {
                @Override
                public void onTaskCompleted(String data) {
                    refillResponse = WPXML.parseObject(data, "MedicationRefillResponse", MedicationRefillResponse.class);
                    // Without billing, the parsed response, possibly null, goes directly to
                    // handleRefillResponse.
                    if (isBillingAvailable) {
                        if(refillResponse != null) {
                            PaymentResponse paymentResponse = refillResponse.getPaymentResponse();

                            // If Payment method exists and payment is required, then read the paymentresponse and act accordingly.
                            if (selectedPaymentMethod != null && selectedDeliveryMethod != null && preAuthInfo.getTotalPreAuthorizationAmount().compareTo(BigDecimal.ZERO) > 0 && selectedDeliveryMethod.getType() != DeliveryMethod.DeliveryMethodType.Pickup) {
                                // Payment result 1 is handled as success, 2 as declined and 101 as
                                // a posting failure; any other code shows nothing. The medication
                                // list is synced here only on success.
                                if (paymentResponse.getResultCode() == 1) {
                                    updateMedsList(refillResponse.getRefilledMedications(), refillResponse.getRARMedications());
                                    handlePaymentSuccess(paymentResponse);
                                } else if (paymentResponse.getResultCode() == 2) {
                                    displayOkAlert(R.string.billing_paymentdeclined);
                                } else if (paymentResponse.getResultCode() == 101) {
                                    displayOkAlert(R.string.billing_paymentpostingfailed);
                                }
                            }
                            else{
                                // Refills with no payment fall back to the status-based handling.
                                handleRefillResponse(refillResponse);
                            }
                        }
                        else{
                            displayOkAlert(R.string.medicationrefill_refillUnknownError);
                        }
                    } else {
                        handleRefillResponse(refillResponse);
                    }
                }

                @Override
                public void onTaskFailed(WPCallInformation info) {
                    handleFailedTask(info, true);
                }
            });

        // The body is built before the task is configured, and an empty string is posted if
        // building fails.
        String body = this.getRefillRequestXML();

        task.setShowDialog(true);
        if (this.isBillingAvailable) {
            task.setNamespace(WPAsyncTask.Namespace.MyChart_2012_Service);
        } else {
            task.setNamespace(WPAsyncTask.Namespace.MyChart_2011_Service);
        }

        task.post("medication/refillRequest", body, true);
    }

    /**
     * Handles successful payment and refill retrieval
     */
    private void handlePaymentSuccess(PaymentResponse response) {
        // The confirmation screen receives the card, the payment and refill responses, and the
        // estimated total rather than the pre-authorization amount.
        Intent intent = new Intent(this, PaymentConfirmationActivity.class);
        intent.putExtra("CreditCard", this.selectedCard);
        intent.putExtra("ConfirmationDetails", response);
        intent.putExtra("PaymentContext", BillPaymentActivity.PaymentContext.RxRefill.ordinal());
        intent.putExtra("RefillPaymentResponse", this.refillResponse);
        intent.putStringArrayListExtra("SelectedMeds", this.medicationIDsForRefill);
        intent.putExtra("RefillAuthAmount", this.preAuthInfo.getTotalEstimatedPrice().toString());
        this.startActivity(intent);

        Intent outputIntent = new Intent();
        // The caller receives RESULT_OK with REFILL_SUCCESS set to 1, and this activity finishes
        // once the confirmation screen starts.
        outputIntent.putExtra(REFILL_SUCCESS, 1);
        outputIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.setResult(RESULT_OK, outputIntent);
        this.finish();
    }

    private void enableRequestButton(boolean enabled) {
        WPUI.enableButton(this.requestButton, enabled);
    }

    /**
     * Enables or disables the loading view based on the boolean passed in
     *
     * @param shouldShowLoadingDialog True if the loading dialog should be shown, false otherwise
     */
    private void showLoadingView(boolean shouldShowLoadingDialog) {
        // Showing the loading view hides the refill body, and hiding it shows the body again, so
        // only one of them is visible at a time.
        if (shouldShowLoadingDialog) {
            if (this.loadingView == null) {
                // The loadingView is null, inflate the dialog and save a reference to that view
                LayoutInflater inflater = this.getLayoutInflater();
                // Inflating with a root attaches the layout to medicationRefillRoot and returns
                // that root, so the container is found under it and reused on later calls.
                this.loadingView = inflater.inflate(R.layout.loadingdialog,
                        (ViewGroup)this.findViewById(R.id.medicationRefillRoot)).findViewById(R.id.Loading_Container);
            } else {
                // We have already created the dialog, just show it
                this.loadingView.setVisibility(View.VISIBLE);
            }
            this.refillBody.setVisibility(View.GONE);
        } else {
            if (this.loadingView != null) {
                this.loadingView.setVisibility(View.GONE);
            }
            this.refillBody.setVisibility(View.VISIBLE);
        }
    }
}
