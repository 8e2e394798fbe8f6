package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.core.session.IPEOrganization;

/**
 * The organization of a restricted-access session (before full login), held by SessionState.
 */
public interface RestrictedAccessOrganization extends IPEOrganization {
}
