package com.brivitra.patientengagement.authentication.utilities

/**
 * This class is used to hold a Pkce verifier and challenge
 */
class PkceCodes internal constructor(
    val verifier: String,
    val challenge: String
) {
}
