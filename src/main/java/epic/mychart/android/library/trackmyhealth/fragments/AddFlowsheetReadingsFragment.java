/*
 * Shows a form for entering, editing, viewing or deleting one flowsheet's readings at a selected
 * date (by-day flowsheets) or date and time, and sends changes to the server as an XML
 * add-readings request. The fragment starts from a flowsheet passed in its arguments, or from an
 * episode id; in the second case it first fetches the flowsheet and then its readings page by page
 * before it builds any views. Row cells come from a cached row list that buildRowViews reshapes
 * (metadata rows inserted, the insulin row split) and onStop restores. Typed values are stored in
 * enteredValues when an input loses focus, and per-row times go into readingDates. Saving
 * validates these, builds the request from them and readingsByRow, reloads the saved date into the
 * shared reading cache, and reports the outcome through the host's listener.
 */
package epic.mychart.android.library.trackmyhealth.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.brivitra.patientengagement.core.locales.FormatterUtil;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customadapters.CustomListAdapter;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.TimePickerFragment;
import epic.mychart.android.library.fragments.BaseFragment;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.graphics.GraphLegend;
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetRowValueType;
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues;
import epic.mychart.android.library.trackmyhealth.listeners.AddReadingsListener;
import epic.mychart.android.library.trackmyhealth.listeners.GetFlowsheetListener;
import epic.mychart.android.library.trackmyhealth.listeners.GetReadingsListener;
import epic.mychart.android.library.trackmyhealth.models.CustomListOption;
import epic.mychart.android.library.trackmyhealth.models.DummyRowWithReadings;
import epic.mychart.android.library.trackmyhealth.models.Flowsheet;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetFakeMetadataRow;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetFakeMetadataRowWithReadings;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetInsulinRowWithReadings;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetRow;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetRowGroup;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetRowWithReadings;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetTwoRowsWithReadings;
import epic.mychart.android.library.trackmyhealth.models.GetReadingsResponse;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetDataCache;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetRequests;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetUtils;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.NumberUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.AccountUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AddFlowsheetReadingsFragment extends BaseFragment {
    /**
     * Argument keys read in onCreate. An episode id takes priority: when it is present and
     * non-empty, the flowsheet, date, readings map and read-only flag are not read at all.
     */
    public static final String EXTRA_FLOWSHEET = "epic.mychart.android.library.trackmyhealth.fragments.AddFlowsheetReadingsFragment#EXTRA_FLOWSHEET";
    public static final String EXTRA_EPISODE_ID = "epic.mychart.android.library.trackmyhealth.fragments.AddFlowsheetReadingsFragment#EXTRA_EPISODE_ID";
    public static final String EXTRA_DATE = "epic.mychart.android.library.trackmyhealth.fragments.AddFlowsheetReadingsFragment#EXTRA_DATE";
    public static final String EXTRA_ROW_ID_READING_MAP = "epic.mychart.android.library.trackmyhealth.fragments.AddFlowsheetReadingsFragment#EXTRA_ROW_ID_READING_MAP";
    public static final String EXTRA_ROW_READONLY = "epic.mychart.android.library.trackmyhealth.fragments.AddFlowsheetReadingsFragment#EXTRA_ROW_READONLY";
    /**
     * Suffix of the per-user preference that suppresses the incomplete-load dialog once its
     * negative button is chosen; getNotShowAgainKey adds the user prefix in front of it.
     */
    protected static final String KEY_NOT_SHOW_AGAIN = "epic.mychart.android.library.trackmyhealth.fragments.AddFlowsheetReadingsFragment#KEY_NOT_SHOW_AGAIN";
    /**
     * Fragment tags for the date and time pickers shown through the child fragment manager.
     */
    private static final String TAG_DATE_PICKER = "AddFlowsheetReadingsFragment#setupDateView";
    private static final String TAG_TIME_PICKER = "AddFlowsheetReadingsFragment#showTimePicker";
    /**
     * Delay in milliseconds before the soft keyboard is shown by focusEditText, or a pending input
     * is refocused after onTimeSet.
     */
    private static final int LOADING_DELAY_MILLIS = 500;
    /**
     * Log tag for values that fail localized number parsing.
     */
    private static final String PARSE_ERROR_MSG = "PARSE ERROR";
    /**
     * Set by onTimeSet on by-day flowsheets and cleared by onPickerClosed, which uses it to tell a
     * picked time from a cancelled row time picker.
     */
    private boolean timePicked;
    /**
     * True when at least one flowsheet row has instructions; it decides whether rows without
     * instructions hide their info button as INVISIBLE or GONE.
     */
    private boolean hasInstructions;
    /**
     * In read-only mode no inputs, delete button, save menu item or pickers are set up, and a
     * snackbar names the date instead.
     */
    private boolean readOnly;
    /**
     * Set when a blurred input or a custom list pick changes enteredValues; nothing in this class
     * resets it.
     */
    private boolean changesPending;
    private AddFlowsheetReadingsListener listener;
    private String episodeId;
    /**
     * True when created with an episode id; onViewCreated then fetches the flowsheet and its
     * readings instead of building views at once.
     */
    private boolean loadFromEpisode = false;
    private Flowsheet flowsheet;
    /**
     * The date or date-time the readings belong to. It stays null until chosen, and while it is
     * null, backing out of a picker or the edit dialog invokes the host activity's back handling.
     */
    private Date selectedDate = null;
    /**
     * Holds the day chosen in onDateSet so onTimeSet can add the picked time to it on flowsheets
     * that are not by day. Until onDateSet runs it keeps the moment this instance was created.
     */
    private final Calendar calendar = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
    private TextView bannerView;
    private TextView instructionsView;
    private View scrollView;
    private View dateRootView;
    private TextView dateView;
    private LinearLayout rowsContainer;
    private LegacyCoreButton deleteButton;
    private View updateView;
    private TextView loadingMessageView;
    /**
     * Guards startSave and startDelete so only one request runs at a time. Only showAddFailure
     * clears it, so after a success further save or delete taps on this instance are ignored.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Existing readings for the selected date, keyed by row id, including the metadata readings
     * added by mergeMetadataReadings. Fake metadata entries are removed from it when a save or
     * delete request is built.
     */
    private final Map<String, FlowsheetReading> readingsByRow = new HashMap<>();
    /**
     * Position of the chosen option per custom list row id, used to pre-check that option when the
     * list dialog opens.
     */
    private final Map<String, Integer> customListSelections = new HashMap<>();
    /**
     * Values to be saved, keyed by row id, in the form written into the request (plain number text
     * for numeric rows). loadReadingValues fills it from existing readings; input focus loss and
     * custom list picks then update it.
     */
    private final Map<String, String> enteredValues = new HashMap<>();
    /**
     * Time taken per row id. On by-day flowsheets every entered row needs one before saving; rows
     * without one are saved at selectedDate.
     */
    private final Map<String, Date> readingDates = new HashMap<>();
    /**
     * Rows by id from flowsheet.getRows(), rebuilt by buildRowMap; used to find each value's type,
     * decimals and limits.
     */
    private final Map<String, FlowsheetRow> rowsById = new HashMap<>();
    /**
     * Views that show each editable row's value, keyed by row id, so refreshReadingViews can
     * rewrite them after the date or the font scale changes.
     */
    private final Map<String, TextView> inputViews = new HashMap<>();
    /**
     * Placeholder views of editable custom list rows, made visible when a row has no reading.
     */
    private final Map<String, TextView> placeholderViews = new HashMap<>();
    /**
     * Set to false when a numeric input fails parsing or range checks on focus loss. While it is
     * false, save returns at once and focusing an input skips its setup.
     */
    private boolean valid = true;
    /**
     * Font scale seen at the last onResume; -1 means no resume yet, so the first resume does not
     * refresh.
     */
    private float lastFontScale = -1f;
    private AlertDialog customListDialog;
    /**
     * Set when a by-day custom list row asks for a time first, so onTimeSet opens the list dialog
     * once the time is picked.
     */
    private boolean customListPending;
    /**
     * Last input that gained focus while valid. save clears its focus to force its value to be
     * stored, and onTimeSet refocuses it after a time is picked.
     */
    private View pendingEditText;
    private TextView customListValueView;
    private TextView customListEmptyView;
    /**
     * Row whose time is being picked; onTimeSet stores the picked time under its id, and under the
     * secondary id of a two-row entry as well.
     */
    private FlowsheetRowWithReadings pendingReadings;
    private TextView pendingTimeView;
    /**
     * In practice incremented by each hasExceededRetries call, which is one per page fetch in
     * loadReadings, and reset to 0 by loadFlowsheet.
     */
    private int retryCount = 0; //Counter for number of retries in loading readings
    /**
     * True between onDateSet and onPickerClosed, so restoreLocale leaves the picker locale in
     * place during the date-then-time pick.
     */
    private boolean localeOverride;
    /**
     * Default locale captured before any picker changes it; onPickerClosed and restoreLocale set
     * it back.
     */
    private Locale savedLocale;
    /**
     * Tells completeSave that the finished request was a delete, so it removes the date's readings
     * from the cache instead of reloading them.
     */
    private boolean pendingDelete;
    /**
     * Row name view that gets focus back when that row's time picker is cancelled.
     */
    private TextView focusReturnView;
    /**
     * Combined insulin row taken out of the cached row list by splitInsulinRow and put back by
     * placeInsulinRow in onStop.
     */
    private FlowsheetInsulinRowWithReadings insulinRowReadings;


    /**
     * A factory method to create a new instance of this fragment
     *
     * @param flowsheet an existing flowsheet
     * @return An instance of the fragment
     */
    public static AddFlowsheetReadingsFragment newInstance(Flowsheet flowsheet) {
        // Only the flowsheet is passed, so onCreate finds no date and no readings and
        // initSelectedDate starts from the current minute.
        AddFlowsheetReadingsFragment instance = new AddFlowsheetReadingsFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_FLOWSHEET, flowsheet);
        instance.setArguments(args);
        return instance;
    }

    /**
     * A factory method to create a new instance of this fragment. Supports editing readings for
     * a specific date and updating readings.
     *
     * @param flowsheet        an existing flowsheet
     * @param date             the date readings are added to
     * @param existingReadings the hashmap of existing readings with rowIDs as keys
     * @param readOnly         return a readOnly tracker to view readings
     * @return an instance of the fragment
     */
    public static AddFlowsheetReadingsFragment newInstance(Flowsheet flowsheet, Date date, HashMap<String, FlowsheetReading> existingReadings, boolean readOnly) {
        AddFlowsheetReadingsFragment instance = new AddFlowsheetReadingsFragment();

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_FLOWSHEET, flowsheet);
        // The date is stored as epoch millis, so date must not be null; onCreate uses the value
        // only when it is greater than 0.
        args.putLong(EXTRA_DATE, date.getTime());
        // An empty map is not stored, so onCreate sees no readings and treats the screen as a new
        // entry.
        if (existingReadings != null && !existingReadings.isEmpty()) {
            args.putSerializable(EXTRA_ROW_ID_READING_MAP, existingReadings);
        }
        args.putBoolean(EXTRA_ROW_READONLY, readOnly);

        instance.setArguments(args);
        return instance;
    }

    /**
     * A factory method to create a new instance of this fragment
     *
     * @param episodeId an existing flowsheet's episode id
     * @return An instance of the fragment
     */
    public static AddFlowsheetReadingsFragment newInstance(String episodeId) {
        // Only the episode id is stored; onCreate returns early, and onViewCreated loads the
        // flowsheet and its readings from the server.
        AddFlowsheetReadingsFragment instance = new AddFlowsheetReadingsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_EPISODE_ID, episodeId);
        instance.setArguments(args);
        return instance;
    }

    /**
     * With no readings and no date, it takes the current time with seconds zeroed and uses it
     * directly when the flowsheet has no readings at that instant. Otherwise, if
     * FlowsheetUtils.isDateMissing is true it asks whether to edit the readings there, and if not
     * it opens the time picker so another time is chosen. Both dialog branches leave selectedDate
     * null until the user decides.
     */
    private void initSelectedDate() {
        if (isReadingsEmpty()) {
            if (selectedDate == null) {
                //Set the time to highest granularity (seconds)
                Calendar cal = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
                cal.set(Calendar.SECOND, 0);
                Date date = cal.getTime();

                if(FlowsheetUtils.getReadingMapForDate(flowsheet, date).isEmpty()) {
                    selectedDate = date;
                }
                else if(FlowsheetUtils.isDateMissing(flowsheet, date)) {
                    showTimePickerDialog(date);
                }
                else {
                    pickNoneditableDateTime(date);
                }
            }
        } else {
            // Set the selected date equal to the date of the readings
            selectedDate = loadReadingValues();
        }
    }

    /**
     * Build the strict metadata to be sent with the reading of the given row.
     *
     * @param aRowID    The row id of the current row that we're on
     * @param aMetadata The map of all metadata we have available
     * @return The strict metadata for the row
     */
    private Map<String, String> buildStrictMetadata(String aRowID, Map<String, String> aMetadata) {
        Map<String, String> metadataMap = new HashMap<>();
        if (flowsheet != null) {
            // Insulin rows get a fixed delivery reason. Glucose and VO2 max rows take their
            // metadata from an entered fake metadata row whose base row has the same type.
            // Example: a 32012 row with an entry whose base row is also 32012 yields the
            // BloodGlucoseMealTime key with the entered value, while an entry based on a 32069 row
            // is ignored for it.
            FlowsheetRow row = flowsheet.getRowMap().get(aRowID);
            if (row != null) {
                if (row.getTypeCode() == 32065) {
                    metadataMap.put(MetadataValues.StrictMetadataKey.InsulinDeliveryReason.toString(), MetadataValues.InsulinDeliveryReason.Bolus.toString());
                } else if (row.getTypeCode() == 32064) {
                    metadataMap.put(MetadataValues.StrictMetadataKey.InsulinDeliveryReason.toString(), MetadataValues.InsulinDeliveryReason.Basal.toString());
                } else if (aMetadata != null) {
                    for (String id : aMetadata.keySet()) {
                        // The cast relies on aMetadata coming from extractMetadata, which keeps
                        // only ids whose row is a FlowsheetFakeMetadataRow.
                        FlowsheetFakeMetadataRow metadataRow = (FlowsheetFakeMetadataRow) flowsheet.getRowMap().get(id);

                        if (metadataRow != null) {
                            int rowType = row.getTypeCode();
                            int metadataType = metadataRow.getBaseRow().getTypeCode();
                            // 32012: blood glucose, 32069: VO2 max
                            if (rowType == 32012
                                    && metadataType == 32012) {
                                metadataMap.put(MetadataValues.StrictMetadataKey.BloodGlucoseMealTime.toString(), aMetadata.get(id));
                            } else if (rowType == 32069
                                    && metadataType == 32069) {
                                metadataMap.put(MetadataValues.StrictMetadataKey.VO2MaxTestType.toString(), aMetadata.get(id));
                            }
                        }
                    }
                }
            }
        }
        return metadataMap;
    }

    /**
     * Fill in the reading values with any readings that have been retrieved
     *
     * @return the selected date
     */
    private Date loadReadingValues() {
        // Rebuilds the three per-row maps from readingsByRow, so values typed earlier for another
        // date are dropped.
        enteredValues.clear();
        readingDates.clear();
        customListSelections.clear();
        Date firstDate = null;
        for (FlowsheetReading reading : readingsByRow.values()) {
            FlowsheetRow row = rowsById.get(reading.getRowId());
            if (row == null) break;
            int decimals = row.getDecimals();

            // Values are kept as formatValue(false, ...), the same form that is compared with
            // custom list option values below and later written into the save request.
            enteredValues.put(reading.getRowId(), reading.formatValue(false, decimals));

            Date instant = reading.getInstantTaken();
            // Each reading keeps its own time, so a save re-sends that time rather than
            // selectedDate.
            readingDates.put(reading.getRowId(), instant);
            //Any of these instant taken times will do, they will all be in the same day
            if (firstDate == null) {
                firstDate = instant;
            }
            if (reading.isCustomList()) {
                // Counts options until one's value equals the reading. Example: option values A,
                // B, C and a reading of B store 1; when none match, the stored index equals the
                // number of options.
                Iterator<CustomListOption> iterator = row.getCustomLists().iterator();


                int selectedSpinnerItem = 0;
                while (iterator.hasNext()) {
                    String reportValue = iterator.next().getValue();
                    if (reportValue.equals(reading.formatValue(false, decimals))) {
                        break;
                    } else {
                        selectedSpinnerItem++;
                    }
                }
                customListSelections.put(reading.getRowId(), selectedSpinnerItem);
            }
        }
        // Null when readingsByRow is empty.
        return firstDate;
    }

    /**
     * Lets the host ask whether unsaved edits exist; see changesPending for what sets it.
     */
    public boolean hasChanges() {
        return changesPending;
    }

    /**
     * Start fetching readings for the provided page
     *
     * @param removalIndex the index in the readings list to begin removing readings
     * @param partial      denotes whether the save was only partially successful
     */
    private void loadPage(int removalIndex, boolean partial) {
        //Reload the current page to get the newly added/deleted readings
        //Replace current page with new readings
        List<FlowsheetReading> readings = FlowsheetDataCache.getReadings(flowsheet.getEpisodeId());

        // Without cached readings there is nothing to merge the reloaded date into, and the method
        // returns without reloading or reporting a result.
        if (readings == null) return;
        int lower = 0;
        int upper = readings.size();

        boolean isByDay = flowsheet.isByDay();

        // A negative index means removeDeletedReadings found an empty or missing list, so the
        // insert position is computed again. Example: an empty list gives -1 from findInsertIndex,
        // so the page goes in at index 0.
        if (removalIndex < 0) {
            int start = findInsertIndex(readings, lower, upper, selectedDate, isByDay);
            removalIndex = start + 1;
        }

        // Get the range of dates to be fetched
        Date startDate;
        Date endDate;
        // By-day flowsheets reload the whole day around selectedDate; others reload only readings
        // at that exact instant.
        if (isByDay) {
            startDate = DateUtil.getStartOfDay(selectedDate);
            endDate = DateUtil.getEndOfDay(selectedDate);
        } else {
            startDate = selectedDate;
            endDate = selectedDate;
        }

        loadReadingsPage(startDate, endDate, readings, removalIndex, partial);
    }

    /**
     * Begin the async call to send the current readings to the server
     */
    private void startSave() {
        // getAndSet returns the previous value, so a second tap while a request runs does nothing.
        if (!busy.getAndSet(true)) {
            loadingMessageView.setText(R.string.wp_flowsheet_save_readings_dialog);
            updateView.setVisibility(View.VISIBLE);
            AccountUtils.hideKeyboard(requireActivity());
            // Building the XML also moves metadata entries out of enteredValues and drops fake
            // rows from readingsByRow, so it runs right before sending.
            String request = buildSaveXml();
            sendRequest(request);
        }
    }

    /**
     * Begin the async call to delete readings for the current date
     */
    private void startDelete() {
        if (!busy.getAndSet(true)) {
            loadingMessageView.setText(R.string.wp_flowsheet_delete_readings_dialog);
            updateView.setVisibility(View.VISIBLE);
            AccountUtils.hideKeyboard(requireActivity());
            // Set before sending so completeSave takes the local-removal path instead of
            // reloading.
            pendingDelete = true;
            String request = buildDeleteXml();
            sendRequest(request);
        }
    }

    /**
     * Send the given add readings request to the server
     *
     * @param request the XML request
     */
    private void sendRequest(String request) {
        // Dims the form while the request runs; showAddFailure restores full opacity.
        scrollView.setAlpha(0.25f);
        // Success and partial success both go to completeSave, which chooses delete or save
        // handling from pendingDelete.
        FlowsheetRequests.addReadings(request, new AddReadingsListener() {
            @Override
            public void onAddFailed(MyChartError error) {
                showAddFailure();
            }

            @Override
            public void onSaveSucceeded() {
                completeSave(false);
            }

            @Override
            public void onSavePartiallySucceeded() {
                completeSave(true);
            }
        });
    }

    /**
     * Remove (delete) readings from the total list that have been marked deleted
     *
     * @return an index that readings on the new page can be added before
     */
    private int removeDeletedReadings() {
        List<FlowsheetReading> totalList = FlowsheetDataCache.getReadings(flowsheet.getEpisodeId());

        if (totalList == null) return -1;
        int lower = 0;
        int upper = totalList.size();

        boolean isByDay = flowsheet.isByDay();

        // start is the last reading on selectedDate if there is one, otherwise the position where
        // readings for that date would go.
        int start = findInsertIndex(totalList, lower, upper, selectedDate, isByDay);

        // -1 comes only from an empty list here, since a null list returned above.
        if (start < 0) return -1;

        //No readings on this date to remove
        if (start == totalList.size() || !isSameDate(totalList.get(start).getInstantTaken(), selectedDate, isByDay)) {
            return start;
        }

        // Walks back over the date's block and removes it. Example: [day1, day3a, day3b, day5]
        // with day 3 selected gives start 2; day3b and day3a are removed, day1 stops the loop, and
        // 1 is returned, the slot where the reloaded day 3 readings go.
        while (start >= 0) {
            if (!isSameDate(totalList.get(start).getInstantTaken(), selectedDate, isByDay)) {
                return start + 1;
            }
            totalList.remove(start--);
        }
        // Reached when every reading from index 0 to start was on the date, so the reloaded
        // readings go at the front.
        return 0;
    }

    /**
     * Recursive binary search to find where in the list readings need to be inserted for this date
     *
     * @param readings         the list of readings
     * @param lower            the lower inclusive search index
     * @param upper            the upper exclusive search index
     * @param targetDate       the date to search an appropriate insertion index for
     * @param sameDayRequired  whether the date match needs to be to the day level
     * @return the index this page of readings can be inserted at
     */
    private int findInsertIndex(List<FlowsheetReading> readings, int lower, int upper, Date targetDate, boolean sameDayRequired) {
        // The search gives correct positions only when readings are ordered by instant taken,
        // earliest first. -1 for a null or empty list tells callers there is no position.
        if (readings == null || readings.isEmpty()) return -1;

        int mid = (lower + upper) / 2;
        // mid equals upper only when the range is empty (lower == upper), so the answer is the
        // range end.
        if (mid == upper) return upper;
        Date midDate = readings.get(mid).getInstantTaken();

        // If the target date matches the mid date, advance to the last reading with this date
        if (isSameDate(midDate, targetDate, sameDayRequired)) {
            // Returning the last match lets removeDeletedReadings walk backwards over every
            // reading of the date.
            while (mid + 1 < readings.size() && isSameDate(readings.get(mid + 1).getInstantTaken(), targetDate, sameDayRequired)) {
                mid += 1;
            }
            return mid;
        }

        // Base case: If the mid date is after the target date the new readings should be inserted
        //            at this index. Otherwise they should be inserted after it
        if (mid == lower) {
            // Example: readings on days 1, 3, 5 and target day 4 search (0,3) and then (2,3); day
            // 5 is after day 4, so 2 is returned. A target of day 6 gives 3, the list size.
            return midDate.after(targetDate) ? mid : mid + 1;
        }

        // Recursive case, decrease the search range
        return midDate.after(targetDate) ? findInsertIndex(readings, lower, mid, targetDate, sameDayRequired) : findInsertIndex(readings, mid + 1, upper, targetDate, sameDayRequired);
    }

    /**
     * Checks to see if the given dates have the same day / time based on provided type of check
     *
     * @param date1            a date
     * @param date2            another date
     * @param sameDayRequired  whether the date match needs to be to the day level
     * @return true if the dates match, false otherwise
     */
    private boolean isSameDate(Date date1, Date date2, boolean sameDayRequired) {
        // By-day flowsheets compare calendar days; others need the same date and time.
        return sameDayRequired ? DateUtil.isSameDayOfYear(date1, date2) : DateUtil.isSameDateTime(date1, date2);
    }

    /**
     * Shows the result of a save or delete and notifies the listener
     *
     * @param partial whether only part of the readings were saved; shown in a dialog instead of a toast
     * @param resId   the id of the message resource to show
     */
    private void showResult(boolean partial, int resId) {
        // true shows a dialog and reports onEditingFinished when it closes. false shows a toast
        // and reports onEditingSucceeded.
        if (partial) {
            // The listener is told from onDismiss, so the host hears about a partial result only
            // once the user closes the dialog.
            AlertDialogHelper.showAlertDialog(getContext(), 0, resId, 0,
                    new AlertDialogHelper.AlertDialogListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            listener.onEditingFinished();
                        }
                    });
        } else {
            Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
            listener.onEditingSucceeded();
        }
    }

    /**
     * Shared by failed saves, failed deletes and failed reloads after a save: it hides the
     * progress view, restores the form, releases busy so the user can try again, and tells the
     * host.
     */
    private void showAddFailure() {
        AlertDialogHelper.showAlert(getContext(), R.string.wp_flowsheet_addreadingfail);
        updateView.setVisibility(View.GONE);
        scrollView.setAlpha(1f);
        busy.set(false);
        listener.onEditingFailed();
    }

    /**
     * Returns the placeholder text for an empty reading
     *
     * @param reading the reading text to be shown
     * @return the reading text to be shown
     */
    private String valueOrDummy(String reading) {
        // Null, empty or whitespace-only text is shown as the placeholder string.
        if (StringUtils.isNullOrWhiteSpace(reading)) {
            return getString(R.string.wp_flowsheet_dummy_reading);
        }
        return reading;
    }

    /**
     * Set up all the views for the screen
     */
    private void setupViews() {
        // The date view reads selectedDate and isReadingsEmpty, and the row views read
        // readingsByRow, readingDates and enteredValues, so all of these must be set before this
        // runs.
        setupBanner();
        setupInstructions();
        setupDateView();
        buildRowViews();

        // The delete button appears only in edit mode, and setupDeleteButton shows it only when
        // readings already exist for the date.
        if (readOnly) {
            showNoneditableSnackbar();
        } else {
            setupDeleteButton();
        }
    }

    /**
     * Build the top section of the screen, with the special banner if needed
     */
    private void setupBanner() {
        // The banner stays hidden unless a custom header string is configured.
        String text = CustomStrings.getString(getContext(), CustomStrings.StringType.TRACK_MY_HEALTH_HEADER);
        if (!StringUtils.isNullOrWhiteSpace(text)) {
            bannerView.setText(text);
            bannerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show the flowsheet instructions if there are any
     */
    private void setupInstructions() {
        String instructions = flowsheet.getInstructions();
        if (!StringUtils.isNullOrWhiteSpace(instructions)) {
            instructionsView.setText(instructions);
            instructionsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Build a metadata reading and populate it with the metadata found in the provided
     * reading.
     *
     * @param baseReading         the reading to retrieve metadata from
     * @param metadataKey         the metadata type to retrieve from the reading
     * @param metadataRowId       the row to associate the metadata with
     * @param metadataDisplayType the type of metadata to build
     * @return a metadata reading
     */
    private FlowsheetReading createMetadataReading(FlowsheetReading baseReading, MetadataValues.StrictMetadataKey metadataKey,
                                                   String metadataRowId, GraphLegend.MetadataType metadataDisplayType) {
        // Returns null when the base reading has no value for the key, so mergeMetadataReadings
        // adds nothing for it. The new reading copies both times of the base reading, so it sits
        // on the same date and time.
        String metadataValue = (String) baseReading.getStrictMetadata().get(metadataKey);
        if (!TextUtil.isNullOrEmpty(metadataValue)) {
            FlowsheetReading flowsheetReading = new FlowsheetReading();
            flowsheetReading.setRowId(metadataRowId);
            flowsheetReading.setCustomList(FlowsheetFakeMetadataRow.getCustomListValue(getContext(), metadataValue, metadataDisplayType));
            flowsheetReading.setEditable(true);
            flowsheetReading.setValueType(FlowsheetRowValueType.CUSTOM_LIST);
            flowsheetReading.setInstantTaken(baseReading.getInstantTaken());
            flowsheetReading.setOriginalInstantTaken(baseReading.getOriginalInstantTaken());
            return flowsheetReading;
        } else {
            return null;
        }
    }

    /**
     * By-day flowsheets show a date only and never allow changing it here. Others show date and
     * time, and allow picking only for a new entry (no existing readings) that is not read-only.
     */
    private void setupDateView() {
        DateUtil.DateFormatType formatType;
        boolean onClickable;
        if (flowsheet.isByDay()) {
            formatType = DateUtil.DateFormatType.MEDIUM;
            onClickable = false;
        } else {
            formatType = DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME;
            onClickable = isReadingsEmpty();
        }
        dateView.setText(DateUtil.formatDateWithType(getContext(), selectedDate, formatType));

        dateRootView.setVisibility(View.VISIBLE);
        if (onClickable) {
            if (!readOnly) {
                dateRootView.setOnClickListener(this::showDatePicker);
            }
        } else {
            // Non-clickable dates get the disabled colour; a clickable date in read-only mode
            // keeps its normal colour but gets no listener.
            dateView.setTextColor(ColorUtil.getColorSafe(getContext(), R.color.wp_tmh_add_readings_date_disabled));
        }

        // Posting delays the focus request until the view has been laid out.
        dateRootView.post(this::focusDateRoot);
    }

    private void focusDateRoot() {
        dateRootView.requestFocus();
    }

    /**
     * Builds one cell per cached row, or a section title for group rows. The cached list is
     * reshaped first by insertMetadataRows and splitInsulinRow, and onStop restores it.
     */
    private void buildRowViews() {
        // Check whether any row has instructions
        for (FlowsheetRow row : flowsheet.getRows()) {
            if (!StringUtils.isNullOrWhiteSpace(row.getInstructions())) {
                hasInstructions = true;
                break;
            }
        }

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        ArrayList<FlowsheetRowWithReadings> rowsWithReadings = FlowsheetDataCache.getRowsWithReadings(flowsheet.getEpisodeId());
        // insertMetadataRows checks for an existing metadata row after each base row, so building
        // views again from the same list adds no duplicates.
        insertMetadataRows(getContext(), rowsWithReadings);
        splitInsulinRow(rowsWithReadings);
        for (FlowsheetRowWithReadings rowWithReadings : rowsWithReadings) {
            if (rowWithReadings instanceof DummyRowWithReadings) {
                addSectionHeader(rowWithReadings, inflater);
                continue;
            }

            View cell = inflater.inflate( R.layout.wp_tmh_add_reading_cell, rowsContainer, false);

            ImageView infoButton = cell.findViewById(R.id.wp_flowsheet_row_more_info);
            TextView nameView = cell.findViewById(R.id.wp_flowsheet_row_name);
            TextView timeView = cell.findViewById(R.id.wp_flowsheet_row_time);
            EditText readingView = cell.findViewById(R.id.wp_flowsheet_row_reading);
            TextView readingNoneditable = cell.findViewById(R.id.wp_flowsheet_row_reading_noneditable);
            TextView slash = cell.findViewById(R.id.wp_flowsheet_row_reading_slash);
            EditText secondaryValueView = cell.findViewById(R.id.wp_flowsheet_row_reading2);
            TextView readingNoneditableSecond = cell.findViewById(R.id.wp_flowsheet_row_reading2_noneditable);
            TextView unitsView = cell.findViewById(R.id.wp_flowsheet_row_reading_unit);

            // The cell is hidden from accessibility so its children are read one by one; the
            // delegates below set the traversal order name, info button, reading.
            cell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            slash.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            ViewCompat.setAccessibilityDelegate(infoButton, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                    info.setTraversalAfter(nameView);
                    super.onInitializeAccessibilityNodeInfo(host, info);
                }
            });

            ViewCompat.setAccessibilityDelegate(readingView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                    info.setTraversalAfter(infoButton);
                    super.onInitializeAccessibilityNodeInfo(host, info);
                }
            });

            setupInfoButton(rowWithReadings, infoButton);

            nameView.setText(rowWithReadings.getName());
            setupTimeView(rowWithReadings, timeView);

            // Null when the row has no existing reading for the selected date.
            FlowsheetReading reading = readingsByRow.get(rowWithReadings.getRowId());

            // Custom list rows open a selection dialog instead of an input
            if (rowWithReadings.isCustomList()) {
                // Custom list rows reuse the slash view to show the chosen option text and the
                // units view as the empty placeholder.
                bindReadingRow(rowWithReadings, reading, cell, unitsView, slash, timeView);
            } else {
                setRowSubtitle(rowWithReadings, unitsView);
                bindEditableRow(rowWithReadings, reading, cell,
                        nameView, timeView,
                        readingView, readingNoneditable, slash, secondaryValueView, readingNoneditableSecond,
                        unitsView);
            }

            rowsContainer.addView(cell);
        }
    }

    private void insertMetadataRows(Context context, List<FlowsheetRowWithReadings> rowsWithReadings) {
        // Iterates backwards so additions to the list (rowsWithReadings) don't affect the indices
        // Metadata rows should be *after* the actual flowsheet rows so indices don't need to be preserved between the loops
        List<Integer> varyingRowIndices = new ArrayList<>();
        for (int ii = rowsWithReadings.size() - 1; ii >= 0; ii--) {
            FlowsheetRowWithReadings rowWithReadings = rowsWithReadings.get(ii);

            // Add metadata rows for glucose readings (32012) and VO2 max tests (32069)
            int displayType = rowWithReadings.getTypeCode();
            // Glucose rows get a metadata row only when the flowsheet is not by day; VO2 max rows
            // always get one. The check on the next element skips rows that already have their
            // metadata row.
            if ((displayType == 32012 && !flowsheet.isByDay()) ||
                    displayType == 32069) {
                if (rowsWithReadings.size() <= ii + 1 || !(rowsWithReadings.get(ii + 1) instanceof FlowsheetFakeMetadataRowWithReadings)) {
                    varyingRowIndices.add(ii);
                }
            }
        }

        // Example: rows [glucose at 0, weight, VO2 max at 2] give indices [2, 0]; inserting after
        // 2 and then after 0 yields [glucose, meta, weight, VO2 max, meta].
        for (int index : varyingRowIndices) {
            FlowsheetRowWithReadings rowWithReading = rowsWithReadings.get(index);
            FlowsheetRow row = rowWithReading.getRow();

            FlowsheetFakeMetadataRowWithReadings metadataRow = null;
            int type = row.getTypeCode();
            if (type == 32012) {
                metadataRow = createMetadataRow(context, row, GraphLegend.MetadataType.BLOOD_GLUCOSE);
            } else if (type == 32069) {
                metadataRow = createMetadataRow(context, row, GraphLegend.MetadataType.VO2_MAX);
            }

            if (metadataRow != null) {
                rowsWithReadings.add(index + 1, metadataRow);
            }
        }
    }

    /**
     * Wraps a fake row built on baseRow so it can sit in the same list as real rows.
     */
    private FlowsheetFakeMetadataRowWithReadings createMetadataRow(Context context, FlowsheetRow baseRow, GraphLegend.MetadataType metadataRowType) {
        FlowsheetFakeMetadataRow fakeRow = new FlowsheetFakeMetadataRow(context, metadataRowType, baseRow);
        return new FlowsheetFakeMetadataRowWithReadings(fakeRow);
    }

    /**
     * Group header rows (DummyRowWithReadings) become a themed section title with no input cell.
     */
    private void addSectionHeader(FlowsheetRowWithReadings rowWithReading, LayoutInflater inflater) {
        TextView sectionTitle = (TextView) inflater.inflate(R.layout.wp_section_header_view_holder, rowsContainer, false);
        String title = ((DummyRowWithReadings) rowWithReading).getTitle();
        sectionTitle.setText(title);
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            sectionTitle.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
        rowsContainer.addView(sectionTitle);
    }

    /**
     * Joins the primary and, for two-row entries, secondary instructions with a space; when either
     * is blank the other is used alone.
     */
    private void setupInfoButton(FlowsheetRowWithReadings rowWithReading, ImageView infoButton) {
        String rowInstructions = rowWithReading.getInstructions();
        String secondaryRowInstructions = rowWithReading instanceof FlowsheetTwoRowsWithReadings ?
                ((FlowsheetTwoRowsWithReadings) rowWithReading).getSecondaryInstructions() : "";
        String instructions;
        if (StringUtils.isNullOrWhiteSpace(rowInstructions)) {
            instructions = secondaryRowInstructions;
        } else if (StringUtils.isNullOrWhiteSpace(secondaryRowInstructions)) {
            instructions = rowInstructions;
        } else {
            instructions = rowInstructions + " " + secondaryRowInstructions;
        }

        // No instructions? Hide the info button
        if (StringUtils.isNullOrWhiteSpace(instructions)) {
            // INVISIBLE keeps the button's space so this cell lines up with cells that show one;
            // GONE is used only when no row has instructions.
            infoButton.setVisibility(hasInstructions ? View.INVISIBLE : View.GONE);
        } else {
            UiUtil.tintDrawable(getContext(), infoButton.getDrawable());
            final String finalInstructions = instructions;
            // The instructions text is fixed when the cell is built.
            infoButton.setOnClickListener(v -> showInfoDialog(finalInstructions, v));
        }
    }

    /**
     * Only by-day flowsheets show a per-row time, since there each row's reading carries its own
     * time within the day.
     */
    private void setupTimeView(FlowsheetRowWithReadings rowWithReading, TextView timeView) {
        if (flowsheet.isByDay()) {
            Date instantTaken = readingDates.get(rowWithReading.getRowId());
            if (instantTaken != null) {
                String time = DateUtil.formatDateWithType(getContext(), instantTaken, DateUtil.DateFormatType.TIME);
                timeView.setText(time);
                timeView.setVisibility(View.VISIBLE);
            }
            if (!readOnly) {
                // Clicking the time reopens the picker, so a time can be changed after it is set.
                timeView.setOnClickListener(v -> showTimePickerForRow(timeView, rowWithReading, v));
            }
        }
    }

    private void showTimePickerForRow(TextView timeView, FlowsheetRowWithReadings rowWithReading, View clickedView) {
        // onTimeSet reads these fields to know which row and view the picked time belongs to.
        this.pendingTimeView = timeView;
        this.pendingReadings = rowWithReading;
        Date instantTaken = readingDates.get(rowWithReading.getRowId());
        if (instantTaken == null) {
            // With no time stored yet, FlowsheetUtils.getDateForKey supplies the picker's preset
            // time.
            instantTaken = FlowsheetUtils.getDateForKey(flowsheet, rowWithReading.getRowId());
        }
        showTimePicker(selectedDate, instantTaken, rowWithReading.getName(), getString(R.string.wp_flowsheet_select_time_message));
    }

    /**
     * Sets up a custom list row. The readingView parameter receives the slash view from
     * buildRowViews, and unitsView serves as the placeholder.
     */
    private void bindReadingRow(FlowsheetRowWithReadings rowWithReading, FlowsheetReading reading, View cell, TextView unitsView, TextView readingView, TextView timeView) {
        //A reading view is required if the user has an editable reading for the row
        if (reading == null) {
            unitsView.setVisibility(View.VISIBLE);
            if (readOnly) {
                unitsView.setText(R.string.wp_flowsheet_empty_reading_nontappable);
            }
        } else {
            // formatValue(true, ...) gives the display text, unlike the stored form kept in
            // enteredValues.
            String value = reading.formatValue(true, rowWithReading.getDecimals());
            readingView.setText(value);
            readingView.setVisibility(View.VISIBLE);
        }

        if (!readOnly) {
            // Registered only when editable, so refreshReadingViews never touches read-only rows.
            inputViews.put(rowWithReading.getRowId(), readingView);
            placeholderViews.put(rowWithReading.getRowId(), unitsView);
            cell.setOnClickListener(v -> setupInputsForMetadata(rowWithReading, timeView, readingView, unitsView, v));
        }
    }

    private void setupInputsForMetadata(FlowsheetRowWithReadings rowWithReading, TextView timeView, TextView readingView, TextView unitsView, View v) {
        // A by-day row with no time yet gets the time picker first; the views and row are parked
        // in fields, and customListPending makes onTimeSet open the list dialog afterwards.
        if (flowsheet.isByDay() && !readingDates.containsKey(rowWithReading.getRowId())) {
            pendingTimeView = timeView;
            customListValueView = readingView;
            customListEmptyView = unitsView;
            pendingReadings = rowWithReading;
            customListPending = true;
            showTimePicker(selectedDate, FlowsheetUtils.getDateForKey(flowsheet, rowWithReading.getRowId()), rowWithReading.getName(), getString(R.string.wp_flowsheet_select_time_message));
        } else {
            showCustomListDialog(readingView, unitsView, rowWithReading.getRow());
        }
    }

    /**
     * Sets up a numeric or text row, or a blood pressure pair, in read-only or editable form, and
     * installs the accessibility descriptions read from the current input text.
     */
    private void bindEditableRow(FlowsheetRowWithReadings rowWithReading, FlowsheetReading reading, View cell,
                                 TextView nameView, TextView timeView,
                                 EditText readingView, TextView readingNoneditable, TextView slash, EditText secondaryValueView,
                                 TextView readingNoneditableSecond, TextView unitsView) {
        FlowsheetRow row = rowWithReading.getRow();

        // Does this row have some sort of reading to show (it may be empty)
        boolean hasReading = reading != null
                || rowWithReading instanceof FlowsheetTwoRowsWithReadings
                && readingsByRow.get(((FlowsheetTwoRowsWithReadings) rowWithReading).getSecondaryRowId()) != null;

        // If display-only and empty then display the dummy text and that's all we can do
        if ((readOnly && !hasReading)) {
            // hasReading binds as reading != null || (pair && secondary reading != null), so a
            // pair counts as having a reading if either half does. A read-only row without one
            // shows only this non-tappable placeholder.
            unitsView.setText(R.string.wp_flowsheet_empty_reading_nontappable);
            unitsView.setVisibility(View.VISIBLE);
        } else {
            if (readOnly) {
                readingNoneditable.setVisibility(View.VISIBLE);
            } else {
                readingView.setVisibility(View.VISIBLE);
                // Registering the input lets refreshReadingViews rewrite it when another date's
                // readings are loaded.
                inputViews.put(rowWithReading.getRowId(), readingView);
                setupReadingInput(nameView, timeView, readingView, rowWithReading, row);
                // Tapping anywhere on the cell focuses the input, which runs
                // onReadingFocusChanged.
                cell.setOnClickListener(v -> focusEditText(readingView, v));
            }

            if (reading != null) {
                String value = enteredValues.get(rowWithReading.getRowId());
                // enteredValues holds the stored form; numeric values are reformatted to the row's
                // decimals for display and coloured by the reading's abnormal flag. Values that
                // don't parse are shown as stored.
                Double doubleValue = FlowsheetUtils.parseDoubleOrNull(value);
                if (rowWithReading.isNumeric() && doubleValue != null) {
                    if (readOnly) {
                        readingNoneditable.setTextColor(FlowsheetUtils.getValueColor(getContext(),reading.isAbnormal()));
                    } else
                        readingView.setTextColor(FlowsheetUtils.getValueColor(getContext(), reading.isAbnormal()));

                    value = NumberUtil.formatForDisplay(doubleValue, rowWithReading.getDecimals());
                }
                if (readOnly) {
                    readingNoneditable.setText(valueOrDummy(value));
                } else {
                    readingView.setText(valueOrDummy(value));
                }
            }

            if (!readOnly) {
                if (rowWithReading.isNumeric()) {
                    AccountUtils.setNumericInput(readingView);
                    // Systolic and diastolic inputs are held to their minimum width; text rows may
                    // grow to any width.
                    if (rowWithReading.isSystolic() || rowWithReading.isDiastolic()) {
                        readingView.setMaxWidth(readingView.getMinWidth());
                    }
                } else {
                    readingView.setMaxWidth(Integer.MAX_VALUE);
                    readingView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }
            }

            // Handle blood pressure secondary value
            if (rowWithReading instanceof FlowsheetTwoRowsWithReadings) {
                // The secondary row of a pair gets its own input, registered under the secondary
                // row id, with the same filters and focus handling.
                FlowsheetTwoRowsWithReadings twoRows = (FlowsheetTwoRowsWithReadings) rowWithReading;

                if (readOnly) {
                    readingNoneditableSecond.setVisibility(View.VISIBLE);
                } else {
                    setupReadingInput(nameView, timeView, secondaryValueView, rowWithReading, twoRows.getSecondaryRow());
                    secondaryValueView.setVisibility(View.VISIBLE);
                    inputViews.put(twoRows.getSecondaryRowId(), secondaryValueView);

                    // Configure the input views to chain the down arrow
                    readingView.setNextFocusDownId(secondaryValueView.getId());
                }
                // The slash between the two values shows in both modes.
                slash.setVisibility(View.VISIBLE);

                FlowsheetReading reading2 = readingsByRow.get(twoRows.getSecondaryRowId());
                if (reading2 != null) {
                    String value = enteredValues.get(twoRows.getSecondaryRowId());

                    Double doubleValue = FlowsheetUtils.parseDoubleOrNull(value);
                    if (twoRows.isSecondaryNumeric() && doubleValue != null) {
                        if (readOnly) {
                            readingNoneditableSecond.setTextColor(FlowsheetUtils.getValueColor(getContext(), reading2.isAbnormal()));
                        } else
                            secondaryValueView.setTextColor(FlowsheetUtils.getValueColor(getContext(), reading2.isAbnormal()));

                        value = NumberUtil.formatForDisplay(doubleValue, twoRows.getSecondaryDecimals());
                    }
                    if (readOnly) {
                        readingNoneditableSecond.setText(valueOrDummy(value));
                    } else {
                        secondaryValueView.setText(valueOrDummy(value));
                    }
                }
                if (!readOnly) {
                    if (twoRows.isSecondaryNumeric()) {
                        AccountUtils.setNumericInput(secondaryValueView);
                        if (twoRows.isSecondarySystolic() || twoRows.isSecondaryDiastolic()) {
                            secondaryValueView.setMaxWidth(secondaryValueView.getMinWidth());
                        }
                    } else {
                        secondaryValueView.setMaxWidth(Integer.MAX_VALUE);
                        secondaryValueView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    }
                }
            }
        }

        // Describe the row and its readings for accessibility
        ViewCompat.setAccessibilityDelegate(nameView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // For a blood pressure pair the name view announces both values, each replaced by
                // a no-value phrase when its input is empty.
                if (rowWithReading instanceof FlowsheetTwoRowsWithReadings) {
                    String sys, dias;
                    if (TextUtil.isNullOrEmpty(readingView.getText().toString())) {
                        sys = getString(R.string.wp_trackmyhealth_acc_no_reading_value,
                                getString(R.string.wp_trackmyhealth_acc_systolic_text));
                    } else {
                        sys = getString(R.string.wp_trackmyhealth_acc_reading_value,
                                getString(R.string.wp_trackmyhealth_acc_systolic_text),
                                readingView.getText().toString(), rowWithReading.getUnits());
                    }
                    if (TextUtil.isNullOrEmpty(secondaryValueView.getText().toString())) {
                        dias = getString(R.string.wp_trackmyhealth_acc_no_reading_value,
                                getString(R.string.wp_trackmyhealth_acc_diastolic_text));
                    } else {
                        dias = getString(R.string.wp_trackmyhealth_acc_reading_value,
                                getString(R.string.wp_trackmyhealth_acc_diastolic_text),
                                secondaryValueView.getText().toString(), rowWithReading.getUnits());
                    }
                    info.setContentDescription(getString(R.string.wp_trackmyhealth_acc_bp_readings_label,
                            nameView.getText().toString(), sys, dias));
                } else {
                    if (TextUtil.isNullOrEmpty(readingView.getText().toString())) {
                        info.setText(getString(R.string.wp_trackmyhealth_acc_no_reading_value,
                                rowWithReading.getName()));
                    } else {
                        info.setText(getString(R.string.wp_trackmyhealth_acc_reading_value,
                                rowWithReading.getName(),
                                readingView.getText().toString(), rowWithReading.getUnits()));
                    }
                }
            }
        });

        // Describe the first reading for accessibility
        ViewCompat.setAccessibilityDelegate(readingView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // The first input of a pair is announced as the systolic value; single rows
                // announce the row name with their value and units.
                if (rowWithReading instanceof FlowsheetTwoRowsWithReadings) {
                    String sys;
                    if (TextUtil.isNullOrEmpty(readingView.getText().toString())) {
                        sys = getString(R.string.wp_trackmyhealth_acc_no_reading_value,
                                getString(R.string.wp_trackmyhealth_acc_systolic_text));
                    } else {
                        sys = getString(R.string.wp_trackmyhealth_acc_reading_value,
                                getString(R.string.wp_trackmyhealth_acc_systolic_text),
                                readingView.getText().toString(), rowWithReading.getUnits());
                    }
                    info.setText(sys);
                } else {
                    if (TextUtil.isNullOrEmpty(readingView.getText().toString())) {
                        info.setText(getString(R.string.wp_trackmyhealth_acc_no_reading_value,
                                rowWithReading.getName()));
                    } else {
                        info.setText(getString(R.string.wp_trackmyhealth_acc_reading_value,
                                rowWithReading.getName(),
                                readingView.getText().toString(), rowWithReading.getUnits()));
                    }
                }
            }
        });

        // Describe the second reading for accessibility
        if (rowWithReading instanceof FlowsheetTwoRowsWithReadings) {
            // The primary row's units are used for the diastolic value as well.
            ViewCompat.setAccessibilityDelegate(secondaryValueView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    String dias;
                    if (TextUtil.isNullOrEmpty(secondaryValueView.getText().toString())) {
                        dias = getString(R.string.wp_trackmyhealth_acc_no_reading_value,
                                getString(R.string.wp_trackmyhealth_acc_diastolic_text));
                    } else {
                        dias = getString(R.string.wp_trackmyhealth_acc_reading_value,
                                getString(R.string.wp_trackmyhealth_acc_diastolic_text),
                                secondaryValueView.getText().toString(), rowWithReading.getUnits());
                    }
                    info.setText(dias);
                }
            });
        }
    }

    /**
     * Falls back to the secondary row's units when the primary row of a pair has none.
     */
    private void setRowSubtitle(FlowsheetRowWithReadings rowWithReading, TextView unitsView) {
        String units = rowWithReading.getUnits();
        if (StringUtils.isNullOrWhiteSpace(units) && rowWithReading instanceof FlowsheetTwoRowsWithReadings) {
            units = ((FlowsheetTwoRowsWithReadings) rowWithReading).getSecondaryUnits();
        }
        if (!StringUtils.isNullOrWhiteSpace(units)) {
            unitsView.setText(units);
            unitsView.setVisibility(View.VISIBLE);
        }
    }

    private void setupReadingInput(TextView nameView, TextView timeView, EditText readingView, FlowsheetRowWithReadings rowWithReading, FlowsheetRow row) {
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new CharacterSetInputFilter(getContext());
        // Inputs accept only the characters CharacterSetInputFilter allows, and at most 30
        // characters.
        filters[1] = new InputFilter.LengthFilter(30);

        readingView.setFilters(filters);

        readingView.setOnFocusChangeListener((view, hasFocus) -> onReadingFocusChanged(row, readingView, nameView, timeView, rowWithReading, view, hasFocus));
    }

    /**
     * On focus loss it stores or clears the typed value and validates numbers; on focus gain it
     * resets the colour and, for a by-day row without a time, asks for one first.
     */
    private void onReadingFocusChanged(FlowsheetRow row, EditText readingView, TextView nameView, TextView timeView, FlowsheetRowWithReadings rowWithReading, View view, boolean hasFocus) {
        if (!hasFocus) { //Check type match up and finish save for that row
            String currentText = ((EditText) view).getText().toString().trim();
            // Clearing an input removes its value; changesPending is set only if a value was
            // there, so blurring an already empty field is not a change.
            if (TextUtil.isNullOrEmpty(currentText)) {
                if (enteredValues.containsKey(row.getId())) {
                    enteredValues.remove(row.getId());
                    changesPending = true;
                }
            } else {
                if (row.isNumeric()) {
                    try {
                        // The number is parsed in the user's locale, reformatted to the row's
                        // decimals and written back, then parsed again from that text, so the
                        // value checked and stored is exactly what the field shows.
                        double doubleValue = FormatterUtil.parseLocalizedDouble(currentText);
                        String doublePresentation = NumberUtil.formatForDisplay(doubleValue, row.getDecimals());
                        ((EditText) view).setText(doublePresentation);
                        doubleValue = FormatterUtil.parseLocalizedDouble(doublePresentation);

                        //Validate the double
                        String errorMessage = validateValue(Double.toString(doubleValue), row.isNumeric(), row.hasMaxValue(), row.getMaxValue(), row.hasMinValue(), row.getMinValue(), row.getName(), row.getDecimals());
                        // Double.toString gives locale-independent text, which validateValue
                        // parses with Double.parseDouble.
                        if (errorMessage == null) {
                            // The stored form comes from NumberUtil.formatPlain, and the text
                            // colour follows FlowsheetUtils.isOutOfRange for the row.
                            enteredValues.put(row.getId(), NumberUtil.formatPlain(doubleValue, row.getDecimals()));
                            readingView.setTextColor(FlowsheetUtils.getValueColor(getContext(), FlowsheetUtils.isOutOfRange(doubleValue, row)));
                            valid = true;
                        } else {
                            // Invalid values stay out of enteredValues and block save until
                            // corrected; the refocus is posted so it runs after the current focus
                            // change finishes.
                            valid = false;
                            AlertDialogHelper.showAlert(getContext(), getString(R.string.wp_flowsheet_unexpected_value_alert_title), errorMessage);
                            readingView.post(() -> focusAndSelect(readingView));
                        }
                    } catch (ParseException e) {
                        // Text that can't be parsed in the current locale is handled like a
                        // rejected value: valid turns false and the input is refocused.
                        Log.w(PARSE_ERROR_MSG, "Double: " + currentText + " Locale: " + LocaleUtil.getAndroidFormatterLocale());
                        valid = false;
                        AlertDialogHelper.showAlert(getContext(), getString(R.string.wp_flowsheet_unexpected_value_alert_title), getString(R.string.wp_flowsheet_valuenotnumeric, currentText, row.getName()));
                        readingView.post(() -> focusAndSelect(readingView));
                    }
                } else {
                    // Text rows are stored as typed, trimmed.
                    enteredValues.put(row.getId(), currentText);
                    valid = true;
                }
                // Any non-empty blur counts as a change, whether or not the value differs or
                // passed validation.
                changesPending = true;
            }
        } else {
            // While an earlier input is invalid, focusing this one does nothing further.
            if (valid) {
                readingView.setTextColor(FlowsheetUtils.getNormalColor(getContext()));
                readingView.post(() -> moveCursorToEnd(readingView));
                // Remembered so onPickerClosed can move focus back to the row name and clear this
                // input if the time picker is cancelled.
                focusReturnView = nameView;
                pendingEditText = view;
                // On by-day flowsheets a value needs a time, so focusing a row with no stored time
                // opens the time picker.
                if( flowsheet.isByDay() && !readingDates.containsKey(row.getId())) {
                    pendingTimeView = timeView;
                    pendingReadings = rowWithReading;
                    Date instantTaken = readingDates.get(rowWithReading.getRowId());
                    if (instantTaken == null) {
                        instantTaken = FlowsheetUtils.getDateForKey(flowsheet, rowWithReading.getRowId());
                    }
                    showTimePicker(selectedDate, instantTaken, rowWithReading.getName(), getString(R.string.wp_flowsheet_select_time_message));
                }
            }
        }
    }

    /**
     * Puts focus back and the cursor at the end after a rejected value.
     */
    private static void focusAndSelect(EditText ed) {
        ed.requestFocus();
        ed.setSelection(ed.getText().length());
    }

    private static void moveCursorToEnd(EditText ed) {
        ed.setSelection(ed.getText().length());
    }

    private void focusEditText(EditText ed, View view) {
        ed.requestFocus();
        // By-day flowsheets don't show the keyboard here because focusing may open the time
        // picker; onTimeSet brings the keyboard up after a time is picked.
        if(!flowsheet.isByDay()) {
            ed.postDelayed(() -> showKeyboardFor(ed), LOADING_DELAY_MILLIS);
        }
    }

    /**
     * Focus is requested again because the delayed call may run after focus has moved.
     */
    private void showKeyboardFor(EditText ed) {
        ed.requestFocus();
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(ed, InputMethodManager.SHOW_IMPLICIT);
    }

    private void showInfoDialog(String instructions, View v) {
        AlertDialogHelper.showAlert(getContext(), instructions);
    }

    /**
     * Shows a dialog allowing the date to be picked
     *
     * @param v an anchor view
     */
    private void showDatePicker(View v) {
        // Sets the process-wide default locale to the formatter locale for the picker;
        // onPickerClosed or restoreLocale later sets savedLocale back.
        Locale.setDefault(LocaleUtil.getAndroidFormatterLocale());
        final DatePickerFragment dlg;
        if (selectedDate == null) {
            // -1 for year, month and day leaves the picker without a preset date; only past dates
            // can be chosen in either case.
            dlg = new DatePickerFragment(-1, -1, -1, DatePickerFragment.AllowedDateType.Past, null);
        } else {
            Calendar cal = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
            cal.setTime(selectedDate);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            dlg = new DatePickerFragment(year, month, day, DatePickerFragment.AllowedDateType.Past, null);
        }
        dlg.setTitle(flowsheet.getName());
        dlg.setMessage(getString(R.string.wp_flowsheet_select_date_message));
        dlg.setAcceptButton(getString(R.string.wp_flowsheet_select_date_for_add_readings));
        dlg.setRejectButton(getString(R.string.wp_flowsheet_cancel_date_for_add_readings));
        dlg.show(getChildFragmentManager(), TAG_DATE_PICKER);
    }

    private void showCustomListDialog(TextView readingView, TextView emptyView, FlowsheetRow row) {
        Activity activity = requireActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.wp_tmh_custom_list_dialog, null);

        // The only button clears the selection; choosing an option closes the dialog from
        // onCustomListItemSelected.
        builder.setTitle(row.getName())
                .setPositiveButton(R.string.wp_flowsheet_clear_custom_list, (dialog, which) -> {
                    clearCustomListSelection(row, readingView, emptyView, dialog, which);
                });

        customListDialog = builder.create();

        String instructions = row.getInstructions();
        if (!StringUtils.isNullOrWhiteSpace(instructions)) {
            TextView instructionsView = dialogView.findViewById(R.id.wp_Flowsheet_CustomListInstructions);
            instructionsView.setText(instructions);
        }

        CustomListAdapter customListAdapter = new CustomListAdapter(getContext(), row.getCustomLists());
        ListView lv = dialogView.findViewById(R.id.wp_Flowsheet_CustomListOptions);
        lv.setAdapter(customListAdapter);
        // Pre-checks the stored option, if any.
        Integer selected = customListSelections.get(row.getId());
        if (selected != null) {
            lv.setItemChecked(selected, true);
        }
        // selected is the index at opening time, so tapping the already chosen option just closes
        // the dialog.
        lv.setOnItemClickListener((parent, view, position, id) -> onCustomListItemSelected(selected, row, readingView, emptyView, parent, view, position, id));

        customListDialog.setView(dialogView);
        customListDialog.setOwnerActivity(activity);
        customListDialog.show();
    }

    /**
     * Removes the row's value and shows the placeholder; the server sees the change only when the
     * user saves.
     */
    private void clearCustomListSelection(FlowsheetRow row, TextView readingView, TextView emptyView, DialogInterface dialog, int which) {
        customListSelections.remove(row.getId());
        enteredValues.remove(row.getId());
        readingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Asks whether the readings at the given date and time should be edited
     */
    private void showTimePickerDialog(Date date) {
        String dialogTitle = getString(R.string.wp_flowsheet_editable_readings_pick_date_time_title);
        String formattedSelectedDate = DateUtil.formatDateWithType(getContext(), date, DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME);
        String dialogMessage = getString(R.string.wp_flowsheet_editable_readings_pick_date_time_message, formattedSelectedDate);
        String positiveActionText = getString(R.string.wp_flowsheet_editable_readings_pick_date_time_positive);
        String negativeActionText = getString(R.string.wp_flowsheet_editable_readings_pick_date_time_negative);

        // The negative button leads to picking a different time, and the positive one edits the
        // readings already at date.
        AlertDialogHelper.showAlertDialog(getContext(), dialogTitle, dialogMessage, positiveActionText, negativeActionText, new AlertDialogHelper.DialogActionListener() {
            boolean accepted = false;

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                // accepted keeps onDismiss from leaving the screen while the time picker replaces
                // this dialog.
                accepted = true;
                showTimePicker(date, date, flowsheet.getName(), getString(R.string.wp_flowsheet_select_time_message));
            }

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // Loads the readings at that date and time into the maps and into the views
                // already built.
                selectedDate = date;
                dateView.setText(DateUtil.formatDateWithType(getContext(), selectedDate, DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME));
                // Clearing first keeps readings of a previous date from mixing in.
                readingsByRow.clear();
                readingsByRow.putAll(FlowsheetUtils.getReadingMapForDate(flowsheet, selectedDate));
                mergeMetadataReadings(readingsByRow);
                loadReadingValues();
                refreshReadingViews();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing without either choice while no date has ever been chosen leaves the
                // screen through the host activity's back handling.
                if(selectedDate == null && !accepted) {
                    if(getActivity() instanceof MyChartActivity) {
                        ((MyChartActivity) getActivity()).backPressedCallback.handleOnBackPressed();
                    }
                }
            }
        });
    }

    /**
     * Show a dialog to pick the time readings were taken
     *
     * @param pickDate the date to choose the time for
     * @param defaultValue optional date to use to set the time picker default value
     * @param title the title for the time picker
     * @param message the message appearing under the time picker
     */
    private void showTimePicker(Date pickDate, Date defaultValue, String title, String message) {

        // The default locale stays changed until onPickerClosed or restoreLocale sets savedLocale
        // back.
        Locale.setDefault(LocaleUtil.getAndroidFormatterLocale());

        // For today the picker is limited to AllowedTimeType.Past; any other day uses All.
        TimePickerFragment.AllowedTimeType timeType = DateUtil.isTodayDefaultZone(pickDate) ?
                TimePickerFragment.AllowedTimeType.Past : TimePickerFragment.AllowedTimeType.All;

        // -1 leaves the picker without a preset time when defaultValue is null.
        int defaultHour = -1;
        int defaultMinute = -1;

        if (defaultValue != null) {
            Calendar calendar = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
            calendar.setTime(defaultValue);
            defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
            defaultMinute = calendar.get(Calendar.MINUTE);
        }

        final TimePickerFragment dlg = TimePickerFragment.newInstance(defaultHour, defaultMinute, timeType, null);
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setAcceptButton(getString(R.string.wp_flowsheet_select_date_for_add_readings));
        dlg.setRejectButton(getString(R.string.wp_flowsheet_cancel_date_for_add_readings));
        dlg.show(getChildFragmentManager(), TAG_TIME_PICKER);
    }

    /**
     * @return true if the loading retries are greater than the max retries allowed, false otherwise
     */
    private boolean hasExceededRetries() {
        // Post-increment: returns false for counts 0 to 4 and true on the sixth call, so
        // loadReadings fetches at most five pages per load.
        return (retryCount++ >= 5);
    }

    /**
     * Checks whether any values that need to be validated are invalid
     *
     * @param value a string to be validated
     * @param isNumeric whether the value is a number
     * @param hasMax whether the row has a maximum value that value can't exceed
     * @param max the maximum allowed for this row
     * @param hasMin whether the row has a minimum value that value can't go under
     * @param min the minimum allowed for this row
     * @param rowName the name of the row with this value
     * @return an error message for an invalid value or null for valid values
     */
    public String validateValue(String value, boolean isNumeric, boolean hasMax, double max, boolean hasMin, double min, String rowName, int decimals) {
        // Non-numeric rows are never rejected here.
        if (isNumeric) {
            if (!FlowsheetUtils.isNumeric(value)) {
                return getString(R.string.wp_flowsheet_valuenotnumeric, value, rowName);
            }

            // Once FlowsheetUtils.isNumeric accepts the text it is parsed with Double.parseDouble,
            // which expects '.' as the decimal point.
            double num = Double.parseDouble(value);
            // With both limits the message gives the whole range. Example: min 40, max 300 and
            // value 320 give the out-of-range message naming 40 and 300; with only a max of 300,
            // the above-maximum message is used instead.
            if (hasMax && hasMin) {
                if (num > max || num < min) {
                    return getString(R.string.wp_flowsheet_valueoutofrange, NumberUtil.formatForDisplay(num, decimals), rowName, NumberUtil.formatForDisplay(min, decimals), NumberUtil.formatForDisplay(max, decimals));
                }
            } else if (hasMax && num > max) {
                return getString(R.string.wp_flowsheet_valueabovemaximum, NumberUtil.formatForDisplay(num, decimals), rowName, NumberUtil.formatForDisplay(max, decimals));
            } else if (hasMin && num < min) {
                return getString(R.string.wp_flowsheet_valuebelowminimum, NumberUtil.formatForDisplay(num, decimals), rowName, NumberUtil.formatForDisplay(min, decimals));
            }
        }

        return null;
    }

    /**
     * Setup the delete button if there are existing readings for the current date.
     */
    private void setupDeleteButton() {
        if (!isReadingsEmpty()) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(this::onDeleteClick);
        }
    }

    /**
     * Build an XML request to send for deleting readings
     *
     * @return the XML request
     */
    private String buildDeleteXml() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("<AddReadingsRequest xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
        strBuilder.append("<EpisodeID>");
        strBuilder.append(flowsheet.getEpisodeId());
        strBuilder.append("</EpisodeID>");
        strBuilder.append("<Readings>");

        // Fake metadata readings are dropped so they aren't sent as rows; this changes
        // readingsByRow itself.
        removeFakeMetadata(readingsByRow);

        for (Map.Entry<String, FlowsheetReading> entry : readingsByRow.entrySet()) {
            String key = entry.getKey();
            FlowsheetReading reading = entry.getValue();

            FlowsheetRow row = rowsById.get(key);
            if (row == null) break;

            // Each existing reading is sent with a nil value, its current and original times,
            // IsEdited true and its line.
            strBuilder.append("<NewFlowsheetReading>");

            strBuilder.append("<RowID>");
            strBuilder.append(key);
            strBuilder.append("</RowID>");

            //Set the empty nil elements
            if (row.isString()) {
                strBuilder.append("<StringValue i:nil=\"true\"></StringValue>");
            }

            if (row.isNumeric()) {
                strBuilder.append("<NumericValue i:nil=\"true\"></NumericValue>");
            }

            if (row.isCustomList()) {
                strBuilder.append("<CustomListValue>");
                strBuilder.append("<Value xmlns=\"http://schemas.datacontract.org/2004/07/Epic.MyChart.Mobile.DataContracts.Flowsheets2014\"  i:nil=\"true\"></Value>");
                strBuilder.append("</CustomListValue>");
            }

            //Append the time metadata info
            String instantTaken = DateUtil.formatDateWithType(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.SERVER);
            strBuilder.append("<InstantTaken>");
            strBuilder.append(instantTaken);
            strBuilder.append("</InstantTaken>");

            String originalInstantTaken = DateUtil.formatDateWithType(getContext(), reading.getOriginalInstantTaken(), DateUtil.DateFormatType.SERVER);
            strBuilder.append("<OriginalInstantTaken>");
            strBuilder.append(originalInstantTaken);
            strBuilder.append("</OriginalInstantTaken>");

            strBuilder.append("<IsEdited>true</IsEdited>");

            //Append the line value
            strBuilder.append("<Line>");
            strBuilder.append(reading.getLine());
            strBuilder.append("</Line>");

            //Append the ending tag
            strBuilder.append("</NewFlowsheetReading>");
        }
        strBuilder.append("</Readings>");
        strBuilder.append("</AddReadingsRequest>");

        return strBuilder.toString();
    }

    /**
     * Build an XML request to send for saving readings
     *
     * @return the XML request
     */
    private String buildSaveXml() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("<AddReadingsRequest xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
        strBuilder.append("<EpisodeID>");
        strBuilder.append(flowsheet.getEpisodeId());
        strBuilder.append("</EpisodeID>");
        strBuilder.append("<Readings>");

        // Moves metadata values out of enteredValues first, so the loop below writes only real
        // rows and the metadata goes into each row's strict metadata instead.
        Map<String, String> metadataMap = extractMetadata(enteredValues);

        // Dropping fake readings keeps the second loop, which sends readings with no entered
        // value, from sending them as cleared rows.
        removeFakeMetadata(readingsByRow);

        for (Map.Entry<String, String> entry : enteredValues.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            FlowsheetRow row = rowsById.get(key);
            FlowsheetReading reading = readingsByRow.get(key);

            if (row == null) continue;

            //A reading is edited only if it already existed
            boolean isEdited = !isReadingsEmpty();
            // A row counts as edited only when readings exist for the date and this row had one.
            // Example: editing a date with a weight reading and adding a first pulse value sends
            // weight with true and pulse with false.
            if (enteredValues.containsKey(key) && !readingsByRow.containsKey(key)) {
                isEdited = false;
            }

            strBuilder.append("<NewFlowsheetReading>");

            strBuilder.append("<RowID>");
            strBuilder.append(key);
            strBuilder.append("</RowID>");

            //Append value node
            if (row.isString()) {
                strBuilder.append("<StringValue>");
                // String and custom list values are escaped for XML; numeric values are the plain
                // text stored after validation.
                strBuilder.append(XmlUtils.convertXmlEntities(value, false));
                strBuilder.append("</StringValue>");
            }

            if (row.isNumeric()) {
                strBuilder.append("<NumericValue>");
                strBuilder.append(value);
                strBuilder.append("</NumericValue>");
            }

            if (row.isCustomList()) {
                strBuilder.append("<CustomListValue>");
                strBuilder.append("<Value xmlns=\"http://schemas.datacontract.org/2004/07/Epic.MyChart.Mobile.DataContracts.Flowsheets2014\">");
                strBuilder.append(XmlUtils.convertXmlEntities(value, false));
                strBuilder.append("</Value>");
                strBuilder.append("</CustomListValue>");
            }

            //Append the time metadata info
            Date readingDate = readingDates.get(key);
            String instantTaken;
            // Rows without their own time, as on flowsheets that are not by day, use selectedDate.
            if (readingDate == null) {
                instantTaken = DateUtil.formatDateWithType(getContext(), selectedDate, DateUtil.DateFormatType.SERVER);
            } else {
                instantTaken = DateUtil.formatDateWithType(getContext(), readingDate, DateUtil.DateFormatType.SERVER);
            }
            strBuilder.append("<InstantTaken>");
            strBuilder.append(instantTaken);
            strBuilder.append("</InstantTaken>");

            // OriginalInstantTaken, and Line below, are sent only for rows that already had a
            // reading.
            if (!isReadingsEmpty()) {
                if (reading != null) {
                    String originalInstantTaken = DateUtil.formatDateWithType(getContext(), reading.getOriginalInstantTaken(), DateUtil.DateFormatType.SERVER);
                    strBuilder.append("<OriginalInstantTaken>");
                    strBuilder.append(originalInstantTaken);
                    strBuilder.append("</OriginalInstantTaken>");
                }
            }

            strBuilder.append("<IsEdited>");
            strBuilder.append(isEdited);
            strBuilder.append("</IsEdited>");

            //Append the line value
            if (!isReadingsEmpty()) {
                if (reading != null) {
                    strBuilder.append("<Line>");
                    strBuilder.append(reading.getLine());
                    strBuilder.append("</Line>");
                }
            }

            //Process strict metadata
            Map<String, String> strictMetadataMap = buildStrictMetadata(key, metadataMap);
            // Nothing is appended when the row has no strict metadata.
            appendStrictMetadataXml(strictMetadataMap, "StrictMetadata", strBuilder);

            //Append the ending tag
            strBuilder.append("</NewFlowsheetReading>");
        }

        //Make sure to add the deleted lines still so they can be deleted
        for (Map.Entry<String, FlowsheetReading> entry : readingsByRow.entrySet()) {
            // Existing readings whose value the user cleared have no entry left in enteredValues
            // and are sent with nil values.
            String key = entry.getKey();
            FlowsheetReading value = entry.getValue();

            FlowsheetRow row = rowsById.get(key);

            if (enteredValues.containsKey(key) || row == null) {
                continue;
            }

            strBuilder.append("<NewFlowsheetReading>");

            strBuilder.append("<RowID>");
            strBuilder.append(key);
            strBuilder.append("</RowID>");

            //Set the empty nil elements
            if (row.isString()) {
                strBuilder.append("<StringValue i:nil=\"true\"></StringValue>");
            }

            if (row.isNumeric()) {
                strBuilder.append("<NumericValue i:nil=\"true\"></NumericValue>");
            }

            if (row.isCustomList()) {
                strBuilder.append("<CustomListValue>");
                strBuilder.append("<Value xmlns=\"http://schemas.datacontract.org/2004/07/Epic.MyChart.Mobile.DataContracts.Flowsheets2014\"  i:nil=\"true\"></Value>");
                strBuilder.append("</CustomListValue>");
            }

            //Append the time metadata info
            String instantTaken = DateUtil.formatDateWithType(getContext(), value.getInstantTaken(), DateUtil.DateFormatType.SERVER);
            strBuilder.append("<InstantTaken>");
            strBuilder.append(instantTaken);
            strBuilder.append("</InstantTaken>");

            String originalInstantTaken = DateUtil.formatDateWithType(getContext(), value.getOriginalInstantTaken(), DateUtil.DateFormatType.SERVER);
            strBuilder.append("<OriginalInstantTaken>");
            strBuilder.append(originalInstantTaken);
            strBuilder.append("</OriginalInstantTaken>");

            strBuilder.append("<IsEdited>true</IsEdited>");

            //Append the line value
            strBuilder.append("<Line>");
            strBuilder.append(value.getLine());
            strBuilder.append("</Line>");

            //Append the ending tag
            strBuilder.append("</NewFlowsheetReading>");
        }

        strBuilder.append("</Readings>");
        strBuilder.append("</AddReadingsRequest>");

        return strBuilder.toString();
    }

    /**
     * Process an XML request to put the strict metadata information into a proper format,
     * append it to the request, then return that request.
     *
     * @param aMetadata        The metadata map of all the strict metadata available for this request.
     * @param aXmlTag          The XML tag that will display in the request
     * @param aStrBuilder      The StringBuilder we'll append our info to
     */
    public static void appendStrictMetadataXml(Map<String, String> aMetadata, String aXmlTag,
                                                StringBuilder aStrBuilder) {
        // No element at all is written for a null or empty map.
        if (aMetadata == null || aMetadata.isEmpty())
            return;

        // Start building the new element
        aStrBuilder.append("<");
        aStrBuilder.append(aXmlTag);
        aStrBuilder.append(">");
        // All pairs go inside one KeyValueOfstringstring element, as a Key followed by a Value per
        // entry, in the map's key order. Example: entries A=x and B=y give Key A, Value x, Key B,
        // Value y inside it.
        aStrBuilder.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/" +
                "Serialization/Arrays\">");

        // Iterate through the metadata and append it as XML
        Set<String> keys = aMetadata.keySet();
        for (String key : keys) {
            aStrBuilder.append("<Key>");
            aStrBuilder.append(key);
            aStrBuilder.append("</Key>");
            aStrBuilder.append("<Value>");
            aStrBuilder.append(aMetadata.get(key));
            aStrBuilder.append("</Value>");
        }

        // Finish the element
        aStrBuilder.append("</KeyValueOfstringstring>");
        aStrBuilder.append("</");
        aStrBuilder.append(aXmlTag);
        aStrBuilder.append(">");
    }


    /**
     * Start fetching readings for the provided page
     *
     * @param startDate the start of the time interval
     * @param endDate   the end of the time interval
     * @param readings  the current list readings that the reloaded date will replace
     * @param partial   denotes whether the save was only partially successful
     */
    private void loadReadingsPage(Date startDate, Date endDate, List<FlowsheetReading> readings, int removalIndex, boolean partial) {
        // Starts with an empty list that collects every page before anything goes into readings.
        fetchReadingsPage(startDate, endDate, readings, removalIndex, new LinkedList<>(), partial);
    }

    /**
     * Call the server and do any necessary follow up fetches of readings for the provided date range
     *
     * @param startDate   the start of the time interval
     * @param endDate     the end of the time interval
     * @param readings    the current list readings that the reloaded date will replace
     * @param removalIndex the index in the readings list to insert the fetched readings at
     * @param pageReadings the readings fetched so far for the current page
     * @param partial     denotes whether the save was only partially successful
     */
    private void fetchReadingsPage(Date startDate, Date endDate, List<FlowsheetReading> readings, int removalIndex, List<FlowsheetReading> pageReadings, boolean partial) {
        FlowsheetRequests.fetchReadings(flowsheet.getEpisodeId(), startDate, endDate, new GetReadingsListener() {
            @Override
            public void onReadingsFailed(MyChartError error) {
                showAddFailure();
            }

            @Override
            public void onReadingsLoaded(GetReadingsResponse aTTResponse) {
                // Each response is put in front of what is already collected; the next request
                // keeps startDate and ends at the response's next end date.
                pageReadings.addAll(0, aTTResponse.getReadings());
                Date nextPageEndDate = aTTResponse.getNextEndDate();
                if (aTTResponse.hasMoreReadings() && nextPageEndDate != null) {
                    fetchReadingsPage(startDate, nextPageEndDate, readings, removalIndex, pageReadings, partial);
                } else {
                    // All pages go in at once at removalIndex, where removeDeletedReadings took
                    // out the date's old readings.
                    readings.addAll(removalIndex, pageReadings);

                    int resId = partial ? R.string.wp_flowsheet_addreadingsaved_partial : R.string.wp_flowsheet_addreadingsaved;
                    // The last-reading dates are rebuilt only after the cached list is final.
                    resetReadingDates();
                    showResult(partial, resId);
                }
            }
        });
    }

    /**
     * A delete needs no reload: the date's readings are just removed from the cached list. A save
     * removes them too and then reloads the date from the server, inserting the fresh readings at
     * the same place.
     */
    private void completeSave(boolean partial) {
        if (pendingDelete) {
            removeDeletedReadings();
            pendingDelete = false;
            resetReadingDates();
            int resId = partial ? R.string.wp_flowsheet_addreadingdeleted_partial : R.string.wp_flowsheet_addreadingdeleted;
            showResult(partial, resId);
        } else {
            int removalIndex = removeDeletedReadings();
            loadPage(removalIndex, partial);
        }
    }

    /**
     * Clear the cached reading dates and set them to match the displayed readings
     */
    private void resetReadingDates() {
        // The cached map is cleared and refilled rather than replaced.
        Map<String, Date> dates = FlowsheetDataCache.getLastReadingDates(flowsheet.getEpisodeId());
        dates.clear();

        List<FlowsheetReading> readings = FlowsheetDataCache.getReadings(flowsheet.getEpisodeId());
        if (readings != null) {
            // Walking from the end keeps, per row, the reading nearest the end of the list; with
            // readings ordered earliest first, that is the latest one.
            for (int i = readings.size() - 1; i >= 0; i--) {
                FlowsheetReading reading = readings.get(i);
                if (!dates.containsKey(reading.getRowId())) {
                    dates.put(reading.getRowId(), reading.getInstantTaken());
                }
            }
        }
    }

    /**
     * Build the mapping of rows based on list from model
     */
    private void buildRowMap() {
        // Does nothing until a flowsheet is set; on the episode path loadFlowsheet calls it after
        // the fetch.
        if (flowsheet != null) {
            rowsById.clear();
            for (FlowsheetRow flowsheetRow : flowsheet.getRows()) {
                rowsById.put(flowsheetRow.getId(), flowsheetRow);
            }
        }
    }

    /**
     * Extract any entered values representing strict metadata (stored in the enteredValues hashmap)
     * to be put in the XML request
     *
     * @param enteredMetadata The metadata map of all the strict metadata available for this request.
     * @return The extracted metadata map of all the strict metadata available for this request.
     */
    private Map<String, String> extractMetadata(Map<String, String> enteredMetadata) {
        Map<String, String> metadataMap = new HashMap<>();
        if (flowsheet != null && enteredMetadata != null) {
            // Collect the metadata in a separate map
            for (String id : enteredMetadata.keySet()) {
                FlowsheetRow row = flowsheet.getRowMap().get(id);
                String entry = enteredMetadata.get(id);
                // Only values for fake metadata rows are moved out.
                if (row instanceof FlowsheetFakeMetadataRow
                        && entry != null) {
                    metadataMap.put(id, entry);
                }
            }

            //Remove the metadata from the current map
            for (String id : metadataMap.keySet()) {
                // Removal runs in a second loop because removing from a HashMap while iterating
                // its key set would throw ConcurrentModificationException.
                enteredMetadata.remove(id);
            }
        }
        return metadataMap;
    }

    /**
     * Removes fake metadata rows so the entered values are not sent back to the server.
     * BloodGlucose and VO2MaxTestSubType
     *
     * @param readingsByRow Map containing Flowsheet Reading Value with Row ID as key.
     */
    private void removeFakeMetadata(Map<String, FlowsheetReading> readingsByRow) {
        if (flowsheet != null && readingsByRow != null) {
            List<String> fakeMetadataRows = new ArrayList<>();

            for (String id : readingsByRow.keySet()) {
                FlowsheetRow row = flowsheet.getRowMap().get(id);
                if (row instanceof FlowsheetFakeMetadataRow) {
                    fakeMetadataRows.add(id);
                }
            }

            // Removed after the scan for the same reason as in extractMetadata.
            for (String key : fakeMetadataRows) {
                readingsByRow.remove(key);
            }
        }
    }

    /**
     * Called when a date or time picker closes, with whether a value was chosen. timePicked is
     * true here only if onTimeSet ran before this call.
     */
    public void onPickerClosed(boolean dateChosen) {
        // Cancelling while no date exists leaves the screen.
        if (!dateChosen && selectedDate == null) {
            if (getActivity() instanceof MyChartActivity) {
                ((MyChartActivity) getActivity()).backPressedCallback.handleOnBackPressed();
            }
        } else {
            if (flowsheet.isByDay()) {
                //Unless a time was picked, the row's time picker was cancelled
                if (timePicked) {
                    timePicked = false;
                } else {
                    // A cancelled row time picker returns focus to the row name and takes focus
                    // off the input that opened it.
                    if (focusReturnView != null) {
                        //Focuses on the title of the row with the time picker cancellation
                        focusReturnView.requestFocus();
                    }
                    if (pendingEditText != null) {
                        pendingEditText.clearFocus();
                    }
                }
                // customListPending is dropped so a cancelled time pick doesn't open the list
                // dialog later.
                if (customListPending) {
                    customListPending = false;
                }
            }
            // Sets back the default locale changed by showDatePicker or showTimePicker.
            localeOverride = false;
            Locale.setDefault(savedLocale);
        }
    }

    private void onCustomListItemSelected(Integer selected, FlowsheetRow row, TextView readingView, TextView emptyView, AdapterView parent, View view, int position, long id) {
        // Re-tapping the option that was chosen when the dialog opened changes nothing.
        if (selected == null || position != selected) {
            customListSelections.put(row.getId(), position);
            CustomListOption option = (CustomListOption)parent.getItemAtPosition(position);
            String value = option.getValue();
            // An option with an empty value clears the row.
            if (TextUtil.isNullOrEmpty(value)) {
                enteredValues.remove(row.getId());
                readingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                enteredValues.put(row.getId(), value);
                readingView.setText(option.getName());
                emptyView.setVisibility(View.GONE);
                readingView.setVisibility(View.VISIBLE);
            }
            changesPending = true;
        }
        // The dialog closes on every tap.
        customListDialog.dismiss();
    }

    /**
     * Checks whether every entered value has a time
     *
     * @return an error message or null if all entered values have a time
     */
    private String findMissingTime() {
        // Returns the first row with a value but no time; which one is first follows HashMap
        // order.
        for (String rowId : enteredValues.keySet()) {
            Date date = readingDates.get(rowId);
            FlowsheetRow row = rowsById.get(rowId);
            if (date == null && row != null) {
                return getString(R.string.wp_flowsheet_day_entry_missing_time, row.getName());
            }
        }
        return null;
    }

    /**
     * Checks whether the entered values in this session have data from the
     * required rows flagged as such in the flowsheet
     *
     * @return an error message or null if the readings are valid
     */
    private String validateReadings() {
        // Checks run in this order and the first failure's message is returned: no real row
        // entered, an incomplete blood pressure pair, then each value against its limits.
        if (!hasNonFakeRows()) {
            return getString(R.string.wp_flowsheet_add_reading_no_rows);
        }

        if(flowsheet.hasBloodPressure() && !hasCompleteBloodPressure(enteredValues)) {
            return getString(R.string.wp_flowsheet_blood_pressure_incomplete);
        }

        //Validate values before switching navigation back
        for (Map.Entry<String, String> entry : enteredValues.entrySet()) {
            String rowID = entry.getKey();
            String value = entry.getValue();
            FlowsheetRow row = rowsById.get(rowID);

            if (row == null) continue;

            boolean isNumeric = row.isNumeric();
            String errorMessage = validateValue(value, isNumeric, row.hasMaxValue(), row.getMaxValue(), row.hasMinValue(), row.getMinValue(), row.getName(), row.getDecimals());

            if (errorMessage != null) {
                return errorMessage;
            }
        }

        return null;
    }

    /**
     *
     * @param readings a collection of readings
     * @return whether a blood pressure row has values for both sub-values (systolic and diastolic)
     */
    private boolean hasCompleteBloodPressure(Map<String, String> readings) {
        // Each kind of row sets one bit: systolic sets 1 and diastolic sets 2. The result is true
        // when both are present (3) or neither is (0). An entry for only one kind (1 or 2) is
        // incomplete.
        if (!flowsheet.hasBloodPressure()) return true;
        int components = 0;
        for(String rowId : readings.keySet()) {
            FlowsheetRow row = rowsById.get(rowId);
            if(row == null) continue;

            if(row.isSystolicRow()) components |= 1;
            else if(row.isDiastolicRow()) components |= 2;

            // Stops early once both kinds have been seen.
            if(components == 3) return true;
        }
        return components == 0;
    }

    /**
     * A method to check if entered values exist - used to save metadata rows
     * @return true if non-metadata values exist
     */
    private boolean hasNonFakeRows() {
        Set<String> rowIDs = enteredValues.keySet();

        for (String id : rowIDs) {
            FlowsheetRow row = rowsById.get(id);
            // An id missing from rowsById gives null, which is not a fake row, so it also counts
            // as real.
            if (!(row instanceof FlowsheetFakeMetadataRow)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for values beyond the warning limits, which are separate from the hard limits in
     * validateValue, and saves directly when none are found. Example: a warning max of 180 and a
     * value of 200 put the row name in the alert, where the user may go back or save anyway.
     */
    private void checkAbnormalValues() {
        List<String> abnormalRowNames = new ArrayList<>();
        for (Map.Entry<String, String> entry : enteredValues.entrySet()) {
            String rowId = entry.getKey();
            String readingText = entry.getValue();
            FlowsheetRow row = rowsById.get(rowId);

            // Only parsable values of numeric rows are compared.
            if (row == null || !row.isNumeric() || !FlowsheetUtils.isNumeric(readingText)) {
                continue;
            }
            double readingNum = Double.parseDouble(readingText);
            if ((row.hasWarningMaxValue() && readingNum > row.getWarningMaxValue())
                    || (row.hasWarningMinValue() && readingNum < row.getWarningMinValue())) {
                abnormalRowNames.add(row.getName());
            }
        }

        if (abnormalRowNames.isEmpty()) {
            startSave();
        } else {
            HashMap<String, String> rowNamesTag = new HashMap<>();
            // The joined names fill the AbnormalRowNames tag of the configured alert text.
            rowNamesTag.put("AbnormalRowNames", joinRowNames(abnormalRowNames));
            String message = CustomStrings.getFormattedString(getContext(), CustomStrings.StringType.ABNORMAL_FLOWSHEET_READING_ALERT, rowNamesTag);
            String posButton = getString(R.string.wp_flowsheet_add_readings_continue_saving);
            String negButton = getString(R.string.wp_flowsheet_add_readings_go_back);
            AlertDialogHelper.showAlertDialog(getContext(), "", message, posButton, negButton, new AlertDialogHelper.DialogActionListener() {
                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {

                }

                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    startSave();
                }

                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
        }
    }

    /**
     * Joins names of rows with abnormal values into a single string separated by the list separator.
     * Used to display a message when abnormal values are being saved and the user should confirm the save.
     *
     * @param rowNames List of row names
     * @return the list of names concatenated using the list separator.
     */
    private String joinRowNames(List<String> rowNames) {
        // Uses the configured primary list separator between names.
        String listSeparator = CustomStrings.getString(getContext(), CustomStrings.StringType.LIST_SEPARATOR_PRIMARY);
        return TextUtil.join(rowNames, listSeparator);
    }

    /**
     * Validate the entered readings and save them
     */
    public void save() {
        // Moving focus to the date view blurs the input being edited, so onReadingFocusChanged
        // stores and validates its value before the checks below.
        dateRootView.requestFocus();
        View editText = pendingEditText;
        if (editText != null) {
            editText.clearFocus();
        }
        // An invalid input already showed its alert on blur; save stops until it is fixed.
        if (!valid) {
            return;
        }
        // By-day flowsheets need a time for every entered row.
        if (flowsheet.isByDay()) {
            String missingTimeMessage = findMissingTime();
            if (missingTimeMessage != null) {
                AlertDialogHelper.showAlert(getContext(), missingTimeMessage);
                return;
            }
        }
        // Valid readings go through the abnormal-value check, which starts the save itself or
        // after the user confirms.
        String errorMessage = validateReadings();
        if (errorMessage == null) {
            checkAbnormalValues();
            return;
        }
        AlertDialogHelper.showAlert(getContext(), getString(R.string.wp_flowsheet_unexpected_value_alert_title), errorMessage);
    }

    /**
     * Show the current readings in their views
     */
    private void refreshReadingViews() {
        // First shows placeholders for rows now without a reading, then blanks every input, then
        // fills inputs from readingsByRow, so values from the previous date don't remain.
        for (String rowId : placeholderViews.keySet()) {
            if (!readingsByRow.containsKey(rowId)) {
                TextView placeholder = placeholderViews.get(rowId);
                if (placeholder != null) {
                    placeholder.setVisibility(View.VISIBLE);
                }
            }
        }
        for (TextView inputView : inputViews.values()) {
            inputView.setText("");
        }
        for (Map.Entry<String, FlowsheetReading> entry : readingsByRow.entrySet()) {
            String rowId = entry.getKey();
            TextView inputView = inputViews.get(rowId);
            FlowsheetRow row = rowsById.get(rowId);
            if (row == null) break;
            if (inputView != null) {
                String value = entry.getValue().formatValue(true, row.getDecimals());
                inputView.setText(valueOrDummy(value));
                // Numeric rows are coloured by range; if the display text can't be parsed the
                // colour is left as it was.
                if (row.isNumeric()) {
                    try {
                        double doubleValue = FormatterUtil.parseLocalizedDouble(value);
                        inputView.setTextColor(FlowsheetUtils.getValueColor(getContext(), FlowsheetUtils.isOutOfRange(doubleValue, row)));
                    } catch (ParseException e) {
                        Log.e(PARSE_ERROR_MSG, "Double: " + value + " Locale: " + LocaleUtil.getAndroidFormatterLocale());
                    }
                    continue;
                }
                // Custom list rows swap the placeholder for the value view.
                if (row.isCustomList()) {
                    TextView placeholder = placeholderViews.get(rowId);
                    if (placeholder != null) {
                        placeholder.setVisibility(View.GONE);
                    }
                    inputView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Runs delayed from onTimeSet, returning focus and the keyboard to the input that asked for a
     * time.
     */
    private void focusPendingEditText() {
        pendingEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pendingEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Adds a metadata reading beside each glucose and VO2 max reading that carries the matching
     * strict metadata, under the fixed row ids given below. New readings are collected apart and
     * added after the loop, because putting into the map while iterating its values would fail.
     */
    private void mergeMetadataReadings(Map<String, FlowsheetReading> readings) {
        if(readings == null) return;
        Map<String, FlowsheetReading> metadataReadings = new HashMap<>();
        for (FlowsheetReading reading : readings.values()) {
            FlowsheetReading metadataReading = null;
            int rowType = reading.getTypeCode();
            if (rowType == 32012) {
                metadataReading = createMetadataReading(reading, MetadataValues.StrictMetadataKey
                        .BloodGlucoseMealTime, "bloodGlucose", GraphLegend.MetadataType.BLOOD_GLUCOSE);
            } else if (rowType == 32069) {
                metadataReading = createMetadataReading(reading, MetadataValues.StrictMetadataKey
                        .VO2MaxTestType, "VO2MaxTestType", GraphLegend.MetadataType.VO2_MAX);
            }

            if (metadataReading != null) {
                metadataReadings.put(metadataReading.getRowId(), metadataReading);
            }
        }
        readings.putAll(metadataReadings);
    }

    /**
     * Iterates backwards so removals don't shift indices still to be visited; undoes
     * insertMetadataRows.
     */
    private void removeMetadataRows(List<FlowsheetRowWithReadings> rowsWithReadings) {
        for (int index = rowsWithReadings.size() - 1; index >= 0; index--) {
            FlowsheetRowWithReadings rowWithReading = rowsWithReadings.get(index);
            if (rowWithReading instanceof FlowsheetFakeMetadataRowWithReadings) {
                rowsWithReadings.remove(index);
            }
        }
    }

    /**
     * Empty means a new entry; this decides whether the date can be picked, whether the delete
     * button shows and what IsEdited is sent.
     */
    private boolean isReadingsEmpty() {
       return readingsByRow.isEmpty();
    }

    /**
     * Action to delete readings after user confirmation
     * @param view the clicked view
     */
    private void onDeleteClick(View view) {
        // The delete runs only from the dialog's positive button, through
        // DeleteReadingsDialogListener.
        AlertDialogHelper.showAlertDialog(getContext(),
                R.string.wp_flowsheet_delete_readings_dialog_title,
                R.string.wp_flowsheet_delete_readings_dialog_message,
                R.string.wp_flowsheet_delete_readings_dialog_positive,
                R.string.wp_flowsheet_delete_readings_dialog_negative,
                new DeleteReadingsDialogListener(this));
    }

    /**
     *  Get the key for the preference used to store whether the Dialog should be shown/hidden
     * @return the key
     */
    private String getNotShowAgainKey(){
        // The user prefix keeps the choice separate per user.
        return PreferenceStore.getUserPrefix() + KEY_NOT_SHOW_AGAIN;
    }

    /**
     * Replace the combined insulin row in the list with its two rows.
     *
     * @param rowsWithReadings The collection of FlowsheetRowWithReadings containing the insulin row.
     */
    private void splitInsulinRow(List<FlowsheetRowWithReadings> rowsWithReadings) {
        // Only the last combined insulin row found is split and remembered in insulinRowReadings.
        int index = -1;
        for (int x = 0; x < rowsWithReadings.size(); ++x) {
            FlowsheetRowWithReadings rowWithReadings = rowsWithReadings.get(x);

            if (rowWithReadings instanceof FlowsheetInsulinRowWithReadings) {
                insulinRowReadings = (FlowsheetInsulinRowWithReadings)rowWithReadings;
                index = x;
            }
        }

        // The two rows take the combined row's position, first row before second row.
        if (index >= 0) {
            //Remove the combined two-row from the list
            rowsWithReadings.remove(index);
            rowsWithReadings.add(index, insulinRowReadings.getFirstRow());
            rowsWithReadings.add(index + 1, insulinRowReadings.getSecondRow());
        }
    }

    /**
     * Put the combined insulin row back in place of its two rows
     */
    private void placeInsulinRow(List<FlowsheetRowWithReadings> rowsWithReadings) {
        // Finds a bolus (32065) and a basal (32064) row, removes both and puts the remembered
        // combined row at the bolus row's index. Nothing changes when either is missing or nothing
        // was remembered.
        if (insulinRowReadings != null) {
            //Get the row indices for the insulin rows (32065: bolus, 32064: basal)
            int bolusDeliveryIndex = -1;
            int basalDeliveryIndex = -1;
            for (int i = 0; i < rowsWithReadings.size(); i++) {
                FlowsheetRowWithReadings row = rowsWithReadings.get(i);
                int type = row.getTypeCode();

                if (type == 32065){
                    bolusDeliveryIndex = i;
                } else if (type == 32064){
                    basalDeliveryIndex = i;
                }
                if (bolusDeliveryIndex >= 0 && basalDeliveryIndex >= 0) {
                    break;
                }
            }

            if (bolusDeliveryIndex >= 0 && basalDeliveryIndex >= 0) {
                FlowsheetRowWithReadings currentBolus = rowsWithReadings.get(bolusDeliveryIndex);
                FlowsheetRowWithReadings currentBasal = rowsWithReadings.get(basalDeliveryIndex);

                //Remove the readings that were received from flowsheet and insert the internal reference
                rowsWithReadings.remove(currentBolus);
                rowsWithReadings.remove(currentBasal);
                rowsWithReadings.add(bolusDeliveryIndex, insulinRowReadings);
                // Cleared so a second call does nothing until splitInsulinRow runs again.
                insulinRowReadings = null;
            }
        }
    }

    /**
     * On by-day flowsheets today's readings become the readings being edited, and only then is the
     * date chosen, since initSelectedDate depends on readingsByRow. The full list goes into the
     * cache as a new ArrayList and the views are built.
     */
    private void displayReadings(String episodeId, List<FlowsheetReading> allReadings) {
        if(flowsheet.isByDay()) {
            Date today = new Date();
            readingsByRow.clear();
            for (FlowsheetReading reading : allReadings) {
                if(DateUtil.isSameDayOfYear(reading.getInstantTaken(), today)) {
                    readingsByRow.put(reading.getRowId(), reading);
                }
            }
            mergeMetadataReadings(readingsByRow);
            initSelectedDate();
        }
        FlowsheetDataCache.setReadings(episodeId, new ArrayList<>(allReadings));
        updateView.setVisibility(View.GONE);
        setupViews();
    }

    /**
     * Fetches readings from startDate to endDate page by page, each page prepended to
     * pageReadings. After five fetches it stops, shows what it has, and offers the incomplete-load
     * notice naming the end date of the page not fetched.
     */
    private void loadReadings(String episodeId, Date startDate, Date endDate, List<FlowsheetReading> pageReadings) {
        if(hasExceededRetries()) {
            displayReadings(episodeId, pageReadings);
            showIncompleteLoadDialog(endDate);
        } else {
            FlowsheetRequests.fetchReadings(episodeId, startDate, endDate, new GetReadingsListener() {
                @Override
                public void onReadingsFailed(MyChartError error) {
                    // A failed page reports the error through onWebServiceTaskFailed, and the
                    // pages fetched so far are not shown.
                    loadingMessageView.setText(R.string.wp_generic_data_cannot_be_loaded_message);
                    updateView.setVisibility(View.GONE);
                    onWebServiceTaskFailed(error, true);
                }

                @Override
                public void onReadingsLoaded(GetReadingsResponse response) {
                    pageReadings.addAll(0, response.getReadings());
                    Date nextPoint = response.getNextEndDate();
                    if (response.hasMoreReadings() && nextPoint != null) {
                        loadReadings(episodeId, startDate, nextPoint, pageReadings);
                    } else {
                        displayReadings(episodeId, pageReadings);
                    }
                }
            });
        }
    }

    private void loadFlowsheet(String episodeId) {
        FlowsheetRequests.fetchFlowsheetInfo(episodeId, new GetFlowsheetListener() {
            @Override
            public void onFlowsheetFailed(MyChartError error) {
                loadingMessageView.setText(R.string.wp_generic_data_cannot_be_loaded_message);
                updateView.setVisibility(View.GONE);
                onWebServiceTaskFailed(error, true);
            }

            @Override
            public void onFlowsheetLoaded(Flowsheet flowsheet) {
                // An inactive flowsheet takes no readings; the dialog closes the activity whether
                // a button is tapped or it is dismissed.
                if (!flowsheet.isActive()) {
                    updateView.setVisibility(View.GONE);
                    AlertDialogHelper.showAlertDialog(getContext(), null, R.string.wp_flowsheet_status_inactive_message, null, new AlertDialogHelper.AlertDialogListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    });
                } else {
                    // Mirrors onCreate's setup for the argument path, except that by-day
                    // flowsheets choose their date in displayReadings once today's readings are
                    // known.
                    AddFlowsheetReadingsFragment.this.flowsheet = flowsheet;
                    AddFlowsheetReadingsFragment.this.flowsheet.prepare(getContext());
                    mergeMetadataReadings(readingsByRow);
                    buildRowMap();
                    savedLocale = Locale.getDefault();
                    if(!AddFlowsheetReadingsFragment.this.flowsheet.isByDay()) {
                        initSelectedDate();
                    }
                    // Row groups fill the cache before readings load; buildRowViews reads them
                    // later.
                    buildRowGroups();
                    retryCount = 0; // Reset the retry count, this is a new episode
                    // Loads everything from the earliest date through the end of today.
                    Date stopDate = DateUtil.getEndOfDay(new Date());
                    loadReadings(episodeId, DateUtil.getEarliestDate(), stopDate, new LinkedList<>());
                }
            }
        });
    }

    /**
     * Group the rows together based on configuration info
     */
    private void buildRowGroups() {
        // The cache's row list is filled only when empty, so returning to the same episode reuses
        // it instead of adding the rows again.
        boolean isGroupsEmpty = FlowsheetDataCache.getRowsWithReadings(flowsheet.getEpisodeId()).isEmpty();

        Map<String, FlowsheetRow> flowsheetRows = new HashMap<>();
        for (FlowsheetRow row : flowsheet.getRows())
            flowsheetRows.put(row.getId(), row);

        for (FlowsheetRowGroup rowGroup : flowsheet.getRowGroups()) {
            // Group headers are added as DummyRowWithReadings; the default group uses a fixed name
            // string.
            if (flowsheet.hasGroupHeaders()) {
                String groupName = rowGroup.isDefaultGroup() ? getString(R.string.wp_flowsheet_naked_group) : rowGroup.getName();
                if (isGroupsEmpty) {
                    DummyRowWithReadings dummyGroup = new DummyRowWithReadings(groupName);
                    FlowsheetDataCache.addRowWithReadings(flowsheet.getEpisodeId(), dummyGroup);
                }
            }

            FlowsheetRowWithReadings currentSysRow = null;
            FlowsheetRowWithReadings currentDiasRow = null;
            FlowsheetRowWithReadings currentBolusRow = null;
            FlowsheetRowWithReadings currentBasalRow = null;

            //Check to see if any systolic or diastolic items are listed in the group, if so combine them and use new row object for all that stuff
            for (String rowId : rowGroup.getRowIds()) {
                // Systolic and diastolic rows are combined into one pair entry once both have been
                // seen in the group, and bolus and basal rows into one insulin entry the same way.
                // The pair goes where the second of the two appears; a half without its partner in
                // the group is not added.
                FlowsheetRowWithReadings rowWithReading = new FlowsheetRowWithReadings(flowsheetRows.get(rowId));
                if (flowsheet.hasBloodPressure() && (rowWithReading.isSystolic() || rowWithReading.isDiastolic())) {
                    if(rowWithReading.isSystolic()) {
                        currentSysRow = rowWithReading;
                    } else {
                        currentDiasRow = rowWithReading;
                    }

                    if (currentSysRow != null && currentDiasRow != null) {
                        FlowsheetTwoRowsWithReadings bpTwoRowsWithReading = new FlowsheetTwoRowsWithReadings(currentSysRow, currentDiasRow,
                                "52885287", getString(R.string.wp_flowsheet_blood_pressure));
                        if (isGroupsEmpty) {
                            FlowsheetDataCache.addRowWithReadings(flowsheet.getEpisodeId(), bpTwoRowsWithReading);
                        }
                    }
                } else if (flowsheet.hasInsulinDelivery() && (rowWithReading.isBolus() || rowWithReading.isBasal())) {
                    if(rowWithReading.isBolus()) {
                        currentBolusRow = rowWithReading;
                    } else {
                        currentBasalRow = rowWithReading;
                    }

                    if (currentBolusRow != null && currentBasalRow != null) {
                        FlowsheetInsulinRowWithReadings insulinTwoRowsWithReading = new FlowsheetInsulinRowWithReadings(currentBolusRow, currentBasalRow,
                                "", getString(R.string.wp_trackmyhealth_insulin_delivery));
                        if (isGroupsEmpty) {
                            FlowsheetDataCache.addRowWithReadings(flowsheet.getEpisodeId(), insulinTwoRowsWithReading);
                        }
                    }
                } else if (isGroupsEmpty) {
                    // Any other row is added as a single entry.
                    FlowsheetDataCache.addRowWithReadings(flowsheet.getEpisodeId(), rowWithReading);
                }
            }
        }
    }

    /**
     * Shown in read-only mode; it stays on screen indefinitely, with its text centred when the
     * text view is found.
     */
    private void showNoneditableSnackbar() {
        String formattedDateLong = DateUtil.formatDateWithType(getContext(), selectedDate, DateUtil.DateFormatType.LONG);
        String message = getString(R.string.wp_flowsheet_noneditable_readings_exist_message, formattedDateLong);
        Snackbar snackbar = Snackbar.make(dateRootView, message, Snackbar.LENGTH_INDEFINITE);
        TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if(textView != null) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        snackbar.show();
    }

    private void showIncompleteLoadDialog(Date pageStart) {
        // Skipped once the user has chosen the negative button before.
        if (PreferenceStore.getBoolean(getNotShowAgainKey(), false)) {
            return;
        }
        String title = getString(R.string.wp_flowsheet_incomplete_load_title);
        String formattedDateMedium = DateUtil.formatDateWithType(getContext(), pageStart, DateUtil.DateFormatType.MEDIUM);
        String message = getString(R.string.wp_flowsheet_incomplete_load_message, formattedDateMedium);
        String positiveButton = getString(R.string.wp_flowsheet_too_many_readings_ok);
        String negativeButton = getString(R.string.wp_flowsheet_too_many_readings_not_prompt);
        AlertDialogHelper.showAlertDialog(getContext(), title, message, positiveButton, negativeButton, new AlertDialogHelper.DialogActionListener() {
            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                PreferenceStore.putBoolean(getNotShowAgainKey(), true);
            }

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // No-op
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                // No-op
            }
        });
    }

    /**
     * A callback for when a date has been selected
     *
     * @param calendarDate - the calendar date chosen
     */
    public void onDateSet(Date calendarDate) {
        // Marks the locale as overridden so restoreLocale leaves it in place while the time picker
        // follows.
        localeOverride = true;
        calendar.setTime(calendarDate);
        showTimePicker(calendarDate, selectedDate, flowsheet.getName(), getString(R.string.wp_flowsheet_select_time_message));
    }

    /**
     * A callback for when a time has been selected
     *
     * @param hour   - the chosen time hour
     * @param minute - the chosen time minute
     */
    public void onTimeSet(int hour, int minute) {
        // On by-day flowsheets the picked time is applied to selectedDate's day and stored for the
        // pending row. Otherwise the time completes the day held in calendar and decides the new
        // selectedDate.
        if(flowsheet.isByDay()) {
            timePicked = true;
            Calendar c = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);
            Date pickedTime = c.getTime();
            // DateUtil.withTimeOf combines the day of selectedDate with the picked hour and
            // minute; seconds were zeroed above.
            Date date = DateUtil.withTimeOf(selectedDate, pickedTime);
            String timeStr = DateUtil.formatDateWithType(getContext(), date, DateUtil.DateFormatType.TIME);
            readingDates.put(pendingReadings.getRowId(), date);
            // Both halves of a pair share one time.
            if(pendingReadings instanceof FlowsheetTwoRowsWithReadings) {
                readingDates.put(((FlowsheetTwoRowsWithReadings) pendingReadings).getSecondaryRowId(), date);
            }
            if(pendingTimeView != null) {
                pendingTimeView.setText(timeStr);
                pendingTimeView.setVisibility(View.VISIBLE);
            }
            // A custom list row that asked for a time now gets its list dialog; other rows get
            // their input refocused after a delay.
            if(customListPending) {
                customListPending = false;
                if(customListValueView != null && customListEmptyView != null) {
                    showCustomListDialog(customListValueView, customListEmptyView, pendingReadings.getRow());
                }
            } else {
                if (pendingEditText != null) {
                    pendingEditText.postDelayed(() -> focusPendingEditText(), LOADING_DELAY_MILLIS);
                }
            }
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);

            Date reading = calendar.getTime();
            // A time where isDateMissing is true and no readings exist becomes selectedDate;
            // existing readings there lead to the dialog asking whether to edit them;
            // isDateMissing false sends the user to pick another time.
            if (FlowsheetUtils.isDateMissing(flowsheet, reading)) {
                if (FlowsheetUtils.getReadingMapForDate(flowsheet, reading).isEmpty()) {
                    selectedDate = reading;
                    dateView.setText(DateUtil.formatDateWithType(getContext(), selectedDate, DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME));
                } else {
                    showTimePickerDialog(reading);
                }
            } else {
                pickNoneditableDateTime(reading);
            }
        }
    }

    /**
     * Reopens the time picker with a message to pick another time, on selectedDate's day when one
     * is set and otherwise on the given date's.
     */
    private void pickNoneditableDateTime(Date date) {
        String message = getString(R.string.wp_flowsheet_noneditable_readings_pick_date_time_message);
        Date defaultDate = selectedDate == null ? date : selectedDate;
        String title = getString(R.string.wp_flowsheet_noneditable_readings_pick_date_time_title);
        showTimePicker(defaultDate, date, title, message);
    }

    /**
     * Sets the default locale back unless a date-then-time pick is under way.
     */
    public void restoreLocale() {
        if(!localeOverride) {
            Locale.setDefault(savedLocale);
        }
    }

    // region Lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener; any other host fails at attach.
        if (context instanceof AddFlowsheetReadingsListener) {
            listener = (AddFlowsheetReadingsListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + AddFlowsheetReadingsListener.class.getName());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            episodeId = getArguments().getString(EXTRA_EPISODE_ID);

            // The episode path returns before the flowsheet argument is read; the flowsheet comes
            // from loadFlowsheet later.
            if (episodeId != null && !episodeId.isEmpty()) {
                loadFromEpisode = true;
                return;
            }

            flowsheet = getArguments().getParcelable(EXTRA_FLOWSHEET);
            long dateLong = getArguments().getLong(EXTRA_DATE);
            // A missing date argument reads as 0, which leaves selectedDate null.
            if (dateLong > 0) {
                selectedDate = new Date(dateLong);
            }
            HashMap<String, FlowsheetReading> existingReadings = (HashMap<String, FlowsheetReading>) getArguments().getSerializable(EXTRA_ROW_ID_READING_MAP);

            if (existingReadings != null && !existingReadings.isEmpty()) {
                readingsByRow.clear();
                readingsByRow.putAll(existingReadings);
            }
            readOnly = getArguments().getBoolean(EXTRA_ROW_READONLY, false);
        }

        // flowsheet must be non-null here, since this call is unguarded.
        flowsheet.prepare(getContext());

        mergeMetadataReadings(readingsByRow);
        buildRowMap();

        savedLocale = Locale.getDefault();
        // Runs after readingsByRow and rowsById are filled, since loadReadingValues looks rows up
        // by id.
        initSelectedDate();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The save item is not added in read-only mode, but theming still runs.
        if (!readOnly) {
            inflater.inflate(R.menu.wp_tmh_add_flowsheet_readings, menu);
        }

        IPETheme theme = ContextProvider.getCurrentTheme();
        UiUtil.applyThemeToMenu(getContext(), menu, theme);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View getView = inflater.inflate(R.layout.wp_tmh_add_readings_fragment, container, false);

        scrollView = getView.findViewById(R.id.wp_flowsheet_add_readings_scroll_view);
        bannerView = getView.findViewById(R.id.wp_flowsheet_add_readings_banner);
        instructionsView = getView.findViewById(R.id.wp_flowsheet_add_readings_instructions);
        dateRootView = getView.findViewById(R.id.wp_flowsheet_add_readings_date_root);
        dateView = getView.findViewById(R.id.wp_flowsheet_add_readings_date);
        rowsContainer = getView.findViewById(R.id.wp_flowsheet_add_reading_rows_container);
        deleteButton = getView.findViewById(R.id.wp_flowsheet_delete_readings);
        updateView = getView.findViewById(R.id.wp_flowsheet_update_readings);
        loadingMessageView = updateView.findViewById(R.id.wp_loading_message);

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            getView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            bannerView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }

        return getView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.wp_tmh_save_readings) {
            if (!readOnly) {
                save();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        float prevFontScale = lastFontScale;

        lastFontScale = getResources().getConfiguration().fontScale;

        // A font scale change rewrites the values in the existing views.
        if (prevFontScale >= 0 && prevFontScale != lastFontScale) {
            refreshReadingViews();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the list changes made in buildRowViews: metadata rows are removed and the insulin
        // rows recombined into their combined entry.
        if (flowsheet != null) {
            flowsheet.clearCachedData();
            ArrayList<FlowsheetRowWithReadings> rowsWithReadings = FlowsheetDataCache.getRowsWithReadings(flowsheet.getEpisodeId());
            removeMetadataRows(rowsWithReadings);
            placeInsulinRow(rowsWithReadings);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Views are built at once when a flowsheet came in the arguments; otherwise a progress
        // view shows while loading.
        if(!loadFromEpisode) {
            setupViews();
        } else {
            updateView.setVisibility(View.VISIBLE);
            loadFlowsheet(episodeId);
        }
    }

    // endregion

    /**
     * Interface for listening to the completion of a reading update
     */
    public interface AddFlowsheetReadingsListener {
        /**
         * Called by showAddFailure after a failed save, delete or reload.
         */
        void onEditingFailed();

        /**
         * Called when the partial-result dialog is dismissed.
         */
        void onEditingFinished();

        /**
         * Called right after the success toast.
         */
        void onEditingSucceeded();
    }
    /**
     * Deletes the readings of the selected date once the user confirms.
     */
    private static class DeleteReadingsDialogListener implements AlertDialogHelper.DialogActionListener {
        /**
         * Held so the positive button can start the delete on this fragment.
         */
        private final AddFlowsheetReadingsFragment fragment;

        DeleteReadingsDialogListener(AddFlowsheetReadingsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onPositiveClick(DialogInterface dialog, int which) {
            fragment.startDelete();
        }

        @Override
        public void onNegativeClick(DialogInterface dialog, int which) {
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
        }
    }
}
