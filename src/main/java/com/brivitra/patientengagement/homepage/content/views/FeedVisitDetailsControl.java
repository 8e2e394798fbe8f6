/*
 * Fills a visit card's detail area from a VisitDisplayDetails: a stacked date, a start time with
 * an optional approximate-time note, a provider row, and a department row with an arrival-location
 * subtext. Child views are looked up lazily on the first bindDetails call, after the layout's
 * children exist, rather than in the constructors. Each text row is shown only when its text is
 * non-empty and is collapsed with GONE otherwise, so the same control can be rebound for different
 * visits. The date stack is optional in the layout and is tinted with the organization's branded
 * tint color on every bind.
 */
package com.brivitra.patientengagement.homepage.content.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.VisitDisplayDetails;

public class FeedVisitDetailsControl extends LinearLayout {
    private MyChartTextView startsAtText;
    private MyChartTextView departmentName;
    private MyChartTextView departmentSubtext;
    private MyChartTextView providerName;
    private MyChartTextView approximateTimeNote;
    private LinearLayout startsAtContainer;
    private LinearLayout departmentContainer;
    private LinearLayout providerContainer;
    private StackedDateView dateStack;

    /**
     * Color of the start-time text as the layout defines it, captured in initViews so that each
     * bind can restore it after a caller has recolored the time.
     */
    private int timeTextColor;

    public FeedVisitDetailsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedVisitDetailsControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Looks up every child by id, so it must run once the layout's children exist, which is why
     * bindDetails calls it on demand.
     */
    private void initViews() {
        departmentName = findViewById(R.id.wp_department_name);
        departmentSubtext = findViewById(R.id.wp_department_subtext);
        providerName = findViewById(R.id.wp_provider_name);
        startsAtText = findViewById(R.id.wp_starts_at);
        approximateTimeNote = findViewById(R.id.wp_approximate_time_note);
        // Read before any setTimeTextColor call can run, so it holds the layout's own color.
        timeTextColor = startsAtText.getCurrentTextColor();
        providerContainer = findViewById(R.id.wp_provider_container);
        departmentContainer = findViewById(R.id.wp_department_container);
        startsAtContainer = findViewById(R.id.wp_starts_at_container);
        dateStack = findViewById(R.id.wp_date_stack);
    }

    /**
     * Shows the visit's fields, or hides every row when the visit is null; for example, a visit
     * with a time but no provider text shows the time row and leaves the provider row GONE.
     */
    public void bindDetails(VisitDisplayDetails visitDisplayDetails) {
        // departmentName serves as the flag that the views have been found; it is null only until
        // initViews has run.
        if(departmentName == null) {
            initViews();
        }
        if(visitDisplayDetails != null) {
            if(dateStack != null) {
                dateStack.setDetails(visitDisplayDetails);
                // The theme color is fetched on every bind, so a date stack recolored through
                // setVerticalDateStackTextColor is set back to the branded tint here.
                int color = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
                dateStack.setTextColor(color);
            }
            // Restores the captured layout color so a color set for an earlier binding does not
            // carry over; a caller that wants another color must call setTimeTextColor after
            // binding.
            setTimeTextColor(timeTextColor);
            if(StringUtils.isNullOrEmpty(visitDisplayDetails.getTimeDisplayText())){
                startsAtContainer.setVisibility(GONE);
            } else {
                startsAtContainer.setVisibility(VISIBLE);
                startsAtText.setText(visitDisplayDetails.getTimeDisplayText());
            }
            if(StringUtils.isNullOrEmpty(visitDisplayDetails.getApproximateTimeNoteText())){
                approximateTimeNote.setVisibility(GONE);
            } else {
                approximateTimeNote.setVisibility(VISIBLE);
                approximateTimeNote.setText(visitDisplayDetails.getApproximateTimeNoteText());
            }
            if(StringUtils.isNullOrEmpty(visitDisplayDetails.getProviderDisplayText())){
                providerContainer.setVisibility(GONE);
            } else {
                providerContainer.setVisibility(VISIBLE);
                providerName.setText(visitDisplayDetails.getProviderDisplayText());
            }
            if(StringUtils.isNullOrEmpty(visitDisplayDetails.getDepartmentDisplayText())){
                departmentContainer.setVisibility(GONE);
            } else {
                departmentContainer.setVisibility(VISIBLE);
                departmentName.setText(visitDisplayDetails.getDepartmentDisplayText());
            }
            // The arrival-location subtext is shown or hidden separately from the department row's
            // container.
            if(StringUtils.isNullOrEmpty(visitDisplayDetails.getArrivalLocationDisplayText())){
                departmentSubtext.setVisibility(GONE);
            } else {
                departmentSubtext.setVisibility(VISIBLE);
                departmentSubtext.setText(visitDisplayDetails.getArrivalLocationDisplayText());
            }
        } else {
            // With no visit, the date text is cleared and the time, note, provider and department
            // rows are hidden.
            if(dateStack != null) {
                dateStack.clearText();
            }
            startsAtContainer.setVisibility(GONE);
            approximateTimeNote.setVisibility(GONE);
            providerContainer.setVisibility(GONE);
            departmentContainer.setVisibility(GONE);
            departmentSubtext.setVisibility(GONE);
        }
    }

    /**
     * Redraws the date with the year in place of the weekday, however close the visit is to today.
     * dateStack is only found by initViews, so before the first bindDetails this does nothing.
     */
    public void showDateWithYear(VisitDisplayDetails visitDisplayDetails) {
        if (dateStack != null) {
            dateStack.setDetailsWithForce(visitDisplayDetails, true);
        }
    }

    /**
     * Needs the views found by a first bindDetails, because startsAtText is null until then.
     */
    public void setTimeTextColor(int color){
        startsAtText.setTextColor(color);
    }

    /**
     * Does nothing when the layout has no date stack or before the first bind, and the next
     * bindDetails replaces this color with the branded tint.
     */
    public void setVerticalDateStackTextColor(int color){
        if (dateStack != null){
            dateStack.setTextColor(color);
        }
    }
}
