package com.brivitra.patientengagement.happeningsoon.interfaces;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * An event of the patient's schedule as the timeline and the event's details show it.
 */
public interface EventDetailsItem {
    String getTitle(Context context);

    String getDayText(Context context);

    String getTimeRangeText(Context context);

    String getStartTimeText(Context context);

    /**
     * Who created or last edited the event, or null.
     */
    String getUserNote(Context context);

    void loadIcon(Context context, IPEPerson person, IconCallback callback);

    /**
     * The line under the details' title: who created the event.
     */
    default String getCreatingUserName(Context context) {
        return getUserNote(context);
    }

    /**
     * The time the details show: the event's time range.
     */
    default String getDetailsTimeText(Context context) {
        return getTimeRangeText(context);
    }

    /**
     * The time the schedule's timeline shows under the event's title: its start.
     */
    default String getTimelineTimeText(Context context) {
        return getStartTimeText(context);
    }

    interface IconCallback {
        void onIconLoaded(Drawable drawable);
    }
}
