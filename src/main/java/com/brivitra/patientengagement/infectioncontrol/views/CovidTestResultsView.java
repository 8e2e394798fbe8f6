/*
 * Test results card on the status page. bindStatus builds one text row per supporting test result,
 * and each row passes its result to the listener's onTestResultSelected when tapped. It then fills
 * the base row with the header and the overall testing status, and attaches the list as the row's
 * subtext, expanded. statusText maps a testing status to its label and treats null as NotTested.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.interfaces.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestResult;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestingStatus;
import com.brivitra.patientengagement.infectioncontrol.utilities.CovidStatusUtil;

import java.util.List;

/**
 * The test results card: the testing status, and each supporting result, which opens the result's detail.
 */
public class CovidTestResultsView extends CovidStatusDetailRow {

    public CovidTestResultsView(Context context, PatientContext patientContext, InfectionControlListener infectionControlListener) {
        super(context, patientContext, infectionControlListener);
    }

    public void bindStatus(CovidStatus covidStatus, IPETheme theme) {
        setTheme(theme);
        // A missing overall status is shown as NotTested.
        CovidTestingStatus status = covidStatus.getTestingStatus() == null ? CovidTestingStatus.NotTested : covidStatus.getTestingStatus();
        List<CovidTestResult> results = covidStatus.getSupportingTestResults();
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(VERTICAL);
        if (results != null) {
            // A null results list leaves the subtext list empty.
            for (CovidTestResult result : results) {
                MyChartTextView row = new MyChartTextView(getContext());
                row.setPadding(0, 8, 0, 8);
                row.setText(getResources().getString(R.string.wp_infection_control_covid_test_result_row, result.getDisplayName(),
                        statusText(result.getStatus()), DateUtil.formatDate(result.getResultDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR)));
                // listener comes from the base row. Each lambda captures its own result, so a tap
                // reports the result of that row.
                row.setOnClickListener(v -> listener.onTestResultSelected(result));
                list.addView(row);
            }
        }
        // Only a Positive overall status passes CovidStatusUtil.iconSize; every other status
        // passes null.
        setRowContent(getResources().getString(R.string.wp_infection_control_covid_tests_header), statusText(status), null,
                null, R.drawable.clipboard_with_check, status == CovidTestingStatus.Positive ? CovidStatusUtil.iconSize : null);
        setCustomSubtext(list);
        // The card is expanded without animation on every bind.
        expand(false);
    }

    private String statusText(CovidTestingStatus status) {
        // Null is mapped to NotTested, so both reach the default "none" text.
        switch (status == null ? CovidTestingStatus.NotTested : status) {
            case Pending:
                return getResources().getString(R.string.wp_infection_control_covid_test_pending);
            case Negative:
                return getResources().getString(R.string.wp_infection_control_covid_test_negative);
            case Positive:
                return getResources().getString(R.string.wp_infection_control_covid_test_positive);
            default:
                return getResources().getString(R.string.wp_infection_control_covid_test_none);
        }
    }
}
