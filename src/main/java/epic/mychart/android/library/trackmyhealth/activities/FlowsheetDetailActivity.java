/*
 * Shows one flowsheet's readings, starting from an intent that carries either a parceled Flowsheet
 * or only an episode id to fetch it by. Once the flowsheet is known, its rows are seeded into
 * FlowsheetDataCache under its episode id, and all its readings up to the end of today are fetched
 * and stored there before anything is shown. A flowsheet with exactly one real row opens that
 * row's fragment directly. Otherwise a plain ListView of row names goes into the fragment
 * container, and a tap swaps in the row fragment on the back stack while hiding the list, which
 * back restores.
 */
package epic.mychart.android.library.trackmyhealth.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.trackmyhealth.fragments.FlowsheetRowDetailFragment;
import epic.mychart.android.library.trackmyhealth.listeners.GetFlowsheetListener;
import epic.mychart.android.library.trackmyhealth.listeners.GetReadingsListener;
import epic.mychart.android.library.trackmyhealth.models.DummyRowWithReadings;
import epic.mychart.android.library.trackmyhealth.models.Flowsheet;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetRow;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetRowWithReadings;
import epic.mychart.android.library.trackmyhealth.models.GetReadingsResponse;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetDataCache;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetRequests;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A flowsheet's readings: loads the flowsheet (when only its episode is known) and its readings into
 * FlowsheetDataCache, then shows the readings list and graph of its row (FlowsheetRowDetailFragment); a flowsheet of
 * several rows lists them first. The row screen's date picker reports here, and the picked date opens its readings.
 */
public class FlowsheetDetailActivity extends FlowsheetHostActivity implements DatePickerFragment.DatePickerListener {

    /**
     * Extra keys; each makeIntent sets just one of them, and loadContent checks the flowsheet
     * extra first.
     */
    private static final String EXTRA_FLOWSHEET = "epic.mychart.android.library.trackmyhealth.activities.FlowsheetDetailActivity#EXTRA_FLOWSHEET";
    private static final String EXTRA_EPISODE_ID = "epic.mychart.android.library.trackmyhealth.activities.FlowsheetDetailActivity#EXTRA_EPISODE_ID";

    /**
     * Null until onFlowsheetLoaded runs; showRows, showRow and the readings callback all read it
     * only afterwards.
     */
    private Flowsheet flowsheet;
    /**
     * Created only by showRows when there is other than one real row; in this class showRow hides
     * it and shouldInterceptBack shows it only after a list tap, so it is set by then.
     */
    private ListView rowList;

    public static Intent makeIntent(Context context, Flowsheet flowsheet) {
        Intent intent = new Intent(context, FlowsheetDetailActivity.class);
        intent.putExtra(EXTRA_FLOWSHEET, flowsheet);
        return intent;
    }

    /**
     * The flowsheet of the episode, loaded from the server (the flowsheet details deep link).
     */
    public static Intent makeIntent(Context context, String episodeId) {
        Intent intent = new Intent(context, FlowsheetDetailActivity.class);
        intent.putExtra(EXTRA_EPISODE_ID, episodeId);
        return intent;
    }

    @Override
    protected void loadContent() {
        Flowsheet given = getIntent().getParcelableExtra(EXTRA_FLOWSHEET);
        if (given != null) {
            onFlowsheetLoaded(given);
            return;
        }
        // A null error from the request is swapped for a default MyChartError so showErrorResponse
        // always gets one.
        FlowsheetRequests.fetchFlowsheetInfo(getIntent().getStringExtra(EXTRA_EPISODE_ID), new GetFlowsheetListener() {
            @Override
            public void onFlowsheetFailed(MyChartError error) {
                showErrorResponse(error == null ? new MyChartError() : error, true);
            }

            @Override
            public void onFlowsheetLoaded(Flowsheet loaded) {
                // Qualified with the activity because this listener method has the same name and
                // parameter type; an unqualified call would recurse into itself.
                FlowsheetDetailActivity.this.onFlowsheetLoaded(loaded);
            }
        });
    }

