/*
 * Shows the history of one flowsheet row as a graph over a selectable day, week, month or year
 * period, with a list of readings grouped under date headers. onCreate reads the flowsheet and row
 * from the arguments and the data cache, and onCreateView needs both. onViewCreated then fills
 * displayedReadings, draws the graph, builds the list adapter and applies the orientation layout.
 * displayedReadings is shared by the list, the graph touch handler and the last-reading panel.
 * Adding readings goes through an activity started with request code 12345, and its OK result
 * reloads the row from the cache and rebuilds everything.
 */
package epic.mychart.android.library.trackmyhealth.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.fragments.BaseFragment;
import epic.mychart.android.library.graphics.BarGraphView;
import epic.mychart.android.library.graphics.GraphDataView;
import epic.mychart.android.library.graphics.GraphView;
import epic.mychart.android.library.graphics.InsulinGraphView;
import epic.mychart.android.library.graphics.LineGraphView;
import epic.mychart.android.library.graphics.GraphUtils;
import epic.mychart.android.library.trackmyhealth.activities.AddFlowsheetReadingsActivity;
import epic.mychart.android.library.trackmyhealth.models.DummyReading;
import epic.mychart.android.library.trackmyhealth.models.Flowsheet;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetInsulinRowWithReadings;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetRowWithReadings;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetTwoReadings;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetTwoRowsWithReadings;
import epic.mychart.android.library.trackmyhealth.supportclasses.ChartDataBuilder;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetDataCache;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetUtils;
import epic.mychart.android.library.trackmyhealth.ui.adapters.FlowsheetRowDetailAdapter;
import epic.mychart.android.library.trackmyhealth.ui.sectionheaders.FlowsheetReadingSectionHeader;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Displays historical readings in a flowsheet row.
 */

public class FlowsheetRowDetailFragment extends BaseFragment implements DayWeekMonthYearFragment.OnPeriodSelectedListener {
    /**
     * Argument keys that newInstance writes and onCreate reads back, so the two must stay
     * identical.
     */
    private static final String EXTRA_FLOWSHEET = "epic.mychart.android.library.trackmyhealth.fragments.FlowsheetRowDetailFragment#EXTRA_FLOWSHEET";
    private static final String EXTRA_FLOWSHEET_ROW_ID = "epic.mychart.android.library.trackmyhealth.fragments.FlowsheetRowDetailFragment#EXTRA_FLOWSHEET_ROW_ID";

    /**
     * Tag under which the add-readings date picker is shown in the child fragment manager.
     */
    private static final String TAG_ADD_READINGS_DATE_PICKER = "FlowsheetRowDetailFragment#launchAddReadings";

    // Regular view with graph and header items
    private View rootView;
    private FrameLayout dayWeekMonthYearContainer;
    private LegacyCoreButton addReadingsButton;
    private LinearLayout lastReadingRoot;
    private View leftEmptyView;
    private View rightEmptyView;
    private TextView lastReadingText;
    private TextView lastReadingText2;
    private TextView slashText;
    private TextView lastReadingDateText;
    private TextView lastReadingUnitText;
    private GraphView graphView;
    private RecyclerView rowsView;
    private View abnormalValuesView;

    /**
     * Set in onCreate from the arguments; onCreateView calls it without a null check, so the
     * fragment must be created through newInstance.
     */
    private Flowsheet flowsheet;
    /**
     * Looked up in the cached rows by the row ID argument, so the row must already be in
     * FlowsheetDataCache for this episode.
     */
    private FlowsheetRowWithReadings rowWithReadings;
    /**
     * Raw list of this row's readings, as returned by the row model and read as FlowsheetReading
     * elements.
     */
    private List readings;
    /**
     * True only for two-row models, whose second list is merged by date with the first in
     * buildDisplayedReadings.
     */
    private boolean hasTwoRows = false;
    private List secondReadings;
    /**
     * Readings the list and graph-touch lookup work on, newest first; for two-row flowsheets each
     * entry pairs readings from both rows.
     */
    private final List<FlowsheetReading> displayedReadings = new ArrayList<>();
    /**
     * Replaced in onCreate by the saved range position, so DAY is only the value before onCreate
     * runs.
     */
    private DayWeekMonthYear selectedPeriod = DayWeekMonthYear.DAY;
    /**
     * Accumulated with |= while readings are walked; only reloadRows resets it to false.
     */
    private boolean hasAbnormalValues = false;
    private boolean isLandscape;
    /**
     * Right-to-left flag from the context, passed wherever a period is mapped to or from a
     * selector position so that stored positions match the layout direction.
     */
    private boolean periodLocaleFlag;

    private DayWeekMonthYearFragment dayWeekMonthYearFragment;
    private LinearLayoutManager layoutManager;

    // Default locale saved when the fragment is created, so it can be restored
    // after the date picker changes it.
    private Locale locale;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every view lookup below depends on IDs in this layout, and later methods use the stored
        // views without null checks.
        View row = inflater.inflate(R.layout.wp_tmh_flowsheet_row_detail_fragment, container, false);

