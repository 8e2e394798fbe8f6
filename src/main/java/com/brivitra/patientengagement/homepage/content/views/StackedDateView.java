/*
 * Shows a date as three stacked lines: one large in the heading font and two in the body font, all
 * in one color. layoutDates chooses which of weekday, month, day and year fill the lines. The
 * choice rests on whether the date is at least 365 days from now (or the caller forces it) and
 * whether the locale writes the month before the day. Child views and the branded tint are fetched
 * lazily on the first layoutDates call, so clearText and setTextColor depend on that call having
 * run.
 */
package com.brivitra.patientengagement.homepage.content.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.VisitDisplayDetails;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class StackedDateView extends LinearLayout {
    /**
     * Public, unlike the other two entries.
     */
    public MyChartTextView topEntry;
    private MyChartTextView middleEntry;
    private MyChartTextView bottomEntry;
    /**
     * Color that applyStyle gives every entry it styles; it starts as the branded tint and is
     * replaced by setTextColor.
     */
    private int brandedColor;

    public StackedDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StackedDateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    enum DateTextSize {
        LARGE,
        NORMAL
    }

    /**
     * Sets both the font ramp and the stored color, so restyling an entry also replaces any color
     * set on it directly.
     */
    private void applyStyle(MyChartTextView textView, DateTextSize textSize) {
        switch (textSize) {
            case LARGE:
                textView.setFontRamp(FontRamp.H1);
                break;
            case NORMAL:
                textView.setFontRamp(FontRamp.Body);
                break;
        }
        textView.setTextColor(brandedColor);
    }

    /**
     * The gap is counted in whole 365-day periods by integer division, in either direction: 364
     * days gives 0 and false, and 366 days gives 1 and true. When force is set, true is returned
     * without reading either date.
     */
    public static boolean isAtLeastOneYearApart(Date date1, Date date2, boolean force) {
        if (force) {
            return true;
        }
        long timeInDays = TimeUnit.DAYS.toMillis(365);
        long delta = Math.abs(date1.getTime() - date2.getTime());
        return (delta / timeInDays) >= 1;
    }

    /**
     * A null date counts as recent unless forced; otherwise the date is compared with the current
     * time.
     */
    public static boolean isOlderThanOneYear(Date date, boolean force){
        if (force) {
            return true;
        }
        if(date == null){
            return false;
        }
        return isAtLeastOneYearApart(date, Calendar.getInstance().getTime(), force);
    }

    private void initViews() {
        topEntry = findViewById(R.id.wp_top_entry);
        middleEntry = findViewById(R.id.wp_middle_entry);
        bottomEntry = findViewById(R.id.wp_bottom_entry);
        // The tint is read only here; later changes come only through setTextColor.
        brandedColor = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
    }

    /**
     * Empties all three lines but leaves their fonts and color as they were.
     */
    public void clearText() {
        topEntry.setText("");
        middleEntry.setText("");
        bottomEntry.setText("");
    }

    public void setDetails(VisitDisplayDetails visitDisplayDetails){
        setDetailsWithForce(visitDisplayDetails, false);
    }

    /**
     * With force set to true, the year replaces the weekday for any date.
     */
    public void setDetailsWithForce(VisitDisplayDetails visitDisplayDetails, boolean force){
        layoutDates(visitDisplayDetails.getWeekdayDisplayText(), visitDisplayDetails.getMonthDisplayText(),
                visitDisplayDetails.getDayDisplayText(), visitDisplayDetails.getYearDisplayText(), visitDisplayDetails.getDate(), force);
    }

    void setBottomText(String text, DateTextSize textSize) {
        bottomEntry.setText(text);
        applyStyle(bottomEntry, textSize);
    }

    /**
     * In a month-before-day locale a recent date reads month, large day, weekday, and an older one
     * reads month, large day, year. Elsewhere a recent date reads weekday, large day, month.
     */
    public void layoutDates(String dayOfWeek, String month, String day, String year, Date date, boolean force) {
        if(topEntry == null)
        {
            initViews();
        }
        // A date at least a year from now shows the year in place of the weekday. A month-before-day
        // locale puts the month above a large day; otherwise the large day leads.
        if (isOlderThanOneYear(date, force)) {
            if (LocaleUtil.isMonthBeforeDay()) {
                setTopText(month, DateTextSize.NORMAL);
                setMiddleText(day, DateTextSize.LARGE);
                setBottomText(year, DateTextSize.NORMAL);
            } else {
                setTopText(day, DateTextSize.LARGE);
                setMiddleText(month, DateTextSize.NORMAL);
                setBottomText(year, DateTextSize.NORMAL);
            }
        }
        else {
            if (LocaleUtil.isMonthBeforeDay()) {
                setTopText(month, DateTextSize.NORMAL);
                setMiddleText(day, DateTextSize.LARGE);
                setBottomText(dayOfWeek, DateTextSize.NORMAL);
            } else {
                setTopText(dayOfWeek, DateTextSize.NORMAL);
                setMiddleText(day, DateTextSize.LARGE);
                setBottomText(month, DateTextSize.NORMAL);
            }
        }
    }

    void setMiddleText(String text, DateTextSize textSize){
        middleEntry.setText(text);
        applyStyle(middleEntry, textSize);
    }

    void setTopText(String text, DateTextSize textSize){
        topEntry.setText(text);
        applyStyle(topEntry, textSize);
    }

    /**
     * Stores the color for later applyStyle calls and recolors all three lines at once.
     */
    public void setTextColor(int color){
        brandedColor = color;
        topEntry.setTextColor(brandedColor);
        middleEntry.setTextColor(brandedColor);
        bottomEntry.setTextColor(brandedColor);
    }
}
