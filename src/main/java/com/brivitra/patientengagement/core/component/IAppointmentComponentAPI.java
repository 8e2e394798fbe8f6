package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Lets components open the hosting application's appointment screens.
 */
public interface IAppointmentComponentAPI extends IComponentAPI {

    /**
     * A provider that an appointment can be scheduled or requested with.
     */
    interface IAppointmentProvider {
        String getId();

        /**
         * @return true if the provider allows direct scheduling, false if only appointment requests
         */
        boolean isDirectSchedulable();

        PEOrganizationInfo getOrganization();
    }

    /**
     * @return the intent that opens the on-demand video visit of the deep link, or null if access is not allowed
     */
    Intent createOnDemandVideoVisitIntent(PatientContext patientContext, Context context, String deepLinkUrl);

    /**
     * @return the intent that opens the future appointment with the given id at the given organization, or null if access is not allowed
     */
    Intent createFutureAppointmentIntent(PatientContext patientContext, Context context, String appointmentId, String orgId);
}
