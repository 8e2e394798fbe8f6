package com.brivitra.patientengagement.medications.views;

/**
 * Shows or hides the given medications beyond the first five.
 */
public interface AdditionalMedicationsListener {
    void toggleAdditionalMedications();
}
