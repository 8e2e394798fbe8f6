package com.brivitra.patientengagement.core.component;

/**
 * An {@link IComponentHost} that shows its content as a popup.
 */
public interface IComponentHostPopup {
    void showPopup();

    void hidePopup();
}
