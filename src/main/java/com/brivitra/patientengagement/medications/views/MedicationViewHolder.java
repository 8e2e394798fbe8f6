package com.brivitra.patientengagement.medications.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.models.EncounterSpecificMedication;

import java.util.List;

/**
 * A medication of the encounter: its name, instructions and when it is due or was given, with its schedule note
 * where the list has them.
 */
public class MedicationViewHolder extends MedicationsBaseViewHolder {
    public MedicationViewHolder(View itemView, Context context) {
        super(itemView, context);
    }

    public void bind(MedicationCellData data) {
        bindMedication(itemView, data.item, data.hasScheduleNotes);
    }

    /**
     * Shows a medication in a standard row (this holder's, or a row of a linked group).
     */
    static void bindMedication(View row, EncounterSpecificMedication medication, boolean hasScheduleNotes) {
        TextView instructions = row.findViewById(R.id.wp_med_encounterspecific_instructions);
        TextView time = row.findViewById(R.id.wp_med_encounterspecific_time);
        ((TextView) row.findViewById(R.id.wp_med_encounterspecific_name)).setText(medication.getName());
        String details = medication.getInstructions();
        if (hasScheduleNotes && !StringUtils.isNullOrEmpty(medication.getScheduleNote())) {
            details = StringUtils.isNullOrEmpty(details) ? medication.getScheduleNote() : details + "\n" + medication.getScheduleNote();
        }
        instructions.setText(details);
        instructions.setVisibility(StringUtils.isNullOrEmpty(details) ? View.GONE : View.VISIBLE);
        String when = !StringUtils.isNullOrEmpty(medication.getNextDue()) ? time.getContext().getString(R.string.wp_medications_next_due, medication.getNextDue())
                : !StringUtils.isNullOrEmpty(medication.getLastGiven()) ? time.getContext().getString(R.string.wp_medications_last_given, medication.getLastGiven()) : null;
        time.setText(when);
        time.setVisibility(when == null ? View.GONE : View.VISIBLE);
    }

    /**
     * A medication with administration details would open them (happeningsoon's MedAdminDetailsFragment, not in
     * the build yet); its row stays as it is.
     */
    public void setNavigationContext(EncounterSpecificMedication medication, IComponentHost host, EncounterContext encounterContext, Fragment fragment) {
    }

    public static class MedicationCellData extends CellData<EncounterSpecificMedication> {
        public MedicationCellData(EncounterSpecificMedication medication, boolean hasScheduleNotes, List alertList) {
            super(medication, hasScheduleNotes, alertList);
        }
    }
}
