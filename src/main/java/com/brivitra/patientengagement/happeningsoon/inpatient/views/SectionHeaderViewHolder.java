/*
 * Shows the localized name of a linked-medication group's link type in a group header row of a
 * RecyclerView, tinted with the theme's header text colour.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientMedAdminEventDetails;

/**
 * The header of a group of linked medications: how they are linked (and / or).
 */
public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
    private final TextView label;

    public SectionHeaderViewHolder(View itemView) {
        super(itemView);
        label = itemView.findViewById(R.id.event_details_section_header_label);
    }

    public void bindGroup(InpatientMedAdminEventDetails.LinkedMedicationsGroup group, IPETheme theme) {
        // A missing group or link type sets an empty label, so a recycled holder does not keep the
        // previous group's text.
        label.setText(group == null || group.getOrderLinkType() == null ? "" : group.getOrderLinkType().getName(itemView.getContext()));
        if (theme != null) {
            // Without a theme, the colour from the layout or from an earlier bind stays.
            label.setTextColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }
}
