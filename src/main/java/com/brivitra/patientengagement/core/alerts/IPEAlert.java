package com.brivitra.patientengagement.core.alerts;

import java.util.List;

/**
 * An alert shown as a badge for a patient or an encounter
 */
public interface IPEAlert {

    PEAlertType getAlertType();

    enum PEAlertType {
        ALERT_TYPE_NEW_INPATIENT_LAB,
        ALERT_TYPE_NEW_OUTPATIENT_LAB;

        /**
         * Counts the alerts whose type is one of the given types.
         */
        public static int getBadgeCountForAlertTypes(List<IPEAlert> alerts, PEAlertType[] alertTypes) {
            if (alerts == null || alertTypes == null) {
                return 0;
            }
            int count = 0;
            for (IPEAlert alert : alerts) {
                for (PEAlertType alertType : alertTypes) {
                    if (alert != null && alert.getAlertType() == alertType) {
                        count++;
                        break;
                    }
                }
            }
            return count;
        }

        /**
         * Counts the encounter's alerts whose type is one of the given types.
         */
        public static int getEncounterBadgeCountForAlertTypes(List<IPEAlert> encounterAlerts, PEAlertType[] alertTypes) {
            return getBadgeCountForAlertTypes(encounterAlerts, alertTypes);
        }
    }
}
