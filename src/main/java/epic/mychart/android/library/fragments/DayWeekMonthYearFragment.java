/*
 * Shows a four-segment radio group and converts between segment positions and DayWeekMonthYear
 * periods through DayWeekMonthYear.get and getPosition, passing the layout direction to both.
 * onCreateView labels each segment, checks the one for the period in the arguments (MONTH when
 * none), then attaches the listener. A tap reports its period to the parent fragment, while
 * selectPosition moves the check without notifying the parent.
 */
package epic.mychart.android.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;

/**
 * The Day / Week / Month / Year selector above a flowsheet graph. A choice is passed to the parent
 * fragment, which implements OnPeriodSelectedListener.
 */
public class DayWeekMonthYearFragment extends Fragment {
    private static final String KEY_PERIOD = "epic.mychart.android.library.fragments.DayWeekMonthYearFragment#period";

    /**
     * The index of an id here is the position given to DayWeekMonthYear.get and returned by
     * getPosition.
     */
    private static final int[] SEGMENT_IDS = {R.id.wp_period_segment_0, R.id.wp_period_segment_1, R.id.wp_period_segment_2, R.id.wp_period_segment_3};

    public interface OnPeriodSelectedListener {
        void setDisplayedPeriod(DayWeekMonthYear period);
    }

    private RadioGroup segments;
    private boolean rightToLeft;

    /**
     * Scans every id for the checked one; a cleared group (checkedId -1) matches none, and a
     * parent without OnPeriodSelectedListener gets nothing.
     */
    private final RadioGroup.OnCheckedChangeListener segmentListener = (group, checkedId) -> {
        for (int position = 0; position < SEGMENT_IDS.length; position++) {
            if (SEGMENT_IDS[position] == checkedId && getParentFragment() instanceof OnPeriodSelectedListener) {
                ((OnPeriodSelectedListener) getParentFragment()).setDisplayedPeriod(DayWeekMonthYear.get(position, rightToLeft));
            }
        }
    };

    public static DayWeekMonthYearFragment newInstance(DayWeekMonthYear period) {
        DayWeekMonthYearFragment fragment = new DayWeekMonthYearFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_PERIOD, period);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_day_week_month_year_fragment, container, false);
        // Read before labelling and selecting, since both map positions to periods through this
        // flag.
        rightToLeft = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        segments = view.findViewById(R.id.wp_period_segments);
        for (int position = 0; position < SEGMENT_IDS.length; position++) {
            RadioButton segment = view.findViewById(SEGMENT_IDS[position]);
            segment.setText(getPeriodName(DayWeekMonthYear.get(position, rightToLeft)));
        }
        DayWeekMonthYear period = (DayWeekMonthYear) requireArguments().getSerializable(KEY_PERIOD);
        selectPosition((period == null ? DayWeekMonthYear.MONTH : period).getPosition(rightToLeft));
        segments.setOnCheckedChangeListener(segmentListener);
        return view;
    }

    /** Shows the segment at the position as selected, without telling the parent. */
    public void selectPosition(int position) {
        // Before onCreateView has run, segments is null and the call does nothing; positions
        // outside 0 to 3 are ignored too.
        if (segments == null || position < 0 || position >= SEGMENT_IDS.length) {
            return;
        }
        // Detached so that check does not fire segmentListener and report the change back to the
        // parent.
        segments.setOnCheckedChangeListener(null);
        segments.check(SEGMENT_IDS[position]);
        segments.setOnCheckedChangeListener(segmentListener);
    }

    private String getPeriodName(DayWeekMonthYear period) {
        switch (period) {
            case DAY:
                return getString(R.string.wp_period_day);
            case WEEK:
                return getString(R.string.wp_period_week);
            case MONTH:
                return getString(R.string.wp_period_month);
            // YEAR, and any period not listed above, gets the Year label.
            default:
                return getString(R.string.wp_period_year);
        }
    }
}
