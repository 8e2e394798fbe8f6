/*
 * Shows the header of an event's details: title, creating user, day and time, with an optional
 * branded background. The constructor inflates the layout into this view and caches the four
 * labels, so bind or applyDetails can run any number of times afterwards. bind looks up the theme
 * from the current organization, while applyDetails takes the theme from the caller. Labels with
 * no text are hidden, and the time label is also hidden when its text equals the day text.
 */
package com.brivitra.patientengagement.happeningsoon.views;

import android.content.Context;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.EventDetailsItem;

/**
 * The four label fields are filled by getViews in the constructor and are never reassigned, so
 * every later call can use them without a null check.
 */
public class EventDetailsHeaderView extends ConstraintLayout {
    private MyChartTextView titleLabel;
    private MyChartTextView creatingUserLabel;
    private MyChartTextView dayLabel;
    private MyChartTextView timeLabel;

    public EventDetailsHeaderView(Context context) {
        super(context);
        // Inflation must come before getViews, because the labels exist as children only after the
        // layout has been added to this view.
        inflateLayout();
        getViews();
    }

    private void inflateLayout() {
        View.inflate(getContext(), R.layout.event_details_header, this);
    }

    private void getViews() {
        titleLabel = findViewById(R.id.event_details_title_label);
        creatingUserLabel = findViewById(R.id.event_details_creating_user_label);
        dayLabel = findViewById(R.id.event_details_day_label);
        timeLabel = findViewById(R.id.event_details_time_label);
    }

    /**
     * Finds the theme through the shared ContextProvider. If there is no organization context or
     * no organization, the theme is null and the background is left unchanged.
     */
    public void bind(EventDetailsItem item) {
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        IPETheme theme = organizationContext != null && organizationContext.getOrganization() != null
                ? organizationContext.getOrganization().getTheme()
                : null;
        applyDetails(item, theme);
    }

    /**
     * item must not be null. A null theme only skips the background color; all labels are still
     * filled.
     */
    public void applyDetails(EventDetailsItem item, IPETheme theme) {
        if (theme != null) {
            setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        Context context = getContext();
        // A null or empty creator name hides the label entirely (GONE), so it takes up no space in
        // the layout.
        if (!StringUtils.isNullOrEmpty(item.getCreatingUserName(context))) {
            creatingUserLabel.setText(item.getCreatingUserName(context));
            creatingUserLabel.setVisibility(VISIBLE);
        } else {
            creatingUserLabel.setVisibility(GONE);
        }
        titleLabel.setText(item.getTitle(context));
        dayLabel.setText(item.getDayText(context));
        String timeText = item.getDetailsTimeText(context);
        // The visibility and text of the time label are set together so a reused header does not
        // keep a stale state.
        if (!StringUtils.isNullOrEmpty(timeText)) {
            timeLabel.setVisibility(VISIBLE);
            timeLabel.setText(timeText);
        } else {
            timeLabel.setVisibility(GONE);
        }
        // Hide time label if time is identical to day, to prevent duplication
        if (StringUtils.areEqual(dayLabel.getText().toString(), timeLabel.getText().toString())) {
            timeLabel.setVisibility(GONE);
        }
    }
}
