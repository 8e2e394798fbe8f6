/*
 * Holds a type code and a date for a scheduled-task summary. Its summary text is null, and
 * isEquivalentTo returns false for every item, so it never matches another entry.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;

import java.util.Date;

public class ScheduledTaskSummary implements ItemEquivalence {

    private int type;
    private Date date;


    public String getSummaryText(Context context) {
        return null;
    }

    public Date getDate() {
        return date;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean isEquivalentTo(ItemEquivalence other) {
        return false;
    }
}
