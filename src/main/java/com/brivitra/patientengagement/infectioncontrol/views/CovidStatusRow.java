/*
 * Turns a COVID screening status into the content of an expandable status row. bindStatus stores
 * the theme and picks the primary text, subtext, icon and accent from the screening status. It
 * then builds a CovidScreeningSubtextView for the previous screenings and only after that sets the
 * row content. Non-scored screenings go through showNoScoreStatus, which follows the same order
 * but takes its text from the non-scored status and an emergency phone number. The custom subtext
 * is built only when a theme is stored, so setTheme must run before addPreviousScreeningsSubtext.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.interfaces.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.models.CovidPreviousScreening;
import com.brivitra.patientengagement.infectioncontrol.models.CovidQuestionnaireScreenStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidQuestionnaireScreenStatusNoScore;
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatus;
import com.brivitra.patientengagement.infectioncontrol.utilities.CovidStatusUtil;

import java.util.List;

public class CovidStatusRow extends CovidStatusDetailRow{
    /**
     * The clipboard-with-check icon is used for every screened status, and the plain clipboard
     * only for the not-screened branch.
     */
    private int clipboardWithCheckIcon = R.drawable.clipboard_with_check;
    private int clipboardIcon = R.drawable.clipboard;

    public CovidStatusRow(Context context, PatientContext patientContext, InfectionControlListener infectionControlListener) {
        super(context,patientContext,infectionControlListener);
    }

    /**
     * @param hoursAgo the number of hours ago that the screening occured
     * @return the status row text to display for the screening time
     */
    private String getScreenedTimeText(int hoursAgo) {
        // Zero hours gets its own string. Any other count selects a plural form by hoursAgo and
        // inserts the number, so 1 and 3 can use different wording, each with the number filled
        // in.
        if (hoursAgo == 0) {
            return getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_zero_hours_ago);
        }
        return getResources().getQuantityString(R.plurals.wp_infection_control_covid_screening_status_screened_hours_ago, hoursAgo, hoursAgo);
    }

    /**
     * Sets the status based on screening where no score was returned. Sets the top level status string as well as the subtext
     * @param status the non-scored screening status
     * @param hoursAgo the number of hours ago the screening occurred.
     * @param phoneNumber the emergency phone number, used unless the org has a custom one
     * @param previousScreenings the previous screens list
     */
    private void showNoScoreStatus(CovidQuestionnaireScreenStatusNoScore status, int hoursAgo, String phoneNumber, List<CovidPreviousScreening> previousScreenings) {
        String primaryText, subText;
        int iconDrawable = clipboardWithCheckIcon;

        // The organization's custom emergency number wins; the number passed in is used only when
        // the organization string is null or empty.
        String orgPhoneNumber = ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.EMERGENCY_PHONE_NUMBER);
        phoneNumber = StringUtils.isNullOrEmpty(orgPhoneNumber) ? phoneNumber : orgPhoneNumber;
        // Set only for ScreenedError, then passed as the accessory color that tints the primary
        // text and the icon.
        Integer highlight = null;

        switch (status) {
            case ScreenedSymptoms:
                primaryText = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_symptoms_reported);
                subText = StringUtils.getFormattedString(getContext(), R.string.wp_infection_control_covid_screening_non_scored_symptoms_reported_subtext, phoneNumber);
                break;

            case ScreenedExposure:
                primaryText = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_exposure_reported);
                subText = StringUtils.getFormattedString(getContext(), R.string.wp_infection_control_covid_screening_non_scored_exposure_reported_subtext, phoneNumber);
                break;

            case ScreenedSymptomsAndExposure:
                primaryText = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_symptoms_and_exposure_reported);
                subText = StringUtils.getFormattedString(getContext(), R.string.wp_infection_control_covid_screening_non_scored_symptoms_and_exposure_reported_subtext, phoneNumber);
                break;

            case ScreenedNoSymptomsOrExposure:
                primaryText = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_nothing_reported);
                subText = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_nothing_reported_subtext);
                break;

            case ScreenedError:
                primaryText = getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_no_score);
                subText = getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_no_score_subtext);
                highlight = CovidStatusUtil.iconSize;
                break;

            // Any other non-scored status falls back to the no-risk-questions wording, whose
            // subtext embeds the links header string.
            default:
                primaryText = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_no_risk_questions);
                subText = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_no_risk_questions_subtext, getResources().getString(R.string.wp_infection_control_covid_links_header));

        }

        // Joins the status phrase and the time phrase with a single space, for example the
        // symptoms phrase followed by the phrase for three hours ago.
        primaryText = TextUtils.join(" ", new String[]{primaryText, getScreenedTimeText(hoursAgo)});
        // The link is always requested here, so the custom subtext is built even with no previous
        // screenings, provided a theme is stored. It is added before setStatusRow, which then
        // writes the hidden plain subtext and refreshes the row's accessibility description.
        addPreviousScreeningsSubtext(previousScreenings, subText, true);
        super.setStatusRow(primaryText, subText, iconDrawable, highlight);
    }

    /**
     * Returns without a custom view when no theme is stored, or when the link is off and there are
     * no previous screenings. In those cases the row keeps the plain subtext that setStatusRow
     * writes.
     */
    private void addPreviousScreeningsSubtext(List<CovidPreviousScreening> previousScreenings, String subText, boolean showViewScreeningsLink) {
        if(theme == null || (!showViewScreeningsLink && previousScreenings.isEmpty())) {
            return;
        }

        CovidScreeningSubtextView subtextView = new CovidScreeningSubtextView(getContext(), listener);
        subtextView.bindScreenings(previousScreenings, subText, showViewScreeningsLink, theme);
        super.setCustomSubtext(subtextView);
    }

    public void bindStatus(CovidStatus covidStatus, IPETheme theme) {
        String primaryText, subText;

        // Must come before addPreviousScreeningsSubtext, which reads the theme field and skips the
        // custom subtext while it is null.
        super.setTheme(theme);
        int iconDrawable = clipboardWithCheckIcon;
        Integer highlight = null;
        boolean showViewScreeningsLink = true;

        switch (covidStatus.getScreeningStatus()) {
            // The three risk levels take their headline from organization custom strings and their
            // subtext from the status description. High and medium also set the accent, and low
            // does not.
            case ScreenedHighRisk:
                primaryText = TextUtils.join(" ", new String[]{
                        ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_SCREENING_STATUS_HIGH_RISK),
                        getScreenedTimeText(covidStatus.getScreeningAnswerHoursAgo())});
                subText = covidStatus.getScreeningStatusDescription();
                highlight = CovidStatusUtil.iconSize;
                break;
            case ScreenedMediumRisk:
                primaryText = TextUtils.join(" ", new String[]{
                        ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_SCREENING_STATUS_MEDIUM_RISK),
                        getScreenedTimeText(covidStatus.getScreeningAnswerHoursAgo())});
                subText = covidStatus.getScreeningStatusDescription();
                highlight = CovidStatusUtil.iconSize;
                break;
            case ScreenedLowRisk:
                primaryText = TextUtils.join(" ", new String[]{
                        ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_SCREENING_STATUS_LOW_RISK),
                        getScreenedTimeText(covidStatus.getScreeningAnswerHoursAgo())});
                subText = covidStatus.getScreeningStatusDescription();
                break;
            case ScreenedPositiveTest:
                primaryText = TextUtils.join(" ", new String[]{
                        getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_positive_test),
                        getScreenedTimeText(covidStatus.getScreeningAnswerHoursAgo())});
                subText = getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_positive_test_subtext);
                highlight = CovidStatusUtil.iconSize;
                break;
            // Non-scored screenings return here, because showNoScoreStatus does its own subtext
            // and row setup.
            case ScreenedNoScore:
                showNoScoreStatus(covidStatus.getNonScoredScreeningStatus(),covidStatus.getScreeningAnswerHoursAgo(), covidStatus.getEmergencyPhoneNumber(),covidStatus.getPreviousScreeningSubmissions());
                return;
            case NotScreened:
            // NotScreened and any status not listed above share this branch, which names the
            // organization in the subtext.
            default:
                primaryText = getContext().getString(R.string.wp_infection_control_covid_screening_status_not_screened);
                subText = getContext().getString(R.string.wp_infection_control_covid_screening_status_not_screened_subtext_with_org, covidStatus.getOrganizationName());
                iconDrawable = clipboardIcon;
        }

        // Overrides the earlier true: only NotScreened turns the link off. A not-screened row
        // therefore lists every previous screening without a separate link, and gets no custom
        // subtext when that list is empty.
        showViewScreeningsLink = (covidStatus.getScreeningStatus() != CovidQuestionnaireScreenStatus.NotScreened);
        addPreviousScreeningsSubtext(covidStatus.getPreviousScreeningSubmissions(), subText, showViewScreeningsLink);
        super.setStatusRow(primaryText, subText, iconDrawable, highlight);
    }
}
