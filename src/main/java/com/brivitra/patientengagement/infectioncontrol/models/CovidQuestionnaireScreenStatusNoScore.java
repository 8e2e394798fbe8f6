package com.brivitra.patientengagement.infectioncontrol.models;

/** What a screening without a risk score reported. */
public enum CovidQuestionnaireScreenStatusNoScore {
    NoRiskQuestions,
    ScreenedNoSymptomsOrExposure,
    ScreenedSymptoms,
    ScreenedExposure,
    ScreenedSymptomsAndExposure,
    ScreenedError
}
