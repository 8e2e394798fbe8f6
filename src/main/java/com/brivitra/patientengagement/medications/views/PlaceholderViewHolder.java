package com.brivitra.patientengagement.medications.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.medications.R;

/**
 * Stands in a section that has no medications; its text is the given one, else the layout's.
 */
public class PlaceholderViewHolder extends MedicationsBaseViewHolder {
    private final TextView text;

    public PlaceholderViewHolder(View itemView, Context context) {
        super(itemView, context);
        text = itemView.findViewById(R.id.wp_med_placeholder_text);
    }

    public void bind(String value) {
        if (!value.isEmpty()) {
            text.setText(value);
        }
    }
}
