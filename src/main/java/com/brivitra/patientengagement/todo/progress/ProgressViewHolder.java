package com.brivitra.patientengagement.todo.progress;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base for progress rows. bind receives the row's TaskTypeProgress from TaskProgressAdapter.
 */
public abstract class ProgressViewHolder extends RecyclerView.ViewHolder {
    public ProgressViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Binds the object to the view holder.
     * @param object The object to bind.
     */
    public abstract void bind(Object object);
}
