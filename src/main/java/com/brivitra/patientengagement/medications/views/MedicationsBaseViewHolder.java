package com.brivitra.patientengagement.medications.views;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of the encounter's medication list.
 */
public abstract class MedicationsBaseViewHolder extends RecyclerView.ViewHolder {
    protected final Context context;

    public MedicationsBaseViewHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
    }
}
