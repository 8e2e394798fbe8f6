package com.brivitra.patientengagement.happeningsoon.inpatient.interfaces;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTaskEventDetails;

/**
 * A row of a nursing task's details that shows from the details alone.
 */
public interface TaskDetailsBinder {
    void bindTaskDetails(InpatientTaskEventDetails taskDetails, EncounterContext encounterContext);
}
