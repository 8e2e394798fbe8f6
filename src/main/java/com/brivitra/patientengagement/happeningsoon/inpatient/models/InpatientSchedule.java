/*
 * Gson-mapped schedule holding the list of inpatient events. getSections sorts each event into a
 * day-relative ScheduleSection by start, and splits today into earlier and later by end.
 * sortEvents then orders each section by start time.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.models.ScheduleSection;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class InpatientSchedule {
    @SerializedName("Events")
    private ArrayList<InpatientEvent> _events;

    /**
     * Sorts the given list in place. Two events are compared by their ISO starts when both parse;
     * otherwise the comparison falls back to the start instants.
     */
    private void sortEvents(ArrayList eventsList) {
        Collections.sort(eventsList, new Comparator<InpatientEvent>() {
            public boolean equals(Object object) {
                return false;
            }

            public int compare(InpatientEvent event1, InpatientEvent event2) {
                Date start1 = DateUtil.parseIsoDate(event1.getStartISOTime());
                Date start2 = DateUtil.parseIsoDate(event2.getStartISOTime());
                if (start1 != null && start2 != null) {
                    return start1.compareTo(start2);
                }
                return event1.getStart().compareTo(event2.getStart());
            }
        });
    }

    /**
     * Returns sections in the order yesterday, earlier today, later today, tomorrow, leaving out
     * empty ones. Events on other days or with no start are dropped. A null context gives an empty
     * list, as does a schedule without events.
     */
    public ArrayList getSections(Context applicationContext) {
        if (applicationContext == null || _events == null) {
            return new ArrayList<>();
        }
        ArrayList yesterdayList = new ArrayList<>();
        ArrayList todayBeforeNowList = new ArrayList();
        ArrayList todayAfterNowList = new ArrayList();
        ArrayList tomorrowList = new ArrayList();
        // Taken once, so every event is compared with the same instant.
        Date currentDate = new Date();
        for (InpatientEvent event : _events) {
            Date start = DateUtil.parseIsoDate(event.getStartISOTime());
            if (start == null) {
                start = event.getStart();
            }
            // An event whose start is missing in both forms is skipped.
            if (start != null) {
                Date end = DateUtil.parseIsoDate(event.getEndISOTime());
                if (end == null) {
                    end = event.getEnd();
                }
                // An event with no end is placed by its start.
                if (end == null) {
                    end = start;
                }
                if (DateUtil.isYesterday(start)) {
                    yesterdayList.add(event);
                } else if (DateUtil.isToday(start)) {
                    // Today's events are split by their end, not their start. At 10:00, an event
                    // running from 9:00 to 11:00 goes to "later today".
                    if (end.before(currentDate)) {
                        todayBeforeNowList.add(event);
                    } else {
                        todayAfterNowList.add(event);
                    }
                } else if (DateUtil.isTomorrow(start)) {
                    tomorrowList.add(event);
                }
            }
        }
        ArrayList sectionList = new ArrayList<>();
        if (yesterdayList.size() > 0) {
            sortEvents(yesterdayList);
            String sectionName = applicationContext.getString(R.string.wp_happening_soon_section_name_yesterday);
            // The past sections (yesterday and earlier today) pass true as the third argument, and
            // the upcoming ones pass false.
            sectionList.add(new ScheduleSection(yesterdayList, sectionName, true));
        }
        if (todayBeforeNowList.size() > 0) {
            sortEvents(todayBeforeNowList);
            String sectionName = applicationContext.getString(R.string.wp_happening_soon_section_name_earlier_today);
            sectionList.add(new ScheduleSection(todayBeforeNowList, sectionName, true));
        }
        if (todayAfterNowList.size() > 0) {
            sortEvents(todayAfterNowList);
            String sectionName = applicationContext.getString(R.string.wp_happening_soon_section_name_later_today);
            sectionList.add(new ScheduleSection(todayAfterNowList, sectionName, false));
        }
        if (tomorrowList.size() > 0) {
            sortEvents(tomorrowList);
            String sectionName = applicationContext.getString(R.string.wp_happening_soon_section_name_tomorrow);
            sectionList.add(new ScheduleSection(tomorrowList, sectionName, false));
        }
        return sectionList;
    }
}
