/*
 * Runs the screen where a patient requests refills of the medications whose IDs arrive in the
 * launching intent. Pharmacies come either from the saved-state bundle or from
 * fetchPreferredPharmacies, whose response handler fills the lists and then calls onContentReady.
 * The user then picks a pharmacy, an optional delivery method, a pickup date and time, and a
 * payment card. A chosen pharmacy or delivery method drives a payment-information request, and
 * that response decides which payment rows and prices are shown. submitRefillRequest posts the XML
 * built from all this shared state. It then either returns to the medication list or hands off to
 * payment confirmation.
 */
package epic.mychart.android.library.medications;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.locales.FormatterUtil;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.billing.CreditCard;
import epic.mychart.android.library.billing.PaymentConfirmationActivity;
import epic.mychart.android.library.billing.PaymentResponse;
import epic.mychart.android.library.billing.WebBillPaymentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.TimePickerFragment;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.medications.DeliveryMethod.DeliveryMethodType;
import epic.mychart.android.library.messages.MaxLengthMessageFilter;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;
import epic.mychart.android.library.utilities.XmlWritable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements both picker listeners so that the date and time dialogs report back here, and the
 * dismissal callbacks can restore the default locale and screen orientation.
 */
public class MedRefillActivity extends TitledMyChartActivity implements TimePickerFragment.TimePickerListener, DatePickerFragment.DatePickerListener {

    /**
     * Raw list of Pharmacy objects from the service, plus any fill pharmacies from the intent and
     * any free-text pharmacies later appended by setPharmacy.
     */
    private ArrayList pharmacies;
    private MedicationRefillResponse refillResponse;

    private PharmacyAdapter pharmacyAdapter;
    private AlertDialog pharmacyDialog;
    private DeliveryMethodAdapter deliveryMethodAdapter;

    /**
     * Medication catalog, looked up by ID through MedicationCatalog.findMedicationById whenever
     * rows or request XML are built.
     */
    private ArrayList medications;
    /**
     * Parallel to refillComments: the comment at position i belongs to the ID at position i, and
     * every loop reads both lists with the same running index.
     */
    private ArrayList<String> medicationIds;
    private ArrayList<String> refillComments;

    /**
     * -1 means no pharmacy is chosen. Otherwise it indexes visiblePharmacies when that list
     * exists, and pharmacies when it does not.
     */
    private int selectedPharmacyIndex;
    private boolean allowFreeTextPharmacy;
    private boolean preferredOnly;
    /**
     * Sent verbatim as the Date and Time elements of the refill request. Empty strings mean no
     * pickup time was chosen.
     */
    private String pickupDateText;
    private String pickupTimeText;
    /**
     * Subset of pharmacies that offer the current delivery method, rebuilt by
     * populatePharmacyList. Every index lookup after a delivery method is chosen goes through this
     * list.
     */
    private ArrayList visiblePharmacies;
    /**
     * Text returned by the pharmacy service, passed to the delivery-method dialog as the label for
     * the preferred option.
     */
    private String preferredDeliveryText;

    private View loadingView;
    private TableLayout medsTable;
    private TextView pharmacyNameView;
    private TextView pickupTimeView;
    private EditText commentsEdit;
    private CustomButton requestButton;
    /**
     * Chosen pickup instant. It is saved as milliseconds under "PickupDateTime", and a restored
     * value of 0 is read as no date.
     */
    private Date pickupDate;
    private boolean pharmaciesLoaded;
    private View bodyView;
    private TextView paymentAmountView;
    private TextView deliveryMethodView;
    /**
     * At most one DeliveryMethod per type, collected from the pharmacies and sorted by type order.
     */
    private ArrayList supportedDeliveryMethods;
    private View paymentMethodSeparator;
    private View pickupTimeSeparator;
    private View paymentAmountSeparator;
    private CreditCard selectedCard;
    private TextView medsHeaderView;
    private TextView optionsHeaderView;
    private RelativeLayout paymentMethodLayout;
    private RelativeLayout pickupTimeLayout;
    private RelativeLayout deliveryMethodLayout;
    private RelativeLayout paymentAmountLayout;
    private View deliverySeparator;
    private TextView paymentMethodNameView;
    private DeliveryMethod selectedDeliveryMethod;
    /**
     * Set only when the pharmacy's delivery method has exactly one payment category.
     * isPaymentRequired returns false while this is null.
     */
    private Category selectedCategory;
    private int selectedPaymentIndex;
    private AlertDialog deliveryMethodDialog;
    /**
     * Decides whether validateRefillForm demands a card for non-pickup delivery. It is recomputed
     * from the payment amount in setDeliveryMethod and cleared by resetDeliveryState.
     */
    private boolean paymentMethodRequired;
    private int brandColor;
    private int selectedDeliveryIndex = -1;
    /**
     * Evaluated once, when the activity object is built, from a security point of the selected
     * person. It turns on the delivery-method, payment and pickup-time features.
     */
    private final boolean medsDirectRefill = MyChartPerson.hasSecurityPoint("MEDSDIRECTREFILL", WPUser.getSelectedPerson());
    private String cvvCode;
    /**
     * Holds the date from the date picker. onTimeSelected writes hour and minute into it, so the
     * time picker must only follow a date pick.
     */
    private Calendar pickupCalendar;
    /**
     * Default locale captured at creation, before the pickers replace it with the formatter
     * locale. It is restored whenever a picker closes for good.
     */
    private Locale systemLocale;
    /**
     * True after updateForDeliveryMethod handles Pickup. It relaxes validation and payment checks,
     * and it gates free-text pharmacy entry.
     */
    private boolean isPickupSelected;
    /**
     * True when only a date was kept, without a time. updatePickupTimeText then shows the date
     * alone instead of the date-and-time template.
     */
    private boolean isPickupDateChosen;
    private MedRefillPaymentInfoResponse paymentInfoResponse;
    // When medication-level comments are available, the general comments box is hidden
    private final boolean medLevelCommentsEnabled = WPUser.hasFeatureBit(EpicServicesAvailable2017.MED_LEVEL_COMMENTS);
    /**
     * Tells onDismissed and onCancelled why a picker closed. LAUNCHANOTHERDIALOG means another
     * picker is about to open, so the locale and orientation must stay changed. Any other value
     * makes them restore both.
     */
    private enum dialogDismissReason {
        CANCEL(0), FINISHED(1), LAUNCHANOTHERDIALOG(2), OTHER(3);
        private dialogDismissReason(int value){
            this.value = value;
        }

        private int getValue(){
            return this.value;
        }
        private int value;
    }
    /**
     * Starts at CANCEL, so closing a picker restores the locale and orientation unless a hand-off
     * to another picker was recorded first.
     */
    private dialogDismissReason dismissReason = dialogDismissReason.CANCEL;

    //region DatePickerListener
    @Override
    public boolean onDateSelected(final DatePickerFragment dialog, final int year, final int month, final int day)
    {
        // A negative year, month or day is taken as a cleared choice. The pickup time is reset,
        // and the resulting dismissal restores the locale and orientation.
        if(year >= 0 && month >= 0 && day >= 0)
        {
            // Builds the shared calendar from the chosen date. The time-of-day fields keep the
            // current time from getInstance until the time picker overwrites them.
            pickupCalendar = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
            pickupCalendar.set(Calendar.YEAR, year);
            pickupCalendar.set(Calendar.MONTH, month);
            pickupCalendar.set(Calendar.DAY_OF_MONTH, day);

            // The cutoff is one millisecond before today's midnight, so any moment today passes.
            // For example, picking yesterday gives yesterday at the current time, which lies
            // before the cutoff and reopens the picker with an error.
            final Calendar currentCalendar = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
            DateUtil.clearTimeOfDay(currentCalendar);
            currentCalendar.add(Calendar.MILLISECOND, -1);

            if(pickupCalendar.before(currentCalendar))
            {
                // The hand-off is recorded before relaunching, so the dismissal of this picker
                // leaves the locale and portrait lock in place for the next one.
                dismissReason = dialogDismissReason.LAUNCHANOTHERDIALOG;
                launchDatePicker(true);
            } else
            {
                dismissReason = dialogDismissReason.LAUNCHANOTHERDIALOG;
                // A valid date chains straight into the time picker, again marked as a hand-off.
                launchTimePicker(false);
            }
        } else
        {
            dismissReason = dialogDismissReason.FINISHED;
            clearPickupTime();
        }

        return true;
    }

    public void clearPickupTime()
    {
        // Resets every piece of pickup state together, so a later request sends empty Date and
        // Time elements.
        pickupDate = null;
        pickupDateText = "";
        pickupTimeText = "";
        pickupCalendar = null;
        setPharmacyLabel(pickupTimeView, R.string.wp_medicationrefill_notimeselect);
    }

    public void launchDatePicker(boolean showTimeError)
    {
        // Forces the default locale to the formatter locale while the picker is open and locks
        // portrait orientation. onDismissed or onCancelled undo both unless a hand-off is pending.
        Locale.setDefault(LocaleUtil.getAndroidFormatterLocale());
        MedRefillActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Reset to CANCEL, unless a hand-off is pending, so that backing out of this picker restores the locale and orientation.
        if (dismissReason != dialogDismissReason.LAUNCHANOTHERDIALOG) {
            dismissReason = dialogDismissReason.CANCEL;
        }
        int year;
        int month;
        int day;
        // Cleared here and set again by setPickupDate only if the user later skips the time.
        isPickupDateChosen = false;
        // Requires selectedPharmacyIndex to be a valid index into visiblePharmacies;
        // selectPickupDateTime rejects -1 before calling.
        Pharmacy pharmacy = (Pharmacy)visiblePharmacies.get(selectedPharmacyIndex);
        // This local calendar only seeds the picker: it uses the previous pickupDate if there is
        // one, otherwise today. The shared pickupCalendar field is left untouched.
        Calendar pickupCalendar = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        if (pickupDate != null) {
            pickupCalendar.setTime(pickupDate);
        }
        year = pickupCalendar.get(Calendar.YEAR);
        month = pickupCalendar.get(Calendar.MONTH);
        day = pickupCalendar.get(Calendar.DATE);
        CharSequence message = buildPickupDialogMessage(pharmacy, showTimeError);

        // Future restricts the picker to dates from today on. showTimeError only adds the error
        // text to the message.
        DatePickerFragment dateDialog = new DatePickerFragment(year, month, day, DatePickerFragment.AllowedDateType.Future, null);
        dateDialog.setMessage(message);
        dateDialog.setAcceptButton(getString(R.string.wp_medicationrefill_alert_date_positive));
        dateDialog.show(getSupportFragmentManager(), "MedRefillActivity#launchDatePicker");
    }

