/*
 * Receives the result of a person picker: either the chosen person or a cancellation of the whole
 * picker.
 */
package com.brivitra.patientengagement.homepage.header;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.FeedCellCallbacks;

/**
 * Feature taps arrive through the inherited openMenuAction.
 */
public interface ProxySelectionListener extends FeedCellCallbacks {
    void onPersonSelected(IPEPerson person);
    void onCancel();
}
