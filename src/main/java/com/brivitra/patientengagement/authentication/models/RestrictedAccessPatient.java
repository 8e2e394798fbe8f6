package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.core.session.IPEPatient;

/**
 * The patient of a restricted-access session (before full login), held by SessionState.
 */
public interface RestrictedAccessPatient extends IPEPatient {
}
