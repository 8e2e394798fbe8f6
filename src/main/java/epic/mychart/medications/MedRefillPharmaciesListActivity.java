/*
 * Shows the pharmacies passed in the intent and returns the user's choice. onCreateInitialize
 * reads the list, the starting index and the free-text flag from intent extras. setupBasicLayout
 * builds the adapter from them and scrolls to the selected row. Tapping a listed pharmacy returns
 * its index under SELECTED_PHARMACY_INDEX and finishes. Tapping the trailing row opens a dialog,
 * built once and reused; its OK appends the typed pharmacy and returns both its index and the
 * Pharmacy under FREE_TEXT_PHARMACY.
 */
package epic.mychart.medications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.general.CustomStrings;
import epic.mychart.messages.ToastingLengthFilter;
import epic.mychart.utilities.WPString;

import java.util.ArrayList;

/**
 * The class that shows a list of pharmacies. User can choose to select a pharmacy in the list, or enter a free-text pharmacy.
 */
public class MedRefillPharmaciesListActivity extends TitledMyChartActivity implements AdapterView.OnItemClickListener
{
    /**
     * Extra keys shared with the caller: the list comes in, the index goes both ways, the allow
     * flag comes in and the typed pharmacy goes out.
     */
    public static final String PHARMACIES_LIST = "PharmaciesList";
    public static final String SELECTED_PHARMACY_INDEX = "SelectedPharmacyIndex";
    public static final String FREE_TEXT_PHARMACY = "FreeTextPharmacy";
    public static final String ALLOW_FREE_TEXT_PHARMACY = "AllowFreeTextPharmacy";
    /**
     * Length cap on the typed pharmacy name, enforced by the ToastingLengthFilter.
     */
    private static final int OTHER_PHARMACY_LENGTH_MAX = 100;

    /**
     * The same list object is given to the adapter, so appending here adds a row once
     * notifyDataSetChanged runs.
     */
    private ArrayList<Pharmacy> pharmacies;
    private MedRefillPharmaciesListAdapter adapter;

    /**
     * The index of the pharmacy that is selected.
     */
    private int selectedPharmacyIndex;
    /**
     * Read from ALLOW_FREE_TEXT_PHARMACY; Bundle.getBoolean gives false when the extra is missing.
     */
    private boolean allowFreeTextPharmacy;

    /**
     * Created on the first tap of the free-text row and reused afterwards, so its EditText keeps
     * whatever was typed before.
     */
    private AlertDialog otherPharmacyDialog; // the dialog for entering free text pharmacy

    @Override
    protected int layoutID() { return R.layout.medicationpharmacylist; }

    @Override
    public void onCreateInitialize(Bundle savedInstanceState)
    {
        super.onCreateInitialize(savedInstanceState);
        pharmacies = getIntent().getExtras().getParcelableArrayList(PHARMACIES_LIST);
        // Bundle.getInt gives 0 when the extra is missing, which selects the first pharmacy.
        selectedPharmacyIndex = getIntent().getExtras().getInt(SELECTED_PHARMACY_INDEX);
        allowFreeTextPharmacy = getIntent().getExtras().getBoolean(ALLOW_FREE_TEXT_PHARMACY);
    }

    @Override
    protected void doLoad() {}

    @Override
    protected boolean isDataReady() { return false; }

    @Override
    protected boolean isDataDisplayed() { return false; }

    @Override
    protected void displayData() {}

    @Override
    protected void packInstanceState(Bundle savedInstanceState) {}

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {}

    @Override
    protected Object packNonConfigurationInstance() { return null; }

    @Override
    protected boolean unpackNonConfigurationInstance(Object data) { return false; }

