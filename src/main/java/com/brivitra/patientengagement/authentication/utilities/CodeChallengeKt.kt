/*
 * Regenerates the shared PKCE pair in PkceGenerator, then appends its challenge and the S256
 * method as query parameters.
 */
package com.brivitra.patientengagement.authentication.utilities

import com.brivitra.patientengagement.core.extensions.appendQueryParam

fun String.withCodeChallenge() : String {
	PkceGenerator.refresh()
	val challenge = PkceGenerator.getChallenge() ?: return this
	return this
		.appendQueryParam("code_challenge", challenge)
		.appendQueryParam("code_challenge_method", "S256")
}
