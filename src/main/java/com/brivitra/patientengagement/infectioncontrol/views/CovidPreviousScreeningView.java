/*
 * Row view for one earlier screening: a single padded text line with the submission date formatted
 * by DateUtil. The row is clickable, and bindScreening only sets the text, so the row can be bound
 * again.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.CovidPreviousScreening;

/**
 * One earlier screening in the screenings list: when it was submitted. A tap opens its answers.
 */
public class CovidPreviousScreeningView extends LinearLayout {
    private final MyChartTextView text;

    public CovidPreviousScreeningView(Context context) {
        super(context);
        text = new MyChartTextView(context);
        text.setPadding(0, 8, 0, 8);
        addView(text);
        // Makes the whole row clickable, so a click listener set on it by the caller receives
        // taps.
        setClickable(true);
    }

    public void bindScreening(CovidPreviousScreening screening) {
        text.setText(getResources().getString(R.string.wp_infection_control_covid_hx_screening_row,
                DateUtil.formatDate(screening.getSubmittedDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR)));
    }
}
