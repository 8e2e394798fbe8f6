package com.brivitra.patientengagement.medications.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.models.EncounterSpecificLinkedMedicationsGroup;
import com.brivitra.patientengagement.medications.models.EncounterSpecificMedication;

import java.util.List;

/**
 * Medications given together: how they are linked, then each medication as a standard row.
 */
public class LinkedMedicationsViewHolder extends MedicationsBaseViewHolder {
    private final TextView linkType;
    private final ViewGroup medications;

    public LinkedMedicationsViewHolder(View itemView, Context context) {
        super(itemView, context);
        linkType = itemView.findViewById(R.id.wp_med_encounterspecific_link_type);
        medications = itemView.findViewById(R.id.wp_med_encounterspecific_linked_list);
    }

    /**
     * The linked medications' administration details are not in the build yet (see MedicationViewHolder).
     */
    public void setNavigationContext(IComponentHost host, Fragment fragment, EncounterContext encounterContext) {
    }

    public void bind(LinkedCellData data) {
        linkType.setText(data.item.getLinkType());
        medications.removeAllViews();
        for (EncounterSpecificMedication medication : data.item.getMedications()) {
            View row = LayoutInflater.from(medications.getContext()).inflate(R.layout.wp_med_encounterspecific_standard_cell, medications, false);
            MedicationViewHolder.bindMedication(row, medication, data.hasScheduleNotes);
            medications.addView(row);
        }
    }

    public static class LinkedCellData extends CellData<EncounterSpecificLinkedMedicationsGroup> {
        public LinkedCellData(EncounterSpecificLinkedMedicationsGroup group, boolean hasScheduleNotes, List alertList) {
            super(group, hasScheduleNotes, alertList);
        }
    }
}
