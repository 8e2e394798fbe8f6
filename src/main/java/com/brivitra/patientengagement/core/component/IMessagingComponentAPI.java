/*
 * Declares messaging for a patient or a hospital stay: access checks, factories for
 * MyChartWebViewFragment screens that each take an application context, and builders of Bundle
 * arguments for message screens. IMessageProvider describes a recipient, and
 * createMessageProviderFragment and createMessageProviderArgs take one in place of separate
 * identifier fields.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Date;
import java.util.List;

/**
 * The component API of messaging.
 */
public interface IMessagingComponentAPI extends IComponentAPI {

    /**
     * A provider that a message can be sent to.
     */
    interface IMessageProvider {
        /**
         * The identifier may be encrypted, as isIdEncrypted reports. createMessageArgs takes the
         * same pair as its idValue and isEncrypted.
         */
        String getId();

        /**
         * @return true if the identifier is encrypted
         */
        boolean isIdEncrypted();

        String getName();

        String getPhotoUrl();

        boolean isPcp();

        String getPcpType();

        Date getOutOfContactEndDate();

        /**
         * @return the organization the message goes to
         */
        IOrganizationInfo getPEOrganizationForMessage();
    }

    /**
     * Encounter-level and patient-level access are checked separately, on an EncounterContext and
     * on a PatientContext.
     */
    ComponentAccessResult checkMessagingAccess(EncounterContext encounterContext);

    ComponentAccessResult checkMessagingPatientAccess(PatientContext patientContext);

    MyChartWebViewFragment createAskQuestionFragment(PatientContext patientContext, Context applicationContext);

    MyChartWebViewFragment createMessagingListFragment(PatientContext patientContext, Context applicationContext, List<Parameter> extraParameters);

    MyChartWebViewFragment createCustomerServiceFragment(PatientContext patientContext, Context applicationContext, boolean addVV);

    MyChartWebViewFragment createMessageProviderFragment(PatientContext patientContext, Context applicationContext, IMessageProvider provider);

    MyChartWebViewFragment createMedicalAdviceFragment(PatientContext patientContext, Context applicationContext);

    MyChartWebViewFragment createPrescriptionMessageFragment(PatientContext patientContext, Context applicationContext, String medicationId, String drawFlag);

    MyChartWebViewFragment createMessagingEncounterFragment(EncounterContext encounterContext, Context applicationContext, String title);

    /**
     * The Bundle builders need only a PatientContext and plain values, with an orgId where the
     * target organization matters, so no Context is needed to build them.
     */
    Bundle createMessageArgs(PatientContext patientContext, String idValue, String idName, boolean isEncrypted, String orgId);

    Bundle createMessageProviderArgs(PatientContext patientContext, IMessageProvider provider);

    Bundle createMessageSearchArgs(PatientContext patientContext, String searchText, String orgId);

    Bundle createBillingCustomerServiceArgs(PatientContext patientContext, String account, String context);

    Bundle createMessageDetailArgs(PatientContext patientContext, String docId);

    Bundle createEducationQuestionArgs(PatientContext patientContext, String organizationId);
}
