/*
 * Declares one factory that builds a messages Intent for a patient, with messages supplied by an
 * IMessageProvider.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

public interface INativeMessagesComponentAPI extends IComponentAPI {
    Intent createMessagesIntent(PatientContext oPatientContext, Context oContext, IMessagingComponentAPI.IMessageProvider oMessageProvider);
}
