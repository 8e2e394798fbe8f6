package com.brivitra.patientengagement.infectioncontrol.models;

/** The state of a COVID test (and of the patient's testing as a whole). */
public enum CovidTestingStatus {
    NotTested,
    Pending,
    Negative,
    Positive
}
