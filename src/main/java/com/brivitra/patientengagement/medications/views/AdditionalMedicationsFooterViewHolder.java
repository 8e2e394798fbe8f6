/*
 * Binds the footer button that toggles the extra medications, keeping the last bound count and
 * state so that its own click can rebind at once.
 */
package com.brivitra.patientengagement.medications.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.medications.R;

/**
 * The button that shows the given medications beyond the first five, or hides them again.
 */
public class AdditionalMedicationsFooterViewHolder extends MedicationsBaseViewHolder {
    private final TextView button;
    private String count;
    private boolean collapsed;

    public AdditionalMedicationsFooterViewHolder(View itemView, IPETheme theme, Context context, AdditionalMedicationsListener listener) {
        super(itemView, context);
        button = itemView.findViewById(R.id.wp_med_additional_medications_button);
        // Without a theme, the text color from the layout stays.
        if (theme != null) {
            button.setTextColor(theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR));
        }
        // Notifies the listener first, then flips the text locally. Bound as collapsed with count
        // "3", a click shows the show-less text; a second click shows show-more with 3 again.
        button.setOnClickListener(v -> {
            listener.toggleAdditionalMedications();
            bind(count, !collapsed);
        });
    }

    public void bind(String count, boolean collapsed) {
        this.count = count;
        this.collapsed = collapsed;
        button.setText(collapsed ? context.getString(R.string.wp_medications_show_more, count) : context.getString(R.string.wp_medications_show_less));
    }
}
