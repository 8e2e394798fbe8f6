/*
 * Prepares a surgical case for display as three parts: a section header whose text is worked out
 * from the case's date and time, one view model per procedure, and an instructions detail when the
 * case has instructions. The header picks a plural string resource by procedure count. It chooses
 * among a named time of day, an AM/PM hint read from the time text, a start time formatted in the
 * given zone, or the date alone, and may add a time zone abbreviation.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;
import android.text.format.DateFormat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.appointments.Models.SurgicalProcedure;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.shared.ViewModels.SectionHeaderViewModel;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SurgicalCaseViewModel2 {

    private SectionHeaderViewModel title;
    private List<SurgicalProcedureViewModel> procedures;
    private SurgicalCaseViewModel detail;

    public SurgicalCaseViewModel2(final SurgicalCase caseItem, final TimeZone tz) {
        // The title text is computed inside getText with whichever Context is passed, so it uses
        // that Context's resources and 24-hour setting.
        setTitle(new SectionHeaderViewModel(new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
            @Override
            public String getText(Context context) {
                String time = caseItem.getTimeText();
                String period = "";
                SurgicalCase.SurgeryTimeOfDayEnum fuzzyTime = caseItem.getTimeOfDay();
                Date date = caseItem.getDate();
                String dateString = "";
                // With no date the title is the empty string, whatever the time fields hold.
                if (date != null) {
                    dateString = DateUtil.formatDateWithType(context, date, DateUtil.DateFormatType.FULL_WITHOUT_TIME_OR_YEAR);
                    // The procedure count picks the plural form; a null procedure list counts as
                    // zero.
                    int procCount = caseItem.getProcedures() == null ? 0 : caseItem.getProcedures().size();
                    boolean is24Hour = DateFormat.is24HourFormat(context);
                    // A named time of day takes precedence over any time text or start time, and
                    // it also blocks the time zone suffix below.
                    if (fuzzyTime != SurgicalCase.SurgeryTimeOfDayEnum.NONE) {
                        switch (caseItem.getTimeOfDay()) {
                            case OVERNIGHT:
                                period = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_overnight, procCount, dateString);
                                break;
                            case MORNING:
                                period = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_morning, procCount, dateString);
                                break;
                            case AFTERNOON:
                                period = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_afternoon, procCount, dateString);
                                break;
                            case EVENING:
                                period = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_evening, procCount, dateString);
                                break;
                            case NONE:
                            default:
                                break;
                        }
                    } else {
                        // Only an AM or PM marker is taken from the time text, with AM checked
                        // first, and the resource receives the date but not the time text.
                        // Example: "7:30 am" on a 12-hour device becomes "7:30 AM", so period is
                        // AM and the 12-hour AM plural is used. Text with neither marker uses the
                        // no-time plural.
                        if (!time.isEmpty()) {
                            time = time.toUpperCase();
                            if (time.contains("AM")) {
                                period = "AM";
                            } else if (time.contains("PM")) {
                                period = "PM";
                            }
                            if (is24Hour) {
                                if (period.equals("AM")) {
                                    period = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_24Hour_AM, procCount, dateString);
                                } else if (period.equals("PM")) {
                                    period = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_24Hour_PM, procCount, dateString);
                                } else {
                                    period = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_none, procCount, dateString);
                                }
                            } else {
                                if (period.equals("AM")) {
                                    period = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_12Hour_AM, procCount, dateString);
                                } else if (period.equals("PM")) {
                                    period = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_12Hour_PM, procCount, dateString);
                                } else {
                                    period = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_none, procCount, dateString);
                                }
                            }
                        } else if (!TextUtil.isNullOrEmpty(caseItem.getStartTime())) {
                            String formattedDate = DateUtil.formatDateInZone(context, date, is24Hour ? DateUtil.DateFormatType.TIME_24 : DateUtil.DateFormatType.TIME, tz);
                            period = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_full, procCount, dateString, formattedDate);
                        } else {
                            period = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_none, procCount, dateString);
                        }
                    }

                    // The zone abbreviation is appended only for an exact time (time text or start
                    // time, with no named time of day), only when tz differs from the device's
                    // default zone, and only when the abbreviation is non-empty.
                    if ((!time.isEmpty() || (!TextUtil.isNullOrEmpty(caseItem.getStartTime()))) && fuzzyTime == SurgicalCase.SurgeryTimeOfDayEnum.NONE && !TimeZone.getDefault().equals(tz)) {
                        String abbrevoration = AppointmentService.getTimeZoneName(tz, date);
                        if (!TextUtil.isNullOrEmpty(abbrevoration)) {
                            period = context.getString(R.string.wp_futureappointmenttime_timetimezone, period, abbrevoration);
                        }
                    }
                }
                return period;
            }
        })));


        List<SurgicalProcedureViewModel> newProcList = new ArrayList<>();
        // Each procedure becomes its own view model, in the case's order.
        for (SurgicalProcedure proc : caseItem.getProcedures()) {
            newProcList.add(new SurgicalProcedureViewModel(proc));
        }

        setProcedures(newProcList);

        // Instructions detail
        if (SurgicalCaseViewModel.hasInstructions(caseItem)) {
            // Reached only when the case has instructions; otherwise detail stays null and
            // getDetail returns null.
            setDetail(new SurgicalCaseViewModel(caseItem));
        }
    }

    public SectionHeaderViewModel getTitle() {
        return title;
    }

    public SurgicalCaseViewModel getDetail() {
        return detail;
    }

    public void setDetail(SurgicalCaseViewModel detail) {
        this.detail = detail;
    }

    public void setTitle(SectionHeaderViewModel title) {
        this.title = title;
    }

    /**
     * Returns the list set in the constructor, which holds SurgicalProcedureViewModel items,
     * through a raw type.
     */
    public List getProcedures() {
        return procedures;
    }

    public void setProcedures(List procedures) {
        this.procedures = procedures;
    }
}
