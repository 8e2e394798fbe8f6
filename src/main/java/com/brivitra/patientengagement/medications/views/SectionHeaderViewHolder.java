/*
 * Binds a section header row: sets its title and shows or removes the divider.
 */
package com.brivitra.patientengagement.medications.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.medications.R;

/**
 * A section's title (upcoming, as needed, given), with a divider above all but the first.
 */
public class SectionHeaderViewHolder extends MedicationsBaseViewHolder {
    private final TextView title;
    private final View divider;

    public SectionHeaderViewHolder(View itemView, IPETheme theme, Context context) {
        super(itemView, context);
        title = itemView.findViewById(R.id.wp_med_sectionheader_title);
        divider = itemView.findViewById(R.id.wp_med_sectionheader_divider);
    }

    public void bind(String text, boolean showDivider) {
        title.setText(text);
        // GONE rather than INVISIBLE, so a header without a divider reserves no space for it.
        divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
    }
}
