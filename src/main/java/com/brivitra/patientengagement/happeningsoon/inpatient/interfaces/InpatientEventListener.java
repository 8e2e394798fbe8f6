package com.brivitra.patientengagement.happeningsoon.inpatient.interfaces;

import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEventDetailsProvider;

/**
 * Told when the user selects a provider shown in an event's details.
 */
public interface InpatientEventListener {
    void onProviderSelected(InpatientEventDetailsProvider provider);
}
