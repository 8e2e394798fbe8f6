package com.brivitra.patientengagement.infectioncontrol.models;

/** Why a health card (vaccination or test result) can't be offered, if it can't. */
public enum HealthCardUnavailableBannerType {
    NoBanner,
    NotEligible,
    Unavailable
}