    @Override
    protected void setupBasicLayout()
    {
        ((TextView)findViewById(R.id.TitleBar_Title)).setText(CustomStrings.get(CustomStrings.StringType.MedicationsTitle, getString(R.string.medicationrefill_listTitle)));

        // The adapter receives the same list, starting index and flag, and draws the trailing
        // free-text row from them.
        adapter = new MedRefillPharmaciesListAdapter(this, R.layout.medicationpharmacyrow, pharmacies, selectedPharmacyIndex, allowFreeTextPharmacy);

        ListView list = (ListView)findViewById(R.id.medicationpharmacylist_list);
        list.setAdapter(adapter);
        // Lets focusable views inside rows take focus instead of the row swallowing it.
        list.setItemsCanFocus(true);
        list.setOnItemClickListener(this);
        // Scrolls so that the selected row sits at the top of the list.
        list.setSelectionFromTop(selectedPharmacyIndex, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Positions below pharmacies.size() are listed pharmacies; any other position is the
        // trailing free-text row.
        if (position < pharmacies.size())
        {
            // Skipped when the already selected row is tapped; the result is still sent.
            if (position != selectedPharmacyIndex)
            {
                selectedPharmacyIndex = position;
                adapter.setSelectedIndex(position);
                adapter.notifyDataSetChanged();
            }
            // Only the index goes back here; FREE_TEXT_PHARMACY is added only by
            // addOtherPharmacyAndFinish.
            setResult(RESULT_OK, new Intent().putExtra(SELECTED_PHARMACY_INDEX, selectedPharmacyIndex));
            finish();
        }
        else
        {
            if (otherPharmacyDialog == null)
            {
                setupOtherPharmacyInputDialog();
            }
            otherPharmacyDialog.show();
        }
    }

    private void setupOtherPharmacyInputDialog()
    {
        // method prerequisite: user has selected the option for entering free-text pharmacy. We need to set up the dialog
        // to prompt user to type in a pharmacy
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.medicationrefill_otherPharmacyTitle);

        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint(R.string.medicationrefill_otherPharmacyHint);
        // The message is formatted with the same cap, so it shows 100 to the user.
        ToastingLengthFilter medicationRefillEditTextFilter = new ToastingLengthFilter(this, OTHER_PHARMACY_LENGTH_MAX, getString(R.string.medicationrefill_otherPharmacyMaxlength, OTHER_PHARMACY_LENGTH_MAX));
        input.setFilters(new InputFilter[]{medicationRefillEditTextFilter});
        alert.setView(input);

        alert.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Passed untrimmed; the blank check happens in addOtherPharmacyAndFinish.
                String otherPharmacy = input.getText().toString();
                addOtherPharmacyAndFinish(otherPharmacy);
            }
        });

        alert.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener()
        {
            // Canceled.
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // hide the keyboard
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard tied to the input's window, because Cancel leaves the
                // activity open.
                inputManager.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        // The dialog must exist before the focus listener runs, since that listener reads this
        // field.
        otherPharmacyDialog = alert.create();
        input.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // Forces the soft keyboard to show once the input gains focus.
                    otherPharmacyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    private void addOtherPharmacyAndFinish(String otherPharmacy)
    {
        // Empty or whitespace-only text does nothing: the dialog closes and the activity stays
        // open.
        if (!WPString.isNullOrWhiteSpace(otherPharmacy))
        {
            // add the free-text pharmacy to list and update adapter
            Pharmacy freeTextPharmacy = new Pharmacy(otherPharmacy);
            pharmacies.add(freeTextPharmacy);

            adapter.notifyDataSetChanged();

            // The index of the appended entry; with 3 pharmacies passed in, it is 3.
            selectedPharmacyIndex = pharmacies.size() - 1;

            // send back the index (last one) of the pharmacy just added, and the actual pharmacy that was selected
            Intent outputIntent = new Intent();
            outputIntent.putExtra(SELECTED_PHARMACY_INDEX, selectedPharmacyIndex);
            // Sent with the index so that the caller receives the typed pharmacy itself, not only
            // a position.
            outputIntent.putExtra(FREE_TEXT_PHARMACY, freeTextPharmacy);

            setResult(RESULT_OK, outputIntent);
            finish();
        }
    }
}