    /**
     * Builds the pharmacy name, a newline, and then the pharmacy hours or a no-hours string. With
     * showTimeError, UiUtil.buildSpannedMessage places that text and a bold "pick a future time"
     * line into the past-date template.
     */
    public CharSequence buildPickupDialogMessage(Pharmacy pharmacy, boolean showTimeError)
    {
        String pharmacyHourText = pharmacy.getName() + "\n";
        if (!StringUtils.isNullOrEmpty(pharmacy.getHours())){
            pharmacyHourText += pharmacy.getHours();
        }
        else{
            pharmacyHourText += getString(R.string.wp_medicationrefill_noPharmacyHour);
        }
        if (StringUtils.isNullOrEmpty(pharmacyHourText)) {
            pharmacyHourText = getString(R.string.wp_medicationrefill_noPharmacyHour);
        }
        CharSequence message;
        if(showTimeError){
            message = UiUtil.buildSpannedMessage(MedRefillActivity.this, new String[]{pharmacyHourText, getString(R.string.wp_datetimepicker_errorPickFuture)}, R.string.wp_medicationrefill_datepicker_pastdateselected, new CharacterStyle[][]{null, {new StyleSpan(Typeface.BOLD)}});
        } else{
            message = pharmacyHourText;
        }

        return message;
    }
    //endregion

    //region TimePickerListener
    @Override
    public boolean onTimeSelected(final TimePickerFragment dialog, final int hourOfDay, final int minute) {
        // Negative values mean no time was chosen. The date alone is kept through setPickupDate.
        // Otherwise the hour and minute are written into the calendar set by onDateSelected.
        if(hourOfDay >= 0 && minute >= 0)
        {
            pickupCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            pickupCalendar.set(Calendar.MINUTE, minute);

            // Compared against the current instant, not midnight. For example, choosing 09:00
            // today at 10:30 is before now, so the time picker reopens with an error.
            final Calendar currentCalendar = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
            if(pickupCalendar.before(currentCalendar))
            {
                dismissReason = dialogDismissReason.LAUNCHANOTHERDIALOG;
                launchTimePicker(true);
            } else
            {
                dismissReason = dialogDismissReason.FINISHED;
                // A valid time stores the full instant and shows it with the date-and-time
                // template.
                setPickupDateTime(pickupCalendar.getTime());
            }
        } else
        {
            dismissReason = dialogDismissReason.FINISHED;
            setPickupDate(pickupCalendar.getTime());
        }

        return true;
    }

    public void launchTimePicker(boolean showTimeError)
    {
        Locale.setDefault(LocaleUtil.getAndroidFormatterLocale());
        Pharmacy pharmacy = (Pharmacy)visiblePharmacies.get(selectedPharmacyIndex);
        TimePickerFragment.AllowedTimeType allowedTime = TimePickerFragment.AllowedTimeType.All;

        // Times are limited to the future only when the chosen date is today. Any later day allows
        // all times.
        if (DateUtil.isTodayDefaultZone(pickupCalendar.getTime())) {
            allowedTime = TimePickerFragment.AllowedTimeType.Future;
        }
        // This local calendar seeds the initial hour and minute from the previous pickupDate or
        // from now. The title below reads the shared field, so it shows the date just picked.
        Calendar pickupCalendar = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        if (pickupDate != null) {
            pickupCalendar.setTime(pickupDate);
        }
        int hour = pickupCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = pickupCalendar.get(Calendar.MINUTE);
        CharSequence message = buildPickupDialogMessage(pharmacy, showTimeError);

        TimePickerFragment timeDialog = TimePickerFragment.newInstance(hour, minute, allowedTime, null);
        timeDialog.setMessage(message);
        timeDialog.setTitle(DateUtil.formatDateWithType(MedRefillActivity.this, this.pickupCalendar.getTime(), DateUtil.DateFormatType.RELATIVE));
        timeDialog.show(getSupportFragmentManager(), "MedRefillActivity#launchTimePicker");
    }
    //endregion

    //region Activity Lifecycle
    @Override
    protected boolean handleSession(Object result) {
        return false;
    }

