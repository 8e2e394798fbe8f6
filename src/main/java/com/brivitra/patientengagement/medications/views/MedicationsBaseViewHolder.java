package com.brivitra.patientengagement.medications.views;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A row of the encounter's medication list.
 */
public abstract class MedicationsBaseViewHolder extends RecyclerView.ViewHolder {
    protected final Context context;

    public MedicationsBaseViewHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
    }

    /**
     * What a row shows: its item (a medication or a linked group), whether the list shows schedule notes, and the
     * list's alerts.
     */
    public static class CellData<T> {
        final T item;
        final boolean hasScheduleNotes;
        final List alertList;

        CellData(T item, boolean hasScheduleNotes, List alertList) {
            this.item = item;
            this.hasScheduleNotes = hasScheduleNotes;
            this.alertList = alertList;
        }
    }
}