        rootView = row.findViewById(R.id.wp_flowsheet_row_detail_root);
        dayWeekMonthYearContainer =
                row.findViewById(R.id.wp_day_week_month_year_layout);
        lastReadingRoot = row.findViewById(R.id.wp_tmh_last_reading_root);
        leftEmptyView = row.findViewById(R.id.wp_tmh_left_empty);
        rightEmptyView = row.findViewById(R.id.wp_tmh_right_empty);
        lastReadingText = row.findViewById(R.id.wp_tmh_last_reading);
        lastReadingText2 = row.findViewById(R.id.wp_tmh_last_reading2);
        slashText = row.findViewById(R.id.wp_tmh_slash);
        lastReadingDateText = row.findViewById(R.id.wp_tmh_last_reading_date);
        lastReadingUnitText = row.findViewById(R.id.wp_tmh_last_reading_unit);


        abnormalValuesView = row.findViewById(R.id.wp_flowsheet_row_detail_abnormal_values_view);

        graphView = row.findViewById(R.id.wp_flowsheet_row_graph);
        graphView.setOnTouchListener(this::onGraphTouch);
        // Gives the last-reading panel the same background as the graph canvas, so it looks like
        // part of the graph when overlaid in full screen.
        lastReadingRoot.setBackgroundColor(getResources().getColor(R.color.wp_graph_canvas_background));

        rowsView = row.findViewById(R.id.wp_flowsheet_rows_view);
        layoutManager = new LinearLayoutManager(getActivity());
        rowsView.setLayoutManager(layoutManager);
        addReadingsButton = row.findViewById(R.id.wp_add_readings);

