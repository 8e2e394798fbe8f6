/*
 * Lets the user pick a repetition as no recurrence, 1 to 30 days or 1 to 4 weeks, and reports it
 * to a target fragment implementing Listener as a day count plus a once flag. onCreate restores
 * quantity and once from saved state or arguments and fills the shared label arrays.
 * onCreateDialog then wires the two NumberPickers and positions them from that state. Each picker
 * change re-derives quantity and once through readPickers. The OK button reports onConfirmed,
 * Cancel reports onCancelled, and a dismissal without a button also reports onCancelled.
 */
package com.brivitra.patientengagement.todo.ptcreatedtasks;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.todo.R;

import java.text.NumberFormat;

public class RepetitionDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Holds the locale-formatted strings for 1 to 30, so picker index i shows i + 1. The array is
     * static, shared by every instance, and filled in onCreate.
     */
    private static final String[] dayNumbers = new String[30];
    /**
     * Indexed by RepetitionUnit value. Shown while the quantity index is 0, meaning a count of 1.
     * onCreate replaces these literals with localized strings when resources are available.
     */
    private static final String[] unitLabels = {"Once", "Day", "Week"};
    private static final String[] pluralUnitLabels = {"Once", "Days", "Weeks"};
    /**
     * The single entry displayed while ONCE disables the quantity picker.
     */
    private static final String[] blankLabel = {" "};
    private static final String ONCE_KEY = "RepetitionDialog.Once";
    private static final String QUANTITY_KEY = "RepetitionDialog.Quantity";
    private boolean once;
    /**
     * Set by onClick so that onDismiss, which also runs after a button press, does not report a
     * second time.
     */
    private boolean buttonHandled;
    /**
     * Always a number of days: a choice of 3 weeks is stored as 21.
     */
    private int quantity;
    private NumberPicker unitPicker;
    private NumberPicker quantityPicker;
    private final NumberFormat numberFormat = NumberFormat.getInstance();

    private enum RepetitionUnit {
        ONCE(0),
        DAY(1),
        WEEK(2);

        private int _value;

        private RepetitionUnit(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Any value other than 0 or 1, negatives included, maps to WEEK.
         */
        public static RepetitionUnit getMode(int value) {
            switch (value) {
                case 0:
                    return ONCE;
                case 1:
                    return DAY;
                default:
                    return WEEK;
            }
        }
    }

    /**
     * Returns null when there is no target fragment or it does not implement Listener, so callers
     * check before each call.
     */
    private Listener getListener() {
        Fragment target = getTargetFragment();
        if (target instanceof Listener)
            return (Listener) target;
        return null;
    }

    public interface Listener {
        public void onCancelled(int quantity, boolean once);

        public void onConfirmed(int quantity, boolean once);
    }

    public static RepetitionDialog newInstance(int quantity, boolean once) {
        RepetitionDialog instance = new RepetitionDialog();
        Bundle args = new Bundle();
        args.putInt(QUANTITY_KEY, quantity);
        args.putBoolean(ONCE_KEY, once);
        instance.setArguments(args);
        return instance;
    }

    /**
     * quantityValue is the zero-based picker index. For example, index 2 gives 3 days under DAY
     * and (2 + 1) * 7 = 21 days under WEEK. ONCE ignores the index and sets quantity to 1.
     */
    private void updateFromPickers(int quantityValue, int unitValue) {
        switch (RepetitionUnit.getMode(unitValue)) {
            case ONCE:
                once = true;
                quantity = 1;
                break;
            case DAY:
                once = false;
                quantity = 1 + quantityValue;
                break;
            case WEEK:
                once = false;
                quantity = (quantityValue + 1) * 7;
                break;
        }
    }

    /**
     * For ONCE, the range shrinks to 0..0 before the one-entry blankLabel is installed. For DAY
     * and WEEK, the 30-entry dayNumbers is installed before the range widens. Either way the value
     * resets to index 0.
     */
    private void configureQuantityPicker(RepetitionUnit mode) {
        switch (mode) {
            case ONCE:
                quantityPicker.setMaxValue(0);
                quantityPicker.setMinValue(0);
                quantityPicker.setDisplayedValues(blankLabel);
                quantityPicker.setValue(0);
                quantityPicker.setEnabled(false);
                break;
            case DAY:
            case WEEK:
                quantityPicker.setDisplayedValues(dayNumbers);
                quantityPicker.setMinValue(0);
                // Index 29 allows up to 30 days and index 3 up to 4 weeks.
                quantityPicker.setMaxValue(mode == RepetitionUnit.DAY ? 29 : 3);
                quantityPicker.setValue(0);
                quantityPicker.setEnabled(true);
                break;
        }
    }

    /**
     * Returns true only when the bundle has QUANTITY_KEY. If ONCE_KEY is absent, once keeps its
     * current value.
     */
    private boolean restoreFromBundle(final Bundle bundle) {
        if (bundle == null)
            return false;

        if (bundle.containsKey(QUANTITY_KEY)) {
            quantity = bundle.getInt(QUANTITY_KEY);
            if (bundle.containsKey(ONCE_KEY))
                once = bundle.getBoolean(ONCE_KEY);
            return true;
        }

        return false;
    }

    /**
     * Saved state wins over the newInstance arguments. If neither has a quantity, quantity stays 0
     * and once false.
     */
    private void restoreState(final Bundle savedInstanceState) {
        if (!restoreFromBundle(savedInstanceState))
            restoreFromBundle(getArguments());
    }

    /**
     * Because configureQuantityPicker resets the index to 0, switching the unit always returns to
     * 1 day or 1 week before labels and values are re-derived.
     */
    private void onModeChanged(RepetitionUnit mode) {
        configureQuantityPicker(mode);
        updateUnitLabels(quantityPicker.getValue());
    }

    private void readPickers() {
        updateFromPickers(quantityPicker.getValue(), unitPicker.getValue());
    }

    private void setupPickers() {
        // Set up the quantity picker
        quantityPicker.setMinValue(0);
        quantityPicker.setDisplayedValues(dayNumbers);
        quantityPicker.setMaxValue(29);
        // Maps an index to its localized number, so the index must stay within 0..29.
        quantityPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return dayNumbers[value];
            }
        });
        quantityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int __, int value) {
                RepetitionDialog.this.updateUnitLabels(value);
            }
        });

        // Set up the unit picker
        unitPicker.setMinValue(0);
        unitPicker.setMaxValue(2);
        unitPicker.setDisplayedValues(unitLabels);
        unitPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Reads whichever array is currently displayed, so the shown text follows the
                // singular or plural switch.
                return unitPicker.getDisplayedValues()[value];
            }
        });
        unitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int value) {
                RepetitionDialog.this.onModeChanged(RepetitionUnit.getMode(value));
            }
        });
    }

    /**
     * Index 0 means a count of 1 and takes the singular labels, while any higher index takes the
     * plural ones.
     */
    private void updateUnitLabels(int value) {
        if (value > 0)
            unitPicker.setDisplayedValues(pluralUnitLabels);
        else
            unitPicker.setDisplayedValues(unitLabels);
        // Recompute the selection from the current picker values.
        readPickers();
    }

    /**
     * Maps the stored day count back onto the pickers. For example, 14 satisfies 14 % 7 == 0, so
     * it shows as WEEK at index 1 (2 weeks), while 10 shows as DAY at index 9. Any multiple of 7
     * shows as weeks, so 7 days reopens as 1 week. Each branch configures the range before setting
     * the value, because configuring resets the index.
     */
    private void initPickers() {
        if (once) {
            unitPicker.setValue(RepetitionUnit.ONCE.getValue());
            configureQuantityPicker(RepetitionUnit.ONCE);
        } else if (quantity % 7 == 0) {
            configureQuantityPicker(RepetitionUnit.WEEK);
            quantityPicker.setValue((quantity / 7) - 1);
            unitPicker.setValue(RepetitionUnit.WEEK.getValue());
        } else {
            configureQuantityPicker(RepetitionUnit.DAY);
            quantityPicker.setValue(quantity - 1);
            unitPicker.setValue(RepetitionUnit.DAY.getValue());
        }
        // Syncs the unit labels and the quantity and once fields with the positions just set.
        updateUnitLabels(quantityPicker.getValue());
    }

    /**
     * Both buttons first re-read the pickers so the listener gets the visible selection.
     * buttonHandled is set for any button.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        buttonHandled = true;
        if (i == Dialog.BUTTON_POSITIVE) {
            readPickers();
            if (getListener() != null)
                getListener().onConfirmed(quantity, once);
        } else if (i == Dialog.BUTTON_NEGATIVE) {
            readPickers();
            if (getListener() != null)
                getListener().onCancelled(quantity, once);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreState(savedInstanceState);

        // Refills the static array with 1..30 in the current locale each time an instance is
        // created.
        for (int i = 1; i <= dayNumbers.length; i++)
            dayNumbers[i - 1] = numberFormat.format(i);

        // Singular labels come from the plural resource with quantity 1 and plural labels from
        // quantity 2. The ONCE entry is the same string in both arrays.
        if (getContext().getResources() != null) {
            unitLabels[RepetitionUnit.ONCE.getValue()] = getContext().getResources().getString(R.string.wp_todo_patientcreatedtask_create_no_recurrence);
            pluralUnitLabels[RepetitionUnit.ONCE.getValue()] = getContext().getResources().getString(R.string.wp_todo_patientcreatedtask_create_no_recurrence);

            unitLabels[RepetitionUnit.DAY.getValue()] =
                    getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_days, 1);
            pluralUnitLabels[RepetitionUnit.DAY.getValue()] =
                    getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_days, 2);

            unitLabels[RepetitionUnit.WEEK.getValue()] = getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_weeks, 1);
            pluralUnitLabels[RepetitionUnit.WEEK.getValue()] = getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_weeks, 2);
        }
    }

    /**
     * setupPickers installs ranges, labels, formatters and listeners before initPickers positions
     * the pickers from the restored state.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.wp_pct_repetition, null);

        quantityPicker = view.findViewById(R.id.pctDetailNumberSpinner);
        unitPicker = view.findViewById(R.id.pctDetailUnitSpinner);
        setupPickers();
        initPickers();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.wp_generic_ok, this);
        builder.setNegativeButton(R.string.wp_todo_personalize_timepicker_cancel, this);
        // DialogFragment is itself an OnDismissListener, so dismissal reaches onDismiss below.
        builder.setOnDismissListener(this);
        builder.setView(view);

        return builder.create();
    }

    /**
     * Runs for every dismissal, including after a button, which buttonHandled filters out.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only dismissals without a button report the current picker selection as cancelled.
        if (!buttonHandled && getListener() != null) {
            readPickers();
            getListener().onCancelled(quantity, once);
        }
    }

    /**
     * Saves the current selection so that restoreState prefers it over the original arguments
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(QUANTITY_KEY, quantity);
        outState.putBoolean(ONCE_KEY, once);
    }
}
