/*
 * Hosts one AddFlowsheetReadingsFragment in one of three modes, chosen from the extras written by
 * the three makeIntent overloads. The modes are loading by episode id, showing one date's
 * readings, or starting a new entry for a given flowsheet. loadContent reuses a fragment already
 * in the container and otherwise creates one for the mode. Back is intercepted to confirm
 * discarding unsaved changes. Date and time picker callbacks are forwarded to the fragment, and
 * they report failure until the fragment exists.
 */
package epic.mychart.android.library.trackmyhealth.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.TimePickerFragment;
import epic.mychart.android.library.trackmyhealth.fragments.AddFlowsheetReadingsFragment;
import epic.mychart.android.library.trackmyhealth.models.Flowsheet;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetReading;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Hosts AddFlowsheetReadingsFragment: entering new readings in a flowsheet, or viewing and editing
 * the readings of one date. It receives the fragment's date and time picker results and finishes
 * with RESULT_OK once readings were saved or deleted.
 */
public class AddFlowsheetReadingsActivity extends FlowsheetHostActivity implements
        AddFlowsheetReadingsFragment.AddFlowsheetReadingsListener,
        DatePickerFragment.DatePickerListener,
        TimePickerFragment.TimePickerListener {

    /**
     * Each extra key is prefixed with the class name so it cannot clash with other extras in the
     * same intent.
     */
    private static final String EXTRA_FLOWSHEET = "epic.mychart.android.library.trackmyhealth.activities.AddFlowsheetReadingsActivity#EXTRA_FLOWSHEET";
    private static final String EXTRA_DATE = "epic.mychart.android.library.trackmyhealth.activities.AddFlowsheetReadingsActivity#EXTRA_DATE";
    private static final String EXTRA_READINGS = "epic.mychart.android.library.trackmyhealth.activities.AddFlowsheetReadingsActivity#EXTRA_READINGS";
    private static final String EXTRA_READ_ONLY = "epic.mychart.android.library.trackmyhealth.activities.AddFlowsheetReadingsActivity#EXTRA_READ_ONLY";
    private static final String EXTRA_EPISODE_ID = "epic.mychart.android.library.trackmyhealth.activities.AddFlowsheetReadingsActivity#EXTRA_EPISODE_ID";

    /**
     * This is set in loadContent. It is null before then, which each picker callback and the back
     * check test for.
     */
    private AddFlowsheetReadingsFragment fragment;

    /**
     * Opens a new entry of readings for the flowsheet.
     */
    public static Intent makeIntent(Context context, Flowsheet flowsheet) {
        Intent intent = new Intent(context, AddFlowsheetReadingsActivity.class);
        intent.putExtra(EXTRA_FLOWSHEET, flowsheet);
        return intent;
    }

    /**
     * Opens the readings of one date, read-only when they cannot be edited.
     */
    public static Intent makeIntent(Context context, Flowsheet flowsheet, Date date, HashMap<String, FlowsheetReading> readings, boolean readOnly) {
        // This builds on the flowsheet-only intent, so the date mode carries the flowsheet as
        // well.
        Intent intent = makeIntent(context, flowsheet);
        // The date travels as epoch milliseconds and is rebuilt with new Date in loadContent.
        intent.putExtra(EXTRA_DATE, date.getTime());
        // HashMap is Serializable, so the readings go in as a serializable extra and are read back
        // with an unchecked cast.
        intent.putExtra(EXTRA_READINGS, readings);
        intent.putExtra(EXTRA_READ_ONLY, readOnly);
        return intent;
    }

    /**
     * Opens a new entry of readings for the flowsheet of the episode; the flowsheet is loaded from
     * the server (the add flowsheet readings deep link).
     */
    public static Intent makeIntent(Context context, String episodeId) {
        // This intent carries no flowsheet, so loadContent falls back to the generic add-readings
        // title.
        Intent intent = new Intent(context, AddFlowsheetReadingsActivity.class);
        intent.putExtra(EXTRA_EPISODE_ID, episodeId);
        return intent;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void loadContent() {
        Intent intent = getIntent();
        Flowsheet flowsheet = intent.getParcelableExtra(EXTRA_FLOWSHEET);
        // The flowsheet is null only in episode-id mode, where the generic title is used until the
        // fragment loads its data.
        setTitle(flowsheet != null ? flowsheet.getName() : getString(R.string.wp_tmh_add_readings_button));

        FragmentManager manager = getSupportFragmentManager();
        // After the activity is recreated, the fragment manager has restored the earlier fragment,
        // so it is found here and not created again.
        fragment = (AddFlowsheetReadingsFragment) manager.findFragmentById(R.id.wp_general_fragment_container);
        if (fragment == null) {
            String episodeId = intent.getStringExtra(EXTRA_EPISODE_ID);
            // The episode id is checked first, then the date extra; with neither, a new entry is
            // opened. The episode-id intent carries no date, so it never matches the second
            // branch.
            if (episodeId != null) {
                fragment = AddFlowsheetReadingsFragment.newInstance(episodeId);
            } else if (intent.hasExtra(EXTRA_DATE)) {
                // The default of 0 is never used, because the date extra is known to be present.
                fragment = AddFlowsheetReadingsFragment.newInstance(flowsheet, new Date(intent.getLongExtra(EXTRA_DATE, 0)),
                        (HashMap<String, FlowsheetReading>) intent.getSerializableExtra(EXTRA_READINGS),
                        intent.getBooleanExtra(EXTRA_READ_ONLY, false));
            } else {
                fragment = AddFlowsheetReadingsFragment.newInstance(flowsheet);
            }
        }
        // A restored fragment is already added, so the transaction runs only for a new one; adding
        // the same fragment twice throws.
        if (!fragment.isAdded()) {
            manager.beginTransaction()
                    .add(R.id.wp_general_fragment_container, fragment)
                    .commit();
        }
    }

    /**
     * Asks before leaving with entered values that were not saved.
     */
    @Override
    public boolean shouldInterceptBack() {
        // With unsaved changes, a confirmation dialog is shown. Only its positive button finishes
        // the activity; the negative button and a dismissal leave the screen open.
        if (fragment != null && fragment.hasChanges()) {
            AlertDialogHelper.showAlertDialog(this, null, R.string.wp_flowsheet_discard_changes_message,
                    R.string.wp_flowsheet_discard_changes_positive, R.string.wp_flowsheet_discard_changes_negative,
                    new AlertDialogHelper.DialogActionListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            finish();
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
            // Returning true consumes the back press, so the activity stays until the user
            // confirms.
            return true;
        }
        // Without changes, the normal back handling applies.
        return super.shouldInterceptBack();
    }

    // region AddFlowsheetReadingsListener

    @Override
    public void onEditingFailed() {
        // The fragment has shown the failure and stays open so the user can try again.
    }

    @Override
    public void onEditingFinished() {
        // Both finishing callbacks set RESULT_OK before finish, so the caller gets the same result
        // whether editing ended or succeeded.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onEditingSucceeded() {
        // Reported after a save or delete confirmed with a toast: the readings changed.
        setResult(RESULT_OK);
        finish();
    }

    // endregion

    // region Pickers

    @Override
    public boolean onDateSelected(DatePickerFragment picker, int year, int month, int day) {
        // With no fragment yet, the date is reported as not handled.
        if (fragment == null) {
            return false;
        }
        // Any negative part is treated as no date chosen: the fragment restores its locale and
        // false is returned.
        if (year < 0 || month < 0 || day < 0) {
            fragment.restoreLocale();
            return false;
        }
        // The calendar uses the formatter locale. The month is zero-based, as Calendar expects.
        // set(year, month, day) leaves the hour, minute and second of the current time in place.
        Calendar calendar = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        calendar.set(year, month, day);
        fragment.onDateSet(calendar.getTime());
        return true;
    }

    @Override
    public void onCancelled() {
        // A cancelled picker also gets the fragment's locale restored, matching the negative-date
        // path.
        if (fragment != null) {
            fragment.restoreLocale();
        }
    }

    @Override
    public boolean onTimeSelected(TimePickerFragment picker, int hour, int minute) {
        // A missing fragment or a negative hour or minute reports false without touching the
        // fragment.
        if (fragment == null || hour < 0 || minute < 0) {
            return false;
        }
        fragment.onTimeSet(hour, minute);
        return true;
    }

    @Override
    public void onDismissed(boolean timeSelected) {
        if (fragment != null) {
            // The fragment learns whether a time was chosen when the picker closes.
            fragment.onPickerClosed(timeSelected);
        }
    }

    // endregion
}
