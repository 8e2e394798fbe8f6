package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Lets components open the management of linked accounts (accounts at other organizations).
 */
public interface IH2GManageMyAccountComponentAPI extends IComponentAPI {

    /**
     * The place an update of linked accounts is started from, with the feature it is reported as.
     */
    enum CommunityUpdateContext {
        MANAGEMYACCOUNT(DeepLinkFeatureIdentifier.COMMUNITY_MANAGE),
        MEDICATION(DeepLinkFeatureIdentifier.MEDICATIONS);

        private final DeepLinkFeatureIdentifier value;

        CommunityUpdateContext(DeepLinkFeatureIdentifier value) {
            this.value = value;
        }

        public DeepLinkFeatureIdentifier getValue() {
            return value;
        }
    }

    boolean hasLinkedAccounts();

    Intent getCommunityUpdateIntent(PatientContext patientContext, Context context, CommunityUpdateContext updateContext);

    void checkForCommunityUpdates(Context context);

    void setCommunityUpdateMarker(String marker);
}
