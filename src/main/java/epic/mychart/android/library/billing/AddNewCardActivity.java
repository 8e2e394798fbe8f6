/*
 * Collects a new payment card on a form and returns it to the caller as a CreditCard in the result
 * intent. The launching intent supplies which card brands are accepted, whether the card may be
 * saved and whether a CVV is asked for. onContentViewReady then builds the expiry spinners, wires
 * the listeners and shows the accepted brand icons. Each edit, selection, focus change or editor
 * action re-runs the silent validators through canAddCard to enable or disable the add button, and
 * the button re-runs them with messages. The card number is reformatted into dash-separated groups
 * of four as it is typed, and its brand is found by length and prefix patterns after a Luhn check.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.general.CustomStrings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity representing the screen for adding a new credit card.
 */
public class AddNewCardActivity  extends TitledMyChartActivity{

    /**
     * Keys of the launching intent's extras read in onPostLoginCreate: a parcelable list of
     * Category brands, and two booleans that read as false when absent.
     */
    public static final String ALLOWED_CARD_BRANDS = "AllowedCardBrands";
    public static final String ALLOW_SAVING_CARD = "AllowedSavingCard";
    public static final String DISPLAY_CVV = "DisplayCVV";

    /**
     * The launching intent, kept so the finished card can be added to it and handed back through
     * setResult.
     */
    Intent intent;
    /**
     * Taken once when the activity is created and used only to preselect the current month and to
     * start the year list at the current year.
     */
    private final Calendar calendar = Calendar.getInstance();

    // Cached control references
    private EditText cardNumber;
    private EditText cardHolderName;
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private EditText cvvText;
    private TextView cvvLabel;
    private CheckBox saveCheckBox;
    private Button addCard;

    // Regular expression patterns for determining card brands
    private final Pattern REGEX_VISA_PATTERN = Pattern.compile("^4[0-9]{12}(?:[0-9]{3})?$");
    /**
     * getCardBrand tests each anchored pattern only on a number of the matching length. Visa
     * starts with 4 and has 13 or 16 digits. Mastercard is 51 to 55 with 16. Discover is 6011 or
     * 65 with 16. American Express is 34 or 37 with 15. Diners Club is 300 to 305, 36 or 38 with
     * 14.
     */
    private final Pattern REGEX_MASTERCARD_PATTERN = Pattern.compile("^5[1-5][0-9]{14}$");
    private final Pattern REGEX_DISCOVER_PATTERN = Pattern.compile("^6(?:011|5[0-9]{2})[0-9]{12}$");
    private final Pattern REGEX_AMERICANEXPRESS_PATTERN = Pattern.compile("^3[47][0-9]{13}$");
    private final Pattern REGEX_DINERSCLUB_PATTERN = Pattern.compile("^3(?:0[0-5]|[68][0-9])[0-9]{11}$");

