package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

/**
 * Lets the medications component reach the hosting application's medication list.
 */
public interface IMedicationsBridgingComponentAPI extends IComponentAPI {

    Fragment createMedicationsFragment();

    /**
     * @return true if medications are shown through the hosting application's list
     */
    boolean isMedicationsBridgeEnabled();
}
