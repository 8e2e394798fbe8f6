package com.brivitra.patientengagement.infectioncontrol.models;

/** How far the patient's COVID vaccination has come. */
public enum CovidVaccineStatus {
    NotVaccinated,
    PartiallyVaccinated,
    FullyVaccinated
}