        // The padding keeps the last list rows from being hidden behind the bottom add button, and
        // setRecyclerView links the button to the list's scrolling.
        if (flowsheet.canAddReadings()) {
            rowsView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.wp_room_for_bottom_button));
            addReadingsButton.setVisibility(View.VISIBLE);
            addReadingsButton.setOnClickListener(this::onAddReadingsClicked);
            addReadingsButton.setRecyclerView(rowsView);
        }
        // The accessibility description is set even while the button stays hidden.
        addReadingsButton.setContentDescription(getString(R.string.wp_trackmyhealth_acc_add_readings_btn, flowsheet.getName()));

        // The period selector is created only for graphable rows; otherwise
        // dayWeekMonthYearFragment stays null and updateGraph hides the graph.
        if (rowWithReadings.isGraphable()) {
            setupDayWeekMonthYearFragment();
        }

        // The theme may be absent, in which case the layout's own background stays.
        final IPETheme theme = ContextProvider.getCurrentTheme();

        if (theme != null) {
            row.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        return row;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // loadReadings must run first, because the graph, the adapter and the last-reading panel
        // all read displayedReadings.
        loadReadings();
        updateGraph(DayWeekMonthYear.DAY);
        buildAdapter();
        updateLayoutForOrientation();
    }

    /**
     * Creates and sets up an instance of the FlowsheetRowDetailFragment class given a
     * Flowsheet object and the ID of the specific row.
     * @param pFlowsheet The flowsheet with row to be displayed.
     * @param pFlowsheetRowId ID of row to be displayed.
     * @return A FlowsheetRowDetailFragment instance.
     */
    public static FlowsheetRowDetailFragment newInstance(Flowsheet pFlowsheet, String pFlowsheetRowId) {
        // Values go into the arguments Bundle rather than fields so they are restored with the
        // fragment after re-creation.
        FlowsheetRowDetailFragment fragment = new FlowsheetRowDetailFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(EXTRA_FLOWSHEET, pFlowsheet);
        arguments.putString(EXTRA_FLOWSHEET_ROW_ID, pFlowsheetRowId);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Listener for clicking the add readings button.
     */
    private void onAddReadingsClicked(View v) {
        launchAddReadings();
    }

    /**
     * Listener for touching the graph.
     */
    private boolean onGraphTouch(View view, MotionEvent motionEvent) {
        // In tablet landscape the list is hidden, so a touch only passes through as a click.
        // Elsewhere a press on a data point scrolls the list to that reading, with the date header
        // rows before it added to the index.
        if (!isTabletLandscape()) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                GraphDataView dataView = graphView.getDataView();
                int readingIndex = findReadingIndexAtX(dataView, motionEvent.getX());
                if (readingIndex >= 0) {
                    int dateSectionCount = countDateSections(displayedReadings, readingIndex);
                    layoutManager.scrollToPositionWithOffset(readingIndex + dateSectionCount, 0);
                }
            }
        }
        // performClick is called for every touch event, so the view's click and accessibility
        // handling still run after the scroll.
        return view.performClick();
    }

    /**
     * Maps a touch x coordinate to a displayedReadings index, or returns -1 when nothing matches.
     */
    private int findReadingIndexAtX(GraphDataView dataView, float x) {
        if (displayedReadings.isEmpty()) {
            return -1;
        }

        // Only line, bar and insulin data views can report a relative x position; any other view
        // yields -1.
        if (dataView instanceof LineGraphView ||
                dataView instanceof BarGraphView ||
                dataView instanceof InsulinGraphView) {
            double x01 = dataView.getRelativeX(x);
            // The ends of the axis, 0 and 1 and beyond, are treated as outside the plotted data.
            if (x01 <= 0 || x01 >= 1) {
                return -1;
            }

            // Turns the relative position into a time within the selected period. For a 7-day week
            // and x01 = 0.5, the target is the start time plus 3.5 days of milliseconds.
            long periodDuration = selectedPeriod.getEndDate().getTime() - selectedPeriod.getStartDate().getTime();
            long minDateTime = selectedPeriod.getStartDate().getTime();
            long targetDateTime = minDateTime + Math.round(periodDuration * x01);

            // The calendar fields set how coarsely two dates must match to count as the same point
            // for this period.
            int[] calendarFields = getPeriodDateFields();
            // The search covers the whole list; the range's upper bound is exclusive.
            int index = binarySearchReading(displayedReadings, 0, displayedReadings.size(), targetDateTime, calendarFields);

            // If there are multiple readings with the same date, use the first one.
            while (index > 0 &&
                    DateUtil.isSameWhenTruncated(
                            displayedReadings.get(index).getInstantTaken(),
                            displayedReadings.get(index - 1).getInstantTaken(),
                            calendarFields)) {
                index--;
            }

            // May still be -1 when binarySearchReading returns midpoint - 1 on an empty range at
            // index 0.
            return index;
        }

        return -1;
    }

    /**
     * @return The number of date sections before the specified index, including the date
     *         section containing the reading at this index.
     */
    private int countDateSections(List readings, int index) {
        // Walks back from index to 0 and counts day changes. Example: readings on Mon, Mon, Sun
        // with index 2 give 2 sections, and the list position 2 + 2 = 4 matches [Mon header, r0,
        // r1, Sun header, r2].
        if (readings == null || readings.isEmpty()) {
            return 0;
        }

        Date lastDate = null;
        // Starts at 1 because the reading at index always sits under at least one header.
        int sections = 1;
        for (int i = index; i >= 0; i--) {
            Date d = ((FlowsheetReading) readings.get(i)).getInstantTaken();
            if (lastDate != null && !DateUtil.isSameDayOfYear(lastDate, d)) {
                sections++;
            }
            lastDate = d;
        }
        return sections;
    }

    /**
     * Recursive search over readings[min, max) in descending date order. A later target means the
     * match lies at lower indexes, so searchBeforeMid picks the left half. A date that matches
     * under the period's calendar fields returns at once, and a two-element range settles on the
     * nearer of its two readings.
     */
    private int binarySearchReading(List readings, int min, int max, long targetDateTime, int[] dateFields) {
        int midpoint = (min + max) / 2;
        // Only an empty range (min == max) reaches here; it returns the index just before it, e.g.
        // min = max = 3 gives 2.
        if (midpoint == max) {
            return midpoint - 1;
        }

        FlowsheetReading midReading = (FlowsheetReading) readings.get(midpoint);
        Date midDate = midReading.getInstantTaken();

        // When max - min is 1 the midpoint equals min, so instead of recursing the search compares
        // the reading at min with the one at max, if max is a valid index.
        if (midpoint == min) {
            // Each reading's first and, for paired readings, second date are compared by absolute
            // distance to the target; max wins only if it is strictly closer, so ties keep min.
            if (max < readings.size()) {
                // Find nearest date of the start and end readings, and return the "closer" one.
                long minDiff = Long.MAX_VALUE;
                if (midDate != null) {
                    minDiff = Math.abs(midDate.getTime() - targetDateTime);
                }
                if (midReading instanceof FlowsheetTwoReadings) {
                    Date secDate = ((FlowsheetTwoReadings) midReading).getSecondDate();
                    if (secDate != null) {
                        long diff = Math.abs(secDate.getTime() - targetDateTime);
                        if (diff < minDiff) {
                            minDiff = diff;
                        }
                    }
                }

                // The comparison against max's second date keeps the shortest distance found so
                // far, including min's own dates.
                FlowsheetReading maxReading = (FlowsheetReading) readings.get(max);
                Date maxDate = maxReading.getInstantTaken();
                if (maxDate != null) {
                    long diff = Math.abs(maxDate.getTime() - targetDateTime);
                    if (diff < minDiff) {
                        minDiff = diff;
                        midpoint = max;
                    }
                }
                if (maxReading instanceof FlowsheetTwoReadings) {
                    Date secDate = ((FlowsheetTwoReadings) maxReading).getSecondDate();
                    if (secDate != null) {
                        long diff = Math.abs(secDate.getTime() - targetDateTime);
                        if (diff < minDiff) {
                            midpoint = max;
                        }
                    }
                }
            }

            return midpoint;
        }

        // Wrapped in a Date only for the truncated comparison below.
        Date targetDate = new Date(targetDateTime);
        boolean searchBeforeMid = false;

        if (midDate != null) {
            if (DateUtil.isSameWhenTruncated(midDate, targetDate, dateFields)) {
                return midpoint;
            }
            // Descending order means a target after midDate lies at lower indexes.
            searchBeforeMid = (targetDateTime > midDate.getTime());
        } else {
            // A reading without a date is treated as newer than the target.
            searchBeforeMid = true;
        }

        // For paired readings the second date, when present, overrides the direction chosen from
        // the first date.
        if (midReading instanceof FlowsheetTwoReadings) {
            Date midDate2 = ((FlowsheetTwoReadings) midReading).getSecondDate();

            if (midDate2 != null) {
                if (DateUtil.isSameWhenTruncated(midDate2, targetDate, dateFields)) {
                    return midpoint;
                }
                searchBeforeMid = (targetDateTime > midDate2.getTime());
            }
        }

        // The midpoint is kept as the exclusive upper bound of the left half and skipped in the
        // right half, since it has already been compared.
        if (searchBeforeMid) {
            return binarySearchReading(readings, min, midpoint, targetDateTime, dateFields);
        } else {
            return binarySearchReading(readings, midpoint + 1, max, targetDateTime, dateFields);
        }
    }

    /**
     * Starts the AddFlowsheetReadingsActivity, or shows a date picker instead if allowed.
     */
    private void launchAddReadings() {
        // Requires the fragment to be attached; the activity is used as the intent's context.
        Activity activity = requireActivity();
        // If the user is allowed to create readings for past dates, then show a date picker
        if (flowsheet.allowsPastReadingDates()) {
            // Show the date picker in the Android formatter locale.
            Locale.setDefault(LocaleUtil.getAndroidFormatterLocale());

            // Create and show a date picker allowing past dates.
            DatePickerFragment pickerFragment = new DatePickerFragment(-1, -1, -1, DatePickerFragment.AllowedDateType.Past, null);
            // The picker's result is not handled in this method; the default locale stays changed
            // until restoreLocale is called.
            pickerFragment.setTitle(flowsheet.getName());
            pickerFragment.setMessage(getString(R.string.wp_flowsheet_select_date_instruction));
            pickerFragment.setAcceptButton(getString(R.string.wp_flowsheet_select_date_for_add_readings));
            pickerFragment.setRejectButton(getString(R.string.wp_flowsheet_cancel_date_for_add_readings));
            pickerFragment.show(getChildFragmentManager(), TAG_ADD_READINGS_DATE_PICKER);
        }
        // Otherwise, just launch the AddFlowsheetReadingsActivity
        else {
            // The request code 12345 is what onActivityResult checks before reloading the rows.
            startActivityForResult(AddFlowsheetReadingsActivity.makeIntent(activity, flowsheet), 12345);
        }
    }

    /**
     * @return True if the graph has readings in the selected period.
     */
    private boolean hasReadingsInPeriod() {
        // For periods other than a year, numeric rows are checked through a single data set from
        // buildGraphData; yearly views and non-numeric rows are checked by whether any of the
        // built graphs have points.
        if (selectedPeriod != DayWeekMonthYear.YEAR && rowWithReadings.isNumeric()) {
            return ChartDataBuilder.buildGraphData(rowWithReadings, selectedPeriod.getStartDate()).hasData();
        } else {
            return GraphUtils.hasPoints(
                    ChartDataBuilder.buildGraphs(rowWithReadings, selectedPeriod.getStartDate()));
        }
    }

    /**
     * Changes layout parameters depending on tablet, tablet landscape, or regular orientation
     */
    private void updateLayoutForOrientation() {
        // Tablet landscape turns the screen into a full-screen graph: list, selector and add
        // button hidden, root stretched to full height, and the last-reading panel shown.
        if (isTabletLandscape() && rowWithReadings.isGraphable()) {
            rowsView.setVisibility(View.GONE);
            dayWeekMonthYearContainer.setVisibility(View.GONE);
            addReadingsButton.setVisibility(View.GONE);
            lastReadingRoot.setVisibility(View.VISIBLE);
            // The root layout params are replaced so the full-screen graph can take the whole
            // height; the other branch goes back to wrapping content.
            rootView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            graphView.enterFullScreen();
            // Runs after entering full screen; it hides the panel again when the selected period
            // already has readings to plot.
            updateLastReadingDisplay();
            graphView.setTryShowLastReadingLine(true);
        } else {
            lastReadingRoot.setVisibility(View.GONE);
            rowsView.setVisibility(View.VISIBLE);
            dayWeekMonthYearContainer.setVisibility(View.VISIBLE);
            // The add button is shown again only if the flowsheet allows adding readings, matching
            // onCreateView.
            if (flowsheet.canAddReadings()) {
                addReadingsButton.setVisibility(View.VISIBLE);
            }
            rootView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            graphView.exitFullScreen();
            graphView.setTryShowLastReadingLine(false);
        }
        // Redrawn at the end so the graph reflects the new full-screen state and the currently
        // selected period.
        updateGraph(selectedPeriod);
    }

    /**
     * Attaches the period selector as a child fragment in its container.
     */
    private void setupDayWeekMonthYearFragment() {
        FragmentManager fm = getChildFragmentManager();
        // Reuses a selector the child fragment manager already holds, such as one restored after
        // re-creation, so a second one is not added.
        dayWeekMonthYearFragment = (DayWeekMonthYearFragment) fm.findFragmentById(R.id.wp_day_week_month_year_layout);
        if (dayWeekMonthYearFragment == null) {
            dayWeekMonthYearFragment = DayWeekMonthYearFragment.newInstance(
                    DayWeekMonthYear.get(FlowsheetUtils.getSavedRangePosition(periodLocaleFlag), periodLocaleFlag));
        }
        // Adds the selector only if it is not attached yet, which keeps repeated calls from
        // committing duplicate transactions.
        if (!dayWeekMonthYearFragment.isAdded()) {
            fm.beginTransaction()
                    .add(R.id.wp_day_week_month_year_layout, dayWeekMonthYearFragment)
                    .commit();
        }
    }

    private void loadReadings() {
        // Copies the row's current readings; after reloadRows this picks up the reloaded list.
        readings = rowWithReadings.getReadings();

        // Two-row models also get their second readings list; for single-row models secondReadings
        // is left as it was.
        if (rowWithReadings instanceof FlowsheetTwoRowsWithReadings) {
            hasTwoRows = true;
            FlowsheetTwoRowsWithReadings rowWithTwoSets = (FlowsheetTwoRowsWithReadings) rowWithReadings;
            secondReadings = rowWithTwoSets.getSecondReadings();
        }

        // A null start date keeps every reading, so the list shows the full history regardless of
        // the graph period.
        buildDisplayedReadings(null);
    }

    /**
     * Determine whether the fragment is being displayed on a tablet in landscape orientation.
     * @return True if it is being displayed on a tablet in landscape orientation.
     */
    private boolean isTabletLandscape() {
        // Combines the device check with the orientation stored from onCreate or the latest
        // configuration change.
        return DeviceUtil.isTablet(requireContext()) && isLandscape;
    }

    /**
     * Switches the graph to the given period and saves the selection.
     */
    public void setDisplayedPeriod(@NonNull DayWeekMonthYear period) {
        // The saved range position is what onCreate and setupDayWeekMonthYearFragment read to
        // restore the period next time.
        this.selectedPeriod = period;
        FlowsheetUtils.saveRangePosition(period.getPosition(periodLocaleFlag));
        updateLayoutForOrientation();
        Activity activity = requireActivity();
        // Keep the period selector in sync on tablets in landscape orientation
        if (DeviceUtil.isTablet(activity) && isLandscape) {
            if (dayWeekMonthYearFragment != null && dayWeekMonthYearFragment.isAdded()) {
                // Only a selector that exists and is attached is updated, which covers
                // non-graphable rows where it was never created.
                dayWeekMonthYearFragment.selectPosition(period.getPosition(periodLocaleFlag));
            }
        }

        // Setting RESULT_OK on the host activity tells its caller that the displayed state
        // changed.
        activity.setResult(Activity.RESULT_OK);
    }

    /**
     * Opens the details for the given date.
     * @param date The date associated with the graph data point to fetch details about
     */
    public void openDateDetail(Date date) {
        Activity activity = requireActivity();
        // Starts the add-readings flow for the chosen date with this fragment as the origin.
        FlowsheetUtils.startAddReadingsActivity(this, this.flowsheet, date);
    }

    /**
     * Builds the list of displayed readings, pairing the readings of two-row flowsheets by date
     * and stopping at readings before the given start date.
     * @param startDate The earliest date to include, or null to include all readings.
     */
    private void buildDisplayedReadings(Date startDate) {
        // The list is cleared first, so every call rebuilds displayedReadings from readings and
        // secondReadings.
        displayedReadings.clear();
        // Placeholder that fills the empty side of a pair when only one row has a reading at a
        // given instant.
        DummyReading dummyReading = new DummyReading(getString(R.string.wp_flowsheet_dummy_reading));

        if (hasTwoRows) {
            // Since we will have two rows in the list, we need to check for matching readings from each
            // one, and make the associations appropriately
            int firstIndex = 0, secondIndex = 0;
            // Both lists are walked newest first, like a merge. Example: first row at times 10 and
            // 5, second row at 10 and 7, gives pairs (10, 10), (dummy, 7) and (5, dummy).
            int numberReadings = readings.size();
            int numberSecondRowReadings = secondReadings.size();
            // If there are no readings, set to true
            boolean doneWithReadings = (numberReadings == 0);
            boolean doneWithSecondRowReadings = (numberSecondRowReadings == 0);

            // The loop ends once both lists are used up or both have reached a reading older than
            // startDate.
            while (!doneWithReadings || !doneWithSecondRowReadings) {
                // If we're out of readings for the first row, then just use the dummy reading
                if (doneWithReadings) {
                    // Use remaining readings from second row and match up with the dummy reading
                    for (int i = secondIndex; i < numberSecondRowReadings; i++) {
                        FlowsheetReading secondRowReading = (FlowsheetReading) secondReadings.get(i);

                        // Each remaining reading is checked against the start date, and the loop
                        // stops at the first older one; this relies on the list being newest
                        // first.
                        if (startDate == null || !secondRowReading.getInstantTaken().before(startDate)) {
                            displayedReadings.add(
                                    new FlowsheetTwoReadings(dummyReading, secondRowReading));
                            hasAbnormalValues |= secondRowReading.isAbnormal();
                        } else {
                            break;
                        }
                    }
                    doneWithSecondRowReadings = true;
                }
                // If we're out of readings for the second row, then just use the dummy reading
                else if (doneWithSecondRowReadings) {
                    // Use remaining readings from first row and match up with the dummy reading
                    for (int i = firstIndex; i < numberReadings; i++) {
                        FlowsheetReading firstRowReading = (FlowsheetReading) readings.get(i);

                        if (startDate == null || !firstRowReading.getInstantTaken().before(startDate)) {
                            displayedReadings.add(
                                    new FlowsheetTwoReadings(firstRowReading, dummyReading));
                            hasAbnormalValues |= firstRowReading.isAbnormal();
                        } else {
                            break;
                        }
                    }
                    doneWithReadings = true;
                } else {
                    // Both sides still have readings, so the newer of the two current readings is
                    // taken next, and equal instants are paired.
                    FlowsheetReading firstRowReading = (FlowsheetReading) readings.get(firstIndex);
                    FlowsheetReading secondRowReading = (FlowsheetReading) secondReadings.get(secondIndex);
                    long firstReadingDate = firstRowReading.getInstantTaken().getTime();
                    long secondReadingDate = secondRowReading.getInstantTaken().getTime();

                    // The first row's reading is newer, so it is paired with the placeholder and
                    // only the first index moves forward.
                    if (firstReadingDate > secondReadingDate) {
                        if (startDate == null || !firstRowReading.getInstantTaken().before(startDate)) {
                            // This reading is after the currently visible data, so add it
                            displayedReadings.add(
                                    new FlowsheetTwoReadings(firstRowReading, dummyReading));
                            firstIndex++;
                            // If this were the last reading, then set the boolean value to true
                            doneWithReadings = (firstIndex == numberReadings);
                        } else {
                            // This reading is before the currently visible data, so don't add it
                            doneWithReadings = true;
                        }
                    } else if (firstReadingDate < secondReadingDate) {
                        if (startDate == null || !secondRowReading.getInstantTaken().before(startDate)) {
                            // This reading is after the currently visible data, so add it
                            displayedReadings.add(
                                    new FlowsheetTwoReadings(dummyReading, secondRowReading));
                            secondIndex++;
                            // If this were the last reading, then set the boolean value to true
                            doneWithSecondRowReadings = (secondIndex == numberSecondRowReadings);
                        } else {
                            // This reading is before the currently visible data, so don't add it
                            doneWithSecondRowReadings = true;
                        }
                    } else {
                        // Equal instants are paired in one entry and both indexes move forward; if
                        // the shared instant is before startDate, both rows are finished.
                        if (startDate == null || !firstRowReading.getInstantTaken().before(startDate)) {
                            // At this point, the readings are from the same date, so add them in
                            displayedReadings.add(
                                    new FlowsheetTwoReadings(firstRowReading, secondRowReading));
                            firstIndex++;
                            // If this were the last reading, then set the boolean value to true
                            doneWithReadings = (firstIndex == numberReadings);

                            secondIndex++;
                            // If this were the last reading, then set the boolean value to true
                            doneWithSecondRowReadings = (secondIndex == numberSecondRowReadings);
                        } else {
                            // This reading is before the currently visible data, so don't add them
                            doneWithReadings = true;
                            doneWithSecondRowReadings = true;
                        }
                    }
                    // Check to see whether either reading was abnormal
                    hasAbnormalValues |= firstRowReading.isAbnormal() || secondRowReading.isAbnormal();
                }
            }
        } else {
            // Single-row flowsheets copy readings in order until the first one older than
            // startDate.
            for (int i = 0; i < readings.size(); i++) {
                FlowsheetReading reading = (FlowsheetReading) readings.get(i);

                if (startDate == null || !reading.getInstantTaken().before(startDate)) {
                    displayedReadings.add(reading);
                    hasAbnormalValues |= reading.isAbnormal();
                } else {
                    break;
                }
            }
        }

        // Runs after every rebuild so the abnormal ring matches the flag gathered during the walk.
        updateAbnormalIndicator();
    }

    /**
     * Reloads this row's readings from the flowsheet data after returning from the add
     * readings activity.
     */
    private void reloadRows() {
        // Both reading lists and the abnormal flag are cleared before refilling, so readings
        // removed in the add-readings activity drop out.
        rowWithReadings.clearReadings();
        hasAbnormalValues = false;

        if (rowWithReadings instanceof FlowsheetTwoRowsWithReadings) {
            ((FlowsheetTwoRowsWithReadings) rowWithReadings).clearSecondReadings();
        }

        // The cache holds the readings for the whole episode; a null result leaves the row empty.
        final List allFlowsheetReadings = FlowsheetDataCache.getReadings(flowsheet.getEpisodeId());

        if (allFlowsheetReadings != null) {
            // The cached list is walked backwards, so the order in which readings are added to the
            // row is the reverse of the cache order.
            for (int i = allFlowsheetReadings.size() - 1; i >= 0; i--) {
                FlowsheetReading reading = (FlowsheetReading) allFlowsheetReadings.get(i);
                // A reading belongs here if its row ID matches; an insulin row also takes every
                // bolus or basal reading, whatever its row ID.
                if (reading.getRowId().equals(rowWithReadings.getRowId()) ||
                        ((rowWithReadings instanceof FlowsheetInsulinRowWithReadings)
                                && (reading.isBolus() || reading.isBasal()))) {
                    // Add readings of this row, and for an insulin row also the
                    // short- or long-acting insulin readings
                    rowWithReadings.addReading(reading);
                    hasAbnormalValues |= reading.isAbnormal();
                } else if (rowWithReadings instanceof FlowsheetTwoRowsWithReadings) {
                    // Readings of the secondary row go to the second list, and a paired reading's
                    // second abnormal flag also counts.
                    if (reading.getRowId().equals(((FlowsheetTwoRowsWithReadings) rowWithReadings).getSecondaryRowId())) {
                        // Add readings to list of valid second readings
                        ((FlowsheetTwoRowsWithReadings) rowWithReadings).addSecondReading(reading);
                        hasAbnormalValues |= reading.isAbnormal();
                        if (reading instanceof FlowsheetTwoReadings) {
                            hasAbnormalValues |= ((FlowsheetTwoReadings) reading).isSecondAbnormal();
                        }
                    }
                }
            }
        }
        updateAbnormalIndicator();
    }

    /**
     * Updates the visibility and focusability of the abnormal values ring.
     */
    private void updateAbnormalIndicator() {
        // Focusability follows visibility, so accessibility focus never lands on a hidden ring.
        if (this.hasAbnormalValues) {
            abnormalValuesView.setVisibility(View.VISIBLE);
            abnormalValuesView.setFocusable(true);
        } else {
            abnormalValuesView.setVisibility(View.GONE);
            abnormalValuesView.setFocusable(false);
        }
    }

    /**
     * Fills the last-reading panel shown over the full-screen graph when the selected period has
     * nothing to plot.
     */
    private void updateLastReadingDisplay() {
        if (hasReadingsInPeriod()) {
            lastReadingRoot.setVisibility(View.GONE);
            return;
        }

        String rowId = rowWithReadings.getRowId();
        // Looks up the most recent reading date for this row, falling back to the secondary row of
        // a two-row flowsheet.
        Date recentDay = FlowsheetUtils.getDateForKey(flowsheet, rowId);
        if (recentDay == null && rowWithReadings instanceof FlowsheetTwoRowsWithReadings) {
            FlowsheetTwoRowsWithReadings rowWithTwoSets = (FlowsheetTwoRowsWithReadings) rowWithReadings;
            String secondRowId = rowWithTwoSets.getSecondaryRowId();
            recentDay = FlowsheetUtils.getDateForKey(flowsheet, secondRowId);
        }
        if (recentDay != null) {
            // The two empty views get weights equal to the time before and after the recent date,
            // which places the panel at that date on the time axis. Example: a 30-day period with
            // the reading on day 20 gives weights 20:10, two-thirds across.
            long beforeDuration = recentDay.getTime() - selectedPeriod.getStartDate().getTime();
            long afterDuration = selectedPeriod.getEndDate().getTime() - recentDay.getTime();
            LinearLayout.LayoutParams leftParam =
                    new LinearLayout.LayoutParams(0, 0, beforeDuration);
            leftEmptyView.setLayoutParams(leftParam);
            LinearLayout.LayoutParams rightParam =
                    new LinearLayout.LayoutParams(0, 0, afterDuration);
            rightEmptyView.setLayoutParams(rightParam);

            String recentDayString = DateUtil.formatDateWithType(getContext(), recentDay, DateUtil.DateFormatType.LONG);
            lastReadingDateText.setText(recentDayString);

            // Value and unit text come from the newest displayed reading, so nothing is filled
            // when the list is empty.
            if (!displayedReadings.isEmpty()) {
                String units = rowWithReadings.getUnits();
                if (StringUtils.isNullOrWhiteSpace(units) &&
                        rowWithReadings instanceof FlowsheetTwoRowsWithReadings) {
                    // Fall back to the units of the second row
                    FlowsheetTwoRowsWithReadings rowWithTwoSets =
                            (FlowsheetTwoRowsWithReadings) rowWithReadings;
                    units = rowWithTwoSets.getSecondaryUnits();
                }

                if (!StringUtils.isNullOrWhiteSpace(units)) {
                    lastReadingUnitText.setText(units);
                    lastReadingUnitText.setVisibility(View.VISIBLE);
                }

                // Index 0 is the newest entry because displayedReadings is built newest first.
                FlowsheetReading rowDetailReading = displayedReadings.get(0);
                lastReadingText.setTextColor(FlowsheetUtils.getValueColor(
                        getContext(), rowDetailReading.isAbnormal()));
                lastReadingText.setText(rowDetailReading.formatValue(true,
                        rowWithReadings.getDecimals()));
                // Paired readings show their second value after a slash, each coloured by its own
                // abnormal flag.
                if (rowDetailReading instanceof FlowsheetTwoReadings){
                    slashText.setVisibility(View.VISIBLE);
                    FlowsheetTwoReadings rowDetailTwoReadings = (FlowsheetTwoReadings) rowDetailReading;
                    lastReadingText2.setTextColor(FlowsheetUtils.getValueColor(
                            getContext(), rowDetailTwoReadings.isSecondAbnormal()));

                    lastReadingText2.setText(rowDetailTwoReadings.formatSecondValue(true,
                            rowWithReadings.getDecimals()));
                    lastReadingText2.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds the list items: readings in displayedReadings order, with a date section header
     * before each new day.
     */
    private void buildAdapter() {
        List readingData = new ArrayList<>();
        Date lastDate = null;
        for (FlowsheetReading reading : displayedReadings) {
            Date date = reading.getInstantTaken();
            // A paired reading without a first date takes its second reading's date, and the date
            // is written back so later lookups see it as well.
            if (date == null & reading instanceof FlowsheetTwoReadings) {
                FlowsheetTwoReadings secondReading = (FlowsheetTwoReadings) reading;
                date = secondReading.getSecondDate();
                reading.setInstantTaken(date);
            }

            // A header is added whenever the day differs from the last header's day;
            // countDateSections counts the same day changes to turn a reading index into a list
            // position.
            if (!DateUtil.isSameDayOfYear(lastDate, date)) {
                readingData.add(new FlowsheetReadingSectionHeader(date));
                lastDate = date;
            }
            readingData.add(reading);
        }
        // A new adapter replaces the old one on each call, so the list always mirrors the current
        // displayedReadings.
        FlowsheetRowDetailAdapter adapter = new FlowsheetRowDetailAdapter(this, flowsheet, rowWithReadings, readingData);
        rowsView.setAdapter(adapter);
    }

    /**
     * Maps the selected period to the calendar fields used when comparing reading dates; week and
     * month use the same fields.
     */
    int[] getPeriodDateFields() {
        // Calendar fields used to compare reading dates for the selected period.
        switch (selectedPeriod) {
            case DAY:
                return ChartDataBuilder.getCalendarFields("2");
            case WEEK:
                return ChartDataBuilder.getCalendarFields("3");
            case MONTH:
                return ChartDataBuilder.getCalendarFields("3");
            case YEAR:
                return ChartDataBuilder.getCalendarFields("5");
            default:
                throw new RuntimeException(null, null);
        }
    }

    /**
     * Restores the default locale saved when the fragment was created.
     */
    public void restoreLocale() {
        Activity activity = requireActivity();
        // Restores the default locale saved in onCreate, undoing the change launchAddReadings
        // makes before showing the date picker.
        Locale.setDefault(locale);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Only an OK result from the add-readings request reloads the data; other results leave
        // the screen as it is.
        if (requestCode == 12345 &&
                resultCode == Activity.RESULT_OK) {
            // reloadRows must come first: it refills the row model from the cache, and
            // loadReadings then copies those readings and rebuilds displayedReadings.
            reloadRows();
            loadReadings();
            activity.setResult(Activity.RESULT_OK);

            // Close the activity if no readings remain
            if (displayedReadings.isEmpty()) {
                activity.finish();
            }

            // The graph and list are still rebuilt after finish is requested, using the period the
            // user had selected.
            updateGraph(selectedPeriod);
            buildAdapter();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The stored orientation feeds isTabletLandscape, so it is updated before the layout is
        // recomputed.
        isLandscape = configuration.orientation ==  Configuration.ORIENTATION_LANDSCAPE;
        updateLayoutForOrientation();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the period is restored, because mapping the saved position to a period
        // depends on it.
        periodLocaleFlag = com.brivitra.patientengagement.core.utilities.LocaleUtil.isRightToLeft(getContext());
        // Replaces the DAY default with the saved range position.
        selectedPeriod = DayWeekMonthYear.get(FlowsheetUtils.getSavedRangePosition(periodLocaleFlag), periodLocaleFlag);
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (getArguments() != null) {
            // With no arguments, flowsheet and rowWithReadings stay null, and onCreateView would
            // fail on them.
            flowsheet = getArguments().getParcelable(EXTRA_FLOWSHEET);

            String rowId = getArguments().getString(EXTRA_FLOWSHEET_ROW_ID);
            // The row must already be cached under this episode; the map lookup by row ID gives
            // the model used for the whole screen.
            final Map rowDetails = FlowsheetDataCache.getRowsById(flowsheet.getEpisodeId());
            rowWithReadings = (FlowsheetRowWithReadings) rowDetails.get(rowId);
        }

        // Saved before any date picker changes it, so restoreLocale has the original value to go
        // back to.
        locale = Locale.getDefault();
    }

    /**
     * Updates the graph with readings in the selected period of time.
     *
     * @see GraphView#displayGraph(FlowsheetRowWithReadings, DayWeekMonthYear, GraphView.GraphType)
     */
    private void updateGraph(DayWeekMonthYear period) {
        // Non-graphable rows hide the graph entirely and only show the list.
        if (rowWithReadings.isGraphable()) {
            // Yearly views of numeric rows use a line graph,
            // otherwise use the row's own graph type.
            GraphView.GraphType graphType;
            // Yearly views of numeric rows always use a line graph; all other cases use the row's
            // own type.
            if (period == DayWeekMonthYear.YEAR && rowWithReadings.isNumeric()) {
                graphType = GraphView.GraphType.LINE;
            } else {
                graphType = rowWithReadings.getGraphType();
            }

            // Render the graph.
            graphView.displayGraph(rowWithReadings, period, graphType);

            // The empty message is shown when the graph reports that no readings were drawn for
            // the period.
            if (!graphView.hasReadings()) {
                graphView.showEmptyMessage(getResources().getString(R.string.wp_flowsheet_empty_reading));
            }
        } else {
            graphView.setVisibility(View.GONE);
        }
    }
}
