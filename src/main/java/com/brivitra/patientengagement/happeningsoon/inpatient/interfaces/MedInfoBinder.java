/*
 * Implemented by MedAdminInfoViewHolder; a row gets one medication plus the whole event details,
 * so it can check the event's highlight setting.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.interfaces;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientMedAdminEventDetails;

/**
 * A row that shows one medication of an administration event.
 */
public interface MedInfoBinder {
    /**
     * isDivider shows the row's divider; provider taps go to the listener.
     */
    void bindMedication(InpatientMedAdminEventDetails.MedicationInstance medicationInstance, EncounterContext encounterContext, Boolean isGroup,
                        IPETheme theme, InpatientEventListener listener, Boolean isDivider, InpatientMedAdminEventDetails details);
}
