package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.core.session.IPEUser;

/**
 * The user of a restricted-access session (before full login), held by SessionState.
 */
public interface RestrictedAccessUser extends IPEUser {
}