    /**
     * Brands the caller accepts; their ids are compared with the brand codes 1 to 5 used by
     * getCardBrand and getCardBrandImageView, so an id outside that range gets no icon and never
     * matches a number.
     */
    private ArrayList<Category> allowedCardBrands;
    /**
     * When false, the save row keeps its layout visibility and the new card's save flag is never
     * set.
     */
    private boolean allowStoringCards;
    /**
     * When false, the CVV label and field are hidden and validateCvv always passes.
     */
    private boolean displayCvv;

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_bil_new_credit_card;
    }

    @Override
    protected void onPostLoginCreate(Bundle savedInstanceState) {
        super.onPostLoginCreate(savedInstanceState);

        Bundle extras = this.getIntent().getExtras();
        // Without extras the three settings keep their field defaults.
        if (extras != null)
        {
            allowedCardBrands = extras.getParcelableArrayList(ALLOWED_CARD_BRANDS);
            allowStoringCards = extras.getBoolean(ALLOW_SAVING_CARD);
            displayCvv = extras.getBoolean(DISPLAY_CVV);
        }
    }

    @Override
    protected void loadContent()
    {

    }

    @Override
    protected void onSaveState(Bundle instanceState)
    {

    }

    @Override
    protected void setUpContent(Bundle instanceState)
    {

    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean handleSession(Object lastInstance) {
        return false;
    }

    @Override
    protected void onContentViewReady() {
        intent = getIntent();

        // Title bar
        setTitle(CustomStrings.get(CustomStrings.StringType.BillingTitle, this.getString(R.string.wp_billing_addnewcardtitle)));

        monthSpinner = findViewById(R.id.NewCard_ExpirationMonthSpinner);
        ArrayList<String> monthSpinnerArray = new ArrayList<>();
        // Builds the labels "01" to "12", so list position 0 holds January.
        for (int monthCount = 1; monthCount < 13; monthCount++) monthSpinnerArray.add(String.format("%02d", monthCount));
        ArrayAdapter<String> monthSpinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, monthSpinnerArray);
        monthSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setAdapter(monthSpinnerAdapter);
        // Calendar.MONTH is zero-based, matching the list: in March it is 2, which selects "03".
        monthSpinner.setSelection(calendar.get(Calendar.MONTH));
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // verify the card details, and set button state if anything has changed
                enableAddCardButton(canAddCard());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        yearSpinner = findViewById(R.id.NewCard_ExpirationYearSpinner);
        ArrayList<String> yearSpinnerArray = new ArrayList<>();
        int baseYear = calendar.get(Calendar.YEAR);
        // Twenty entries from the current year onward; no past year can be picked, so an expired
        // date can only come from an earlier month of the current year.
        for (int yearCount = baseYear; yearCount < baseYear + 20; yearCount++) yearSpinnerArray.add(Integer.toString(yearCount));
        ArrayAdapter<String> yearSpinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, yearSpinnerArray);
        yearSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearSpinnerAdapter);
        // Same refresh as the month spinner, since either spinner alone can make the expiry valid
        // or invalid.
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // verify the card details, and set button state if anything has changed
                enableAddCardButton(canAddCard());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        cardNumber = AddNewCardActivity.this.findViewById(R.id.NewCard_txtCardNumber);
        cardHolderName = AddNewCardActivity.this.findViewById(R.id.NewCard_txtCardHolderName);
        cvvText = AddNewCardActivity.this.findViewById(R.id.NewCard_Cvv);
        cvvLabel = AddNewCardActivity.this.findViewById(R.id.NewCard_CvvLabel);

        // When asked for, the CVV is masked as it is typed; otherwise its label and field leave
        // the layout and validateCvv treats it as optional.
        if(displayCvv)
        {
            cvvText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        else
        {
            cvvLabel.setVisibility(View.GONE);
            cvvText.setVisibility(View.GONE);
        }

        saveCheckBox = AddNewCardActivity.this.findViewById(R.id.NewCard_SaveCardForFuture);

        // The whole save row toggles the checkbox, so a tap anywhere on it works; the row and the
        // checkbox are only made visible when saving is allowed.
        if(allowStoringCards)
        {
            RelativeLayout saveCard = AddNewCardActivity.this.findViewById(R.id.NewCard_Save);
            saveCard.setClickable(true);
            saveCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveCheckBox.setChecked(!saveCheckBox.isChecked());
                }
            });

            saveCard.setVisibility(View.VISIBLE);
            saveCheckBox.setVisibility(View.VISIBLE);
        }

        // Shows each accepted brand icon at about half opacity before any number is entered.
        setupAllowedCardBrands();

        addCard = AddNewCardActivity.this.findViewById(R.id.NewCard_AddButton);

        addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The checks run left to right and stop at the first failure, so only one message
                // appears per tap. The CVV is checked after the values are read, and the card is
                // only built once all four checks pass.
                if(validateCardHolderName(true) && validateCard(true) && validateExpiryDate(true))
                {
                    // remove dashes from input string
                    String creditCardNumber = cardNumber.getText().toString().replaceAll("-","");
                    String creditCardHolderName = cardHolderName.getText().toString();
                    // Reads the spinner labels as shown, so the card stores the zero-padded month
                    // text, such as "03", and the four-digit year.
                    String expMonth = monthSpinner.getSelectedItem().toString();
                    String expYear = yearSpinner.getSelectedItem().toString();

                    if(validateCvv(true))
                    {
                        // all input has been validated so add the card
                        CreditCard newCard = new CreditCard();
                        newCard.setCardnumber(creditCardNumber);
                        newCard.setCardHolderName(creditCardHolderName);
                        newCard.setExpirationMonth(expMonth);
                        newCard.setExpirationYear(expYear);
                        newCard.setCvv(cvvText.getText().toString());

                        // Without permission to store cards, the save flag is left unset rather
                        // than copied from the hidden checkbox.
                        if(allowStoringCards)
                        {
                            newCard.setSaveCard(saveCheckBox.isChecked());
                        }

                        // validateCard above has already required the detected brand to be in the
                        // accepted list, so this finds and sets that same Category on the card.
                        selectCreditCardBrand(newCard);

                        // The card travels under the key "newCard" in the launching intent, which
                        // is returned with RESULT_OK before the activity closes.
                        intent.putExtra("newCard", newCard);
                        AddNewCardActivity.this.setResult(RESULT_OK, intent);
                        AddNewCardActivity.this.finish();
                    }
                }
            }
        });

        // The Enter or Done key on either field validates that field with messages; see
        // EmptyTextListener.
        cardNumber.setOnEditorActionListener(new EmptyTextListener(cardNumber));
        cardHolderName.setOnEditorActionListener(new EmptyTextListener(cardHolderName));

        // Each change to the name re-checks it with messages, so clearing the field shows the
        // required error at once; the button is then refreshed.
        cardHolderName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateCardHolderName(true);
                enableAddCardButton(canAddCard());
            }
        });

        // Adds the dash formatter and the focus masking to the number field.
        addCardNumberListeners();

        // Leaving the name field validates it again, which also clears a stale error once the name
        // is filled.
        cardHolderName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                {
                    validateCardHolderName(true);
                    enableAddCardButton(canAddCard());
                }
            }
        });

        // The CVV only refreshes the button here; its error is shown only from the add button.
        cvvText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                enableAddCardButton(canAddCard());
            }
        });
    }

    @Override
    protected void onContentReady() {

    }

    @Override
    protected void onContentFailed() {

    }

    @Override
    protected boolean hasCachedContent() {
        return false;
    }

    @Override
    protected boolean isDataAvailable() {
        return true;
    }

    /**
     * Runs from onContentViewReady and expects allowedCardBrands to be set.
     */
    private void setupAllowedCardBrands()
    {
        for(Category cardBrand : allowedCardBrands)
        {
            // Category ids are longs, but brand codes are small ints, so the cast only narrows the
            // value; an id with no icon gives null and is skipped.
            ImageView brandImageView = getCardBrandImageView((int)cardBrand.getId());
            if(brandImageView != null)
            {
                brandImageView.setVisibility(View.VISIBLE);
                // ImageView.setAlpha(int) takes 0 to 255, so 128 shows the icon at about half
                // opacity until a number matches.
                brandImageView.setAlpha(128);
            }
        }
    }

    /**
     * Maps a brand code from getCardBrand to its icon: 1 Visa, 2 Mastercard, 3 American Express, 4
     * Discover, 5 Diners Club; any other code returns null.
     */
    private ImageView getCardBrandImageView(int index)
    {
        ImageView brandImageView = null;
        switch (index)
        {
            case 1:
                brandImageView = findViewById(R.id.AllowedCardBrand_Visa);
                break;

            case 2:
                brandImageView = findViewById(R.id.AllowedCardBrand_MasterCard);
                break;

            case 3:
                brandImageView = findViewById(R.id.AllowedCardBrand_AmericanExpress);
                break;

            case 4:
                brandImageView = findViewById(R.id.AllowedCardBrand_Discover);
                break;

            case 5:
                brandImageView = findViewById(R.id.AllowedCardBrand_DinersClub);
                break;
        }
        return brandImageView;
    }

    /**
     * Compares the entered number with the allowedBrands list and
     * sets the selected brand as the card brand.
     */
    private boolean selectCreditCardBrand(CreditCard creditCard)
    {
        String enteredCardNumber = creditCard.getCardnumber();
        // getCardBrand strips dashes itself, and a number with no brand gives -1, so the card's
        // brand is only set if an accepted Category has the detected id.
        long enteredCardBrand = getCardBrand(enteredCardNumber);

        boolean foundMatch = false;
        // The first Category with the same id wins, so duplicates in the list change nothing.
        for (Category card : allowedCardBrands)
        {
            if(enteredCardBrand == card.getId())
            {
                foundMatch = true;
                creditCard.setBrand(card);
                break;
            }
        }

        return foundMatch;
    }

    /**
     * Displays the type of credit card using image views
     *
     * @param enteredCardNumber
     * @param enteredCardBrand
     */
    private void setCardBrand(String enteredCardNumber, int enteredCardBrand)
    {
        for(Category card : allowedCardBrands)
        {
            int allowedCardBrand = (int) card.getId();
            ImageView brandImageView = getCardBrandImageView(allowedCardBrand);

            if(brandImageView != null)
            {
                // With Visa and Mastercard accepted and code 2 detected, the Mastercard icon gets
                // 255 (fully opaque) and the Visa icon 129.
                if(allowedCardBrand == enteredCardBrand)
                    brandImageView.setAlpha(255);
                else
                    brandImageView.setAlpha(129);
            }
        }
    }

    /**
     * Resets all the card brand image alphas
     */
    private void clearCardBrand()
    {
        // Dims every accepted icon back to about half opacity; it runs whenever the number is
        // empty or fails a check, so no brand stays highlighted.
        for(Category card : allowedCardBrands)
        {
            int allowedCardBrand = (int) card.getId();
            ImageView brandImageView = getCardBrandImageView(allowedCardBrand);

            if(brandImageView != null)
            {
                brandImageView.setAlpha(129);
            }
        }
    }

    /**
     * Determines the card number belongs to which brand.
     *
     * @param enteredNumber
     * @return The brand id of the card number, or -1 if no brand matches.
     */
    private int getCardBrand(String enteredNumber)
    {
        // Dashes added by the formatter are removed first, so "4111-1111-1111-1111" is checked as
        // 16 digits.
        String ecn = enteredNumber.replaceAll("-", "");
        int enteredCardBrand = -1;
        final int enteredCardNumberLength = ecn.length();

        // Length chooses which patterns are tried; any length other than 13 to 16 leaves -1.
        switch (enteredCardNumberLength)
        {
            // A 13-digit number can only be Visa.
            case 13:
                if(checkPatternMatch(REGEX_VISA_PATTERN, ecn))
                    enteredCardBrand = 1;
                break;

            case 14:
                 if(checkPatternMatch(REGEX_DINERSCLUB_PATTERN, ecn))
                    enteredCardBrand = 5;
                break;

            case 15:
                 if(checkPatternMatch(REGEX_AMERICANEXPRESS_PATTERN, ecn))
                    enteredCardBrand = 3;
                break;

            // At 16 digits the prefix decides, tried in order: a leading 4 is Visa, 51 to 55
            // Mastercard, 6011 or 65 Discover; anything else stays -1.
            case 16:
                if(checkPatternMatch(REGEX_VISA_PATTERN, ecn))
                    enteredCardBrand = 1;
                else if(checkPatternMatch(REGEX_MASTERCARD_PATTERN, ecn))
                    enteredCardBrand = 2;
                else if(checkPatternMatch(REGEX_DISCOVER_PATTERN, ecn))
                    enteredCardBrand = 4;
                break;
        }

        return enteredCardBrand;
    }

    /**
     * matches() requires the whole string to fit, in addition to the anchors in the patterns.
     */
    private boolean checkPatternMatch(Pattern pattern, String enteredCardNumber)
    {
        Matcher matchPattern = pattern.matcher(enteredCardNumber);
        return matchPattern.matches();
    }

    /**
     * Validates the entered card number
     *
     * @param displayError true to show an alert if there is an error
     * @return true if card number is valid. otherwise false
     */
    private boolean validateCard(boolean displayError)
    {
        boolean isValid = false;

        String enteredCardNumber = cardNumber.getText().toString();
        // An empty field is reported as required rather than invalid, and it never reaches the
        // Luhn check.
        if(enteredCardNumber.length() <= 0)
        {
            if(displayError)
            {
                // The message is only raised when the field is not focused, but the inline error
                // on the field is set in either case.
                if(!cardNumber.hasFocus())
                    showMessageResId(R.string.wp_billing_newcardnumberrequired);
                cardNumber.setError(AddNewCardActivity.this.getString(R.string.wp_billing_newcardnumberrequired));
            }
            clearCardBrand();
        }
        else if(isValidCardNumber(enteredCardNumber.replaceAll("-", "")))
        {
            // The Luhn check passed, so the brand must now be both recognised and accepted;
            // getCardBrand strips the dashes again itself.
            int enteredCardBrand = getCardBrand(enteredCardNumber);

            for(Category card : allowedCardBrands)
            {
                int allowedCardBrand = (int) card.getId();
                if(enteredCardBrand == allowedCardBrand)
                {
                    isValid = true;
                    setCardBrand(enteredCardNumber, allowedCardBrand);
                    // Returning here skips the clearing below, so the matching icon stays
                    // highlighted.
                    return isValid;
                }
            }

            // Reaching here means a number that passes Luhn but has an unrecognised or unaccepted
            // brand, for example a 16-digit number starting with 3.
            if(displayError)
            {
                if(!cardNumber.hasFocus())
                    showMessageResId(R.string.wp_billing_newcardinvalidcarderror);
                cardNumber.setError(AddNewCardActivity.this.getString(R.string.wp_billing_newcardinvalidbranderror));
            }
            clearCardBrand();
        }
        else
        {
            // Failing the Luhn check, which includes any non-digit left after dashes are removed,
            // gives the invalid-card error.
            if(displayError)
            {
                if(!cardNumber.hasFocus())
                    showMessageResId(R.string.wp_billing_newcardinvalidcarderror);
                cardNumber.setError(AddNewCardActivity.this.getString(R.string.wp_billing_newcardinvalidcarderror));
            }
            clearCardBrand();
        }

        return isValid;
    }

    /**
     * Validates the entered cardholder's name
     *
     * @param displayError true to show an alert if there is an error
     * @return true if the cardholder's name is not empty. otherwise false
     */
    private boolean validateCardHolderName(boolean displayError)
    {
        boolean isValid = false;

        // Whitespace-only names count as empty, so "   " fails.
        if(StringUtils.isNullOrWhiteSpace(cardHolderName.getText().toString()))
        {
            if(displayError)
            {
                if(!cardHolderName.hasFocus())
                    showMessageResId(R.string.wp_billing_newcardholdernamerequirederror);
                cardHolderName.setError(AddNewCardActivity.this.getString(R.string.wp_billing_newcardholdernamerequirederror));
            }
        }
        else
        {
            // Clears any earlier error even on a silent check, so the error icon disappears as
            // soon as a name is typed.
            cardHolderName.setError(null);
            isValid = true;
        }

        return isValid;
    }

    /**
     * Validates the entered CVV
     *
     * @param displayError true to show an alert if there is an error
     * @return true if cvv is required and is valid or if the cvv is not required. otherwise false
     */
    private boolean validateCvv(boolean displayError)
    {
        // Starts valid, so a hidden CVV never blocks the card; when the CVV is shown, any
        // non-blank text passes, with no length or digit check.
        boolean isValid = true;

        if(displayCvv && StringUtils.isNullOrWhiteSpace(cvvText.getText().toString()))
        {
            if(displayError)
            {
                if(!cvvText.hasFocus())
                    showMessageResId(R.string.wp_billing_securitycoderequired);
                cvvText.setError(AddNewCardActivity.this.getString(R.string.wp_billing_securitycoderequired));
            }
            isValid = false;
        }

        return isValid;
    }

    /**
     * Checks that the chosen month and year are not in the past; with displayError false it only
     * returns the result, which is how canAddCard uses it.
     */
    private boolean validateExpiryDate(boolean displayError)
    {
        boolean isValid = false;
        String expMonth = monthSpinner.getSelectedItem().toString();
        String expYear = yearSpinner.getSelectedItem().toString();

        // Strict parsing of "MM/yyyy" gives midnight on the first day of the chosen month; the
        // spinners only offer "01" to "12" and four-digit years, so the ParseException branch only
        // shows the invalid-date message.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy");
        sdf.setLenient(false);

        try {
            Date expiryDate = sdf.parse(expMonth + '/' + expYear);

            Calendar calendar1 = Calendar.getInstance();
            // Compares the first of the expiry month with this moment one month ago, which lets
            // the current month pass. If today is the 15th, the first of this month is after the
            // 15th of last month, but the first of last month is not.
            calendar1.add(Calendar.MONTH,-1);
            Date currentDate = calendar1.getTime();

            if(expiryDate.after(currentDate))
                isValid = true;
            else
            {
                if(displayError)
                {
                    // Unlike the text fields, an expired date only raises a message, since the
                    // spinners carry no inline error.
                    showMessageResId(R.string.wp_billing_newcardexpirederror);
                }
            }

        } catch (ParseException e) {
            if(displayError)
            {
                showMessageResId(R.string.wp_billing_newcardinvalidexperror);
            }
        }

        return isValid;
    }

    /**
     * Handles editor actions on the card number and card holder fields by validating whichever
     * field fired the action.
     */
    private class EmptyTextListener implements TextView.OnEditorActionListener
    {

        public EmptyTextListener(EditText text)
        {
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Soft-keyboard Search or Done with a key event validates the field and returns the
            // result, so a valid field consumes the action and an invalid one lets it continue.
            if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) && event != null)
            {
                if (!event.isShiftPressed())
                {
                    if(v.getId() == R.id.NewCard_txtCardNumber)
                    {
                        return validateCard(true);
                    }
                    else if(v.getId() == R.id.NewCard_txtCardHolderName)
                    {
                        return validateCardHolderName(true);
                    }
                }
            }
            else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && !event.isShiftPressed())
            {
                // A hardware Enter key-down without Shift takes the same path as Search or Done.
                if(v.getId() == R.id.NewCard_txtCardNumber)
                {
                    return validateCard(true);
                }
                else if(v.getId() == R.id.NewCard_txtCardHolderName)
                {
                    return validateCardHolderName(true);
                }
            }

            // verify the card details, and set button state if anything has changed
            enableAddCardButton(canAddCard());

            // Any other action, including Search or Done sent without a key event or with Shift
            // held, just refreshes the button and is not consumed.
            return false;
        }
    }

    /**
     * Adds listeners to the card number edit text
     */
    private void addCardNumberListeners()
    {
        if(cardNumber != null)
        {
            // Keeps the field in the form dddd-dddd-dddd-dddd as the user types, pastes or
            // deletes, and places the cursor after each rewrite.
            cardNumber.addTextChangedListener(new TextWatcher()
            {

                // Set in beforeTextChanged and read in onTextChanged and findPosition, so it only
                // describes the latest edit.
                boolean isDashDeleted = false;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // True only when exactly one character, a dash, is removed and nothing
                    // replaces it, as with backspace just after a dash.
                    isDashDeleted = after < count && count == 1 && s.charAt(start + count - 1) == '-';
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // verify the card details, and set button state if anything has changed
                    enableAddCardButton(canAddCard());
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String str = s.toString();

                    // Text already in a valid partial shape is left alone: up to three full
                    // groups, each followed by a dash, then 0 to 3 digits, or four full groups.
                    // "1234" fails because a full group must be followed by a dash, so it becomes
                    // "1234-".
                    if(!str.matches("^((?:(?:\\d{4}-){0,3}\\d{0,3})|(?:\\d{4}-){3}\\d{4})$"))
                    {
                        // Backspace on the dash in "1234-" gives s = "1234" with start 4; keeping
                        // only the first start - 1 characters drops the 4 as well, giving "123".
                        if (isDashDeleted)
                        {
                            // deleting the separator should delete the digit just before as well
                            str = str.substring(0, start - 1);
                            // Reattaches any text after the deleted dash, so a dash removed
                            // mid-number also takes the digit before it and the rest shifts left.
                            if (start < s.length() - 1)
                                str += s.subSequence(start, s.length());
                        }

                        // Only digits remain, which also drops letters or pasted spaces.
                        str = str.replaceAll("\\D", ""); // remove existing separators

                        // Digits beyond 16 are dropped when the groups are rebuilt.
                        int len = Math.min(str.length(), 16); // limit length to 16 characters
                        StringBuilder sb = new StringBuilder();

                        // Writes each full group among the first three with a trailing dash: for
                        // "12345", len is 5, only i = 4 applies, and it gives "1234-".
                        for (int i = 4; i < 16; i+=4)
                        {
                            if (len > i-1)
                            {
                                sb.append(str.substring(i-4, i)).append('-'); // add dashes after every 4 characters
                            }
                        }

                        // Then the last part is added: the fourth group when 16 digits are
                        // present, otherwise the 1 to 3 digits after the last full group. So
                        // "12345" ends as "1234-5", and exactly 4, 8 or 12 digits end on a dash.
                        if (len > 15)
                            sb.append(str.substring(12, 16));
                        else if (len % 4 != 0)
                            sb.append(str.substring(len / 4 * 4, len));

                        // Writing only when the text differs prevents endless rewriting; setText
                        // fires this watcher again, but the new text then matches the pattern
                        // above.
                        if (!s.toString().equals(sb.toString()))
                        {
                            // The cursor position is worked out from this edit before setText
                            // replaces the content, then capped to the new length.
                            int pos = findPosition(start, before, count); // fix cursor position

                            cardNumber.setText(sb);
                            cardNumber.setSelection(Math.min(pos, sb.length()));
                        }
                    }
                }

                private int findPosition(int start, int before, int count) {
                    int pos;

                    // A deleted dash takes the digit before it too, so the cursor moves back one
                    // more place: in the "1234-" example, start 4 gives 4 + 0 + 0 - 1 = 3.
                    int separatorsRemoved = isDashDeleted ? 1 : 0;

                    // Checks whether the inserted text crosses a five-character group boundary
                    // (four digits and a dash). Typing "4" at start 3 into "123" gives max(4 % 5 +
                    // 1, 3 % 5 + 1) = 5, so one dash is added and the cursor goes to 3 + 1 + 1 =
                    // 5, just after "1234-".
                    int modCount = Math.max((start+1) % 5 + count, start % 5 + count);
                    int separatorsAdded = modCount / 5;

                    pos = start + count + separatorsAdded - separatorsRemoved;

                    return pos;
                }

            });

            // Once focus leaves and the number is valid, it is masked with password dots; it is
            // shown in full while being edited or when invalid, so it can be corrected.
            cardNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus)
                    {
                        // verify the card details, and set button state if anything has changed
                        if(validateCard(true))
                        {
                            cardNumber.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                        else
                            cardNumber.setTransformationMethod(null);

                        enableAddCardButton(canAddCard());
                    }
                    else
                        cardNumber.setTransformationMethod(null);
                }
            });
        }
    }

    /**
     * Silent checks in the add button's order, plus the CVV; validateCard(false) still updates the
     * brand icons, so each call refreshes the highlight as well as the button.
     */
    private boolean canAddCard(){
        return validateCardHolderName(false) && validateCard(false) && validateCvv(false) && validateExpiryDate(false);
    }

    /**
     * Called after each edit, selection, focus change or unconsumed editor action.
     */
    private void enableAddCardButton(boolean enabled){
        addCard.setEnabled(enabled);
    }

    /**
     * The Luhn check: from the right, every second digit is doubled (less 9 above 9), and the sum
     * of all digits is a multiple of 10.
     */
    private static boolean isValidCardNumber(String number) {
        int sum = 0;
        // Walks from the right: i is the distance from the last digit, so odd i are the doubled
        // positions.
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            // Any non-digit fails at once; callers remove the dashes first.
            if (digit < 0 || digit > 9) {
                return false;
            }
            // A doubled digit above 9 loses 9, the same as adding its two digits: 8 doubles to 16
            // and counts as 7. For 79927398713, the undoubled 3,7,9,7,9,7 add to 42 and the
            // doubled 1,8,3,2,9 give 2,7,6,4,9, adding 28, for a total of 70, which passes.
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        // An empty string sums to 0 and would pass the modulus, so the length test rejects it.
        return number.length() > 0 && sum % 10 == 0;
    }
}
