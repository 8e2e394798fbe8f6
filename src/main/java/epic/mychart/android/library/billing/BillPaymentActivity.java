/*
 * Runs one card payment screen for three contexts: a bill, a visit copay, or a medication refill,
 * chosen from the launching intent in onPostLoginCreate. loadContent either reuses cards already
 * at hand or requests stored cards and payment settings, then initAdapters, setupViews and
 * onContentReady build the context's section, the card spinner and the CVV field. Each selection,
 * keystroke or focus change recomputes isPaymentReady to set the pay button's state. Pressing it
 * validates the form. For a refill it hands the card choice back to the caller. Otherwise it
 * confirms in a dialog, sends the payment request, and opens the confirmation screen on success.
 */
package epic.mychart.android.library.billing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.customviews.CustomSpinner;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.medications.MedicationsHelper;
import epic.mychart.android.library.medications.Pharmacy;
import epic.mychart.android.library.sharedmodel.WPDepartment;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.AppSettings;
import epic.mychart.android.library.utilities.AppConfig;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity that displays the Bill Payment view.
 */
public class BillPaymentActivity extends TitledMyChartActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Upper bound for a typed "other" amount. It is only checked once the amount already exceeds
     * the balance limit from checkAmountExceedsBalance; below that limit no upper bound applies.
     */
    private static final BigDecimal MAX_AMOUNT = new BigDecimal(1000000000);

    /**
     * Only one of billSummary, appointment or the refill fields below is filled in, depending on
     * paymentContext, as read in onPostLoginCreate.
     */
    private BillSummary billSummary;
    private Appointment appointment;
    /**
     * IDs of the medications being refilled; setupRefillView matches the single-ID case against
     * the cached medication list.
     */
    private List<String> refillMedications;
    private BigDecimal refillAmountDue;
    private Pharmacy pharmacy;
    /**
     * True while the user pays a typed amount instead of a listed option. Validation, readiness
     * and confirmation read amountEditText only when this is set.
     */
    private boolean isOtherAmount;
    /**
     * Position of the chosen card in cardsAndSettings' card list, or -1 when none is chosen.
     * Indexes below savedCardCount are stored cards that need a typed CVV. Higher indexes are
     * cards added on this screen, which carry their own CVV.
     */
    private int selectedCardIndex;
    /**
     * Number of cards the server returned. Cards added later are appended after them, so this
     * count splits stored cards from new ones.
     */
    private int savedCardCount;
    private BillingUtils.PaymentContext paymentContext;
    /**
     * Amount set by showPaymentConfirmation and read by buildPaymentRequest for a bill payment, so
     * that method must run first.
     */
    private BigDecimal paymentAmount;
    private CreditCard selectedCard;
    private InputMethodManager inputMethodManager;
    /**
     * Last text the amount watcher wrote. It lets the watcher tell its own reformatting from user
     * input.
     */
    private String lastAmountText;

    /**
     * Server reply holding the cards, the CVV rule, the card-saving rule and the allowed brands.
     * When it is already set, from saved state or refill extras, loadContent skips the network
     * request.
     */
    private CreditCardsAndSettings cardsAndSettings;
    private ArrayList<Category> categories;

    private View loadingContainer;
    private LinearLayout sectionContainer;

    private CreditCardAdapter cardAdapter;
    private CustomSpinner cardSpinner;
    private View cardContainer;

    private AmountOptionAdapter amountAdapter;
    private CustomSpinner amountSpinner;
    private List<AmountOption> amountOptions;

    /**
     * dataLoaded and initialized back isDataAvailable and hasCachedContent. They are set only
     * after the cards are in and the views are built.
     */
    private boolean dataLoaded;
    private boolean initialized;

    private View cvvContainer;

    private EditText cvvEditText;

    private EditText amountEditText;

    private CustomButton makePaymentButton;

    private AlertDialog confirmDialog;
    /**
     * CVV last accepted by validateCvv, or taken from a new card in the refill flow. It is
     * returned to the refill caller and put back into the field by onContentReady.
     */
    private String securityCode;
    /**
     * Message chosen by checkAmountExceedsBalance, which must run before showAmountConfirmDialog
     * uses it.
     */
    private String amountErrorMessage;
    /**
     * Set when the user accepts an amount above the balance limit. It lets that amount pass the
     * pay button and readiness checks, and is reset whenever the amount input is shown again.
     */
    private boolean amountConfirmed;


    private TextView titleTextView;

    private View amountToPayLabel;

    /**
     * Starts with no card chosen (-1) and empty last amount text. The amount watcher compares
     * against that empty text until its first reformat.
     */
    public BillPaymentActivity() {
        this.isOtherAmount = false;
        this.selectedCardIndex = -1;
        this.lastAmountText = "";
    }

    /**
     * Asks the user to accept an amount above the limit. Deny clears the acceptance, puts focus
     * back in the amount field and toggles the keyboard. Confirm records the acceptance and hides
     * the keyboard through removeFocus. The confirm label embeds the current amount text.
     */
    private void showAmountConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(amountErrorMessage).setTitle(R.string
                .wp_billing_billpaymentamounterrortitle)
                .setNegativeButton(R.string.wp_billing_billpaymentamountdeny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        amountConfirmed = false;
                        amountEditText.requestFocus();
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                }).setPositiveButton(getString(R.string.wp_billing_billpaymentamountconfirm, amountEditText.getText().toString()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                amountConfirmed = true;
                removeFocus(amountEditText);
            }
        })
                .show();
    }

    /**
     * Returns false and sets a field error when the "other" amount is empty or not above zero. It
     * also fails when the amount exceeds both the balance limit and MAX_AMOUNT. An amount above
     * the limit but within MAX_AMOUNT passes, only raising the confirmation dialog if not yet
     * accepted. Callers must therefore check checkAmountExceedsBalance and amountConfirmed
     * themselves. Listed options always pass.
     */
    private boolean validateAmountField(EditText amountEditText) {
        if (isOtherAmount) {
            String editTextString = amountEditText.getText().toString();

            if (editTextString.length() > 0) {
                try {
                    BigDecimal amount = parseAmountInput();
                    // Zero counts as invalid. Text with no digits parses to zero through
                    // parseAmountInput, so it fails here as well.
                    if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                        amountEditText.setError(getString(R.string.wp_billing_billpaymentinvalidamounterror));
                        return false;
                    } else if (checkAmountExceedsBalance()) {
                        if (amount.compareTo(MAX_AMOUNT) > 0) {
                            amountEditText.setError(getString(R.string.wp_billing_billpaymentamounterrorupperbound, ActivityUtil.formatCurrency(MAX_AMOUNT)));
                            return false;
                        }

                        if (!amountConfirmed) {
                            showAmountConfirmDialog();
                        }
                    }
                } catch (NumberFormatException e) {
                    amountEditText.setError(getString(R.string.wp_billing_billpaymentinvalidamounterror));
                    return false;
                }
            } else {
                amountEditText.setError(getString(R.string.wp_billing_billpaymentnoamounterror));
                return false;
            }
        }

        return true;
    }

    /**
     * Fails when no card is chosen or the adapter has at most one item. Passing true shows a
     * blocking OK dialog, used by the pay button. Readiness checks pass false so they only compute
     * the result.
     */
    private boolean validateCreditCardSelected(boolean showErrorDialog) {
        // The adapter must hold more than one item. onItemSelected treats the position just past
        // the last card as the add-card entry rather than a card.
        if (cardAdapter.getCount() <= 1 || cardSpinner == null || selectedCardIndex <= -1) {
            if (showErrorDialog) { // Fail, but show an error dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.wp_billing_billpaymentnocreditcarderror))
                        .setCancelable(false)
                        .setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Stops at the first failure so only one error is shown. For a bill, the amount is checked
     * first, then the card, then the CVV. Other contexts skip the amount. The CVV is only demanded
     * when settings require it and the chosen card is a stored one (index below savedCardCount).
     */
    private boolean validatePaymentForm() {
        boolean formIsValid = true;
        if (paymentContext == BillingUtils.PaymentContext.BILL_PAYMENT) {
            formIsValid = validateAmountField(amountEditText) && validateCreditCardSelected(true);
            if (formIsValid && cardsAndSettings.isCvvRequired() && selectedCardIndex < savedCardCount) {
                formIsValid = validateCvv(true);
            }
        } else {
            formIsValid = validateCreditCardSelected(true);
            if (formIsValid && cardsAndSettings.isCvvRequired()) {
                if (selectedCardIndex < savedCardCount) {
                    formIsValid = validateCvv(true);
                }
            }
        }
        return formIsValid;
    }

    /**
     * Copies a non-empty CVV into securityCode and returns true. When the field is empty it clears
     * securityCode. If showErrorDialog is set it also marks the field, scrolls the page to the
     * bottom and focuses the field.
     */
    private boolean validateCvv(boolean showErrorDialog) {
        String editTextString = cvvEditText.getText().toString();

        if (editTextString.length() > 0) {
            securityCode = cvvEditText.getText().toString();
            return true;
        } else {
            if (showErrorDialog) {
                cvvEditText.setError(getString(R.string.wp_billing_billpaymentnocvverror));
                ((NestedScrollView) findViewById(R.id.wp_billpayment_scrollview)).fullScroll(NestedScrollView.FOCUS_DOWN);
                cvvEditText.requestFocus();
            }
            securityCode = "";
            return false;
        }
    }

     /**
      * Works out paymentAmount and builds the confirmation dialog without showing it; the pay
      * button shows confirmDialog afterwards. A visit uses the copay amount. A bill uses either
      * the listed option or the parsed typed amount. The refill context never reaches here because
      * the pay button returns early for it.
      */
     private void showPaymentConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String creditCardText;
        String amount;

        switch (paymentContext) {
            case VISIT_PAYMENT:
                paymentAmount = appointment.getCopay().getAmount();
                break;
            case BILL_PAYMENT:
                if (!isOtherAmount) {
                    // The "other" option is never read here because isOtherAmount routes that case
                    // to the typed amount.
                    AmountOption option = (AmountOption) amountSpinner.getSelectedItem();
                    paymentAmount = option.getAmount();
                } else {
                    paymentAmount = parseAmountInput();
                    // A typed amount of zero, including text with no digits, stops here with a
                    // message. In that case no new dialog is built.
                    if (paymentAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        showMessageResId(R.string.wp_billing_billpaymentinvalidamounterror);
                        return;
                    }
                }
                break;
            default:
                break;
        }

        amount = ActivityUtil.formatCurrency(paymentAmount);


        // The card is read from the spinner's current position, not from selectedCardIndex. It is
        // kept in selectedCard so openConfirmation can pass it on.
        selectedCard = cardAdapter.getItem(cardSpinner.getSelectedItemPosition());
        // The card type's id text picks a string resource naming the brand for the message.
        creditCardText = getString(BillingUtils.getCardTypeResId(selectedCard.getCardType().getIdText()));

        // Ask the user to confirm the payment
        builder.setMessage(getString(R.string.wp_billing_confirmpaymentpopupheader, amount, creditCardText, selectedCard.getLastFourDigits()))
                .setCancelable(false)
                .setTitle(getString(R.string.wp_billing_confirmpaymentpopuptitle))
                .setPositiveButton(R.string.wp_billing_confirmpaymentpopupbtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Disable the pay button and hide the keyboard while the payment is processed
                        setPayButtonEnabled(false);
                        // Hiding the keyboard needs a window token, so it is skipped when no view
                        // has focus.
                        if (getCurrentFocus() != null) {
                            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }

                        CustomAsyncTask task = new CustomAsyncTask(BillPaymentActivity.this, getString(R.string.wp_billing_processingpayment), new ResponseCallback<String>() {
                            @Override
                            public void onError(MyChartError error) {
                                // On error the pay button is re-enabled only if the form is still
                                // complete.
                                setPayButtonEnabled(isPaymentReady());
                                handleError(error, true, false);
                            }

                            @Override
                            public void onResponse(String result) {
                                // The reply's first PaymentResponse element decides the outcome.
                                // Only a Declined status keeps the user here; any other status
                                // goes to the confirmation screen.
                                PaymentResponse paymentResponse = XmlUtils.parseFirstObject(result, "PaymentResponse", PaymentResponse.class);
                                if (paymentResponse.getResultStatus() == PaymentResponse.ResultStatus.Declined) {
                                    setPayButtonEnabled(isPaymentReady());
                                    showMessageResId(R.string.wp_billing_paymentdeclined);
                                } else {
                                    openConfirmation(paymentResponse);
                                }
                            }
                        });

                        // Built after the callback is set up, but it relies on paymentAmount set
                        // earlier in showPaymentConfirmation.
                        String paymentRequest = buildPaymentRequest();

                        task.setShowProgress(true);
                        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
                        try {
                            switch (paymentContext) {
                                // Bill payment always passes -1 here. The other contexts pass the
                                // patient index.
                                case BILL_PAYMENT:
                                    task.sendXmlRequest("billing/makebillpayment", paymentRequest, -1, null);
                                    break;
                                default:
                                    task.sendXmlRequest("billing/makepayment", paymentRequest, AppSettings.getCurrentPatientIndex(), null);
                                    break;
                            }
                        } catch (IOException e) {
                            // A request that cannot be sent is reported like a server error. The
                            // pay button stays in the state set at the top of this handler.
                            handleError(new MyChartError(e), false, false);
                        }
                    }
                })
                .setNegativeButton(R.string.wp_billing_confirmpaymentpopupcancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        confirmDialog = builder.create();
    }

    /**
     * Builds the stored-cards request. It names the thing being paid (billing account, appointment
     * date text, or pharmacy) followed by the workflow number. The root element is opened in the
     * service namespace and closed by a literal tag.
     */
    private String buildStoredCardsRequest() {
        StringBuilder requestBuilder = new StringBuilder();
        requestBuilder.append(XmlUtils.openingTag("StoredCardsAndSettingsRequest", CustomAsyncTask.Namespace.MyChart_2012_Service));
        switch (paymentContext) {
            case BILL_PAYMENT:
                requestBuilder.append(XmlUtils.buildSimpleElement("BillingAccountID", billSummary.getAccount().getId()));
                break;
            case VISIT_PAYMENT:
                requestBuilder.append(XmlUtils.buildSimpleElement("AppointmentDAT", appointment.getDateText()));
                break;
            case RX_REFILL:
                requestBuilder.append(XmlUtils.buildSimpleElement("PharmacyID", pharmacy.getId()));
                break;
        }
        requestBuilder.append(XmlUtils.buildSimpleElement("Workflow", Integer.toString(getPaymentWorkflowId())));
        requestBuilder.append("</StoredCardsAndSettingsRequest>");
        return requestBuilder.toString();
    }

    /**
     * Quiet readiness check used to set the pay button's state. It needs an amount, a chosen card,
     * and a CVV when the CVV field is shown. No error is displayed, but validateCvv still updates
     * securityCode.
     */
    private boolean isPaymentReady() {
        boolean validAmount = isAmountSelected();
        if (!validAmount) {
            return false;
        }

        boolean validCard = validateCreditCardSelected(false);
        if (!validCard) {
            return false;
        }

        // Uses the field's on-screen state instead of the settings, so a hidden CVV field never
        // blocks readiness.
        if (cvvContainer.isShown()) {
            return validateCvv(false);
        }

        return true;
    }

    /**
     * Shows the typed-amount field pre-filled with the formatted value of its current text, cursor
     * at the end. It resets amountConfirmed, so a previously accepted large amount must be
     * accepted again.
     */
    private void showOtherAmountInput() {
        amountConfirmed = false;
        amountEditText.setVisibility(View.VISIBLE);
        amountEditText.setText(ActivityUtil.formatCurrency(parseAmountInput()));
        amountEditText.setSelection(amountEditText.getText().length());
        amountEditText.requestFocus();
    }

    private void setPayButtonEnabled(boolean enabled) {
        if (enabled) {
            makePaymentButton.setPseudoEnabled(true);
        } else {
            makePaymentButton.setPseudoEnabled(false);
        }
    }

    /**
     * Keeps only the digits of the field's text and treats the last two as cents. For example,
     * "12.34" becomes 1234 and then 12.34, while "5" becomes 0.05. Text with no digits throws
     * inside the BigDecimal constructor and yields zero.
     */
    private BigDecimal parseAmountInput() {
        BigDecimal amount;
        try {
            String amountAsText = amountEditText.getText().toString().replaceAll("\\D", "");
            amount = new BigDecimal(amountAsText).scaleByPowerOfTen(-2);
        } catch (Exception e) {
            amount = BigDecimal.ZERO;
        }
        return amount;
    }

    /**
     * Lists the payable amounts in order. The amount due always comes first. The outstanding
     * balance follows when it exists and is not hidden. The last statement's balance is added only
     * when it is below the outstanding balance, so for example 40 against 100 is listed but 100
     * against 100 is not. The "other" entry always comes last, so the list always holds at least
     * two entries.
     */
    private List<AmountOption> buildAmountOptions() {
        List<AmountOption> options = new ArrayList<>();

        BigDecimal amountDue = billSummary.getAmountDue();
        options.add(new AmountOption(getString(R.string.wp_billing_amountdueselectionlabel), amountDue));

        if (billSummary.hasOutstandingBalance() && !billSummary.isOutstandingBalanceHidden()) {
            BigDecimal outstandingBalance = billSummary.getOutstandingBalance();
            options.add(new AmountOption(getString(R.string.wp_billing_outstandingbalancelabelsetencecase), outstandingBalance));
        }

        Statement lastStmt = billSummary.getLastStatement();
        if (lastStmt != null && lastStmt.hasBalance() && billSummary.hasOutstandingBalance()) {
            BigDecimal stmtBalance = lastStmt.getBalance();
            if (stmtBalance.compareTo(billSummary.getOutstandingBalance()) < 0) {
                options.add(new AmountOption(getString(R.string.wp_billing_statementbalancelabel), stmtBalance));
            }
        }

        // The other amount option is always last
        options.add(new AmountOption(getString(R.string.wp_billing_otheramountlabel)));

        return options;
    }

    /**
     * Returns the workflow enum's ordinal, or 0 when no case matches. The number sent to the
     * server therefore depends on the declaration order of PaymentWorkflow.
     */
    private int getPaymentWorkflowId() {
        int paymentWorkflowId = 0;
        switch (paymentContext) {
            case VISIT_PAYMENT:
                paymentWorkflowId = BillPaymentRequest.PaymentWorkflow.Copay.ordinal();
                break;
            case RX_REFILL:
                paymentWorkflowId = BillPaymentRequest.PaymentWorkflow.MedRefill.ordinal();
                break;
            case BILL_PAYMENT:
                switch (billSummary.getAccountType()) {
                    case PB:
                        paymentWorkflowId = BillPaymentRequest.PaymentWorkflow.ProfessionalBill.ordinal();
                        break;
                    case HB:
                        paymentWorkflowId = BillPaymentRequest.PaymentWorkflow.HospitalBill.ordinal();
                        break;
                    case SBO:
                        paymentWorkflowId = BillPaymentRequest.PaymentWorkflow.SBO.ordinal();
                        break;
                }
                break;
        }
        return paymentWorkflowId;
    }

    /**
     * Passes the card and reply to the confirmation screen, with the bill or appointment for its
     * context. It sets the result for this screen's caller: 100 with a copay flag, 101 with an
     * account flag, or RESULT_OK with Success=1 for a refill. It then closes this screen so Back
     * does not return to a paid form.
     */
    private void openConfirmation(PaymentResponse paymentResponse) {
        Intent confirmationIntent = new Intent(this, PaymentConfirmationActivity.class);

        confirmationIntent.putExtra("CreditCard", selectedCard);
        confirmationIntent.putExtra("ConfirmationDetails", paymentResponse);

        switch (paymentContext) {
            case BILL_PAYMENT:
                confirmationIntent.putExtra("PaymentContext", BillingUtils.PaymentContext.BILL_PAYMENT.ordinal());
                confirmationIntent.putExtra("SelectBill", billSummary);
                // Alerts are refreshed only after a bill payment, since paying can change what is
                // owed.
                AlertManager.getInstance().refresh(this);
                break;
            case VISIT_PAYMENT:
                confirmationIntent.putExtra("PaymentContext", BillingUtils.PaymentContext.VISIT_PAYMENT.ordinal());
                confirmationIntent.putExtra("SelectedAppt", appointment);
                break;
        }

        startActivity(confirmationIntent);

        if (paymentContext == BillingUtils.PaymentContext.VISIT_PAYMENT) {
            Intent intent = new Intent();
            intent.putExtra("CopayPaymentMade", true);

            setResult(100, intent);
        } else if (paymentContext == BillingUtils.PaymentContext.BILL_PAYMENT) {
            Intent intent = new Intent();
            intent.putExtra("AccountPaymentMade", true);

            setResult(101, intent);
        } else if (paymentContext == BillingUtils.PaymentContext.RX_REFILL) {
            Intent intent = new Intent();
            intent.putExtra("Success", 1);

            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Reports whether the typed amount is above the allowed total, which is checked only for a
     * bill. The limit is the payment plan's amount due when a plan exists and that exceeds the
     * outstanding balance; otherwise it is the outstanding balance. For example, a plan due of 150
     * with a balance of 100 allows up to 150, so 120 passes. With no plan, the same 120 exceeds
     * 100. As a side effect it picks the message for the confirmation dialog.
     */
    private boolean checkAmountExceedsBalance() {
        BigDecimal maxTotal;
        if (paymentContext != BillingUtils.PaymentContext.BILL_PAYMENT) {
            return false;
        }

        // The max allowed amount is the amount due if it exceeds the total balance, otherwise it is the total balance
        // of the bill.
        if (billSummary.getPaymentPlan() != null && billSummary.getPaymentPlan().getAmountDue().compareTo(billSummary.getOutstandingBalance()) > 0) {
            maxTotal = billSummary.getPaymentPlan().getAmountDue();
            amountErrorMessage = getString(R.string.wp_billing_billpaymentamounterrorwithamountdue, ActivityUtil.formatCurrency(billSummary.getPaymentPlan().getAmountDue()));
        } else {
            maxTotal = billSummary.getOutstandingBalance();
            // A zero or negative balance gets a generic message because there is no amount worth
            // quoting.
            if (maxTotal.compareTo(BigDecimal.ZERO) > 0) {
                amountErrorMessage = getString(R.string.wp_billing_billpaymentamounterrorwithoutstandingbalancevalue, ActivityUtil.formatCurrency(billSummary.getOutstandingBalance()));
            } else {
                amountErrorMessage = getString(R.string.wp_billing_billpaymentamounterror);
            }
        }

        BigDecimal tempAmount = parseAmountInput();

        if (tempAmount.compareTo(maxTotal) > 0) {
            return true;
        }

        return false;

    }

    /**
     * Checks if an amount option is currently selected.
     *
     * @return True if an amount option is selected.
     */
    private boolean isAmountSelected() {
        // Only a bill payment has an amount to choose. Copay and refill amounts are fixed, so they
        // count as selected.
        if (paymentContext == BillingUtils.PaymentContext.BILL_PAYMENT) {
            if (!isOtherAmount) {
                AmountOption option = (AmountOption) amountSpinner.getSelectedItem();
                if (option == null) {
                    return false;
                }
            } else {
                // For a valid 'other' amount, must be greater than $0, and pass confirmation or be within balance
                BigDecimal tmpAmount = parseAmountInput();
                // A typed amount is usable when it is above zero and either within the limit or
                // already accepted by the user.
                if (tmpAmount.compareTo(BigDecimal.ZERO) <= 0 || (checkAmountExceedsBalance() && !amountConfirmed)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * This method is responsible for loading the user's stored card information so the correct co-pay/bill payment view can be rendered.
     */
    private void loadStoredCards() {
        // The request runs without its own progress indicator; the inflated loading view covers
        // the wait until onContentReady hides it.
        CustomAsyncTask task = new CustomAsyncTask(this, new ResponseCallback<String>() {

            @Override
            public void onError(MyChartError error) {
                handleError(error, true, false);
            }

            @Override
            public void onResponse(String result) {
                cardsAndSettings = XmlUtils.parseFirstObject(result, "StoredCardsAndSettingsResponse", CreditCardsAndSettings.class);

                ArrayList<CreditCard> cards = cardsAndSettings.getCards();
                // Recorded before any new cards are appended, so this count marks where stored
                // cards end.
                savedCardCount = cards.size();
                if (cards.size() > 0) {
                    // When there are cards, we set default selection to the first one
                    selectedCardIndex = 0;
                    // Show CVV if needed
                    if (cardsAndSettings.isCvvRequired()) {
                        cvvContainer.setVisibility(View.VISIBLE);
                    }
                }
                // Order matters: the adapters and views must exist before onContentReady attaches
                // the card adapter to the spinner.
                initAdapters();
                dataLoaded = true;
                onContentReady();
            }
        });

        task.setShowProgress(false);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        try {
            // Sends the current patient index when the configuration supports it, unless billing
            // has patient index turned off and this is a bill payment. Otherwise it sends -1.
            if (AppConfig.isPatientIndexSupported() && (!AppConfig.isBillingPatientIndexDisabled() || paymentContext != BillingUtils.PaymentContext.BILL_PAYMENT)) {
                task.sendXmlRequest("billing/storedcards", buildStoredCardsRequest(), AppSettings.getCurrentPatientIndex(), null);
            } else {
                task.sendXmlRequest("billing/storedcards", buildStoredCardsRequest(), -1, null);
            }
        } catch (IOException e) {
            handleError(new MyChartError(e), true, false);
        }
    }

    /**
     * Hide or show the CVV container if needed.
     */
    private void updateCvvVisibility() {
        // The CVV field applies only to a stored card when settings require it. Showing it clears
        // any previous entry, so switching cards always requires the CVV to be typed again.
        if (selectedCardIndex < savedCardCount && cardsAndSettings.isCvvRequired() && savedCardCount > 0) {
            cvvContainer.setVisibility(View.VISIBLE);
            cvvEditText.setText("");
        } else {
            cvvContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the listeners of the To Pay label, the amount list and the amount input.
     */
    private void setupListeners() {
        // Tapping the "to pay" label opens the amount list if it is showing. Otherwise it focuses
        // the typed-amount field and asks for the keyboard.
        amountToPayLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (amountSpinner.isShown()) {
                    amountSpinner.requestFocus();
                    amountSpinner.performClick();
                } else {
                    amountEditText.requestFocus();
                    inputMethodManager.showSoftInput(amountEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        // Handle when a user selects an amount from the list or other amount
        amountSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The last position is the "other" entry because buildAmountOptions always appends
                // it last.
                if (position == amountOptions.size() - 1) {
                    isOtherAmount = true;
                    amountSpinner.setVisibility(View.GONE);
                    showOtherAmountInput();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                } else {
                    isOtherAmount = false;
                    amountEditText.setVisibility(View.GONE);
                }

                setPayButtonEnabled(isPaymentReady());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // When the amount edit text is changed, reformat the typed amount as currency.
        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals(lastAmountText)) {
                    amountEditText.removeTextChangedListener(this);

                    String amountToPayText = ActivityUtil.formatCurrency(parseAmountInput());
                    lastAmountText = amountToPayText;
                    amountEditText.setText(amountToPayText);
                    amountEditText.setSelection(amountToPayText.length());

                    amountEditText.addTextChangedListener(this);
                }
                setPayButtonEnabled(isPaymentReady());
            }
        });

        // When the Amount Edit text loses focus, keep a valid amount, or revert back to spinner amounts
        amountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocused) {
                // Only handle lost focus
                if (!isFocused) {
                    // A typed amount that parses to zero is dropped. The adapter's "other" label
                    // is cleared and the first listed amount is selected again. The list comes
                    // back only when there is something besides "other" to pick.
                    if (amountEditText.getText().toString().length() > 0 && parseAmountInput().compareTo(BigDecimal.ZERO) <= 0) {
                        // Amount is $0 -- Remove other amount option, and show amount list again(first item as selected)
                        amountAdapter.setOtherAmountText("");
                        amountAdapter.notifyDataSetChanged();
                        amountEditText.getText().clear();
                        amountEditText.setError(null);
                        amountSpinner.setSelection(0);
                        if (amountOptions.size() > 1) {
                            amountEditText.setVisibility(View.GONE);
                            amountSpinner.setVisibility(View.VISIBLE);
                        }
                    } else if (validateAmountField(amountEditText) && (!checkAmountExceedsBalance() || amountConfirmed)) {
                        // Save options and show the 'fixed' amount
                        amountAdapter.setOtherAmountText(amountEditText.getText().toString());
                        amountAdapter.notifyDataSetChanged();
                        amountEditText.setError(null);
                        amountEditText.setVisibility(View.GONE);
                        amountSpinner.setVisibility(View.VISIBLE);

                    }
                    setPayButtonEnabled(isPaymentReady());
                }
            }
        });

        // When the user presses the done key, remove focus and hide the keyboard
        amountEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done clears focus, which runs the focus-loss handling above. Returning false
                // lets the keyboard's default action continue.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    amountEditText.clearFocus();
                    inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    /**
     * Sets up the Bill Payment view.
     */
    private void setupBillPaymentView() {
        // Builds the bill section from the account. The layout is inflated without attaching so it
        // can be filled in before being added to sectionContainer at the end.
        Account account = billSummary.getAccount();
        LayoutInflater layoutInflater = getLayoutInflater();
        LinearLayout billPaymentLayout = (LinearLayout) layoutInflater.inflate(R.layout.wp_bil_pay_layout, sectionContainer, false);

        setTitle(getString(R.string.wp_billing_billpaymenttitle));

        amountEditText = billPaymentLayout.findViewById(R.id.wp_billpayment_txtpaymentamount);

        titleTextView = billPaymentLayout.findViewById(R.id.wp_billpayment_title);
        titleTextView.setText(account.getPatientName());

        TextView serviceAreaText = billPaymentLayout.findViewById(R.id.wp_billpayment_servicearea);
        serviceAreaText.setText(account.getServiceAreaName());

        TextView accountNumberText = billPaymentLayout.findViewById(R.id.wp_billpayment_accountnumber);
        accountNumberText.setText(getString(R.string.wp_billing_accountnumber, account.getId()));

        int resourceId = BillingUtils.getAccountTypeName(billSummary.getAccountType());
        TextView accountTypeText = billPaymentLayout.findViewById(R.id.wp_billpayment_accounttype);
        // Account types without a name resource give 0, and the type label is hidden for them.
        if (resourceId != 0) {
            accountTypeText.setText(resourceId);
        } else {
            accountTypeText.setVisibility(View.GONE);
        }

        View billCardView = billPaymentLayout.findViewById(R.id.wp_billpayment_billingcard);
        billCardView.setVisibility(View.VISIBLE);

        amountToPayLabel = billPaymentLayout.findViewById(R.id.wp_billpayment_amounttopaylabel);
        amountToPayLabel.setVisibility(View.VISIBLE);

        amountOptions = buildAmountOptions();
        amountAdapter = new AmountOptionAdapter(amountOptions, this);
        amountSpinner = billPaymentLayout.findViewById(R.id.wp_billpayment_paymentamountselection);
        amountSpinner.setAdapter(amountAdapter);
        if (amountOptions.size() > 1) {
            amountSpinner.setVisibility(View.VISIBLE);

            // If the Other Amount option is already selected previously, show the amount edit text
            if (isOtherAmount) {
                showOtherAmountInput();
            }

            // The "to pay" label shows only while the amount list is open. onWindowFocusChanged
            // fires the closed event when the window regains focus.
            amountSpinner.setSpinnerEventsListener(new CustomSpinner.SpinnerEventsListener() {
                @Override
                public void onSpinnerOpened() {
                    amountToPayLabel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSpinnerClosed() {
                    amountToPayLabel.setVisibility(View.GONE);
                }
            });

            isOtherAmount = false;
        } else {
            // No amount is available, only show the 'other amount'
            amountSpinner.setVisibility(View.GONE);
            isOtherAmount = true;
            showOtherAmountInput();
        }

        // Listeners are attached after the amount list and field are set up, because they
        // reference both.
        setupListeners();

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            serviceAreaText.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            accountTypeText.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        sectionContainer.addView(billPaymentLayout);
    }

    /**
     * Sets up the co-pay view.
     */
    private void setupCopayView() {
        // Builds the copay section. The title shows the appointment name and its date and time,
        // formatted in the appointment's own time zone. Provider and department are filled in only
        // when the appointment has them.
        LayoutInflater layoutInflater = getLayoutInflater();

        setTitle(getString(R.string.wp_billing_copaypaymenttitle));

        LinearLayout copayLayout = (LinearLayout) layoutInflater.inflate(R.layout.wp_bil_copay_layout, sectionContainer, false);

        titleTextView = copayLayout.findViewById(R.id.wp_billpayment_copaytitle);
        titleTextView.setText(getString(R.string.wp_billing_copaytitle,
                appointment.getAppointmentName(),
                DateUtil.formatDateInZone(this, appointment.getDateTime(), DateUtil.DateFormatType.DATETIME, appointment.getTimeZone())));

        TextView providerText = copayLayout.findViewById(R.id.wp_billpayment_copayprovider);
        if (appointment.getPrimaryProvider() != null) {
            providerText.setText(appointment.getPrimaryProvider().getName());
        }

        TextView departmentText = copayLayout.findViewById(R.id.wp_billpayment_copaydepartment);
        WPDepartment dept = appointment.getPrimaryDepartment();
        if (dept != null) {
            departmentText.setText(dept.getName());
        }

        View copayCardView = copayLayout.findViewById(R.id.wp_billpayment_copaycard);
        TextView copayAmount = copayCardView.findViewById(R.id.wp_billpayment_copayamount);
        copayAmount.setText(ActivityUtil.formatCurrency(appointment.getCopay().getAmount()));

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            titleTextView.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            providerText.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
        }

        sectionContainer.addView(copayLayout);
    }

    /**
     * Sets up the card adapter and the allowed card brands, then the views.
     */
    private void initAdapters() {
        // Only the CVV-required rule and the card list feed the screen from here. The brand
        // categories are kept for showCardBrandIcons when there are no cards.
        cardAdapter = new CreditCardAdapter(cardsAndSettings.getCards(), this);
        categories = cardsAndSettings.getAllowedCardBrands();

        setupViews();
    }

    /**
     * Sets up the views.
     */
    private void setupViews() {
        // Builds the section for the current context, then shows the pay button.
        sectionContainer = findViewById(R.id.wp_billpayment_sectioncontainer);

        switch (paymentContext) {
            case VISIT_PAYMENT:
                setupCopayView();
                break;
            case BILL_PAYMENT:
                setupBillPaymentView();
                break;
            case RX_REFILL:
                setupRefillView();
                break;
            default:
                break;
        }

        makePaymentButton.setVisibility(View.VISIBLE);
        // The CVV watcher is added only when settings require a CVV; otherwise CVV typing never
        // changes readiness.
        if (cardsAndSettings.isCvvRequired()) {
            cvvEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Do nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    setPayButtonEnabled(isPaymentReady());
                }
            });
        }
    }

    /**
     * Sets up the Refill view.
     */
    private void setupRefillView() {
        // Builds the refill section. With several medications the title gives their count. With
        // one, the cached medication with a matching ID supplies the name and dosage. The dosage
        // line is hidden when there is no match or no dosage text.
        LayoutInflater layoutInflater = getLayoutInflater();

        setTitle(CustomStrings.getString(this, CustomStrings.StringType.RX_REFILL_BILLING_PAYMENT_TITLE));
        LinearLayout refillLayout = (LinearLayout) layoutInflater.inflate(R.layout.wp_bil_refill_layout, sectionContainer, false);

        titleTextView = refillLayout.findViewById(R.id.wp_billpayment_medtitle);
        TextView descriptionTextView = refillLayout.findViewById(R.id.wp_billpayment_meddescription);
        if (refillMedications != null && refillMedications.size() > 0) {
            if (refillMedications.size() > 1) { // Multiple medications are shown, so display quantity instead.
                titleTextView.setText(getString(R.string.wp_billing_medrefillpaymenttitle, String.valueOf(refillMedications.size())));
            } else { // Only one medication
                Medication medication = null;
                for (Medication cached : MedicationsHelper.getCachedMedications()) {
                    // The loop has no break, so if several cached entries share the ID the last
                    // one wins.
                    if (cached.getID().equals(refillMedications.get(0))) medication = cached;
                }
                titleTextView.setText(medication == null ? null : medication.getName());
                String description = medication == null ? null : medication.getDosageInfo();
                if (!StringUtils.isNullOrEmpty(description)) {
                    descriptionTextView.setText(description);
                } else {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        titleTextView.setVisibility(View.VISIBLE);
        // The amount-due card is filled in only when the caller passed an amount.
        if (refillAmountDue != null) {
            View refillCardView = refillLayout.findViewById(R.id.wp_billpayment_refillamountdue);
            ((TextView) refillCardView).setText(ActivityUtil.formatCurrency(refillAmountDue));
        }

        // The pay button gets a refill-specific label because in this flow it returns the card
        // choice instead of paying.
        makePaymentButton.setText(getString(R.string.wp_billing_medrefillpaymentselectionButton));

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            descriptionTextView.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            titleTextView.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        sectionContainer.addView(refillLayout);
    }

    /**
     * Shows the icons of the allowed card brands.
     */
    private void showCardBrandIcons() {
        // Each allowed brand's category id is mapped through AllowedCardBrand.getView. Unknown ids
        // and views missing from the layout are skipped.
        for (Category category : categories) {
            int brandViewId = AllowedCardBrand.getView((int) category.getId());
            ImageView brandImageView = findViewById(brandViewId);
            if (brandImageView != null) {
                brandImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {
        // These four keys must match the ones read in setUpContent. A restored cardsAndSettings
        // makes loadContent skip the stored-cards request.
        savedInstanceState.putParcelable(".billing.BillPaymentActivity#_cardsAndSettings", cardsAndSettings);
        savedInstanceState.putBoolean(".billing.BillPaymentActivity#_isOtherAmount", isOtherAmount);
        savedInstanceState.putInt(".billing.BillPaymentActivity#_selectedCardIndex", selectedCardIndex);
        savedInstanceState.putInt(".billing.BillPaymentActivity#_savedCardCount", savedCardCount);
    }

    @Override
    protected void onContentViewReady() {
        final int rootId = R.id.wp_billpayment_rootparent;
        // The loading layout is inflated straight into the root view. onContentReady hides it once
        // the cards are in.
        loadingContainer = getLayoutInflater().inflate(R.layout.wp_loading_dialog, (ViewGroup) findViewById(rootId))
                .findViewById(R.id.Loading_Container);

        // Initialized view references and logic for the CVV view
        cvvContainer = findViewById(R.id.wp_billpayment_cvvcard);
        View cvvLabelTextView = cvvContainer.findViewById(R.id.wp_billpayment_txtcvvlabel);
        cvvEditText = cvvContainer.findViewById(R.id.wp_billpayment_txtcvv);

        cardContainer = findViewById(R.id.wp_billpayment_creditcardcard);

        cardSpinner = cardContainer.findViewById(R.id.wp_billpayment_cardsspinner);

        makePaymentButton = findViewById(R.id.wp_billpayment_makepaymentbutton);
        // The pay button runs the amount-limit check first and then the full form validation.
        makePaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the user has confirmed 'amountConfirmed' OR the amount within amount due or balance: AND the payment form is valid
                if ((!checkAmountExceedsBalance() || amountConfirmed) && validatePaymentForm()) {
                    // For a refill nothing is paid. The card list, the selection and the CVV are
                    // written into the launching intent and returned with RESULT_OK, and the
                    // caller makes the payment.
                    if (paymentContext == BillingUtils.PaymentContext.RX_REFILL) {
                        Intent i = getIntent();
                        i.putExtra("CreditCardsAndSettings", cardsAndSettings);
                        i.putExtra("SelectedCardIndex", selectedCardIndex);
                        i.putExtra("SavedCardCount", savedCardCount);
                        // A newly added card (index at or past savedCardCount) supplies its own
                        // CVV, because the CVV field is hidden for it.
                        if (selectedCardIndex >= savedCardCount && selectedCardIndex < cardsAndSettings.getCards().size()) {
                            securityCode = cardsAndSettings.getCards().get(selectedCardIndex).getCvv();
                        }
                        i.putExtra("SecurityCode", securityCode);
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    } else {
                        showPaymentConfirmation();
                        // showPaymentConfirmation may return before building a dialog, so
                        // confirmDialog is checked before it is shown.
                        if (confirmDialog != null) {
                            confirmDialog.show();
                        }
                    }
                }
            }
        });

        // This activity handles card selection itself in onItemSelected. The even-if-unchanged
        // listener lets a repeat tap on the add-card entry open the add-card screen again.
        cardSpinner.setOnItemSelectedEvenIfUnchangedListener(this);

        cvvLabelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cvvEditText.requestFocus();
                inputMethodManager.showSoftInput(cvvEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        //Mask the CVV input
        cvvEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        //Branding
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            View rootView = findViewById(rootId);
            rootView.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));

        }
    }

    /**
     * Restores the values written by onSaveState. A restored non-null cardsAndSettings lets
     * loadContent rebuild the views without a network call.
     */
    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        cardsAndSettings = savedInstanceState.getParcelable(".billing.BillPaymentActivity#_cardsAndSettings");
        isOtherAmount = savedInstanceState.getBoolean(".billing.BillPaymentActivity#_isOtherAmount");
        selectedCardIndex = savedInstanceState.getInt(".billing.BillPaymentActivity#_selectedCardIndex");
        savedCardCount = savedInstanceState.getInt(".billing.BillPaymentActivity#_savedCardCount");
    }

    /**
     * Puts the card section in place once card data is available. With cards, it restores the
     * selection and shows the CVV field only for a stored card, refilling any kept CVV. With none,
     * it shows the add-card button and the icons of the allowed brands. The pay button's state and
     * the initialized flag are set last.
     */
    @Override
    protected void onContentReady() {
        loadingContainer.setVisibility(View.GONE);
        cardContainer.setVisibility(View.VISIBLE);
        cardSpinner.setAdapter(cardAdapter);

        if (cardsAndSettings.getCards().size() > 0) {
            cardSpinner.setVisibility(View.VISIBLE);
            if (selectedCardIndex > -1) {
                cardAdapter.setSelectedPosition(selectedCardIndex);
                cardSpinner.setSelection(selectedCardIndex, true);
            }
            cardAdapter.notifyDataSetChanged();

            if (cardsAndSettings.isCvvRequired() && selectedCardIndex < savedCardCount) {
                cvvContainer.setVisibility(View.VISIBLE);
                if (!StringUtils.isNullOrEmpty(securityCode)) {
                    cvvEditText.setText(securityCode);
                }
            } else {
                cvvContainer.setVisibility(View.GONE);
            }
        } else {
            cardSpinner.setVisibility(View.GONE);
            findViewById(R.id.wp_billpayment_addnewcardbutton).setVisibility(View.VISIBLE);
            showCardBrandIcons();
        }

        setPayButtonEnabled(isPaymentReady());

        initialized = true;
    }

    /**
     * Reads the payment context and its data from the intent extras. The context arrives as an
     * enum ordinal; a missing value reads as 0, the first constant. The refill flow also receives
     * the earlier card list, selection and CVV, so its screen opens on the previous choice.
     */
    @Override
    protected void onPostLoginCreate(Bundle savedInstanceState) {
        super.onPostLoginCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int idx = extras.getInt("PaymentContext");
            paymentContext = BillingUtils.PaymentContext.values()[idx];

            switch (paymentContext) {
                case BILL_PAYMENT:
                    billSummary = extras.getParcelable("SelectBill");
                    break;
                case VISIT_PAYMENT:
                    appointment = extras.getParcelable("SelectedAppt");
                    break;
                case RX_REFILL:
                    refillMedications = extras.getStringArrayList("RefillMedicationInformation");
                    refillAmountDue = (BigDecimal) extras.getSerializable("RefillPaymentInformation");
                    pharmacy = extras.getParcelable("SelectedPharmacy");
                    cardsAndSettings = extras.getParcelable("CreditCardsAndSettings");
                    selectedCardIndex = extras.getInt("SelectedCardIndex");
                    savedCardCount = extras.getInt("SavedCardCount");
                    securityCode = extras.getString("SecurityCode");
                    break;
            }
        }
        // The input method manager is fetched here and used by the keyboard show and hide calls
        // throughout the screen.
        inputMethodManager = (InputMethodManager) this.getBaseContext().getSystemService(Context
                .INPUT_METHOD_SERVICE);
    }

    /**
     * Handles the return from the add-card screen. Any result with data is treated as a new card,
     * which is appended after the existing ones and selected. With no data the previous selection
     * is restored. In the refill flow, when no cards exist at all, the screen closes. CVV
     * visibility and the pay button's state are refreshed either way.
     */
    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.GONE);
        }
        // If a new card came back from AddNewCard, add it to the card list and select it.
        if (data != null) {
            Bundle extras = data.getExtras();
            CreditCard newCard = extras.getParcelable("newCard");
            // The first card also swaps the add-card button for the now-visible spinner.
            if (cardsAndSettings.getCards().size() == 0) {
                cardsAndSettings.getCards().add(0, newCard);
                cardSpinner.setVisibility(View.VISIBLE);
                cardSpinner.setSelection(0, true);
                findViewById(R.id.wp_billpayment_addnewcardbutton).setVisibility(View.GONE);
                selectedCardIndex = 0;
            } else {
                // Appending keeps stored cards below savedCardCount, so the new card's index shows
                // it carries its own CVV.
                cardsAndSettings.getCards().add(cardsAndSettings.getCards().size(), newCard);
                cardSpinner.setSelection(cardsAndSettings.getCards().size() - 1, true);
                selectedCardIndex = cardsAndSettings.getCards().size() - 1;
            }
            cardAdapter.setSelectedPosition(selectedCardIndex);
            cardAdapter.notifyDataSetChanged();
        } else {
            // Only reset the cards adapter without changing the added card
            if (cardsAndSettings.getCards().size() > 0) {
                cardSpinner.setSelection(selectedCardIndex, true);
                cardAdapter.notifyDataSetChanged();
            } else if (paymentContext == BillingUtils.PaymentContext.RX_REFILL) {
                // No card was added in the medication refill flow, so leave the payment screen.
                finish();
            }
        }
        updateCvvVisibility();
        setPayButtonEnabled(isPaymentReady());
    }

    /**
     * This method is responsible for building the payment requests based on what context of payment we are adding.
     *
     * @return The payment request string formatted with payment information.
     */
    public String buildPaymentRequest() {
        CreditCard card = cardAdapter.getItem(cardSpinner.getSelectedItemPosition());
        switch (paymentContext) {
            case BILL_PAYMENT:
                BillPaymentRequest billPayment = new BillPaymentRequest();
                billPayment.setAmount(paymentAmount);
                // For a bill, the CVV comes from the field for stored cards (index below
                // savedCardCount) and from the card itself for cards added here.
                if (selectedCardIndex < savedCardCount) {
                    billPayment.setCvv(cvvEditText.getText().toString());
                } else {
                    billPayment.setCvv(card.getCvv());
                }
                billPayment.setBillingAccountID(billSummary.getAccount().getId());
                switch (billSummary.getAccountType()) {
                    case PB:
                        billPayment.setWorkflow(BillPaymentRequest.PaymentWorkflow.ProfessionalBill);
                        break;
                    case HB:
                        billPayment.setWorkflow(BillPaymentRequest.PaymentWorkflow.HospitalBill);
                        break;
                    case SBO:
                        billPayment.setWorkflow(BillPaymentRequest.PaymentWorkflow.SBO);
                        break;
                }

                if (card.getCardId() == -1) {
                    billPayment.setCard(card);
                    billPayment.setStoreCard(card.isStoreCard());
                } else {
                    billPayment.setCardID(card.getCardId());
                    billPayment.setStoreCard(false);
                }

                return billPayment.getXML();
            case VISIT_PAYMENT:
                VisitPaymentRequest visitRequest = new VisitPaymentRequest();
                visitRequest.setAmount(appointment.getCopay().getAmount());
                visitRequest.setAppointmentContactID(appointment.getCsn());
                visitRequest.setWorkflow(BillPaymentRequest.PaymentWorkflow.Copay);

                // For a copay the CVV source follows the card id instead of the index: a new card
                // uses its own CVV, a stored one uses the field.
                if (card.getCardId() == -1) {
                    visitRequest.setCard(card);
                    visitRequest.setStoreCard(card.isStoreCard());
                    visitRequest.setCvv(card.getCvv());
                } else {
                    visitRequest.setCardID(card.getCardId());
                    visitRequest.setStoreCard(false);
                    visitRequest.setCvv(cvvEditText.getText().toString());
                }

                return visitRequest.getXML();
            default:
                return "";
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_bil_credit_card_payment;
    }

    /**
     * This is a click handler for the Add Card button.
     *
     * @param v The button's view.
     */
    public void onAddCardButtonClick(View v) {
        Intent addCardIntent = new Intent(this, AddNewCardActivity.class);
        addCardIntent.putExtra("DisplayCVV", cardsAndSettings.isCvvRequired());
        addCardIntent.putExtra("AllowedSavingCard", cardsAndSettings.isSavingCardAllowed());
        addCardIntent.putParcelableArrayListExtra("AllowedCardBrands", cardsAndSettings.getAllowedCardBrands());
        startActivityForResult(addCardIntent, 1);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        View addNewCard = cardSpinner.getSelectedView();

        // The item after the saved cards opens the add card screen
        if (position == cardsAndSettings.getCards().size()) {
            onAddCardButtonClick(addNewCard);
        } else {
            selectedCardIndex = position;
            cardAdapter.setSelectedPosition(position);
        }

        updateCvvVisibility();

        setPayButtonEnabled(isPaymentReady());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (amountSpinner != null && this.amountSpinner.hasBeenOpened() && hasFocus) {
            this.amountSpinner.performClosedEvent();
        }
    }

    @Override
    protected void loadContent() {
        if (cardsAndSettings == null) {
            loadStoredCards();
        } else {
            initAdapters();
            dataLoaded = true;
            onContentReady();
        }
    }

    /**
     * Clears focus and hides the keyboard only when the amount or CVV field holds focus. The
     * keyboard is hidden using the given view's window token.
     */
    public void removeFocus(View v) {
        if (getCurrentFocus() != null) {
            if (getCurrentFocus().getId() == R.id.wp_billpayment_txtpaymentamount) {
                amountEditText.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            } else if (getCurrentFocus().getId() == R.id.wp_billpayment_txtcvv) {
                cvvEditText.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Nothing to do
    }

    @Override
    protected void onContentFailed() {
        // The cards are still loading; onContentReady shows them once they are in.
    }

    @Override
    protected boolean hasCachedContent() {
        return initialized;
    }

    @Override
    protected boolean isDataAvailable() {
        return dataLoaded;
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean handleSession(Object obj) {
        return false;
    }

    /**
     * This enum designates the allowed card brands.
     */
    public enum AllowedCardBrand {
        /**
         * The numbers match the category ids of allowed card brands, which getView turns into icon
         * view ids.
         */
        VISA(1), MASTERCARD(2), AMERICAN_EXPRESS(3), DISCOVER(4), DINNER_CLUB(5);

        private int value;

        AllowedCardBrand(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps a brand number to its icon view id; any number outside 1 to 5 gives 0.
         */
        public static int getView(int value) {
            switch (value) {
                case 1:
                    return R.id.wp_allowedcardbrand_visa;
                case 2:
                    return R.id.wp_allowedcardbrand_mastercard;
                case 3:
                    return R.id.wp_allowedcardbrand_americanexpress;
                case 4:
                    return R.id.wp_allowedcardbrand_discover;
                case 5:
                    return R.id.wp_allowedcardbrand_dinersclub;
            }
            return 0;
        }
    }

}
