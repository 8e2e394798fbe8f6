/*
 * Builds the expandable subtext for a COVID screening status row: a message, an optional "view
 * screenings" link, and a list of earlier screenings with a disclaimer. The constructor inflates
 * the layout and caches its child views, and bindScreenings then fills them in one pass. Clicks on
 * the link or on a listed screening are forwarded to the listener given at construction. When that
 * listener is null, neither kind of click handler is attached.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.interfaces.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.models.CovidPreviousScreening;

import java.util.ArrayList;
import java.util.List;

public class CovidScreeningSubtextView extends LinearLayout {
    private MyChartTextView headerText;
    private MyChartTextView subtextText;
    private LinearLayout viewScreeningsLink;
    private ImageView viewScreeningsLinkIcon;
    private LinearLayout previousScreeningsLayout;
    private LinearLayout previousScreeningsList;
    private MyChartTextView disclaimerText;
    /**
     * May be null; in that case no row gets a click handler and bindScreenings hides the
     * view-screenings link.
     */
    private InfectionControlListener listener;

    public CovidScreeningSubtextView(Context context, InfectionControlListener listener) {
        super(context);
        this.listener = listener;

        initViews(context);
    }

    private void initViews(Context context) {
        View topLevelView = inflate(context, getLayoutId(), this);

        headerText = topLevelView.findViewById(R.id.wp_covid_status_screenings_header);
        subtextText = topLevelView.findViewById(R.id.wp_covid_status_screening_subtext);
        viewScreeningsLink = topLevelView.findViewById(R.id.wp_covid_status_view_screening_link);
        viewScreeningsLinkIcon = topLevelView.findViewById(R.id.wp_covid_status_view_screening_link_icon);
        previousScreeningsLayout = topLevelView.findViewById(R.id.wp_covid_status_hx_screenings);
        previousScreeningsList = topLevelView.findViewById(R.id.wp_covid_status_hx_screenings_list);
        disclaimerText = topLevelView.findViewById(R.id.wp_covid_status_hx_screenings_disclaimer);
    }

    /**
     * Reached only from click handlers, which are attached only when listener is non-null.
     */
    private void onScreeningClicked(final CovidPreviousScreening previousScreening, View v) {
        listener.onPreviousScreeningSelected(previousScreening);
    }

    /**
     * Only screenings with one of the five screened statuses get a row, and any other status is
     * skipped without a view. Rows are appended to previousScreeningsList in list order, after any
     * rows already there.
     */
    private void addScreeningViews(List<CovidPreviousScreening> previousScreenings) {
        if (previousScreenings.isEmpty()) {
            return;
        }

        for (final CovidPreviousScreening previousScreening : previousScreenings) {
            switch (previousScreening.getStatus()) {
                case ScreenedHighRisk:
                case ScreenedLowRisk:
                case ScreenedMediumRisk:
                case ScreenedNoScore:
                case ScreenedPositiveTest:
                    CovidPreviousScreeningView itemView = new CovidPreviousScreeningView(getContext());
                    itemView.bindScreening(previousScreening);

                    if (listener != null) {
                        itemView.setOnClickListener(v -> onScreeningClicked(previousScreening, v));
                    }

                    previousScreeningsList.addView(itemView);
                    continue;
                default:
            }
        }
    }

    /**
     * Opens the first entry of the full list. bindScreenings leaves that entry out of the listed
     * rows whenever this link is shown.
     */
    private void onViewScreeningsClicked(List<CovidPreviousScreening> previousScreenings, View v) {
        listener.onPreviousScreeningSelected(previousScreenings.get(0));
    }

    /**
     * Meant to be called once after construction, because it hides views and appends rows but
     * never shows or clears them again. The header is hidden when the link is off and also when no
     * rows remain to list.
     */
    public void bindScreenings(List<CovidPreviousScreening> previousScreenings, String subtext, boolean showViewScreeningsLink, IPETheme theme) {
        if(!showViewScreeningsLink) {
            headerText.setVisibility(GONE);
        }
        subtextText.setText(subtext);

        if (showViewScreeningsLink && listener != null) {
            int linkColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR);
            viewScreeningsLinkIcon.setColorFilter(linkColor);
            viewScreeningsLink.setOnClickListener(v -> onViewScreeningsClicked(previousScreenings, v));
        } else {
            viewScreeningsLink.setVisibility(GONE);
        }

        // Copy the list so that dropping the first entry leaves the caller's list untouched. For
        // example, three screenings with the link shown give two rows.
        List<CovidPreviousScreening> screeningsToAdd = new ArrayList<>(previousScreenings);

        // when the view link is shown, the first item is the one it opens, so exclude it from the list
        if (showViewScreeningsLink && !screeningsToAdd.isEmpty()) {
            screeningsToAdd.remove(0);
        }

        if (!screeningsToAdd.isEmpty()) {
            addScreeningViews(screeningsToAdd);
        } else {
            previousScreeningsLayout.setVisibility(GONE);
            headerText.setVisibility(GONE);
        }

        // if there are 5 items, then we are showing the full list of screenings, otherwise just "recent" ones
        if (previousScreenings.size() >= 5) {
            // The count is taken from the full list before its first entry was dropped. So five
            // screenings with the link shown list four rows but still get the full notice, while
            // four screenings get the recent-only notice.
            disclaimerText.setText(getContext().getString(R.string.wp_infection_control_covid_hx_screenings_full_notice));
        } else {
            disclaimerText.setText(getContext().getString(R.string.wp_infection_control_covid_hx_screenings_notice_only_recent));
        }
    }

    /**
     * Package-private so another class in this package can supply a different layout. It runs
     * during construction, before any subclass fields are initialized.
     */
    int getLayoutId(){
        return R.layout.covid_status_screening_subtext;
    }
}
