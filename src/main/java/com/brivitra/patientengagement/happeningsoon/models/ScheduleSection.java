package com.brivitra.patientengagement.happeningsoon.models;

import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * One day section of the schedule's timeline (yesterday, earlier today, later today, tomorrow):
 * its events in time order, its name and whether its events are past.
 */
public class ScheduleSection {
    private final ArrayList<InpatientEvent> events;
    private final String name;
    private final boolean isPast;

    @SuppressWarnings("unchecked")
    public ScheduleSection(ArrayList events, String name, boolean isPast) {
        this.events = events != null ? events : new ArrayList<>();
        this.name = name;
        this.isPast = isPast;
    }

    public List<InpatientEvent> getEvents() {
        return events;
    }

    public String getName() {
        return name;
    }

    public boolean isPast() {
        return isPast;
    }
}