    private void onFlowsheetLoaded(Flowsheet loaded) {
        flowsheet = loaded;
        setTitle(flowsheet.getName());
        // Each row of the flowsheet, unless the flowsheet's rows are in the cache already.
        if (FlowsheetDataCache.getRowsWithReadings(flowsheet.getEpisodeId()).isEmpty()) {
            // Seeding only an empty cache keeps a second load of the same episode from adding
            // every row twice.
            for (FlowsheetRow row : flowsheet.getRows()) {
                FlowsheetDataCache.addRowWithReadings(flowsheet.getEpisodeId(), new FlowsheetRowWithReadings(row));
            }
        }
        // The range runs from DateUtil's earliest date to the end of the current day, so readings
        // entered later today are included too.
        FlowsheetRequests.fetchReadings(flowsheet.getEpisodeId(), DateUtil.getEarliestDate(), DateUtil.getEndOfDay(new Date()),
                new GetReadingsListener() {
                    @Override
                    public void onReadingsFailed(MyChartError error) {
                        showErrorResponse(error == null ? new MyChartError() : error, true);
                    }

                    @Override
                    public void onReadingsLoaded(GetReadingsResponse response) {
                        // The readings are copied into a new list before caching, and rows are
                        // shown only after that, so row fragments find them in the cache.
                        FlowsheetDataCache.setReadings(flowsheet.getEpisodeId(), new ArrayList<>(response.getReadings()));
                        showRows();
                    }
                });
    }

    private void showRows() {
        // rows and names stay parallel, so a list position indexes the matching row;
        // DummyRowWithReadings headers are left out of both.
        final List<FlowsheetRowWithReadings> rows = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (FlowsheetRowWithReadings row : FlowsheetDataCache.getRowsWithReadings(flowsheet.getEpisodeId())) {
            if (!(row instanceof DummyRowWithReadings)) {
                rows.add(row);
                names.add(row.getName());
            }
        }
        // A single row opens without a back stack entry, so back leaves the activity; zero rows
        // fall through to an empty list.
        if (rows.size() == 1) {
            showRow(rows.get(0), false);
            return;
        }
        // The list is a plain view added to the container, not a fragment, so the replace in
        // showRow does not remove it.
        rowList = new ListView(this);
        rowList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        rowList.setOnItemClickListener((parent, view, position, id) -> showRow(rows.get(position), true));
        ((ViewGroup) findViewById(R.id.wp_general_fragment_container)).addView(rowList);
    }

    private void showRow(FlowsheetRowWithReadings row, boolean fromList) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.wp_general_fragment_container, FlowsheetRowDetailFragment.newInstance(flowsheet, row.getRowId()));
        // Because the list view survives the replace it is hidden here, and this back stack entry
        // is what shouldInterceptBack later pops.
        if (fromList) {
            rowList.setVisibility(View.GONE);
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    private FlowsheetRowDetailFragment rowFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.wp_general_fragment_container);
        return fragment instanceof FlowsheetRowDetailFragment ? (FlowsheetRowDetailFragment) fragment : null;
    }

    @Override
    public boolean shouldInterceptBack() {
        // A row of a several-row flowsheet goes back to the list of rows.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            rowList.setVisibility(View.VISIBLE);
            return true;
        }
        return super.shouldInterceptBack();
    }

    // region DatePickerListener (the row screen's add readings date)

    @Override
    public boolean onDateSelected(DatePickerFragment picker, int year, int month, int day) {
        FlowsheetRowDetailFragment fragment = rowFragment();
        if (fragment == null) {
            return false;
        }
        // The locale is restored before the date is checked, so it is put back even when the pick
        // is rejected.
        fragment.restoreLocale();
        if (year < 0 || month < 0 || day < 0) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        // set keeps the current time of day from getInstance, and month is zero-based as Calendar
        // expects, so month 0 is January.
        calendar.set(year, month, day);
        fragment.openDateDetail(calendar.getTime());
        return true;
    }

    @Override
    public void onCancelled() {
        FlowsheetRowDetailFragment fragment = rowFragment();
        if (fragment != null) {
            fragment.restoreLocale();
        }
    }

    // endregion
}