    @Override
    protected void loadContent() {
        // initViews must run before anything else here, because it looks up every view field this
        // method and later callbacks use.
        setTitle(CustomStrings.getCustomString(this, CustomStrings.StringType.RX_REFILL_DETAILS_HEADER));
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            brandColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR);
        }
        initViews();

        // Limits the general comments to 500 characters and shows a message that states that
        // number. A second filter restricts the allowed characters.
        commentsEdit.setFilters(new InputFilter[]{new MaxLengthMessageFilter(this, 500, getString(R.string.wp_medicationrefill_refillCommentsMaxlength, String.valueOf(500))), new CharacterSetInputFilter(this)});

        // Without direct refill the delivery row keeps its layout visibility here, and
        // updatePharmacyDelivery hides it later.
        if(medsDirectRefill){
            deliveryMethodLayout.setVisibility(View.VISIBLE);
            deliverySeparator.setVisibility(View.VISIBLE);
        }

        if((medLevelCommentsEnabled)) {
            commentsEdit.setVisibility(View.GONE);
        } else{
            commentsEdit.setVisibility(View.VISIBLE);
        }

        // Draws the medication rows without prices, since no payment information exists yet.
        populateMedications(false);
        updatePickupTimeText();
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void setUpContent(android.os.Bundle savedInstanceState) {
        // Reads the keys written by onSaveState. The pharmacy fields were saved only if pharmacies
        // had loaded, so a null list leaves pharmaciesLoaded false.
        ArrayList pharmacyList = savedInstanceState.getParcelableArrayList("ParcelPharmacyList");
        if(pharmacyList != null){
            pharmacies = pharmacyList;
            selectedPharmacyIndex = savedInstanceState.getInt("SelectedPharmacyIndex");
            allowFreeTextPharmacy = savedInstanceState.getBoolean("AllowFreeTextPharmacy");
            pharmaciesLoaded = true;
            visiblePharmacies = savedInstanceState.getParcelableArrayList("ParcelVisiblePharmacyList");
            supportedDeliveryMethods = savedInstanceState.getParcelableArrayList("ParcelSupportedDeliveryMethods");
        }
        // Bundle.getLong returns 0 for a missing key, so 0 stands for "no pickup date".
        long pickupInMillis = savedInstanceState.getLong("PickupDateTime");
        if (pickupInMillis != 0){
            pickupDate = new Date(pickupInMillis);
        }
        Parcelable deliveryMethod = savedInstanceState.getParcelable(".medications.MedRefillActivity#selectedDeliveryMethod");
        // The instanceof check also rejects a null parcelable, so only a real DeliveryMethod is
        // restored.
        if(deliveryMethod != null && deliveryMethod instanceof DeliveryMethod){
            selectedDeliveryMethod = (DeliveryMethod)deliveryMethod;
        }
    }

    @Override
    protected void onContentReady() {
        // Runs after both a fresh load and a restore. With no pharmacies and no free-text option,
        // it shows the empty message and hides the request controls instead of a selection.
        if (pharmaciesLoaded){
            if (pharmacies.size() != 0 || allowFreeTextPharmacy) {
                // A restored or auto-picked index shows that pharmacy's name. No selection keeps
                // the request button disabled.
                if (selectedPharmacyIndex != -1) {
                    Pharmacy pharmacy;
                    if (visiblePharmacies != null) {
                        pharmacy = (Pharmacy) visiblePharmacies.get(selectedPharmacyIndex);
                    } else {
                        pharmacy = (Pharmacy) pharmacies.get(selectedPharmacyIndex);
                    }
                    setViewText(pharmacyNameView, pharmacy.getName());
                    if (pharmacies.size() == 0 && !allowFreeTextPharmacy) {
                        pharmacyNameView.setTextColor(ColorUtil.getColorSafe(this, R.color.wp_SubtleTextColor));
                    }
                } else {
                    setRequestEnabled(false);
                }
                if (selectedDeliveryMethod != null) {
                    setDeliveryMethod(selectedDeliveryMethod);
                    // Re-applying the restored instant rebuilds the pickup label after recreation,
                    // and only for Pickup delivery.
                    if (selectedDeliveryMethod.getType() == DeliveryMethodType.Pickup && pickupDate != null) {
                        setPickupDateTime(pickupDate);
                    }
                }
            } else {
                TextView emptyView = findViewById(R.id.medicationrefill_pharmaciesEmpty);
                emptyView.setText(CustomStrings.getCustomString(this, CustomStrings.StringType.RX_REFILL_NO_AVAILABLE_PHARMACIES));
                emptyView.setVisibility(View.VISIBLE);

                View requestView = findViewById(R.id.medicationrefill_requestView);
                requestView.setVisibility(View.GONE);
                requestButton.setVisibility(View.GONE);
            }
        }
        // Final validation overrides any earlier enable or disable, since validateRefillForm sets
        // the button state itself.
        setRequestEnabled(validateRefillForm(false));
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // The pharmacy state is written only after loading, which matches the null check in
        // setUpContent.
        if (pharmaciesLoaded){
            outState.putParcelableArrayList("ParcelPharmacyList", pharmacies);
            outState.putInt("SelectedPharmacyIndex", selectedPharmacyIndex);
            outState.putBoolean("AllowFreeTextPharmacy", allowFreeTextPharmacy);
            outState.putParcelableArrayList("ParcelVisiblePharmacyList", visiblePharmacies);
            outState.putParcelableArrayList("ParcelSupportedDeliveryMethods", supportedDeliveryMethods);
        }
        if(pickupDate != null){
            outState.putLong("PickupDateTime", pickupDate.getTime());
        }
        if(selectedDeliveryMethod != null){
            outState.putParcelable(".medications.MedRefillActivity#selectedDeliveryMethod", selectedDeliveryMethod);
        }
    }

    @Override
    protected boolean hasCachedContent() {
        return false;
    }

    @Override
    protected boolean isDataAvailable() {
        return pharmaciesLoaded;
    }

    @Override
    protected void onContentFailed() {
        fetchPreferredPharmacies();
    }

    @Override
    public void onDismissed(final boolean wasCanceled) {
        // A pending hand-off is consumed here: the flag goes back to CANCEL, but the locale and
        // portrait lock stay for the picker being opened. Any other reason restores the saved
        // locale and sensor-driven orientation.
        switch (dismissReason){
            case LAUNCHANOTHERDIALOG:
                dismissReason = dialogDismissReason.CANCEL;
                break;
            default:
                Locale.setDefault(systemLocale);
                MedRefillActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                dismissReason = dialogDismissReason.CANCEL;
        }

    }
    @Override
    public void onCancelled() {
        // Same rules as onDismissed, applied when the picker is cancelled instead of dismissed.
        switch (dismissReason){
            case LAUNCHANOTHERDIALOG:
                dismissReason = dialogDismissReason.CANCEL;
                break;
            default:
                Locale.setDefault(systemLocale);
                MedRefillActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                dismissReason = dialogDismissReason.CANCEL;
        }
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the card-selection screen started by launchPaymentSelection. The
        // result is used only when it reports success in its extras.
        if(requestCode == 2 && resultCode == RESULT_OK){
            boolean success = data.getExtras().getBoolean("success");
            if(success){
                selectedCard = data.getExtras().getParcelable("SelectedCard");
                // Integer.parseInt throws NumberFormatException if the card's expiration month is
                // not numeric. The label reads as the card-type name followed by the formatted
                // expiration.
                String expires = getString(R.string.wp_billing_creditcardexpirationdate, FormatterUtil.getNumberFormat().format(Integer.parseInt(selectedCard.getExpirationMonth())), selectedCard.getExpirationYear());
                setViewText(paymentMethodNameView, getString(BillingUtils.getCardTypeResId(selectedCard.getCardType().getTypeId())) + " " + expires);
            }
        }
        // Re-validates after any result, so the request button reflects whether a required card is
        // now present.
        setRequestEnabled(validateRefillForm(false));
    }

    @Override
    public void onPostLoginCreate(Bundle savedInstanceState) {
        super.onPostLoginCreate(savedInstanceState);

        // Defaults that the rest of the activity relies on: -1 for no pharmacy, and empty pickup
        // strings for the request XML.
        selectedPharmacyIndex = -1;
        pickupDateText = "";
        pickupTimeText = "";
        medications = MedicationCatalog.createCatalog();
        // The launching intent must carry extras with both lists. A null extras bundle throws
        // here.
        medicationIds = getIntent().getExtras().getStringArrayList("MedicationIDsList");
        refillComments = getIntent().getExtras().getStringArrayList("RefillCommentsList");
        // Captured before any picker changes the default locale, so onDismissed and onCancelled
        // can put it back.
        systemLocale = Locale.getDefault();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_med_refill;
    }

    //endregion

    //region Requests
    private void fetchPreferredPharmacies()
    {
        // Swaps the body for the loading view. handlePreferredPharmacies swaps it back after
        // parsing.
        setLoadingVisible(true);
        CustomAsyncTask getDelivery = new CustomAsyncTask(this, new XmlWritable() {
            @Override
            public void onWebServiceError(MyChartError e) {
                showErrorResponse(e, true);
            }

            @Override
            public void onWebServiceComplete(Object data) {
                handleResponse((String) data);
            }

            public void handleResponse(String result) {
                PreferredPharmaciesResponse response = XmlUtils.parseFirstObject(result, "PreferredPharmaciesResponse", PreferredPharmaciesResponse.class);
                handlePreferredPharmacies(response);
            }
        });
        // No progress dialog is shown, because the loading view already covers the screen.
        getDelivery.setShowProgress(false);
        PreferredPharmaciesRequest request = new PreferredPharmaciesRequest (medicationIds);
        getDelivery.setNamespace(request.getNamespace());

        // The request object's namespace decides the call shape: the 2018 service namespace takes
        // a POST with parameters, and any other namespace takes a GET by method name only.
        if (request.getNamespace().equals(CustomAsyncTask.Namespace.MyChart_2018_Service))
        {
            getDelivery.postWithTimeout(request.getMethodName(), request.getParams(), WPUser.getProxyIndex());
        } else
        {
            getDelivery.getWithTimeout(request.getMethodName(), WPUser.getProxyIndex());
        }
    }

    private void fetchPaymentInfo()
    {
        // Nothing to price without medications or a pharmacy. The buildPaymentInfoRequestXml call
        // below also needs a valid pharmacy index.
        if (medicationIds.size() == 0 || selectedPharmacyIndex == -1) {
            return;
        }
        CustomAsyncTask paymentInfoTask = new CustomAsyncTask(this, new XmlWritable() {
            @Override
            public void onWebServiceError(MyChartError e) {
                showErrorResponse(e, true);
            }
            @Override
            public void onWebServiceComplete(Object data) {
                handleResponse((String) data);
            }

            public void handleResponse(String result) {
                MedRefillPaymentInfoResponse response = XmlUtils.parseFirstObject(result, "RefillPaymentInformationResponse", MedRefillPaymentInfoResponse.class);
                // The response is cached for later delivery-method changes. showSelectedPharmacy
                // then redraws the payment rows and price column from it.
                paymentInfoResponse = response;
                showSelectedPharmacy();
            }
        });

        paymentInfoTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        paymentInfoTask.setShowProgress(false);
        paymentInfoTask.postWithTimeout("medication/refillpaymentinformation", buildPaymentInfoRequestXml(), WPUser.getProxyIndex());

    }

    private void submitRefillRequest()
    {
        // This request shows a progress dialog with a sending message, unlike the two background
        // fetches.
        CustomAsyncTask refillTask = new CustomAsyncTask(this, getString(R.string.wp_medicationrefill_sendingRequest), new XmlWritable() {
            @Override
            public void onWebServiceError(MyChartError e) {
                showErrorResponse(e, true);
            }
            @Override
            public void onWebServiceComplete(Object data) {
                handleResponse((String) data);
            }

            public void handleResponse(String result) {

                MedicationRefillResponse response = XmlUtils.parseFirstObject(result, "MedicationRefillResponse", MedicationRefillResponse.class);

                refillResponse = response;

                // Set to -1 to signify no error
                int errorStringId = -1;
                // A response that does not parse to an object is reported as a network error, and
                // no pricing update is attempted.
                if (refillResponse == null) {
                    errorStringId = R.string.wp_medications_refill_network_error;
                }

                // Determine error string to use
                if (errorStringId < 0) {
                    PaymentResponse paymentResponse = refillResponse.getPaymentResponse();

                    // Payment outcomes take precedence when payment applies. Declined and
                    // Undefined statuses map to errors, and any other status counts as success.
                    // Without payment, the result code string decides instead.
                    if (medsDirectRefill && (paymentResponse != null) && isPaymentRequired(true)) {
                        if (paymentResponse.getResultStatus() == PaymentResponse.ResultStatus.Declined) {
                            errorStringId = R.string.wp_billing_paymentdeclined;
                        } else if (paymentResponse.getResultStatus() == PaymentResponse.ResultStatus.Undefined) {
                            errorStringId = R.string.wp_medications_refill_error;
                        }
                    } else {
                        String res = refillResponse.getResultCode();

                        if (res != null) {
                            // Result codes compare without case. Success maps to no error, the two
                            // pickup-time codes map to specific messages, and any other or missing
                            // code maps to the generic refill error.
                            if (res.equalsIgnoreCase("Success")) {
                                // Do nothing
                            } else if (res.equalsIgnoreCase("PickupTimeTooSoon")) {
                                errorStringId = R.string.wp_medications_pickup_time_too_soon_error;
                            } else if (res.equalsIgnoreCase("PickupTimeOutsideWorkingHours")) {
                                errorStringId = R.string.wp_medications_pickup_time_outside_hours_error;
                            } else {
                                errorStringId = R.string.wp_medications_refill_error;
                            }
                        } else {
                            errorStringId = R.string.wp_medications_refill_error;
                        }
                    }
                }

                //regardless of success/failure, reload info for updated medications
                if (refillResponse != null) {
                    // Refill status is copied into the catalog even when an error is about to be
                    // shown.
                    applyMedicationPricing(refillResponse.getRefilledMedications(), refillResponse.getRARMedications());
                }

                // Resource IDs are positive, so errorStringId greater than 0 means an error was
                // chosen and -1 means none.
                if (errorStringId > 0) {
                    showMessageResId(errorStringId);
                } else {
                    // Payment confirmation is chosen by the authorization amount, and it finishes
                    // this activity. Otherwise a toast is shown and the medication list is brought
                    // back.
                    if (medsDirectRefill && isPaymentRequired(false)) {
                        launchPaymentConfirmation(refillResponse.getPaymentResponse());
                    } else {
                        setRequestEnabled(false);

                        String toastText = CustomStrings.getCustomString(MedRefillActivity.this, CustomStrings.StringType.RX_REFILL_REQUEST_SUCCESS);
                        Toast toast = Toast.makeText(MedRefillActivity.this, toastText, Toast.LENGTH_LONG);
                        toast.show();
                        startMedicationsActivity();
                    }
                }

                // Runs on every path, so after an error the user can submit again.
                setRequestEnabled(true);
            }
        });

        String request = buildRefillRequestXml();

        refillTask.setShowProgress(true);
        refillTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        refillTask.postWithTimeout("medication/refillRequest", request, WPUser.getProxyIndex());
    }
    //endregion

    //region UI Event Handlers
    public void refillRequest(View view)
    {
        // Hides the keyboard first, then validates with messages shown. Nothing is sent while the
        // form is incomplete.
        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(commentsEdit.getWindowToken(), 0);

        if (validateRefillForm(true)) {
            submitRefillRequest();
        }
    }

    @SuppressLint("InflateParams")
    public void selectPharmacyList(View view)
    {
        // Without pharmacies or a free-text option there is nothing to choose from, so the tap is
        // ignored.
        if (pharmacies.size() == 0 && !allowFreeTextPharmacy) {
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.wp_med_pharmacy_list, null);
        dialogBuilder.setCancelable(true);

        dialogBuilder.setTitle(R.string.wp_medicationrefill_pharmacyselect);

        // The visible list is built lazily from the current delivery method, or from pickup
        // pharmacies when none is selected.
        if ((visiblePharmacies == null) || (visiblePharmacies.isEmpty()))
        {
            populatePharmacyList(selectedDeliveryMethod);
        }

        boolean freeText = allowFreeTextPharmacy;

        if (medsDirectRefill)
        {
            // In direct-refill mode, free-text pharmacy entry is offered only while Pickup is the
            // delivery method.
            freeText = allowFreeTextPharmacy && isPickupSelected;
        }

        pharmacyAdapter = new PharmacyAdapter(this, R.layout.wp_med_pharmacy_row, visiblePharmacies, selectedPharmacyIndex, freeText);

        ListView pharmacyList = dialogView.findViewById(R.id.medicationpharmacylist_list);
        pharmacyList.setAdapter(pharmacyAdapter);
        pharmacyList.setItemsCanFocus(true);
        // Scrolls the list so the current selection sits at the top.
        pharmacyList.setSelectionFromTop(selectedPharmacyIndex, 0);
        pharmacyList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                pharmacyAdapter.setSelectedIndex(position);
                pharmacyAdapter.notifyDataSetChanged();

                // Only taps on real pharmacy rows commit and close. Positions at or past
                // visiblePharmacies.size() just update the adapter's selection.
                if (position < visiblePharmacies.size()) {
                    // setPharmacy runs only when the index changes, so re-tapping the current
                    // pharmacy refetches nothing.
                    if (selectedPharmacyIndex != pharmacyAdapter.getSelectedIndex()) {
                        setPharmacy(pharmacyAdapter.getSelectedIndex(), pharmacyAdapter.getSelectedPharmacy());
                        pharmacyAdapter.clearPending();
                    }

                    pharmacyDialog.dismiss();
                    showSelectedPharmacy();
                }
            }
        });
        pharmacyList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Clear focus from a text field while the list is being scrolled
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    View focusedView = MedRefillActivity.this.getCurrentFocus();
                    if ((focusedView != null) && (focusedView instanceof EditText)) {
                        focusedView.clearFocus();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });
        dialogBuilder.setPositiveButton(R.string.wp_generic_done, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Done commits the adapter's pending choice. setPharmacy runs when that choice
                // changed the index or left the adapter dirty, and a non-null pharmacy from the
                // adapter is appended as a new entry.
                pharmacyAdapter.confirmSelection();
                if (pharmacyAdapter.isDirty() || (selectedPharmacyIndex != pharmacyAdapter.getSelectedIndex())) {
                    setPharmacy(pharmacyAdapter.getSelectedIndex(), pharmacyAdapter.getSelectedPharmacy());
                    pharmacyAdapter.clearPending();
                }
                pharmacyDialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.wp_generic_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel discards the pending choice without touching the activity's selection.
                pharmacyAdapter.clearPending();
                pharmacyDialog.dismiss();
            }
        });
        dialogBuilder.setView(dialogView);

        pharmacyDialog = dialogBuilder.create();
        pharmacyDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs for every way the dialog closes. It resets the adapter's selection and
                // releases the portrait lock taken when the dialog opened.
                pharmacyAdapter.resetSelection();
                MedRefillActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });
        pharmacyAdapter.notifyDataSetChanged();
        pharmacyDialog.show();
        pharmacyDialog.getWindow().clearFlags(131080);
    }

    @SuppressLint("InflateParams")
    public void selectDeliveryMethod(final View view)
    {
        // With zero or one supported method there is nothing to choose, so the row does not open a
        // dialog.
        if ((supportedDeliveryMethods == null) || (supportedDeliveryMethods.size() <= 1))
        {
            return;
        }

        // The dialog and adapter are built once and reused. Later opens only refresh the adapter,
        // so the initial selected position comes from the first opening.
        if (deliveryMethodDialog == null)
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.wp_simple_list, null);
            dialogBuilder.setCancelable(true);

            dialogBuilder.setTitle(R.string.wp_medicationrefill_deliveryMethod);

            String bestText;
            if (preferredDeliveryText != null) {
                bestText = preferredDeliveryText;
            } else {
                bestText = "";
            }

            // indexOf gives -1 when no method is selected yet, which is passed on as the adapter's
            // starting position.
            deliveryMethodAdapter = new DeliveryMethodAdapter(this, supportedDeliveryMethods, bestText, supportedDeliveryMethods.indexOf(selectedDeliveryMethod));

            ListView methodList = dialogView.findViewById(R.id.Simple_List);
            methodList.setAdapter(deliveryMethodAdapter);
            methodList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    DeliveryMethod delMethod = (DeliveryMethod)deliveryMethodAdapter.getItem(position);
                    deliveryMethodAdapter.setSelectedPosition(position);
                    // setDeliveryMethod rebuilds the visible pharmacies and payment rows for the
                    // tapped method before the dialog closes.
                    setDeliveryMethod(delMethod);
                    deliveryMethodDialog.dismiss();
                }
            });
            dialogBuilder.setView(dialogView);
            deliveryMethodDialog = dialogBuilder.create();
        }
        deliveryMethodAdapter.notifyDataSetChanged();
        deliveryMethodDialog.show();
    }

    public void selectPaymentMethod(View view)
    {
        // Checks run in order: delivery method, then pharmacy, then whether the method has payment
        // categories. A method without categories needs no card, so the tap does nothing.
        if (selectedDeliveryMethod == null) {
            showMessageResId(R.string.wp_medicationrefill_deliveryMethodRequired);
            return;
        }
        if (selectedPharmacyIndex == -1) {
            showMessageResId(R.string.wp_medicationrefill_pharmacyRequired);
            return;
        }
        if (selectedDeliveryMethod.getCategories() == null) { // not payment required
            return;
        }
        launchPaymentSelection();
    }
    private void launchPaymentSelection()
    {
        // Passes the selected pharmacy's department and the current card ID, or an empty string
        // when no card is chosen yet. Request code 2 is matched in onPostLoginActivityResult.
        Pharmacy selectedPharmacy = (Pharmacy)visiblePharmacies.get(selectedPharmacyIndex);
        String cardId = selectedCard != null ? String.valueOf(selectedCard.getCardId()) : "";
        Intent cardSelectionIntent = WebBillPaymentActivity.getCardSelectionIntent(this, selectedPharmacy.getDepartmentId(), cardId);
        startActivityForResult(cardSelectionIntent, 2);
    }

    public void selectPickupDateTime(View view)
    {
        // The picker message shows the pharmacy's hours, so a pharmacy must be chosen first.
        if (selectedPharmacyIndex == -1) {
            showMessageResId(R.string.wp_medicationrefill_pharmacyRequired);
            return;
        }
        launchDatePicker(false);
    }

    //endregion

    private void handlePreferredPharmacies(PreferredPharmaciesResponse response)
    {
        // A missing list is treated as empty. That still allows free-text entry when the response
        // permits it.
        ArrayList pharmList = response.getPharmacies();
        if (pharmList == null) {
            pharmList = new ArrayList(0);
        }

        allowFreeTextPharmacy = response.isAllowFreeText();
        preferredOnly = response.isPreferredOnly();
        // Fill pharmacies from the intent are inserted at the front unless already present by
        // equals. When the response is integrated-only, only integrated ones are added. Each is
        // inserted at index 0, so fill pharmacies [A, B] added to [C] give [B, A, C].
        if (response.isFillPharmaciesIncluded()) {
            Bundle extras = getIntent().getExtras();
            ArrayList fillList = extras.getParcelableArrayList("FillPharmacies");

            pharmacies = fillList;
            for (Iterator it = fillList.iterator(); it.hasNext(); ) {
                Pharmacy fillPharm = (Pharmacy)it.next();
                if ((!response.isIntegratedOnly()) ||(fillPharm.isIntegrated())) {
                    if (!pharmList.contains(fillPharm)) {
                        pharmList.add(0, fillPharm);
                    }
                }
            }
        }

        pharmacies = pharmList;

        if ((pharmacies.size() > 0) || (allowFreeTextPharmacy)) {
            // Delivery methods are gathered across all pharmacies before any default is chosen, so
            // updateDeliveryMethods can see the full set.
            collectDeliveryMethods(pharmacies);
            Pharmacy defaultPharmacy = null;
            Bundle extras = getIntent().getExtras();
            // The ID named CommonPharmacyID preselects the first pharmacy with that ID. The index
            // found counts positions in pharmacies, not in visiblePharmacies.
            String commonPharm = extras.getString("CommonPharmacyID");
            int counter = 0;
            if (!(StringUtils.isNullOrEmpty(commonPharm))) {
                for (Iterator it = pharmacies.iterator(); it.hasNext();) {
                    Pharmacy pharm = (Pharmacy)it.next();
                    if (pharm.getId().equals(commonPharm)) {
                        selectedPharmacyIndex = counter;
                        defaultPharmacy = pharm;
                        break;
                    }
                    counter++;
                }
            }
            // A lone pharmacy is selected automatically when no common ID matched.
            if ((pharmacies.size() == 1) && (selectedPharmacyIndex == -1)) {
                selectedPharmacyIndex = 0;
                defaultPharmacy = (Pharmacy)pharmacies.get(0);
            }
            if (defaultPharmacy != null) {
                updatePharmacyDelivery(defaultPharmacy);
                setRequestEnabled(validateRefillForm(false));
            }
            else {
                updatePharmacyDelivery(null);
            }
        }

        // Stored after the lists are built. It is first read when the delivery dialog opens.
        preferredDeliveryText = response.getDeliveryText();
        pharmaciesLoaded = true;

        setLoadingVisible(false);
        // Calls onContentReady directly, so the screen updates right after the data arrives.
        onContentReady();
    }

    private void updatePharmacyDelivery(Pharmacy defaultPharmacy)
    {
        // Without direct refill the delivery row is hidden and every delivery and payment field is
        // cleared.
        if (medsDirectRefill) {
            updateDeliveryMethods(defaultPharmacy);
        } else {
            deliveryMethodLayout.setVisibility(View.GONE);
            deliverySeparator.setVisibility(View.GONE);
            selectedDeliveryMethod = null;
            resetDeliveryState();
        }
    }

    /**
     * Keeps one DeliveryMethod per type, taken from the first pharmacy that offers it. For
     * example, if pharmacy 1 offers Pickup and pharmacy 2 offers Pickup and Mail, the list holds
     * pharmacy 1's Pickup and pharmacy 2's Mail. An existing list is appended to, not cleared.
     */
    private void collectDeliveryMethods(List pharmacies)
    {
        if (supportedDeliveryMethods == null) {
            supportedDeliveryMethods = new ArrayList();
        }

        List methodsToFind = new ArrayList(Arrays.asList(DeliveryMethodType.values()));
        // A free-text pharmacy can only be picked up from, so a plain Pickup is added first and no
        // pharmacy's Pickup is searched for.
        if (allowFreeTextPharmacy)
        {
            supportedDeliveryMethods.add(new DeliveryMethod(DeliveryMethodType.Pickup));
            methodsToFind.remove(DeliveryMethodType.Pickup);
        }

        for (Iterator pit = pharmacies.iterator(); pit.hasNext();)
        {
            Pharmacy pharm = (Pharmacy)pit.next();
            ArrayList pharmMethods = pharm.getDeliveryMethods();

            for (Iterator mit = pharmMethods.iterator(); mit.hasNext();)
            {
                DeliveryMethod method = (DeliveryMethod)mit.next();

                if (methodsToFind.contains(method.getType()))
                {
                    // When billing is disabled, non-Pickup types are still removed from the search
                    // but never added, so only Pickup can remain offered.
                    if ((method.getType() == DeliveryMethodType.Pickup) || (!BillingUtils.isBillingDisabled()))
                        supportedDeliveryMethods.add(method);
                    methodsToFind.remove(method.getType());
                }

                // Stops scanning once every type is found. The list is sorted on both exit paths.
                if (methodsToFind.size() == 0) {
                    sortDeliveryMethods();
                    return;
                }
            }
        }
        sortDeliveryMethods();
    }


    private void updateDeliveryMethods(Pharmacy defaultPharmacy)
    {
        // No supported methods means the delivery row is hidden and the screen is laid out as for
        // Pickup.
        if ((supportedDeliveryMethods == null) || (supportedDeliveryMethods.isEmpty()))
        {
            deliveryMethodLayout.setVisibility(View.GONE);
            deliverySeparator.setVisibility(View.GONE);
            selectedDeliveryMethod = null;
            updateForDeliveryMethod(DeliveryMethodType.Pickup);
        }
        else
        {
            deliveryMethodLayout.setVisibility(View.VISIBLE);
            deliverySeparator.setVisibility(View.VISIBLE);

            deliveryMethodView.setVisibility(View.VISIBLE);

            // A single method is fixed and shown in the subtle color. Otherwise the default
            // pharmacy's first method that appears in the supported list is used, and without a
            // default pharmacy the first method in sorted order.
            if (supportedDeliveryMethods.size() == 1)
            {
                setViewText(deliveryMethodView, CommunityNavigator.getDeliveryMethodName(this, ((DeliveryMethod)supportedDeliveryMethods.get(0)).getType()));
                deliveryMethodView.setTextColor(ColorUtil.getColorSafe(this, R.color.wp_SubtleTextColor));
                selectedDeliveryMethod = ((DeliveryMethod)supportedDeliveryMethods.get(0));
                updateForDeliveryMethod(((DeliveryMethod)supportedDeliveryMethods.get(0)).getType());
            } else if(defaultPharmacy != null){
                selectedDeliveryMethod = findMatchingDeliveryMethod(defaultPharmacy);
                setViewText(deliveryMethodView, CommunityNavigator.getDeliveryMethodName(this, selectedDeliveryMethod.getType()));
                deliveryMethodView.setTextColor(ColorUtil.getColorSafe(this, R.color.wp_SubtleTextColor));
                deliveryMethodView.setTextColor(brandColor);
                updateForDeliveryMethod(selectedDeliveryMethod.getType());
            } else
            {
                selectedDeliveryMethod = ((DeliveryMethod)supportedDeliveryMethods.get(0));
                setViewText(deliveryMethodView, CommunityNavigator.getDeliveryMethodName(this, selectedDeliveryMethod.getType()));
                deliveryMethodView.setTextColor(brandColor);
                updateForDeliveryMethod(selectedDeliveryMethod.getType());
            }
        }
    }

    /**
     * Returns the pharmacy's own DeliveryMethod instance for the type, which carries that
     * pharmacy's payment categories. Returns null when the pharmacy lacks the type.
     */
    private DeliveryMethod findDeliveryMethod(DeliveryMethod.DeliveryMethodType type, Pharmacy pharmacy)
    {
        for (Object obj : pharmacy.getDeliveryMethods()) {
            DeliveryMethod method = (DeliveryMethod) obj;
            if (method.getType() == type) {
                return method;
            }
        }
        return null;
    }

    /**
     * Walks the pharmacy's methods in its own order and returns the shared instance from
     * supportedDeliveryMethods for the first type present in both, or null.
     */
    private DeliveryMethod findMatchingDeliveryMethod(Pharmacy pharmacy)
    {
        ArrayList pharmMethods = pharmacy.getDeliveryMethods();
        ArrayList currMethods = supportedDeliveryMethods;

        for (Iterator mit = pharmMethods.iterator(); mit.hasNext();)
        {
            DeliveryMethod pharmMethod = (DeliveryMethod)mit.next();
            for (Iterator m2it = currMethods.iterator(); m2it.hasNext();)
            {
                DeliveryMethod currMethod = (DeliveryMethod)m2it.next();
                if (pharmMethod.getType() == currMethod.getType())
                    return currMethod;
            }
        }
        return null;
    }


    private void updateForDeliveryMethod(DeliveryMethod.DeliveryMethodType type)
    {
        // Pickup hides every payment row. The pickup-time row shows only when the response was
        // preferred-only and the selected pharmacy is integrated.
        switch (type) {
            case Pickup:
                paymentMethodLayout.setVisibility(View.GONE);
                paymentMethodSeparator.setVisibility(View.GONE);
                paymentAmountLayout.setVisibility(View.GONE);
                paymentAmountSeparator.setVisibility(View.GONE);

                Pharmacy pharmacy = null;

                if (selectedPharmacyIndex != -1)
                {
                    if (visiblePharmacies != null)
                    {
                        pharmacy = (Pharmacy)visiblePharmacies.get(selectedPharmacyIndex);
                    }
                    else if (pharmacies.size() > 0)
                    {
                        pharmacy = (Pharmacy)pharmacies.get(selectedPharmacyIndex);
                    }
                }

                if ((selectedPharmacyIndex != -1) && (preferredOnly) && (pharmacy != null) && (pharmacy.isIntegrated())) {
                    pickupTimeLayout.setVisibility(View.VISIBLE);
                    pickupTimeSeparator.setVisibility(View.VISIBLE);
                } else {
                    pickupTimeLayout.setVisibility(View.GONE);
                    pickupTimeSeparator.setVisibility(View.GONE);
                }

                // Redraws the rows without prices and refreshes the pickup label before validation
                // sets the button.
                populateMedications(false);
                updatePickupTimeText();
                isPickupSelected = true;
                setRequestEnabled(validateRefillForm(false));
                break;
            case Mail:
            case Courier:
                pickupTimeLayout.setVisibility(View.GONE);
                pickupTimeSeparator.setVisibility(View.GONE);
                isPickupSelected = false;

                // Payment rows need a selected method, fetched payment information and a pharmacy.
                // Without these, plain rows are drawn and the payment rows keep their current
                // visibility.
                if ((selectedDeliveryMethod != null) && (paymentInfoResponse != null) && (selectedPharmacyIndex != -1))
                {
                    DeliveryMethod method = findDeliveryMethod(selectedDeliveryMethod.getType(), (Pharmacy)visiblePharmacies.get(selectedPharmacyIndex));
                    List categories = method.getCategories();
                    // Payment is shown only when the pharmacy's own method has categories and the
                    // authorization amount is above zero. For example, 12.50 shows the amount and
                    // card row, while 0 hides both and enables the request button.
                    if ((categories != null) && (categories.size() > 0) && (paymentInfoResponse != null) && (paymentInfoResponse.getAuthAmount() != null) && (paymentInfoResponse.getAuthAmount().compareTo(BigDecimal.ZERO) > 0))
                    {
                        paymentAmountLayout.setVisibility(View.VISIBLE);
                        paymentAmountSeparator.setVisibility(View.VISIBLE);

                        setViewText(paymentAmountView, FormatterUtil.formatCurrency(paymentInfoResponse.getAuthAmount()));
                        paymentMethodLayout.setVisibility(View.VISIBLE);
                        paymentMethodSeparator.setVisibility(View.VISIBLE);

                        // With exactly one category it is selected automatically, rows are redrawn
                        // with prices, and a card becomes required.
                        if (categories.size() == 1) {
                            selectedCategory = ((Category)categories.get(0));
                            populateMedications(true);
                            paymentMethodRequired = true;
                        }
                    }
                    else
                    {
                        paymentAmountLayout.setVisibility(View.GONE);
                        paymentAmountSeparator.setVisibility(View.GONE);
                        paymentMethodLayout.setVisibility(View.GONE);
                        paymentMethodSeparator.setVisibility(View.GONE);
                        populateMedications(false);
                        setRequestEnabled(true);
                    }
                }
                else
                {
                    populateMedications(false);
                }
                break;
        }
    }

    private void sortDeliveryMethods()
    {
        if (supportedDeliveryMethods == null) {
            return;
        }

        // Sorts by the enum's natural order, which is its declaration order, so the dialog and the
        // default choice follow that order.
        Collections.sort(supportedDeliveryMethods, new Comparator<DeliveryMethod>()
        {
            @Override
            public int compare(DeliveryMethod method1, DeliveryMethod method2)
            {
                return method1.getType().compareTo(method2.getType());
            }
        });
    }


    private void setDeliveryMethod(DeliveryMethod delMethod)
    {
        selectedDeliveryMethod = delMethod;
        setViewText(deliveryMethodView, CommunityNavigator.getDeliveryMethodName(this, delMethod.getType()));
        // Order matters: the visible list and the remapped index must be rebuilt before
        // updatePharmacySelection reads visiblePharmacies at that index.
        populatePharmacyList(delMethod);
        updatePharmacySelection();
        // paymentMethodRequired is recomputed only for non-Pickup methods with categories, from
        // the payment amount being above zero. Otherwise its previous value stays.
        if((delMethod.getType() != DeliveryMethodType.Pickup) && (delMethod.getCategories() != null)) {
            paymentMethodRequired = (paymentInfoResponse != null) && (paymentInfoResponse.getPaymentAmount() != null) && (paymentInfoResponse.getPaymentAmount().compareTo(BigDecimal.ZERO) > 0);
        }
        updateForDeliveryMethod(delMethod.getType());
        setRequestEnabled(validateRefillForm(false));
    }

    // Rebuilds the visible pharmacies from those supporting the given delivery method (pickup if none)
    private void populatePharmacyList(DeliveryMethod delMethod)
    {
        // The current pharmacy is remembered from whichever list the index points into, so it can
        // be found again after the rebuild.
        Pharmacy selectedPharmacy = null;
        if (visiblePharmacies == null) {
            visiblePharmacies = new ArrayList();
            if (selectedPharmacyIndex != -1) {
                selectedPharmacy = (Pharmacy)pharmacies.get(selectedPharmacyIndex);
            }
        } else if (!visiblePharmacies.isEmpty()) {
            if (selectedPharmacyIndex != -1) {
                selectedPharmacy = (Pharmacy)visiblePharmacies.get(selectedPharmacyIndex);
            }
            visiblePharmacies.clear();
        }

        for (Iterator pit = pharmacies.iterator(); pit.hasNext();)
        {
            Pharmacy pharm = (Pharmacy)pit.next();
            ArrayList pharmMethods = pharm.getDeliveryMethods();

            for (Iterator mit = pharmMethods.iterator(); mit.hasNext();)
            {
                DeliveryMethod method = (DeliveryMethod)mit.next();
                // With a method, a pharmacy is kept when any of its methods has that type. With no
                // method, it is kept when it offers Pickup. Each pharmacy is added at most once.
                if (delMethod != null) {
                    if (delMethod.getType() == method.getType()) {
                        visiblePharmacies.add(pharm);
                        break;
                    }
                    continue;
                }
                if (DeliveryMethodType.Pickup == method.getType()) {
                    visiblePharmacies.add(pharm);
                    break;
                }
            }
        }

        if (selectedPharmacy != null) {
            // Re-maps the selection by equality. For example, visible [A, B, C] with C selected,
            // then switching to Mail offered only by B and C, gives [B, C] with index 1. A
            // pharmacy that drops out gives -1.
            selectedPharmacyIndex = visiblePharmacies.indexOf(selectedPharmacy);
        }
        // A single remaining pharmacy is selected automatically.
        if ((selectedPharmacyIndex == -1) && (visiblePharmacies.size() == 1)) {
            selectedPharmacyIndex = 0;
        }
    }

    private void updatePharmacySelection()
    {
        // Needs selectedDeliveryMethod to be non-null whenever a pharmacy is selected, because
        // pharmacySupportsDelivery reads its type.
        if (selectedPharmacyIndex != -1)
        {
            Pharmacy pharm = (Pharmacy)visiblePharmacies.get(selectedPharmacyIndex);
            if (pharmacySupportsDelivery(pharm)) {
                // Cached payment information is reused. Otherwise a fetch is started, and its
                // handler redraws through showSelectedPharmacy.
                if (paymentInfoResponse != null) {
                    updateForDeliveryMethod(selectedDeliveryMethod.getType());
                } else {
                    fetchPaymentInfo();
                }
            }
            setViewText(pharmacyNameView, ((Pharmacy)visiblePharmacies.get(selectedPharmacyIndex)).getName());
        } else {
            setPharmacyLabel(pharmacyNameView, R.string.wp_medicationrefill_select);
        }
    }

    private void setRequestEnabled(boolean enabled)
    {
        requestButton.setPseudoEnabled(enabled);
    }

    private boolean pharmacySupportsDelivery(Pharmacy pharmacy)
    {
        ArrayList pharmMethods = pharmacy.getDeliveryMethods();
        for (Iterator delit = pharmMethods.iterator(); delit.hasNext();)
        {
            DeliveryMethod method = (DeliveryMethod)delit.next();
            // Compares types only. The selected method may be the shared instance, not the
            // pharmacy's own.
            if (method.getType() == selectedDeliveryMethod.getType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks in order and the first failure wins: no medications, no pharmacy, then, for direct
     * refill, a missing delivery method or a missing required card. It also sets the button state,
     * so calling it for a boolean still changes the UI.
     */
    private boolean validateRefillForm(boolean showError)
    {
        int error = -1;
        if (medicationIds.size() == 0) {
            error = R.string.wp_medicationrefill_noMedsSelected;
        } else if (selectedPharmacyIndex == -1) {
            error = R.string.wp_medicationrefill_pharmacyRequired;
        } else if (medsDirectRefill) {
            if ((selectedDeliveryMethod == null) && (!isPickupSelected)) {
                error = R.string.wp_medicationrefill_deliveryMethodRequired;
            } else if ((selectedCard == null) && (!isPickupSelected) && (selectedDeliveryMethod.getCategories() != null)){
               if(paymentMethodRequired){
                    error = R.string.wp_medicationrefill_paymentMethodRequired;
               }
            }
        }

        if (error != -1) {
            if (showError) {
                showMessageResId(error);
            }
            setRequestEnabled(false);
            return false;
        }
        setRequestEnabled(true);
        return true;
    }

    private void resetDeliveryState()
    {
        pickupTimeLayout.setVisibility(View.GONE);
        paymentMethodLayout.setVisibility(View.GONE);
        paymentAmountLayout.setVisibility(View.GONE);
        paymentMethodSeparator.setVisibility(View.GONE);
        paymentAmountSeparator.setVisibility(View.GONE);
        pickupTimeSeparator.setVisibility(View.GONE);

        // Clears every delivery and payment choice, then re-validates so the button matches the
        // cleared state.
        selectedPaymentIndex = 0;
        selectedDeliveryIndex = -1;
        isPickupSelected = false;

        setPharmacyLabel(paymentMethodNameView, R.string.wp_medicationrefill_select);
        selectedDeliveryMethod = null;
        selectedCategory = null;
        selectedCard = null;
        paymentMethodRequired = false;
        validateRefillForm(false);
    }


    /**
     * Copies refill status from the server's medications into the catalog; no price field is
     * touched. A match is by Medication equality, first in the refilled list and then in the
     * second list, and only the first hit is used.
     */
    private void applyMedicationPricing(ArrayList<Medication> delMeds, ArrayList<Medication> altMeds) {
        for (String medId : medicationIds) {
            Medication medToUpdate = MedicationCatalog.findMedicationById(medId, medications);
            Medication updatedMed = null;

            if (delMeds != null) {
                int i = delMeds.indexOf(medToUpdate);
                if (i != -1) {
                    updatedMed = delMeds.get(i);
                }
            }

            if ((updatedMed == null) && (altMeds != null)){
                int i = altMeds.indexOf(medToUpdate);
                if (i != -1){
                    updatedMed = altMeds.get(i);
                }
            }

            if ((updatedMed != null) && (medToUpdate != null)) {
                //apply updates from  medication object in server response
                medToUpdate.setLastUpdateInstant(updatedMed.getLastUpdateInstant());
                medToUpdate.setRefillStatus(updatedMed.getRefillStatus());
                medToUpdate.setHasPendingRefill(updatedMed.isPending());
                medToUpdate.setRefillNote(updatedMed.getRefillNote());

                // A medication that now has a pending refill no longer needs review.
                if(medToUpdate.isPending()){
                    medToUpdate.setNeedsReview(false);
                }
            }
        }

        // Refreshes the shared catalog so the medication list shows the new status when it is
        // brought back.
        if (medications != null) {
            MedicationCatalog.refreshCatalog(medications);
        }
    }

    private void showSelectedPharmacy()
    {
        // Needs a valid index into visiblePharmacies. It also redraws the payment rows for the
        // current delivery method.
        Pharmacy pharmacy = (Pharmacy)visiblePharmacies.get(selectedPharmacyIndex);
        setViewText(pharmacyNameView, pharmacy.getName());
        if(selectedDeliveryMethod != null){
            updateForDeliveryMethod(selectedDeliveryMethod.getType());
        }
    }

    private void setPharmacy(int selectedIndex, Pharmacy newPharmacy)
    {
        selectedPharmacyIndex = selectedIndex;

        // Clearing the selection restores the bold select prompt and disables the request.
        if ((selectedIndex == -1) && (newPharmacy == null)) {
            setPharmacyLabel(pharmacyNameView, R.string.wp_medicationrefill_select);
            setRequestEnabled(false);
            return;
        }
        if (newPharmacy == null) {
            Pharmacy pharmacy = (Pharmacy)visiblePharmacies.get(selectedIndex);

            // A pharmacy without an ID is shown directly, with no payment fetch. Pharmacies with
            // IDs fetch payment information in direct-refill mode and are shown directly
            // otherwise.
            if (pharmacy.isIdEmpty()) {
                setViewText(pharmacyNameView, pharmacy.getName());
                setRequestEnabled(true);
            } else {
                if (medsDirectRefill) {
                    fetchPaymentInfo();
                } else {
                    showSelectedPharmacy();
                    setRequestEnabled(true);
                }
            }
        }
        else {
            // A pharmacy handed back by the adapter is appended to both lists and selected at its
            // new last position. The adapter is told the same index.
            pharmacies.add(newPharmacy);
            visiblePharmacies.add(newPharmacy);
            selectedPharmacyIndex = visiblePharmacies.size() - 1;
            pharmacyAdapter.setSelectedIndex(selectedPharmacyIndex);

            setViewText(pharmacyNameView, newPharmacy.getName());
            setRequestEnabled(true);
        }
    }

    private void startMedicationsActivity()
    {
        Intent intent = new Intent(this, MedicationsActivity.class);
        // CLEAR_TOP brings an existing medications screen to the front and closes the activities
        // above it, including this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void setPickupDate(Date date)
    {
        // Keeps only the date. pickupTimeText is not changed here.
        isPickupDateChosen = true;
        pickupDate = date;
        pickupDateText = DateUtil.formatDate(this, date);

        setViewText(pickupTimeView, pickupDateText);
    }

    private void setPickupDateTime(Date dateTime)
    {
        // Stores the full instant and shows it through the date-and-time template.
        isPickupDateChosen = false;
        pickupDate = dateTime;
        pickupDateText = DateUtil.formatDate(this, dateTime);
        pickupTimeText = DateUtil.formatDateWithType(this, dateTime, DateUtil.DateFormatType.TIME);

        setViewText(pickupTimeView, getString(R.string.wp_medicationrefill_pickupDateTime, new Object[] { pickupDateText, pickupTimeText }));
    }

    private void updatePickupTimeText()
    {
        // Reformats from pickupDate so the label follows the current formatting. Without direct
        // refill the pickup row is simply hidden.
        if (medsDirectRefill) {
            if (pickupDate != null) {
                pickupDateText = DateUtil.formatDate(this, pickupDate);
                if (isPickupDateChosen) {
                    setViewText(pickupTimeView, pickupDateText);
                } else {
                    pickupTimeText = DateUtil.formatDateWithType(this, pickupDate, DateUtil.DateFormatType.TIME);
                    setViewText(pickupTimeView, getString(R.string.wp_medicationrefill_pickupDateTime, new Object[] { pickupDateText, pickupTimeText }));
                }
            }
        } else {
            pickupTimeLayout.setVisibility(View.GONE);
        }
    }

    private void populateMedications(boolean populatePricing)
    {
        LayoutInflater inflater = getLayoutInflater();

        //for a full re-write we have to start by removing all views or they get appended to the end
        medsTable.removeAllViews();

        TableRow medRow;

        // Two modes. Without payment information or pricing, there is one row per selected ID in
        // list order. Otherwise there is one row per returned order, with comments still read by
        // position, so refillComments must hold at least as many entries as there are orders.
        if ((paymentInfoResponse == null) || (!populatePricing)) {
            int index = 0;

            for (String medId : medicationIds) {
                Medication med = MedicationCatalog.findMedicationById(medId, medications);
                medRow = (TableRow) inflater.inflate(R.layout.wp_med_name_with_price, medsTable, false);
                TextView medName = medRow.findViewById(R.id.medname);
                TextView medCommon = medRow.findViewById(R.id.medcommonname);
                setViewText(medName, CommunityNavigator.getMedicationName(med, this));

                TextView medComment = medRow.findViewById(R.id.medcomment);
                String commentText = refillComments.get(index++);
                // Blank comments hide the comment line. Others are wrapped in a template and shown
                // in italics.
                if (TextUtil.isBlank(commentText)) {
                    medComment.setVisibility(View.GONE);
                } else {
                    String msgCommentText = this.getString(R.string.wp_medicationrefill_commentText, commentText);
                    setViewText(medComment, msgCommentText);
                    medComment.setTypeface(null, Typeface.ITALIC);
                    medComment.setVisibility(View.VISIBLE);
                }

                String commonName = CommunityNavigator.getMedicationCommonName(med, this);
                if (!StringUtils.isNullOrEmpty(commonName)) {
                    medCommon.setVisibility(View.VISIBLE);
                    setViewText(medCommon, commonName);
                } else {
                    medCommon.setVisibility(View.GONE);
                }
                medsTable.addView(medRow);
            }
        } else {
            List orders = paymentInfoResponse.getOrders();
            // Without orders the table stays empty, because all rows were already removed above.
            if (orders == null) {
                return;
            }

            boolean hasPricing = false;

            // The price column is filled only if at least one order has a price. Within it, an
            // order without a price shows the no-amount text.
            for (Object orderObj : orders) {
                if (((MedRefillOrder) orderObj).getPrice() != null) {
                    hasPricing = true;
                    break;
                }
            }
            int index = 0;
            for (Object orderObj : orders) {
                MedRefillOrder order = (MedRefillOrder) orderObj;
                String medId = order.getMedicationId();
                Medication med = MedicationCatalog.findMedicationById(medId, medications);
                medRow = (TableRow) inflater.inflate(R.layout.wp_med_name_with_price, medsTable, false);

                TextView medName = medRow.findViewById(R.id.medname);
                TextView medCommon = medRow.findViewById(R.id.medcommonname);
                TextView medPrice = medRow.findViewById(R.id.medprice);
                setViewText(medName, CommunityNavigator.getMedicationName(med, this));

                TextView medComment = medRow.findViewById(R.id.medcomment);
                String commentText = refillComments.get(index++);
                if (TextUtil.isBlank(commentText)) {
                    medComment.setVisibility(View.GONE);
                } else {
                    String msgCommentText = this.getString(R.string.wp_medicationrefill_commentText, commentText);
                    setViewText(medComment, msgCommentText);
                    medComment.setTypeface(null, Typeface.ITALIC);
                    medComment.setVisibility(View.VISIBLE);
                }

                String commonName = CommunityNavigator.getMedicationCommonName(med, this);
                if (!StringUtils.isNullOrEmpty(commonName)) {
                    medCommon.setVisibility(View.VISIBLE);
                    setViewText(medCommon, commonName);
                } else {
                    medCommon.setVisibility(View.GONE);
                }

                if (hasPricing) {
                    if (order.getPrice() != null) {
                        setViewText(medPrice, FormatterUtil.formatCurrency(order.getPrice()));
                    }
                    else {
                        setViewText(medPrice, getString(R.string.wp_billing_accountsummarynoamount));
                    }
                }
                medsTable.addView(medRow);
            }
        }
    }

    /**
     * Builds the request: a root element in the 2012 service namespace, then per-medication
     * elements with order ID, last update instant and comment, then pharmacy, pickup and comment
     * fields, all in the 2011 service namespace.
     */
    private String buildRefillRequestXml()
    {
        try
        {
            XmlWriter xml = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2012_Service);

            xml.startUtf8Document();
            xml.startTag("MedicationRefill");
            xml.startTagInNamespace("MedicationsForRefill", CustomAsyncTask.Namespace.MyChart_2011_Service);

            int index = 0;
            for (String medId : medicationIds) {
                Medication med = MedicationCatalog.findMedicationById(medId, medications);
                xml.startTagInNamespace("MedicationForRefill", CustomAsyncTask.Namespace.MyChart_2011_Service);
                xml.writeElement("OrderID", med.getOrderId(), CustomAsyncTask.Namespace.MyChart_2011_Service);
                xml.writeElement("LastUpdateInstant", med.getLastUpdateInstant(), CustomAsyncTask.Namespace.MyChart_2011_Service);
                String comment = refillComments.get(index++);
                // A missing comment is sent as an empty element, so every medication has a Comment
                // element.
                if (StringUtils.isNullOrEmpty(comment)) {
                    comment = "";
                }
                xml.writeElement("Comment", comment, CustomAsyncTask.Namespace.MyChart_2011_Service);
                xml.endTagInNamespace("MedicationForRefill", CustomAsyncTask.Namespace.MyChart_2011_Service);
            }
            xml.endTagInNamespace("MedicationsForRefill", CustomAsyncTask.Namespace.MyChart_2011_Service);

            String pharmId = "";
            String pharmName = "";
            if (selectedPharmacyIndex != -1) {
                Pharmacy selPharmacy;
                if (visiblePharmacies != null) {
                    selPharmacy = (Pharmacy)visiblePharmacies.get(selectedPharmacyIndex);
                } else {
                    selPharmacy = (Pharmacy)pharmacies.get(selectedPharmacyIndex);
                }
                pharmName = selPharmacy.getName();
                // Free-text pharmacies have no ID, so they are identified by name alone with an
                // empty PharmacyID.
                if (!selPharmacy.isIdEmpty()) {
                    pharmId = selPharmacy.getId();
                }
            }
            xml.writeElement("PharmacyID", pharmId, CustomAsyncTask.Namespace.MyChart_2011_Service);
            xml.writeElement("PharmacyName", pharmName, CustomAsyncTask.Namespace.MyChart_2011_Service);

            xml.writeElement("Date", pickupDateText, CustomAsyncTask.Namespace.MyChart_2011_Service);
            xml.writeElement("Time", pickupTimeText, CustomAsyncTask.Namespace.MyChart_2011_Service);
            xml.writeElement("Comments", commentsEdit.getText().toString(), CustomAsyncTask.Namespace.MyChart_2011_Service);

            if (medsDirectRefill){
                // When direct refill is on but no method is selected, the request sends 1 as the
                // delivery method ID.
                int deliveryMethod = 1;

                if (selectedDeliveryMethod != null) {
                    deliveryMethod = selectedDeliveryMethod.getType().getID();
                }
                xml.writeElement("DeliveryMethod", Integer.toString(deliveryMethod), CustomAsyncTask.Namespace.MyChart_2011_Service);

                // Payment details are added only when the payment amount requires payment. That
                // needs a category, a card and payment information, which validation and selection
                // provide. Otherwise the Amount element is 0.
                if (isPaymentRequired(true)) {
                    xml.writeElement("PaymentMethod", selectedCategory.getPaymentCode(), CustomAsyncTask.Namespace.MyChart_2011_Service);
                    xml.writeTextElement("Amount", paymentInfoResponse.getPaymentAmount().toString());

                    // Card ID -1 marks a card entered in this flow: its details are written along
                    // with its store flag. A saved card is sent by ID with StoreCard false.
                    if (selectedCard.getCardId() == -1){
                        selectedCard.writeCard(xml);
                        xml.writeTextElement("StoreCard", Boolean.toString(selectedCard.isStoreCard()));
                    } else {
                        xml.writeTextElement("CardID", Integer.toString(selectedCard.getCardId()));
                        xml.writeTextElement("StoreCard", Boolean.toString(false));
                    }
                    xml.writeTextElement("Cvv", cvvCode);
                    // Sends the ordinal of MedRefill, which is 7 given the declaration order.
                    xml.writeTextElement("Workflow", Integer.toString(PaymentWorkflow.MedRefill.ordinal()));
                    xml.writeTextElement("TransactionType", "1");
                } else
                {
                    xml.writeTextElement("Amount", "0");
                }
            }

            xml.endTag("MedicationRefill");
            xml.endDocument();

            return xml.toString();
        }
        catch (Exception ex)
        {
            MyChartError error = new MyChartError();
            error.setException(ex);
            showErrorResponse(error, false);
        }
        return "";
    }

    /**
     * Lists each selected medication's order ID and the selected pharmacy's ID. With no pharmacy
     * the ID is empty, but fetchPaymentInfo never calls this without one.
     */
    private String buildPaymentInfoRequestXml()
    {
        StringBuilder request = new StringBuilder();
        request.append(XmlUtils.openingTag("RefillPaymentInformationRequest", CustomAsyncTask.Namespace.MyChart_2012_Service));
        request.append(XmlUtils.openTag("MedicationOrders"));
        for (String medId : medicationIds) {
            Medication med = MedicationCatalog.findMedicationById(medId, medications);
            request.append(XmlUtils.openingTag("MedicationForRefill", CustomAsyncTask.Namespace.MyChart_2011_Service));
            request.append(XmlUtils.buildSimpleElement("OrderID", med.getOrderId()));
            request.append(XmlUtils.closingTag("MedicationForRefill"));
        }
        request.append(XmlUtils.closingTag("MedicationOrders"));

        String pharmIdParam = "";
        if (selectedPharmacyIndex != -1) {
            Pharmacy pharmacy = (Pharmacy)visiblePharmacies.get(selectedPharmacyIndex);
            pharmIdParam = pharmacy.getId();
        }
        request.append(XmlUtils.buildSimpleElement("PharmacyID", pharmIdParam));
        request.append(XmlUtils.closingTag("RefillPaymentInformationRequest"));

        return request.toString();
    }

    private void setPharmacyLabel(TextView pharmacyName, int id)
    {
        // Only the select prompt is bold. Every other label resource, and setViewText, uses normal
        // weight.
        if (id == R.string.wp_medicationrefill_select) {
            pharmacyName.setTypeface(null, Typeface.BOLD);
        } else {
            pharmacyName.setTypeface(null, Typeface.NORMAL);
        }
        pharmacyName.setText(id);
    }

    /**
     * true checks the payment amount, which is used when building the request and reading payment
     * outcomes. false checks the authorization amount, which is used to choose confirmation. Both
     * need non-pickup delivery, a category and an amount above zero.
     */
    private boolean isPaymentRequired(boolean usePaymentAmount)
    {
        if (paymentInfoResponse == null) {
            return false;
        }

        BigDecimal amount;

        if (usePaymentAmount) {
            amount = paymentInfoResponse.getPaymentAmount();
        } else {
            amount = paymentInfoResponse.getAuthAmount();
        }
        return (!isPickupSelected) && (selectedCategory != null) && (amount != null) && (amount.compareTo(BigDecimal.ZERO) > 0);
    }

    private void launchPaymentConfirmation(PaymentResponse payment)
    {
        // Hands the card, payment result, refill response, selected IDs and authorization amount
        // to the confirmation screen. It then finishes with RESULT_OK and Success 1.
        Intent intent = new Intent(this, PaymentConfirmationActivity.class);
        intent.putExtra("CreditCard", selectedCard);
        intent.putExtra("ConfirmationDetails", payment);
        intent.putExtra("PaymentContext", BillingUtils.PaymentContext.RX_REFILL.ordinal());
        intent.putExtra("RefillPaymentResponse", refillResponse);
        intent.putStringArrayListExtra("SelectedMeds", medicationIds);
        // The authorization amount is non-null here because the caller first checked
        // isPaymentRequired(false).
        intent.putExtra("RefillAuthAmount",  paymentInfoResponse.getAuthAmount().toString());
        startActivity(intent);

        Intent result = new Intent();
        result.putExtra("Success", 1);
        result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setResult(RESULT_OK, result);
        finish();
    }


    private void initViews()
    {
        IPETheme theme = ContextProvider.getCurrentTheme();
        // When no theme is available, the method returns before any view lookup, so every view
        // field stays null.
        if (theme == null) {
            return;
        }

        int backgroundColor = theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR);

        findViewById(R.id.medicationRefillRoot).setBackgroundColor(backgroundColor);

        medsHeaderView = findViewById(R.id.medicationrefill_medsheader);
        if (medsHeaderView != null) {
            medsHeaderView.setBackgroundColor(backgroundColor);
            medsHeaderView.setTextColor(brandColor);
        }

        optionsHeaderView = findViewById(R.id.medicationrefill_optionsheader);
        if (optionsHeaderView != null) {
            optionsHeaderView.setBackgroundColor(backgroundColor);
            optionsHeaderView.setTextColor(brandColor);
        }
        loadingView = findViewById(R.id.medicationrefill_loading);
        medsTable = findViewById(R.id.medicationrefill_medsTable);
        pharmacyNameView = findViewById(R.id.medicationrefill_pharmacyName);
        if (pharmacyNameView != null) {
            pharmacyNameView.setTextColor(brandColor);
        }

        pickupTimeView = findViewById(R.id.medicationrefill_refillPickupTime);
        if (pickupTimeView != null) {
            pickupTimeView.setTextColor(brandColor);
        }

        commentsEdit = findViewById(R.id.medicationrefill_comments);
        requestButton = findViewById(R.id.medicationrefill_requestButton);
        // The request button is wired in code to refillRequest, which hides the keyboard and
        // validates before sending.
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refillRequest(v);
            }
        });
        bodyView = findViewById(R.id.medicationrefill_body);
        paymentMethodNameView = findViewById(R.id.medicationrefill_paymentMethodName);
        if(paymentMethodNameView != null){
            paymentMethodNameView.setTextColor(brandColor);
        }
        paymentAmountView = findViewById(R.id.medicationrefill_paymentAmount);
        deliveryMethodView = findViewById(R.id.medicationrefill_refillDeliveryMethod);
        paymentMethodLayout = findViewById(R.id.medicationrefill_selectPaymentMethod);
        pickupTimeLayout = findViewById(R.id.medicationrefill_selectPickupTime);
        deliveryMethodLayout = findViewById(R.id.medicationrefill_selectDeliveryMethod);
        paymentAmountLayout =  findViewById(R.id.medicationrefill_paymentAmountLayout);
        if(paymentAmountView != null) {
            paymentAmountView.setTextColor(brandColor);
        }
        deliverySeparator = findViewById(R.id.medicationrefill_rowSeparatorDeliveryMethod);
        paymentAmountSeparator =  findViewById(R.id.medicationrefill_rowSeparatorPaymentAmount);
        paymentMethodSeparator = findViewById(R.id.medicationrefill_rowSeparatorPaymentMethod);
        pickupTimeSeparator = findViewById(R.id.medicationrefill_rowSeparatorPickupTime);
    }

    private void setViewText(TextView textView, String text)
    {
        // Resets the typeface so text that replaces the bold select prompt shows in normal weight.
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setText(text);
    }

    private void setLoadingVisible(boolean loading)
    {
        // The loading view and the body are shown exclusively: exactly one is visible at a time.
        if (loading)
        {
            loadingView.setVisibility(View.VISIBLE);
            bodyView.setVisibility(View.GONE);
        }
        else
        {
            loadingView.setVisibility(View.GONE);
            bodyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The request sends ordinal(), not value. With this declaration order the two match, for
     * example MedRefill has ordinal 7 and value 7.
     */
    public enum PaymentWorkflow
    {
        other(0), ProfessionalBill(1), HospitalBill(2), EVisit(3), Copay(4), Auth(5), SBO(6), MedRefill(7);

        int value;

        private PaymentWorkflow(int value)
        {
            this.value = value;
        }
    }
}
