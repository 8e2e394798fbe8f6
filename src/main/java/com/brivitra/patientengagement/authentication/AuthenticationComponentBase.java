/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.brivitra.patientengagement.authentication;

public abstract class AuthenticationComponentBase {
}
